/*
 * Holds SubTipsName, SuccessTips and an AutoSkip flag. Default construction leaves both strings
 * null and the flag false, and the setters store values unchecked.
 */
package com.tencent.authsdk.config.model;

public class Success {

    private String  SubTipsName;
    private String  SuccessTips;
    private boolean AutoSkip;

    public Success() {
    }

    /**
     * Arguments are stored in field order; the two strings are adjacent, so a swap compiles
     * silently.
     */
    public Success(String subTipsName, String successTips, boolean autoSkip) {
        this.SubTipsName = subTipsName;
        this.SuccessTips = successTips;
        this.AutoSkip = autoSkip;
    }

    public String getSubTipsName() {
        return SubTipsName;
    }

    public void setSubTipsName(String subTipsName) {
        SubTipsName = subTipsName;
    }

    public String getSuccessTips() {
        return SuccessTips;
    }

    public void setSuccessTips(String successTips) {
        SuccessTips = successTips;
    }

    public boolean isAutoSkip() {
        return AutoSkip;
    }

    public void setAutoSkip(boolean autoSkip) {
        AutoSkip = autoSkip;
    }

    /**
     * Both strings are quoted, so a null one prints as 'null'.
     */
    @Override
    public String toString() {
        return "Success{" +
                "SubTipsName='" + SubTipsName + '\'' +
                ", SuccessTips='" + SuccessTips + '\'' +
                ", AutoSkip=" + AutoSkip +
                '}';
    }
}
