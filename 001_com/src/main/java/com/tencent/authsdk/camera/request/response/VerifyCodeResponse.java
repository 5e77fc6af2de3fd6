package com.tencent.authsdk.camera.request.response;

/**
 * Answer of the verify code request: the digits the user reads aloud.
 */
public class VerifyCodeResponse extends ConfigResponse {

    public String verificationCode;
}
