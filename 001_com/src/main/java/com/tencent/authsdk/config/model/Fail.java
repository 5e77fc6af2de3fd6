/*
 * Holds whether to show a quit button and the exit button's text. Default construction leaves the
 * flag false and the text null.
 */
package com.tencent.authsdk.config.model;

public class Fail {

    private boolean IsShowQuitBtn;
    private String  ExitBtnText;

    public Fail() {
    }

    public Fail(boolean isShowQuitBtn, String exitBtnText) {
        this.IsShowQuitBtn = isShowQuitBtn;
        this.ExitBtnText   = exitBtnText;
    }

    public boolean isShowQuitBtn() {
        return IsShowQuitBtn;
    }

    public void setShowQuitBtn(boolean showQuitBtn) {
        IsShowQuitBtn = showQuitBtn;
    }

    public String getExitBtnText() {
        return ExitBtnText;
    }

    public void setExitBtnText(String exitBtnText) {
        ExitBtnText = exitBtnText;
    }

    /**
     * The text is quoted and the flag is not, so a null text prints as 'null'.
     */
    @Override
    public String toString() {
        return "Fail{" +
                "IsShowQuitBtn=" + IsShowQuitBtn +
                ", ExitBtnText='" + ExitBtnText + '\'' +
                '}';
    }
}
