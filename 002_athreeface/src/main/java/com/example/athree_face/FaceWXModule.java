package com.example.athree_face;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.example.athree_rtrc.R;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.authsdk.AuthConfig;
import com.tencent.authsdk.AuthSDKApi;
import com.tencent.authsdk.callback.IdentityCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FaceWXModule extends WXSDKEngine.DestroyableModule {
    private JSCallback faceCallback;
    private static final String TAG = "PGFace";

    private static final int REQ_PERMISSION_CODE = 0x1000;
    private Context mContext;



    public static void invokeCallback(JSCallback callback,boolean keep,JSONObject obj){
        if (keep){
            callback.invokeAndKeepAlive(obj);
        }else {
            callback.invoke(obj);
        }
    }

    private IdentityCallback mListener = new IdentityCallback() {
        @Override
        public void onIdentityResult(Intent data) {
            // -2 is the value passed back when the result intent carries no status extra.
            int result = data.getIntExtra("extra_identity_status", -2);
            Log.e("sd######","#######0");
            JSONObject obj = new JSONObject();
            obj.put("errorcode",result);
            // Keeps the callback alive so a later identity result can still reach the most recent
            // startFace caller.
            invokeCallback(faceCallback, true,obj);
        }
    };

    @JSMethod(uiThread = true)
    public void startFace(JSONObject options, JSCallback jsCallback) {
        // The SDK page needs an Activity; any other context does nothing and never invokes the
        // callback.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            mContext = mWXSDKInstance.getContext();
            faceCallback = jsCallback;
            String biztoken =options.getString("biztoken");
            // A missing or empty biztoken returns without invoking the callback, so the caller
            // gets no answer.
            if (biztoken == null || biztoken.length() == 0){
                return;
            }
            AuthConfig.Builder builder = new AuthConfig.Builder(biztoken)
                    .packageName(R.class.getPackage().getName())
                    .limitRetryTime(1)
                    .isLogging(true);
            AuthSDKApi.startMainPage((Activity) mContext, builder.build(), mListener);
        }
    }


    /**
     * Returns 1 when the "yyyy-MM-dd HH:mm:ss" time is already past or cannot be parsed, 0 when it
     * is now or later.
     */
    private int TimeCompare(String dd) {
        SimpleDateFormat CurrentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            //获得系统当前时间
            Date currentTime = new Date(System.currentTimeMillis()); //当前系统时间
            Date endTime = CurrentTime.parse(dd);
            long diff = currentTime.getTime() - endTime.getTime();
            if (diff > 0L) {
                Log.w("ddd", "ddddddd");
                return 1;
            } else {
                Log.w("2ddd", "2ddddddd");
                return 0;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 1;
    }

    @Override
    public void destroy() {

    }




}
