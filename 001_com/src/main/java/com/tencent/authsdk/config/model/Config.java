/*
 * Groups six sections of settings, Common, Index, Ocr, LiveFour1V1, Fail and Success, into one
 * mutable object. Each field shares its name with its type, and the getters and setters read and
 * replace whole section objects held by reference. A no-argument instance has all six sections
 * null, so callers must check before reading nested values.
 */
package com.tencent.authsdk.config.model;

public class Config {

    private Common      Common;
    private Index       Index;
    private Ocr         Ocr;
    private LiveFour1V1 LiveFour1V1;
    private Fail        Fail;
    private Success     Success;

    public Config() {
    }

    /**
     * Arguments are stored in the order listed; any of them may be null.
     */
    public Config(Common common, Index index, Ocr ocr, LiveFour1V1 liveFour1V1, Fail fail, Success success) {
        this.Common      = common;
        this.Index       = index;
        this.Ocr         = ocr;
        this.LiveFour1V1 = liveFour1V1;
        this.Fail        = fail;
        this.Success     = success;
    }

    public Common getCommon() {
        return Common;
    }

    public void setCommon(Common common) {
        Common = common;
    }

    public Index getIndex() {
        return Index;
    }

    public void setIndex(Index index) {
        Index = index;
    }

    public Ocr getOcr() {
        return Ocr;
    }

    public void setOcr(Ocr ocr) {
        Ocr = ocr;
    }

    public LiveFour1V1 getLiveFour1V1() {
        return LiveFour1V1;
    }

    public void setLiveFour1V1(LiveFour1V1 liveFour1V1) {
        LiveFour1V1 = liveFour1V1;
    }

    public Fail getFail() {
        return Fail;
    }

    public void setFail(Fail fail) {
        Fail = fail;
    }

    public Success getSuccess() {
        return Success;
    }

    public void setSuccess(Success success) {
        Success = success;
    }

    /**
     * Delegates to each section's toString to build one nested string; a missing section prints as
     * null.
     */
    @Override
    public String toString() {
        return "Config{" +
                "Common=" + Common +
                ", Index=" + Index +
                ", Ocr=" + Ocr +
                ", LiveFour1V1=" + LiveFour1V1 +
                ", Fail=" + Fail +
                ", Success=" + Success +
                '}';
    }
}
