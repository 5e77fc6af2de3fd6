/*
 * Shows a manual form for name and ID number on the OCR result page. It inflates a ViewStub and
 * checks the input on every edit to enable the Next button and update the ID tip, then verifies
 * the input and opens identity detection. On Next, when the ID check is on, it starts both a
 * verify and a submit request, and the submit result comes back to onResult. When the check is
 * off, the backend flag from verifyIdInfo decides between waiting under the loading dialog and
 * submitting at once. submitInfo validates again, writes the name and ID number into the SdkState
 * config, then starts IdentityDetectActivity.
 */
package com.tencent.authsdk.ocr;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.authsdk.IDCardInfo;
import com.tencent.authsdk.activity.CameraActivity;
import com.tencent.authsdk.activity.IdcardOcrResultActivity;
import com.tencent.authsdk.activity.IdentityDetectActivity;
import com.tencent.authsdk.camera.StatsReporter;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.util.IdCardValidator;
import com.tencent.authsdk.util.NetworkUtils;
import com.tencent.authsdk.util.ResourceLookup;
import com.tencent.authsdk.camera.request.response.ConfigResponse;
import com.tencent.authsdk.camera.request.AuthRequestManager;
import com.tencent.authsdk.camera.request.AuthRequestManager.ConfigListener;

public class ManualInputPresenter extends BasePresenter implements ConfigListener {

    private EditText idCardInput;
    private EditText nameInput;

    private Button nextButton;

    private TextView shutterButton;
    private TextView tipText;

    /**
     * Views are wired in the constructor, so the activity's content view with the stub must
     * already be set.
     */
    public ManualInputPresenter(IdcardOcrResultActivity activity) {
        super(activity);
        initViews();
    }

    public void fillInfo(IDCardInfo info) {
        // setText fires both watchers, so the button state, the tip and the stats all update as if
        // the user had typed.
        idCardInput.setText(info.getIDcard());
        nameInput.setText(info.getName());
    }

    private void initViews() {
        ((ViewStub) activity.findViewById(ResourceLookup.getResourceId(activity.getApplicationContext(), "id", "sdk_activity_idcard_input"))).inflate();

        // These ids can only be found after the stub has been inflated above.
        nameInput = (EditText) activity.findViewById(ResourceLookup.getResourceId(activity.getApplicationContext(), "id", "sdk_activity_idcard_input_name"));
        nameInput.addTextChangedListener(nameWatcher);

        idCardInput = (EditText) activity.findViewById(ResourceLookup.getResourceId(activity.getApplicationContext(), "id", "sdk_activity_idcard_input_idcard"));
        idCardInput.addTextChangedListener(idCardWatcher);

        tipText = (TextView) activity.findViewById(ResourceLookup.getResourceId(activity.getApplicationContext(), "id", "sdk_activity_id_card_tip"));

        nextButton = (Button) activity.findViewById(ResourceLookup.getResourceId(activity.getApplicationContext(), "id", "sdk_activity_idcard_result_btn_next"));
        nextButton.setOnClickListener(clickListener);

        shutterButton = (TextView) activity.findViewById(ResourceLookup.getResourceId(activity.getApplicationContext(), "id", "sdk_activity_idcard_input_shutter"));
        // INVISIBLE keeps the button's layout space, and the click listener is still attached.
        if (SdkState.getConfiguration().getConfig().getOcr().isHideManualInputTakePhotoBtn()) {
            shutterButton.setVisibility(View.INVISIBLE);
        }
        shutterButton.setOnClickListener(clickListener);

        // With both fields empty at start, the Next button begins disabled.
        updateNextButton();

        StatsReporter.getInstance(activity).reportStat("manuallyocr", 3);
    }

