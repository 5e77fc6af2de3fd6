/*
 * Keeps the SDK's shared objects in static fields, shared by every caller for the whole process
 * until replaced. Most getters return null until their setter runs, while getAuthClient and
 * getConfiguration build a default on first use. setConfigField writes into the config stored by
 * setAuthConfig, so that call must come first.
 */
package com.tencent.authsdk.config;

import android.content.Context;

import com.tencent.authsdk.AuthConfig;
import com.tencent.authsdk.Configuration;
import com.tencent.authsdk.IdentityFlowRouter;
import com.tencent.authsdk.IdentityUiConfig;
import com.tencent.authsdk.callback.IdentityCallback;

import java.lang.reflect.Field;

public class SdkState {

    private static IdentityFlowRouter authService;
    private static Context appContext;
    private static IdentityCallback identityCallback;
    private static AuthConfig authConfig;
    private static String bizToken;
    /**
     * Public, so code can change it directly as well as through the three counter methods below.
     */
    public static int callCount = 0;
    private static IdentityUiConfig authClient;
    private static Configuration configuration;

    public static void setAuthService(IdentityFlowRouter flowRouter) {
        authService = flowRouter;
    }

    public static IdentityFlowRouter getAuthService() {
        return authService;
    }

    public static void setAppContext(Context context) {
        SdkState.appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setIdentityCallback(IdentityCallback callback) {
        identityCallback = callback;
    }

    public static IdentityCallback getIdentityCallback() {
        return identityCallback;
    }

    public static void setAuthConfig(AuthConfig authConfig) {
        SdkState.authConfig = authConfig;
    }

    public static AuthConfig getAuthConfig() {
        return authConfig;
    }

    public static void setBizToken(String BizToken) {
        bizToken = BizToken;
    }

    public static String getBizToken() {
        return bizToken;
    }

    public static void setConfiguration(Configuration configuration) {
        SdkState.configuration = configuration;
    }

    public static IdentityUiConfig getAuthClient() {
        // Built on the first call and cached, so later calls return the same instance.
        if (authClient == null) {
            authClient = new IdentityUiConfig.Builder().build();
        }
        return authClient;
    }

    public static Configuration getConfiguration() {
        // Falls back to a new default when none was set or after setConfiguration(null); that
        // default is then kept.
        if (configuration == null) {
            configuration = new Configuration();
        }
        return configuration;
    }

    /**
     * Finds a field declared on AuthConfig itself (inherited ones are not found) and writes
     * fieldValue into the stored config. An unknown name, a value of the wrong type, or a null
     * stored config for an instance field throws; this is printed and returned as false.
     */
    public static boolean setConfigField(String fieldName, Object fieldValue) {
        try {
            // 获取类中声明的字段
            Field field = AuthConfig.class.getDeclaredField(fieldName);
            // 设置为可访问
            field.setAccessible(true);
            // 设置字段的值
            field.set(authConfig, fieldValue);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void incrementCallCount() {
        callCount++;
    }

    public static void resetCallCount() {
        callCount = 0;
    }

    public static int getCallCount() {
        return callCount;
    }
}
