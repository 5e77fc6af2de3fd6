package com.tencent.authsdk.camera.request.response;

/**
 * Recognised ID card: idCard, name and address from the front, authority and validDate from the
 * back.
 */
public class IdCardResult extends ConfigResponse {

    public String idCard;
    public String name;
    public String address;
    public String authority;
    public String validDate;
}
