/*
 * Holds seven settings: five boolean flags, an AllowModifyType string and a nullable Integer
 * SourceType. Default construction leaves the flags false and both object fields null. Getters and
 * setters pass values straight through without checks.
 */
package com.tencent.authsdk.config.model;

public class Ocr {

    private boolean IsManualInput;
    /**
     * Unlike the other flags it has no Is prefix, and its accessors are isBackend and setBackend.
     */
    private boolean Backend;
    /**
     * Kept as free text; this class enforces no set of accepted values.
     */
    private String  AllowModifyType;
    private boolean IsAddress;
    private boolean IsCheckIdInfo;
    /**
     * Boxed, so null means unset; unboxing a null getSourceType result into an int throws
     * NullPointerException.
     */
    private Integer SourceType;
    private boolean IsHideManualInputTakePhotoBtn;

    public Ocr() {
    }

    /**
     * Positional: two flags, the string, two flags, the Integer, then one flag. Adjacent booleans
     * swap unnoticed, so match the field order exactly.
     */
    public Ocr(boolean isManualInput, boolean backend, String allowModifyType, boolean isAddress,
               boolean isCheckIdInfo, Integer sourceType, boolean isHideManualInputTakePhotoBtn)
    {
        this.IsManualInput                 = isManualInput;
        this.Backend                       = backend;
        this.AllowModifyType               = allowModifyType;
        this.IsAddress                     = isAddress;
        this.IsCheckIdInfo                 = isCheckIdInfo;
        this.SourceType                    = sourceType;
        this.IsHideManualInputTakePhotoBtn = isHideManualInputTakePhotoBtn;
    }

    public boolean isManualInput() {
        return IsManualInput;
    }

    public void setManualInput(boolean manualInput) {
        IsManualInput = manualInput;
    }

    public boolean isBackend() {
        return Backend;
    }

    public void setBackend(boolean backend) {
        Backend = backend;
    }

    public String getAllowModifyType() {
        return AllowModifyType;
    }

    public void setAllowModifyType(String allowModifyType) {
        AllowModifyType = allowModifyType;
    }

    /**
     * Works on the IsAddress flag; like the other flag accessors, its name drops the Is prefix.
     */
    public boolean isAddress() {
        return IsAddress;
    }

    public void setAddress(boolean address) {
        IsAddress = address;
    }

    public boolean isCheckIdInfo() {
        return IsCheckIdInfo;
    }

    public void setCheckIdInfo(boolean checkIdInfo) {
        IsCheckIdInfo = checkIdInfo;
    }

    public Integer getSourceType() {
        return SourceType;
    }

    public void setSourceType(Integer sourceType) {
        SourceType = sourceType;
    }

    public boolean isHideManualInputTakePhotoBtn() {
        return IsHideManualInputTakePhotoBtn;
    }

    public void setHideManualInputTakePhotoBtn(boolean hideManualInputTakePhotoBtn) {
        IsHideManualInputTakePhotoBtn = hideManualInputTakePhotoBtn;
    }

    /**
     * Only AllowModifyType is quoted; SourceType prints as null when unset.
     */
    @Override
    public String toString() {
        return "Ocr{" +
                "IsManualInput=" + IsManualInput +
                ", Backend=" + Backend +
                ", AllowModifyType='" + AllowModifyType + '\'' +
                ", IsAddress=" + IsAddress +
                ", IsCheckIdInfo=" + IsCheckIdInfo +
                ", SourceType=" + SourceType +
                ", IsHideManualInputTakePhotoBtn=" + IsHideManualInputTakePhotoBtn +
                '}';
    }
}