    private TextWatcher idCardWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            StatsReporter.getInstance(activity).reportStat("manuallyocr.enter.ocrid", 4);
            updateNextButton();
            updateTipText();
        }
    };

    private void updateNextButton() {
        boolean valid = isInputValid();
        nextButton.setEnabled(valid);
    }

    private void updateTipText() {
        // The input is trimmed first. An emptied field also shows the error tip, because hasInput
        // is then false.
        boolean hasInput = !TextUtils.isEmpty(idCardInput.getText().toString().trim());
        boolean isValid = hasInput && IdCardValidator.isValidIdCard(idCardInput.getText().toString().trim());
        if (isValid) {
            tipText.setText("");
        } else {
            tipText.setText("身份证号有误，请确认后重新输入");
        }
    }

    private boolean isInputValid() {
        if (activity.isInputDisabled()) {
            return false;
        }
        // Both fields must be non-empty after trimming, and then both must pass their format
        // checks.
        boolean valid = !TextUtils.isEmpty(nameInput.getText().toString().trim()) && !TextUtils.isEmpty(idCardInput.getText().toString().trim());
        valid = valid && IdCardValidator.isChineseName(nameInput.getText().toString().trim());
        valid = valid && IdCardValidator.isValidIdCard(idCardInput.getText().toString().trim());
        return valid;
    }

    /**
     * Reached from the base verify callback for every result. With ID checking off and the
     * backend flag set, the click waits under the loading dialog, so any result goes on to
     * submit. With it on, only the loading dialog is hidden and onResult does the submit.
     */
    @Override
    public void onLoadingStateChanged(boolean isSuccess) {
        hideLoading();
        if (!SdkState.getConfiguration().getConfig().getOcr().isCheckIdInfo() && SdkState.getConfiguration().getConfig().getOcr().isBackend()) {
            submitInfo();
        }
    }

    private void submitInfo() {
        // The text is read untrimmed. Both validations always run, so both toasts can appear; the
        // values are stored only when both pass.
        String inputName = nameInput.getText().toString();
        String inputCardNum = idCardInput.getText().toString();

        hideKeyboard();

        boolean isValidName = validateName(inputName);
        boolean isValidCardNum = validateIdCard(inputCardNum);

        if (isValidName && isValidCardNum) {
            //都校验通过，进入身份检测流程
            SdkState.setConfigField("name", inputName);
            SdkState.setConfigField("idcard", inputCardNum);

            Intent intent = new Intent(activity, IdentityDetectActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        // Hides a loading dialog left over from an earlier Next click, such as when the user
        // returns from the detection page.
        hideLoading();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == nextButton) {
                // No request is sent without a network. The toast uses the resource-id overload of
                // makeText.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, ResourceLookup.getResourceId(activity, "string", "sdk_network_error_tips"), Toast.LENGTH_SHORT).show();
                } else {
                    StatsReporter.getInstance(activity).reportStat("manuallyocr.next", 4);
                    if (SdkState.getConfiguration().getConfig().getOcr().isCheckIdInfo()) {
                        // With the ID check on, the verify result only hides the loading dialog
                        // through onLoadingStateChanged, and the submit response reaches onResult.
                        verifyIdInfo(nameInput.getText().toString(), idCardInput.getText().toString());
                        AuthRequestManager.getInstance().submit(ManualInputPresenter.this);
                    } else {
                        // isLoading is the backend flag: when true, onLoadingStateChanged submits
                        // once the verify result arrives.
                        boolean isLoading = verifyIdInfo(nameInput.getText().toString(), idCardInput.getText().toString());
                        if (isLoading) {
                            showLoading();
                        } else {
                            submitInfo();
                        }
                    }
                }
            } else if (v == shutterButton) {
                StatsReporter.getInstance(activity).reportStat("manuallyocr.shoot", 4);
                Intent intent = new Intent(activity, CameraActivity.class);
                // Request code 1; the activity handles the camera result.
                activity.startActivityForResult(intent, 1);
            }
        }
    };

    private TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Name edits update the button only; the tip text tracks the ID field alone.
            StatsReporter.getInstance(activity).reportStat("manuallyocr.enter.name", 4);
            updateNextButton();
        }
    };

    @Override
    public void onResult(boolean isSuccess, ConfigResponse authenticateResponse) {
        // On success the input is validated again and then submitted; on failure the server
        // message is shown in a dialog.
        hideLoading();
        if (isSuccess) {
            submitInfo();
        } else {
            showErrorDialog(authenticateResponse.message);
        }
    }

    private void showErrorDialog(String msg) {
        // The OK button has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show();
    }
}
