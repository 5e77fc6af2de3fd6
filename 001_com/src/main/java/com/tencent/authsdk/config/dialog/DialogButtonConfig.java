package com.tencent.authsdk.config.dialog;

/**
 * Texts and callbacks of a two-button dialog. Left is cancel or exit, right is confirm or retry.
 */
public abstract class DialogButtonConfig {

    public String title;
    public String message;
    public String leftText;
    public String rightText;

    public abstract void onLeftClick();

    public abstract void onRightClick();

    /**
     * Called once the dialog is dismissed, whichever way.
     */
    public void onDismiss() {
    }

    /**
     * Called only when the dialog is cancelled in code; the button dialogs are not cancelable.
     */
    public void onCancel() {
    }
}
