/*
 * Pairs a redirect URL string with a Config object as plain mutable fields, both null until set;
 * toString prints both for logging.
 */
package com.tencent.authsdk;

import com.tencent.authsdk.config.model.Config;

public class Configuration {

    private String redirectUrl;//重定向地址
    private Config config; //配置信息

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    @Override
    public String toString() {
        return "Configuration{" +
                "redirectUrl='" + redirectUrl + '\'' +
                ", config=" + config +
                '}';
    }
}
