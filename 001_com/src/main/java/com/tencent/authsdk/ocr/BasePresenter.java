/*
 * Holds the shared logic of presenters bound to a BaseTitleActivity. It checks typed names and ID
 * numbers and shows a toast when the format is bad. It also compares input with the saved config,
 * starts remote verification and manages a loading dialog. Subclasses override onResume,
 * onRestoreState and onLoadingStateChanged. The verify callback calls onLoadingStateChanged first
 * for every result, then closes the page on two failure codes.
 */
package com.tencent.authsdk.ocr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.tencent.authsdk.activity.BaseTitleActivity;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.util.IdCardValidator;
import com.tencent.authsdk.util.ResourceLookup;
import com.tencent.authsdk.camera.request.response.ConfigResponse;
import com.tencent.authsdk.camera.request.AuthRequestManager;
import com.tencent.authsdk.camera.request.AuthRequestManager.ConfigListener;

public class BasePresenter {

    /**
     * Package-private so subclasses in this package can use the activity directly.
     */
    BaseTitleActivity activity;
    private Dialog loadingDialog;

    BasePresenter(BaseTitleActivity activity) {
        this.activity = activity;
    }

    public void onResume() {
    }

    public void onRestoreState(Bundle savedInstanceState) {
    }

    /**
     * Empty input returns false with no toast; only input that is non-empty but fails the name
     * check shows the format toast. For example, "" returns false silently.
     */
    boolean validateName(String inputName) {
        if (!TextUtils.isEmpty(inputName)) {
            if (!IdCardValidator.isChineseName(inputName)) {
                showFormatError();
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Follows the same rule as validateName: empty input fails silently, and malformed input fails
     * with the shared toast.
     */
    boolean validateIdCard(String inputCardNum) {
        if (!TextUtils.isEmpty(inputCardNum)) {
            if (!IdCardValidator.isValidIdCard(inputCardNum)) {
                showFormatError();
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    private void showFormatError() {
        int resId = ResourceLookup.getResourceId(activity.getApplicationContext(), "string", "sdk_id_format_error_tips");
        Toast.makeText(activity, activity.getString(resId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true when either saved field is empty or differs from the input under exact,
     * case-sensitive equals. For example, an empty saved name gives true whatever is typed.
     */
    boolean isIdInfoChanged(String inputName, String inputCardNum) {
        //判断输入的信息是否与已保存的信息不同
        return TextUtils.isEmpty(SdkState.getAuthConfig().name) ||
                !SdkState.getAuthConfig().name.equals(inputName) ||
                TextUtils.isEmpty(SdkState.getAuthConfig().idcard) ||
                !SdkState.getAuthConfig().idcard.equals(inputCardNum);
    }

    /**
     * Verification runs asynchronously and reports to ocrCallback. The boolean returned is the OCR
     * backend flag, not the verify result; ManualInputPresenter uses it to decide whether to wait
     * under the loading dialog.
     */
    boolean verifyIdInfo(String inputName, String inputCardNum) {
        AuthRequestManager.getInstance().verify(inputName, inputCardNum, null, ocrCallback);

        return SdkState.getConfiguration().getConfig().getOcr().isBackend();
    }

    /**
     * onLoadingStateChanged runs for every result first. Failed results with codes 15 or 14
     * then close the page with a toast.
     */
    private ConfigListener ocrCallback = new ConfigListener() {
        @Override
        public void onResult(boolean isSuccess, ConfigResponse response) {
            onLoadingStateChanged(isSuccess);

            if (!isSuccess) {
                // Any other failure code leaves the page open and shows nothing here.
                if (response.code == 15) {
                    Toast.makeText(activity, "Token过期", Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else if (response.code == 14) {
                    Toast.makeText(activity, "本次校验已完成", Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            }
        }
    };

    public void onLoadingStateChanged(boolean isSuccess) {
    }

    void showLoading() {
        // Each call builds a new dialog. The custom layout is set after show(), once the dialog
        // window exists.
        loadingDialog = new AlertDialog.Builder(activity).create();
        loadingDialog.show();
        loadingDialog.setContentView(ResourceLookup.getResourceId(activity, "layout", "sdk_view_loading_dialog"));
    }

    void hideLoading() {
        // The reference is cleared only when the dialog was showing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            // The decor view's window token works whatever view has focus. HIDE_NOT_ALWAYS does
            // not hide a keyboard that was opened with SHOW_FORCED.
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
