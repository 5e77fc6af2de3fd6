/*
 * Checks runtime permissions against the application context and reads request results. anyDenied
 * and getDeniedPermissions query the current grant state, isPermissionGranted looks a name up in
 * the arrays a request returns, and requestPermissions forwards to the support library.
 */
package com.tencent.authsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 权限操作的一些工具方法
 */

public class PermissionUtils {
    private static final int[] codesFirst = new int[]{35, 36};
    private static final int[] codesSecond = new int[]{26, 27};
    private final Context context;

    public PermissionUtils(Context context) {
        // Keeps the application context, so this object does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Stops at the first denied permission; an empty argument list gives false.
     */
    public boolean anyDenied(String... permissions) {
        String permission;
        int count = permissions.length;

        for (int i = 0; i < count; ++i) {
            permission = permissions[i];
            if (this.isDenied(permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null, not an empty array, when nothing is denied. For example, with A and B denied
     * the builder holds "A&B&"; the last & is cut, and the split yields [A, B].
     */
    public String[] getDeniedPermissions(String... permissions) {
        StringBuilder denied = new StringBuilder("");

        for (String permission : permissions) {
            if (this.isDenied(permission)) {
                denied.append(permission);
                denied.append("&");
            }
        }

        if (denied.toString().equals("")) {
            return null;
        } else {
            denied.delete(denied.length() - 1, denied.length());
            return denied.toString().split("&");
        }
    }

    /**
     * 判断权限是否存在和申请过
     *
     * @param permissions  权限信息
     * @param grantResults 授权结果
     * @return 返回给定权限的授权结果
     */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        // Needs both arrays non-null, equal in length and non-empty. The first matching name
        // decides, and an absent name gives false.
        if (null != permissions
                && null != grantResults
                && grantResults.length == permissions.length &&
                permissions.length > 0) {

            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(permission)) {
                    return grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
        }
        return false;
    }

    /**
     * 申请权限
     *
     * @param permissions 要申请的权限
     */
    public void requestPermissions(Activity activity, int permissionRequestCode, String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
    }

    private boolean isDenied(String permission) {
        int result = ContextCompat.checkSelfPermission(this.context, permission);
        return result != PackageManager.PERMISSION_GRANTED;
    }




}
