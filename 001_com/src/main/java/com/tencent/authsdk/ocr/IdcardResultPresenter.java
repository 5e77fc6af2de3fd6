/*
 * Drives the screen that shows ID-card details read by OCR, for checking and editing before the
 * flow goes on. initViews runs on restore: it inflates the layout, fills the fields from the
 * intent's card info and locks fields according to the configured modify mask. Text watchers keep
 * the next button and the number tip in step with the input. A click checks the network, passes
 * the input to verifyIdInfo and shows loading. When loading ends, either a config request is sent,
 * and its success leads to confirmIdInfo, or confirmIdInfo runs directly. confirmIdInfo validates
 * the input, stores it in SdkState and starts IdentityDetectActivity.
 */
package com.tencent.authsdk.ocr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.authsdk.IDCardInfo;
import com.tencent.authsdk.activity.IdcardOcrResultActivity;
import com.tencent.authsdk.activity.IdentityDetectActivity;
import com.tencent.authsdk.camera.StatsReporter;
import com.tencent.authsdk.camera.request.AuthRequestManager;
import com.tencent.authsdk.camera.request.response.ConfigResponse;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.util.IdCardValidator;
import com.tencent.authsdk.util.NetworkUtils;
import com.tencent.authsdk.util.ResourceLookup;

public class IdcardResultPresenter extends BasePresenter implements AuthRequestManager.ConfigListener {

    /**
     * Also read by the subclass in this package.
     */
    EditText nameInput;
    EditText idcardInput;
    private EditText addressInput;
    private LinearLayout addressLayout;
    private Button nextButton;
    private TextView frontTipView;
    private TextView tipView;

    public IdcardResultPresenter(IdcardOcrResultActivity activity) {
        super(activity);
    }

    @Override
    public void onRestoreState(Bundle bundle) {
        initViews();
    }

