/*
 * Reports an auth outcome as JSON, with code and message on error.
 */
package com.tencent.authsdk.callback;

import org.json.JSONObject;

public interface AuthResultCallback {

    // 失败返回
    void onError(int errorCode, String errorMessage, JSONObject authResult);

    // 成功返回
    void onSuccess(JSONObject authResult);
}
