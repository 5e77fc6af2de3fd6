/*
 * Starts the verification UI and holds shared string constants used as keys and a log tag.
 * startMainPage stores a router, the context, the callback, the config and its token in SdkState
 * before it opens MainSdkActivity. When the config's isLogging flag is on, it also starts a logcat
 * recorder and logs one line of app and device details.
 */
package com.tencent.authsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.tencent.authsdk.activity.MainSdkActivity;
import com.tencent.authsdk.callback.IdentityCallback;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.util.LogcatRecorder;

public class AuthSDKApi {

    public  static  final   String EXTRA_TOKEN = "extra_token";
    public  static  final   String EXTRA_IDENTITY_STATUS = "extra_identity_status";
    public  static  final   String EXTRA_IDCARD_INFO = "extra_idcard_info";
    public  static  final  String OUT_TRADE_NO = "out_trade_no";
    public  static  final  String OUT_EXTRA = "out_extra";
    public  static  final  String SECONDARY = "secondary";
    public  static  final  String INDEX_BACK = "index_back";
    public  static  final  String ACTION_FAIL_EXIT = "action_fail_exit";

    public  static  final   String TENCENT_TAG = "Tencent-tag";
    private static  final   String SDK_VERSION =   "V1.3.1";

    /**
     * Returns silently on a null activity. The router is built on the Application context, so it
     * keeps the application rather than this activity.
     */
    public static void startMainPage(Activity activity, AuthConfig authConfig, IdentityCallback identityCallback) {
        if (activity == null)
            return;
        SdkState.setAuthService(new IdentityFlowRouter(activity.getApplication()));
        SdkState.setAppContext(activity);//here actually is activity
        SdkState.setIdentityCallback(identityCallback);
        SdkState.setAuthConfig(authConfig);
        SdkState.setBizToken(authConfig.bizToken);
        Intent intent = new Intent(activity, MainSdkActivity.class);
        activity.startActivity(intent);
        // Logging is opt-in and begins only after the launch request for MainSdkActivity has been
        // made.
        if (authConfig.isLogging) {
            LogcatRecorder.getInstance(activity).start();
            printDeviceLog(activity);
        }
    }

    /**
     * Builds one tab-separated line holding the app version name and code, OS release and API
     * level, manufacturer, model and primary CPU ABI, and logs it under TENCENT_TAG after a
     * separator line. A failed package lookup is only printed as a stack trace, so startMainPage
     * still returns normally.
     */
    private static void printDeviceLog(Activity ctx) {
        try {
            Log.d(TENCENT_TAG, "**********************我是分割线***************************");
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            StringBuffer deviceInfo = new StringBuffer();
            deviceInfo.append("App Version:").append(packageInfo.versionName).append("_").append(packageInfo.versionCode).append("\t");
            deviceInfo.append("OS version:").append(Build.VERSION.RELEASE).append("_").append(Build.VERSION.SDK_INT).append("\t");
            deviceInfo.append("Vendor:").append(Build.MANUFACTURER).append("\t");
            deviceInfo.append("Model:").append(Build.MODEL).append("\t");
            deviceInfo.append("CPU ABI:").append(Build.CPU_ABI).append("\n");
            Log.d(TENCENT_TAG, deviceInfo.toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public  static String getSDKVersion(){
        return  SDK_VERSION;
    }

}
