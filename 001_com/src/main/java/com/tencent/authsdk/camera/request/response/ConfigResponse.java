package com.tencent.authsdk.camera.request.response;

/**
 * Answer of a server request: code 0 is success, otherwise the server's ErrorCode or a negative
 * local network code; message is the server's ErrorMsg.
 */
public class ConfigResponse {

    public int code;
    public String message;
}
