/*
 * Gives each SDK page a custom action-bar title with back and function buttons, and lets all pages
 * close together through one exit broadcast. onCreate registers the exit receiver first. If the
 * activity is being recreated from saved state, onCreate restores the shared auth config that
 * onSaveInstanceState stored under "config", finishes the activity and broadcasts exit so every
 * other listening page closes too. After each setContentView, the logo view is shown or hidden
 * from the client's showHeader flag. If the action bar is absent, the title views stay null and
 * every title setter does nothing.
 */
package com.tencent.authsdk.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.authsdk.AuthConfig;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.util.ResourceLookup;

public class BaseTitleActivity extends Activity {
    private Dialog tipDialog;
    private Dialog progressDialog;

    /**
     * Set in onCreate before initTitleBar, because initTitleBar and applyLogoVisibility look up
     * resource ids through it.
     */
    protected Context appContext;
    private RelativeLayout titleContainer;
    private TextView titleText;
    protected ImageView backButton;
    protected RelativeLayout backButtonLayout;
    private RelativeLayout funcButtonLayout;//操作按钮
    protected TextView funcButtonText;//操作按钮

    /**
     * Passes every EXIT_APP broadcast to onExitBroadcast, so subclasses can change how they react
     * by overriding that method.
     */
    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onExitBroadcast(intent);
        }
    };

    /**
     * Ids are resolved by name at run time. When getActionBar returns null, as with a theme that
     * has no action bar, none of the title fields are assigned.
     */
    private void initTitleBar() {
        ActionBar actionbar = getActionBar();

        if (actionbar != null) {
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionbar.setCustomView(ResourceLookup.getResourceId(appContext, "layout", "sdk_view_common_title"));

            titleContainer = (RelativeLayout) findViewById(ResourceLookup.getResourceId(appContext, "id", "title_container"));
            titleContainer.setBackgroundResource(ResourceLookup.getResourceId(appContext, "color", "sdk_black"));

            titleText = (TextView) actionbar.getCustomView().findViewById(ResourceLookup.getResourceId(appContext, "id", "title"));
            backButtonLayout = (RelativeLayout) actionbar.getCustomView().findViewById(ResourceLookup.getResourceId(appContext, "id", "back_btn_layout"));
            backButton = (ImageView) actionbar.getCustomView().findViewById(ResourceLookup.getResourceId(appContext, "id", "back_btn"));
            // The back button closes only this page and sends no exit broadcast.
            backButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            funcButtonLayout = (RelativeLayout) actionbar.getCustomView().findViewById(ResourceLookup.getResourceId(appContext, "id", "func_btn_layout"));
            funcButtonText = (TextView) actionbar.getCustomView().findViewById(ResourceLookup.getResourceId(appContext, "id", "func_txt"));
        }
    }

    public void setWindowBackground(int id) {
        getWindow().setBackgroundDrawableResource(id);
    }

    public void setTitleText(String title) {
        // A null or empty title leaves the old text in place, while setTitleRes always overwrites
        // it.
        if (titleText != null && !TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
    }

    public void setTitleRes(int resId) {
        if (titleText != null) {
            titleText.setText(resId);
        }
    }

    public void setBackButtonVisible(boolean visible) {
        // The null check is on backButton, but the layout is toggled too, since initTitleBar
        // assigns both together; GONE also removes the space they take up.
        if (backButton != null) {
            if (visible) {
                backButtonLayout.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButtonLayout.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
            }
        }
    }

    public void setFuncButton(int res, View.OnClickListener clickListener) {
        // getString throws Resources.NotFoundException for an unknown id. A null listener keeps
        // whatever listener the text view already has.
        String title = getResources().getString(res);
        if (funcButtonText != null && !TextUtils.isEmpty(title)) {
            funcButtonText.setText(title);
        }
        if (funcButtonText != null && clickListener != null) {
            funcButtonText.setOnClickListener(clickListener);
        }
    }
    public void setFuncButtonVisible(boolean visible) {
        if (funcButtonLayout != null) {
            if (visible) {
                funcButtonLayout.setVisibility(View.VISIBLE);
            } else {
                funcButtonLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action and the default category must match the ones sendExitBroadcast uses, or this
        // receiver will not get the broadcast.
        IntentFilter filter = new IntentFilter("com.tencent.authsdk.action.EXIT_APP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.registerReceiver(exitReceiver, filter);

        // The config is restored before anything else. finish does not return early, so the rest
        // of onCreate still runs. Because the receiver is already registered, this page also
        // receives its own broadcast, and onExitBroadcast skips it since isFinishing is already
        // true.
        if (savedInstanceState != null) {
            SdkState.setAuthConfig((AuthConfig) savedInstanceState.getParcelable("config"));
            //从被回收的状态恢复时，关闭当前页面并通知其他页面退出
            finish();
            sendExitBroadcast();
        }

        appContext = getApplicationContext();
        initTitleBar();
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registerReceiver call in onCreate, which runs on every path, so the
        // unregister call always has a registered receiver to remove.
        this.unregisterReceiver(exitReceiver);

        if (tipDialog != null) {
            tipDialog.dismiss();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    protected void onExitBroadcast(Intent intent) {
        // The isFinishing check stops a second finish on a page that sent the broadcast itself or
        // is already closing.
        if (!isFinishing()) {
            finish();//收到消息则关闭当前页面
        }
    }

    //按键的操作是否不可用
    public boolean isInputDisabled() {
        // Returns false here, so ManualInputPresenter.isInputValid is only blocked by a subclass
        // that overrides this.
        return false;
    }

    /**
     * Every registered page receives this broadcast, the sender included, and each one finishes
     * unless it is already finishing.
     */
    public void sendExitBroadcast() {
        Intent intent = new Intent("com.tencent.authsdk.action.EXIT_APP");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after inflation so the logo view can be found. Layouts without a logo are skipped.
        applyLogoVisibility();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applyLogoVisibility();
    }

    private void applyLogoVisibility() {
        View logo = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_logo_image"));
        if (logo != null) {
            logo.setVisibility(SdkState.getAuthClient().showHeader ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onCreate reads on recreation.
        outState.putParcelable("config", SdkState.getAuthConfig());
        super.onSaveInstanceState(outState);
    }
}
