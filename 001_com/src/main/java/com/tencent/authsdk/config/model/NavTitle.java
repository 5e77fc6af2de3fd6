/*
 * Holds four title strings, one for each name prefix: Sms, Ocr, Livingbody and Result. Each is
 * read and replaced whole through its own getter and setter. All four are null after default
 * construction, and nothing is checked when they are set.
 */
package com.tencent.authsdk.config.model;

public class NavTitle {

    private String SmsTitle;
    private String OcrTitle;
    private String LivingbodyTitle;
    private String ResultTitle;

    public NavTitle() {
    }

    /**
     * Arguments map to fields in the same order; all four are strings, so swapped arguments
     * compile without warning.
     */
    public NavTitle(String smsTitle, String ocrTitle, String livingbodyTitle, String resultTitle) {
        this.SmsTitle          = smsTitle;
        this.OcrTitle          = ocrTitle;
        this.LivingbodyTitle   = livingbodyTitle;
        this.ResultTitle       = resultTitle;
    }

    public String getSmsTitle() {
        return SmsTitle;
    }

    public void setSmsTitle(String smsTitle) {
        SmsTitle = smsTitle;
    }

    public String getOcrTitle() {
        return OcrTitle;
    }

    public void setOcrTitle(String ocrTitle) {
        OcrTitle = ocrTitle;
    }

    public String getLivingbodyTitle() {
        return LivingbodyTitle;
    }

    public void setLivingbodyTitle(String livingbodyTitle) {
        LivingbodyTitle = livingbodyTitle;
    }

    public String getResultTitle() {
        return ResultTitle;
    }

    public void setResultTitle(String resultTitle) {
        ResultTitle = resultTitle;
    }

    /**
     * Each title is quoted, so a null one shows as 'null'.
     */
    @Override
    public String toString() {
        return "NavTitle{" +
                "SmsTitle='" + SmsTitle + '\'' +
                ", OcrTitle='" + OcrTitle + '\'' +
                ", LivingbodyTitle='" + LivingbodyTitle + '\'' +
                ", ResultTitle='" + ResultTitle + '\'' +
                '}';
    }
}
