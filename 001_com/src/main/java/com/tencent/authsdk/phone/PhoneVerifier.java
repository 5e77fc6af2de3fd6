/*
 * Requests and checks phone verification codes through AuthRequestManager and keeps the last phone
 * number on the device. sendCode and verifyCode pass their own listeners to the request manager,
 * and those listeners forward the code and message to the single Listener set by setListener. The
 * number is kept in the private AuthSdk preferences file under one fixed key, where it is saved,
 * read and cleared.
 */
package com.tencent.authsdk.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.tencent.authsdk.camera.request.AuthRequestManager;
import com.tencent.authsdk.camera.request.response.ConfigResponse;
import com.tencent.authsdk.config.SdkState;

public class PhoneVerifier implements Handler.Callback {

    private Handler handler;
    private Listener listener;

    public PhoneVerifier(){
        // Handler(Callback) binds to the Looper of the thread that constructs it, so the object
        // must be built on a thread that has one.
        handler = new Handler(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void sendCode(String phoneNum){
        AuthRequestManager.getInstance().sendCode(phoneNum, sendCodeCallback);
    }

    public void verifyCode(String phoneNum, String code){
        AuthRequestManager.getInstance().verifyCode(phoneNum, code, verifyCallback);
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    public void savePhoneNum(String phoneNum){
        SharedPreferences sp = SdkState.getAuthService().context.getSharedPreferences("AuthSdk",Context.MODE_PRIVATE);
        // commit writes synchronously and blocks the calling thread until the write finishes.
        sp.edit().putString("phoneNum",phoneNum).commit();
    }

    public String getPhoneNum(){
        SharedPreferences sp = SdkState.getAuthService().context.getSharedPreferences("AuthSdk",Context.MODE_PRIVATE);
        // Returns an empty string when no number has been stored.
        return sp.getString("phoneNum","");
    }

    public void clearPhoneNum(){
        SharedPreferences sp = SdkState.getAuthService().context.getSharedPreferences("AuthSdk",Context.MODE_PRIVATE);
        sp.edit().remove("phoneNum").commit();
    }

    public interface Listener {
        void onSendCodeResult(boolean success, int code, String message);
        void onVerifyCodeResult(boolean success, int code, String message);
    }

    private AuthRequestManager.ConfigListener sendCodeCallback = new AuthRequestManager.ConfigListener() {
        @Override
        public void onResult(boolean success, ConfigResponse configResponse) {
            // A result that arrives with no listener set is dropped. configResponse must not be
            // null, because its code and message are read.
            if(listener!=null){
                listener.onSendCodeResult(success, configResponse.code, configResponse.message);
            }
        }
    };

    private AuthRequestManager.ConfigListener verifyCallback = new AuthRequestManager.ConfigListener() {
        @Override
        public void onResult(boolean success, ConfigResponse configResponse) {
            if(listener!=null){
                listener.onVerifyCodeResult(success, configResponse.code, configResponse.message);
            }
        }
    };

}
