package com.tencent.authsdk.camera.request.response;

/**
 * Answer of a file upload: the token that names the file in later requests.
 */
public class LiveTokenResponse extends ConfigResponse {

    public String token;
}
