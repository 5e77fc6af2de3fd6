package com.tencent.authsdk.config.dialog;

/**
 * Text of the loading dialog.
 */
public class LoadingConfig {

    public String message;
}
