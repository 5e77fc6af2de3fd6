/*
 * Builds and shows the SDK's modal dialogs: a text panel with a confirm button (free text or the
 * configured protocol), a two-button bar whose clicks go to a DialogButtonConfig, and a full-size
 * loading panel. Each builder follows the same sequence. It takes the parent activity as context
 * when the activity is embedded, resolves the SDKDialog style by name, attaches one full-width
 * content view, records the given activity as owner, and shows the dialog only while that activity
 * is not finishing. Apart from the loading dialog's early null return, the dialog is returned even
 * when it was not shown, so callers can still hold and dismiss it.
 */
package com.tencent.authsdk.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.config.dialog.DialogButtonConfig;
import com.tencent.authsdk.config.dialog.LoadingConfig;
import com.tencent.authsdk.widget.DialogButtonBar;
import com.tencent.authsdk.widget.LoadingView;
import com.tencent.authsdk.widget.ProtocolView;

public class DialogUtils {

    /**
     * Shows title and content in a ProtocolView capped at 400dp tall. The back key cancels only
     * when cancelable is true, and the view's single button always dismisses.
     */
    public static Dialog createInfoDialog(final Activity activity, String title, String content, boolean cancelable) {
        // For an activity embedded in a parent activity, the parent becomes the dialog's context
        // and is also used for the style lookup; the embedded activity is still set as owner
        // further down.
        Activity context = activity.getParent() != null ? activity.getParent() : activity;
        // The style id is looked up by resource name through ResourceLookup rather than a compiled
        // constant, so the name must match a style resource shipped with the app.
        int style = ResourceLookup.getResourceId(context, "style", "SDKDialog");

        final Dialog dialog = new Dialog(context, style);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        });

        ProtocolView contentView = new ProtocolView(context);
        contentView.updateContent(true, title, content);
        contentView.setMaxHeight(ScreenUtil.dpToPx(context, 400.0F));
        // 设置了弹框的高度最大不能超过400dp
        contentView.setButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击确认按钮关闭弹窗
                dialog.dismiss();
            }
        });
        // Full width, height of the content.
        dialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setOwnerActivity(activity);
        // Set on the window after the content is added, so the window spans the screen width and
        // wraps the content height instead of taking the size the style would give it.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A finishing activity gets no dialog on screen, but the built dialog is still returned to
        // the caller.
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * 创建协议对话框
     * @param activity 给定Activity
     * @return 返回构建的对话框
     */
    public static Dialog createProtocolDialog(final Activity activity, boolean cancelable) {
        Activity context = activity.getParent() != null ? activity.getParent() : activity;
        int style = ResourceLookup.getResourceId(context, "style", "SDKDialog");

        final Dialog dialog = new Dialog(context, style);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        });

        ProtocolView protocolView = new ProtocolView(context);
        // The protocol body comes from the SDK configuration. Each <p> is removed and each </p>
        // becomes a newline, so HTML paragraphs turn into plain lines; for example
        // "<p>A</p><p>B</p>" becomes "A\nB\n".
        String tencentProtocol = SdkState.getConfiguration().getConfig().getIndex().getTencentProtocol();
        tencentProtocol = tencentProtocol.replace("<p>", "");
        tencentProtocol = tencentProtocol.replace("</p>", "\n");
        String header = SdkState.getConfiguration().getConfig().getIndex().getClientProtocol();
        // The client protocol comes first, separated from the converted body by one blank line, so
        // "H" and "A\n" give "H\n\nA\n".
        String content = header + "\n\n" + tencentProtocol;
        System.out.println("协议："+content);
        protocolView.updateContent(true, SdkState.getConfiguration().getConfig().getIndex().getProtocolTitle(), content);
        protocolView.setMaxHeight(ScreenUtil.dpToPx(context, 400.0F));
        // 设置了弹框的高度最大不能超过400dp
        protocolView.setButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击确认按钮关闭弹窗
                dialog.dismiss();
            }
        });
        dialog.addContentView(protocolView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setOwnerActivity(activity);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }


    /**
     * Non-cancelable two-button dialog. Unlike createCustomButtonDialog, no title, message or
     * button texts are set on the bar here. Each button runs its config callback and then
     * dismisses the dialog.
     */
    public static Dialog createButtonDialog(final Activity activity, final DialogButtonConfig config) {
        Activity context = activity.getParent() != null ? activity.getParent() : activity;
        int style = ResourceLookup.getResourceId(context, "style", "SDKDialog");

        final Dialog dialog = new Dialog(context, style);
        // Because the dialog is not cancelable, onCancel below fires only when code calls cancel()
        // on the returned dialog, never from the back key or an outside touch.
        dialog.setCancelable(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                config.onCancel();
            }
        });
        // Fires on every dismissal, whether from a button below, from cancel() or from the caller,
        // so config.onDismiss always follows onLeftClick or onRightClick.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                config.onDismiss();
            }
        });

        DialogButtonBar buttonsView = new DialogButtonBar(context);
        buttonsView.setButtonListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, so it sees the dialog still showing, and
                // onDismiss is delivered after it.
                if (config != null) {
                    config.onLeftClick();
                    dialog.dismiss();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (config != null) {
                    config.onRightClick();
                    dialog.dismiss();
                }
            }
        });

        dialog.addContentView(buttonsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setOwnerActivity(activity);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Returns null without building anything when activity is null or finishing; otherwise shows a
     * LoadingView with config.message filling the whole dialog. No listeners are attached, so
     * closing it is up to whoever keeps the returned dialog. With cancelable true, the back key
     * also closes it.
     */
    public static Dialog createLoadingDialog(final Activity activity, LoadingConfig config, boolean cancelable) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        Activity context = activity.getParent() != null ? activity.getParent() : activity;
        int style = ResourceLookup.getResourceId(context, "style", "SDKDialog");

        Dialog dialog = new Dialog(context, style);
        dialog.setCancelable(cancelable);

        LoadingView loadingView = new LoadingView(context);
        loadingView.setLoadingText(config.message);
        dialog.addContentView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setOwnerActivity(activity);

        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }


    /**
     * Same as createButtonDialog, but title, message and button texts come from config. config must be
     * non-null, because it is read directly below.
     */
    public static Dialog createCustomButtonDialog(final Activity activity, final DialogButtonConfig config) {
        Activity context = activity.getParent() != null ? activity.getParent() : activity;
        int style = ResourceLookup.getResourceId(context, "style", "SDKDialog");

        final Dialog dialog = new Dialog(context, style);
        dialog.setCancelable(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                config.onCancel();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                config.onDismiss();
            }
        });

        DialogButtonBar buttonsView = new DialogButtonBar(context);
        // Same handlers as createButtonDialog: the callback runs first, then dismiss, which in
        // turn reaches config.onDismiss.
        View.OnClickListener firstListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (config != null) {
                    config.onLeftClick();
                    dialog.dismiss();
                }
            }
        };
        View.OnClickListener secondListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (config != null) {
                    config.onRightClick();
                    dialog.dismiss();
                }
            }
        };
        buttonsView.setTitleAndMsg(config.title, config.message);
        buttonsView.setButtonTexts(config.leftText, config.rightText);

        buttonsView.setButtonListeners(firstListener, secondListener);

        dialog.addContentView(buttonsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setOwnerActivity(activity);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }
}
