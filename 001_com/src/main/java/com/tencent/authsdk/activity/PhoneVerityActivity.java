/*
 * Runs the SMS verification step: PhoneVerifier sends and checks codes and reports back through
 * onSendCodeResult and onVerifyCodeResult. Every view change goes through updateViewState, keyed
 * by an int type. The countdown's remaining seconds live in static fields of TimeCutDownService,
 * which lets onResume restart a countdown still in progress. InputWatcher re-evaluates both
 * buttons as the user types, and a verified code hands off to the auth service's identity step.
 */
package com.tencent.authsdk.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.authsdk.camera.StatsReporter;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.config.dialog.LoadingConfig;
import com.tencent.authsdk.phone.PhoneVerifier;
import com.tencent.authsdk.service.TimeCutDownService;
import com.tencent.authsdk.util.DialogUtils;
import com.tencent.authsdk.util.IdCardValidator;
import com.tencent.authsdk.util.ResourceLookup;
import com.tencent.authsdk.widget.CountdownTextView;

/**
 * Description: 短信验证页面
 */

public class PhoneVerityActivity extends BaseTitleActivity
    implements View.OnClickListener, PhoneVerifier.Listener, CountdownTextView.CountdownListener {

    private Dialog loadingDialog;

    private EditText phoneEdit;
    private EditText smsCodeEdit;
    private Button nextButton;

    private TextView errorView;

    /**
     * Owns the phone-number storage and the send/verify calls. This activity is its listener, so
     * results arrive through the two result callbacks.
     */
    private PhoneVerifier smsHelper;

    private CountdownTextView getCodeButton;
    private String className = PhoneVerityActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup
            .getResourceId(appContext, "layout", "sdk_activity_phone_verity"));
        init();
        StatsReporter.getInstance(appContext).reportStat("sms", 3);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the countdown first, then sets the saved phone number. That setText fires
        // InputWatcher, which recomputes both buttons from the restored state.
        restoreCountdown();
        String phone = smsHelper.getPhoneNum();
        phoneEdit.setText(phone);
    }

    private void init(){
        bindViews();
        smsHelper = new PhoneVerifier();
        smsHelper.setListener(this);
    }

    private void restoreCountdown() {
        // The remaining seconds are read from the service's static field, so a countdown survives
        // the activity being recreated. For example, 42 left restarts the view at 42, while 0
        // resets it to the initial state.
        int seconds = TimeCutDownService.remainingSeconds;
        if (seconds == 0) {
            updateViewState(0, null);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("times", seconds);
            updateViewState(8, bundle);
        }
    }

    private void bindViews() {

        setTitleText(SdkState.getConfiguration().getConfig()
                .getCommon().getNavTitle().getSmsTitle());
        setWindowBackground(ResourceLookup.getResourceId(appContext, "color", "sdk_ocr_bg"));
        setBackButtonVisible(true);
        phoneEdit =
            findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_phoneverity_num"));
        getCodeButton = findViewById(
            ResourceLookup.getResourceId(appContext, "id", "sdk_activity_phoneverity_getcode"));

        phoneEdit.addTextChangedListener(new InputWatcher(phoneEdit));
        getCodeButton.setOnClickListener(this);

        smsCodeEdit = findViewById(
            ResourceLookup.getResourceId(appContext, "id", "sdk_activity_phoneverity_smscode"));
        smsCodeEdit.addTextChangedListener(new InputWatcher(smsCodeEdit));
        nextButton =
            findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_phoneverity_next"));
        nextButton.setOnClickListener(this);

        errorView = findViewById(
            ResourceLookup.getResourceId(appContext, "id", "sdk_activity_phoneverity_errormsg"));

    }

    // 界面更新改放在一处进行，以便于集中管理
    // type: 0 初始化, 1 输入变化, 2 发送前, 3 开始倒计时, 4 获取验证码失败,
    // 5 验证成功, 6 验证失败, 7 倒计时结束, 8 恢复倒计时
    private void updateViewState(int type, Bundle data) {
        // Type 0 is the idle state: it shows the saved number, labels the button with the get-code
        // text and hides any error.
        if (type == 0) {
            String phone = smsHelper.getPhoneNum();
            phoneEdit.setText(phone);
            getCodeButton.setCountdownText(getResources().getString(
                ResourceLookup.getResourceId(appContext, "string", "sdk_get_verity_code")));
            errorView.setVisibility(View.GONE);
        } else if (type == 1) {
            // The get-code button needs a valid mobile number and no running countdown. The next
            // button needs both fields to pass isFormValid.
            getCodeButton.setEnabled(isPhoneValid(phoneEdit.getText().toString()));
            nextButton.setEnabled(
                isFormValid(phoneEdit.getText().toString(), smsCodeEdit.getText().toString()));
        } else if (type == 2) {
            getCodeButton.setEnabled(false);
        } else if (type == 3) {
            // Sets countdownFinished to true before the countdown starts. Type 8 skips this step,
            // so a restored countdown leaves the flag unchanged.
            TimeCutDownService.countdownFinished = true;
            startCountdown(data);
        } else if (type == 4) {
            String msg = data.getString("errormsg");
            String errorMsg;
            // Error code 303 shows the sdk_verity_sms_limit string. Other codes show the server
            // message, or a default when it is empty.
            if (data.getInt("errorcode") == 303) {
                errorMsg = getResources().getString(
                    ResourceLookup.getResourceId(appContext, "string", "sdk_verity_sms_limit"));
            } else {
                errorMsg = TextUtils.isEmpty(msg) ? "验证码获取失败，请重试" : msg;
            }
            errorView.setText(errorMsg);
            errorView.setVisibility(View.VISIBLE);
            // The button is re-enabled after a failed send, so the user can retry at once without
            // waiting for a countdown.
            getCodeButton.setEnabled(true);
        } else if (type == 5) {
            // On success the countdown stops and the code field is cleared, so a return to this
            // screen starts with no stale code.
            getCodeButton.stopCountdown();
            smsCodeEdit.setText("");
        } else if (type == 6) {
            errorView.setVisibility(View.VISIBLE);
            String msg = data.getString("errormsg");
            int code = data.getInt("errorcode");
            String errorMsg;
            // Codes 305 and 304 map to fixed resource strings. Any other code shows the server
            // message, or "验证失败" when it is empty.
            if (code == 305) {
                errorMsg = getResources().getString(
                    ResourceLookup.getResourceId(appContext, "string", "sdk_verity_timeout_tips"));
            } else if (code == 304) {
                errorMsg = getResources().getString(
                    ResourceLookup.getResourceId(appContext, "string", "sdk_verity_error_tips"));
            } else {
                errorMsg = TextUtils.isEmpty(msg) ? "验证失败" : msg;
            }
            errorView.setText(errorMsg);
        } else if (type == 7) {
            // After the countdown ends, the button is re-enabled only if the current number is
            // valid, and its label changes to the send-again text.
            getCodeButton.setEnabled(isPhoneValid(phoneEdit.getText().toString()));
            getCodeButton.setCountdownText(getResources().getString(
                ResourceLookup.getResourceId(appContext, "string", "sdk_send_again")));
        } else if (type == 8) {
            startCountdown(data);
        }
    }

    private void startCountdown(Bundle data) {
        // Moves focus to the code field, since the next input expected is the received SMS code.
        smsCodeEdit.requestFocus();
        smsCodeEdit.requestFocusFromTouch();

        getCodeButton.setEnabled(false);
        getCodeButton.setCountdownText(getResources().getString(
            ResourceLookup.getResourceId(appContext, "string", "sdk_send_again")));
        int remaingSeconds = data.getInt("times");

        // Publishes the start value for TimeCutDownService before starting it. The view then ticks
        // down from the same number every 1000 ms and calls onCountdownFinished at the end.
        TimeCutDownService.remainingSeconds = remaingSeconds;
        startService(new Intent(this, TimeCutDownService.class));
        getCodeButton.startCountdown(remaingSeconds, 1000L, 0L, this);
        errorView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view == getCodeButton) {
            // The get-code button is disabled before sending, so repeated taps cannot send twice
            // while a request is pending.
            updateViewState(2, null);
            smsHelper.sendCode(phoneEdit.getText().toString());
            // The number is saved before the result arrives. onSendCodeResult clears it again if
            // sending fails.
            smsHelper.savePhoneNum(phoneEdit.getText().toString());
            StatsReporter.getInstance(this).reportStat("sms.send.verificationcode", 4);
        } else if (view == nextButton) {
            // A new loading dialog is created on each tap. onVerifyCodeResult dismisses the most
            // recent one.
            showLoadingDialog();
            smsHelper.verifyCode(phoneEdit.getText().toString(), smsCodeEdit.getText().toString());
            StatsReporter.getInstance(this).reportStat("sms.next", 4);
        }
    }

    @Override
    public void onCountdownFinished() {
        updateViewState(7, null);
    }

    @Override
    public void onSendCodeResult(boolean success, int code, String msg) {
        if (success) {
            Bundle bundle = new Bundle();
            // A successful send always starts a fresh 60-second countdown through type 3.
            bundle.putInt("times", 60);
            updateViewState(3, bundle);
        } else {
            // The failed number is forgotten, so onResume and type 0 do not restore it.
            smsHelper.clearPhoneNum();
            Bundle bundle = new Bundle();
            bundle.putInt("errorcode", code);
            bundle.putString("errormsg", msg);
            updateViewState(4, bundle);
        }
    }

    @Override
    public void onVerifyCodeResult(boolean success, int code, String msg) {
        // The loading dialog is dismissed before branching, so it closes on both success and
        // failure.
        dismissLoadingDialog();


        if (success) {
            updateViewState(5, null);
            // After a correct code, control passes to the auth service's identity step, with this
            // activity as context.
            SdkState.getAuthService().startIdentityStep(this);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("errorcode", code);
            bundle.putString("errormsg", msg);
            updateViewState(6, bundle);
        }
    }

    private boolean isPhoneValid(String phone) {
        // The countdown check keeps typing from re-enabling the get-code button while a countdown
        // is running.
        return IdCardValidator.isMobileNumber(phone) && !getCodeButton.isRunning();
    }

    private boolean isFormValid(String mobileNumber, String verifyCode) {
        // Unlike isPhoneValid, this check ignores the countdown, so the next button can be enabled
        // while waiting to resend.
        return IdCardValidator.isMobileNumber(mobileNumber) &&
            IdCardValidator.endsWithFourDigits(verifyCode);
    }

    private void showLoadingDialog() {
            LoadingConfig loadingConfig = new LoadingConfig();
            loadingConfig.message = getResources().getString(
                ResourceLookup.getResourceId(appContext, "string", "sdk_loading_tips"));
            loadingDialog = DialogUtils.createLoadingDialog(this, loadingConfig, false);

    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }


    /**
     * One class serves both text fields. mOwner records which field it was attached to, and
     * afterTextChanged compares it by identity.
     */
    private class InputWatcher implements TextWatcher {

        private View mOwner;

        public InputWatcher(View view) {
            mOwner = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Editing the phone number affects both buttons, because the number is part of both
            // validity checks.
            if(mOwner == phoneEdit) {
                getCodeButton.setEnabled(isPhoneValid(editable.toString()));
                nextButton.setEnabled(
                        isFormValid(editable.toString(), smsCodeEdit.getText().toString()));
                // A stat is reported on every change, including programmatic setText calls from
                // onResume and type 0.
                StatsReporter.getInstance(PhoneVerityActivity.this).reportStat("sms.enter.phone", 4);
            } else if(mOwner == smsCodeEdit) {
                // Editing the code only affects the next button. The get-code button depends on
                // the phone number alone.
                nextButton.setEnabled(
                        isFormValid(phoneEdit.getText().toString(), editable.toString()));
                StatsReporter.getInstance(PhoneVerityActivity.this).reportStat("sms.enter.verificationcode", 4);
            }
        }
    }
}