    private void initViews() {
        // Every view is looked up by resource name through ResourceLookup, so these names must
        // match the inflated layout.
        ViewStub viewStub = (ViewStub) activity.findViewById(ResourceLookup.getResourceId(activity.getApplicationContext(), "id", "sdk_activity_idcard_result_front"));
        viewStub.inflate();

        nameInput = (EditText) activity.findViewById(ResourceLookup.getResourceId(activity.getApplicationContext(), "id", "sdk_activity_idcard_result_name"));
        // The watchers are attached before the prefill below, so the prefill fires them too.
        nameInput.addTextChangedListener(nameWatcher);

        idcardInput = (EditText) activity.findViewById(ResourceLookup.getResourceId(activity.getApplicationContext(), "id", "sdk_activity_idcard_result_idcard"));
        idcardInput.addTextChangedListener(idcardWatcher);

        addressInput = (EditText) activity.findViewById(ResourceLookup.getResourceId(activity.getApplicationContext(), "id", "sdk_activity_idcard_result_address"));
        addressLayout = (LinearLayout)activity.findViewById(ResourceLookup.getResourceId(activity.getApplicationContext(), "id", "sdk_activity_idcard_result_addressLayout"));
        if(!SdkState.getConfiguration().getConfig().getOcr().isAddress()){
            addressLayout.setVisibility(View.GONE);
        }

        // Found before the prefill, because setText triggers the watchers, which enable or disable
        // this button and write tipView.
        nextButton = (Button) activity.findViewById(ResourceLookup.getResourceId(activity.getApplicationContext(), "id", "sdk_activity_idcard_result_btn_next"));
        nextButton.setOnClickListener(nextClickListener);

        frontTipView = (TextView) activity.findViewById(ResourceLookup.getResourceId(activity.getApplicationContext(), "id", "sdk_activity_idcard_result_front_tip"));
        frontTipView.setText(SdkState.getAuthClient().tipText);

        tipView = (TextView) activity.findViewById(ResourceLookup.getResourceId(activity.getApplicationContext(), "id", "sdk_activity_id_card_tip"));

        // Each prefilled setText reports a modify stat and refreshes the button state. With no
        // extras, the exception from the null lookup is caught and printed, and the fields stay
        // empty.
        try {
            if (activity.getIntent().getExtras().containsKey("idcard_info")) {
                IDCardInfo idCardInfo = (IDCardInfo) activity.getIntent().getExtras().getParcelable("idcard_info");
                if (idCardInfo != null) {
                    idcardInput.setText(idCardInfo.getIDcard());
                    nameInput.setText(idCardInfo.getName());
                    addressInput.setText(idCardInfo.getIDcard_address());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the address visibility is set, because its tip check reads that visibility.
        applyModifyPermissions();
        StatsReporter.getInstance(activity).reportStat("ocrresults", 3);
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a network, only a toast is shown and nothing is submitted.
            if (NetworkUtils.isNetworkAvailable(activity)) {
                StatsReporter.getInstance(activity).reportStat("ocrresults.next", 4);
                if (submitInputs()) {
                    showLoading();
                } else {
                    if (SdkState.getConfiguration().getConfig().getOcr().isCheckIdInfo()) {
                        showLoading();
                        AuthRequestManager.getInstance().submit(IdcardResultPresenter.this);
                    } else {
                        confirmIdInfo();
                    }
                }
            } else {
                Toast.makeText(activity, ResourceLookup.getResourceId(activity, "string", "sdk_network_error_tips"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Passes the raw name and number to verifyIdInfo and returns true whatever its outcome, so the
     * click handler goes to showLoading.
     */
    private boolean submitInputs() {
        String name = nameInput.getText().toString();
        String idCard = idcardInput.getText().toString();
        verifyIdInfo(name, idCard);
        return true;
    }

    @Override
    public void onLoadingStateChanged(boolean isSuccess) {
        hideLoading();
        if (SdkState.getConfiguration().getConfig().getOcr().isCheckIdInfo()) {
            AuthRequestManager.getInstance().submit(this);
        } else {
            confirmIdInfo();
        }
    }

    /**
     * Both inputs must pass validateName and validateIdCard, or nothing more happens here. The
     * values checked and stored are the untrimmed text, while canProceed checks trimmed text.
     */
    protected void confirmIdInfo() {
        String name = nameInput.getText().toString();
        String idcard = idcardInput.getText().toString();

        hideKeyboard();
        boolean isNameValid = validateName(name);
        boolean isIdCardValid = validateIdCard(idcard);
        if (isNameValid && isIdCardValid) {
            // With duplicate checking on, changed details end the screen with mismatchTip instead
            // of going on.
            if (SdkState.getAuthClient().checkDuplicate && isIdInfoChanged(name, idcard)) {
                Toast.makeText(activity, SdkState.getAuthClient().mismatchTip, Toast.LENGTH_SHORT).show();
                activity.finish();
                return;
            }
            // Stored before startActivity, so the values are in place when the detection screen
            // opens.
            SdkState.setConfigField("name", name);
            SdkState.setConfigField("idcard", idcard);

            Intent intent = new Intent(activity, IdentityDetectActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Positions 0, 1 and 2 map to name, number and address. For example, "010" keeps name and
     * address editable and locks the number. A mask shorter than three characters makes charAt
     * throw.
     */
    private void applyModifyPermissions() {
        String modifyType = SdkState.getConfiguration().getConfig().getOcr().getAllowModifyType();

        // a '0' at a position marks the matching field as editable
        boolean allowModifyName = (modifyType.charAt(0) + "").equals("0");
        boolean allowModifyIDcard = (modifyType.charAt(1) + "").equals("0");
        boolean allowModifyAddress = (modifyType.charAt(2) + "").equals("0");

        // When no visible field can be edited, the tip asks the user to confirm the details and
        // retake the photo if they are wrong. A hidden address counts as locked.
        if(!allowModifyName&&!allowModifyIDcard&&(addressLayout.getVisibility()==View.GONE||!allowModifyAddress)){
            frontTipView.setText("请确认您的身份信息，若有误请重新拍照");
        }

        // A locked field is disabled, cannot take focus by touch and is drawn in the tip text
        // color. An editable field uses the result text color.
        idcardInput.setEnabled(allowModifyIDcard);
        idcardInput.setFocusableInTouchMode(allowModifyIDcard);
        int textColor = allowModifyIDcard ? activity.getResources().getColor(ResourceLookup.getResourceId(activity, "color", "sdk_ocr_result_txt_color"))
                : activity.getResources().getColor(ResourceLookup.getResourceId(activity, "color", "sdk_ocr_result_tip_txt_color"));
        idcardInput.setTextColor(textColor);

        nameInput.setEnabled(allowModifyName);
        nameInput.setFocusableInTouchMode(allowModifyName);
        textColor = allowModifyName ? activity.getResources().getColor(ResourceLookup.getResourceId(activity, "color", "sdk_ocr_result_txt_color"))
                : activity.getResources().getColor(ResourceLookup.getResourceId(activity, "color", "sdk_ocr_result_tip_txt_color"));
        nameInput.setTextColor(textColor);

        addressInput.setEnabled(allowModifyAddress);
        addressInput.setFocusableInTouchMode(allowModifyAddress);
        textColor = allowModifyAddress ? activity.getResources().getColor(ResourceLookup.getResourceId(activity, "color", "sdk_ocr_result_txt_color"))
                : activity.getResources().getColor(ResourceLookup.getResourceId(activity, "color", "sdk_ocr_result_tip_txt_color"));
        addressInput.setTextColor(textColor);
    }

    private TextWatcher idcardWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            StatsReporter.getInstance(activity).reportStat("ocrresults.modify", 4);
            updateNextButton();
            validateIdcardTip();
        }
    };

    private void updateNextButton() {
        boolean enabled = canProceed();
        nextButton.setEnabled(enabled);
    }

    /**
     * An empty or invalid trimmed number shows an error tip asking the user to check it and enter
     * it again. A valid number clears the tip.
     */
    private void validateIdcardTip() {
        boolean isValid = !TextUtils.isEmpty(idcardInput.getText().toString().trim()) && IdCardValidator.isValidIdCard(idcardInput.getText().toString().trim());
        if(isValid){
            tipView.setText("");
        }else{
            tipView.setText("身份证号有误，请确认后重新输入");
        }

    }

    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            StatsReporter.getInstance(activity).reportStat("ocrresults.modify", 4);
            updateNextButton();
        }
    };

    /**
     * Next is allowed only while the activity accepts input, the trimmed name is a non-empty
     * Chinese name and the trimmed number is a valid ID number.
     */
    private boolean canProceed() {
        if (activity.isInputDisabled()) {
            return false;
        }
        return !TextUtils.isEmpty(nameInput.getText().toString().trim()) &&
                !TextUtils.isEmpty(idcardInput.getText().toString().trim()) &&
                IdCardValidator.isChineseName(nameInput.getText().toString().trim()) &&
                IdCardValidator.isValidIdCard(idcardInput.getText().toString().trim());
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onResume() {
        hideLoading();
    }

    @Override
    public void onResult(boolean result, ConfigResponse configResponse) {
        hideLoading();
        if (result) {
            if (configResponse.code == 0) {
                confirmIdInfo();
            }
        } else {
            showDialog(configResponse.message);
        }
    }

    /**
     * A titled prompt with a single OK button; its null listener just closes the dialog.
     */
    private void showDialog(String content) {
        new AlertDialog.Builder(activity).setTitle("提示").setMessage(content).
                setPositiveButton("确定", null).show();
    }
}
