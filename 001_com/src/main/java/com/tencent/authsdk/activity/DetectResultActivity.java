/*
 * Shows the outcome of one detection run, where an error code of 0 from the launching intent means
 * success and any other value means failure. The intent is read first, then the views are bound
 * and filled in. On success the screen can advance by itself through a delayed task. On failure a
 * fail count kept in SdkState goes up, and once it passes limitRetryTime retrying is hidden and a
 * manual check may be offered. Leaving through next, manual check or quit reports the code to the
 * IdentityCallback and then calls sendExitBroadcast; manual check and quit reset the shared count.
 */
package com.tencent.authsdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.authsdk.IDCardInfo;
import com.tencent.authsdk.callback.IdentityCallback;
import com.tencent.authsdk.camera.StatsReporter;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.util.LogcatRecorder;
import com.tencent.authsdk.util.ResourceLookup;
import com.tencent.authsdk.widget.LogoLayout;

public class DetectResultActivity extends BaseTitleActivity {

    /**
     * Falls back to -1 when the intent has no "error_code" extra, so a missing code is shown as a
     * failure.
     */
    private int errorCode;
    private String errorReason;

    private TextView resultText;
    private TextView tipText;
    private Button resultButton;
    private Button manualCheckButton;
    private ImageView resultIcon;
    private ImageView resultSubIcon;

    private TextView backButton2;
    private Handler handler;


    /**
     * Only updateRetryState sets this, and nothing clears it. It decides whether the retry button
     * stays hidden and whether the back key is consumed.
     */
    private boolean retryExceeded = false;


    /**
     * Clicks the result button instead of calling onNextStep directly, so an auto-skip runs the
     * same listener path as a tap. onDestroy removes it if it is still pending.
     */
    private Runnable autoNextTask = new Runnable() {
        @Override
        public void run() {
            resultButton.performClick();
        }
    };

    /**
     * backButton is not set here; onCreate of the superclass is assumed to set it, while
     * backButton2 is bound in initViews.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(v == resultButton){
                onNextStep();
            }else if (v == manualCheckButton) {
                // The result goes to the callback before openManualCheck, which finishes this
                // activity, and before the exit broadcast.
                notifyResult();
                SdkState.resetCallCount();
                openManualCheck();
                sendExitBroadcast();
            } else if (v == backButton || v == backButton2) {
                SdkState.resetCallCount();
                // Quitting is reported as a failure acknowledgement even though this listener is
                // also used on the success screen.
                StatsReporter.getInstance(appContext).reportStat("fail.ok", 4);
                notifyResult();
                sendExitBroadcast();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getResourceId(appContext, "layout", "sdk_activity_detect_result"));

        setWindowBackground(ResourceLookup.getResourceId(appContext, "color", "sdk_ocr_bg"));
        setTitleText(SdkState.getConfiguration().getConfig().getCommon().getTitle());
        // The handler must exist before initPage, because showResult may post autoNextTask on it.
        handler = new Handler();
        // readIntent must run first, because initViews and showResult both branch on
        // errorCode.
        initPage();
    }

    private void initPage() {
        readIntent();
        initViews();
        showResult();
    }

    private void initViews() {
        resultIcon = findViewById(ResourceLookup.getResourceId(appContext, "id", "detect_result_icon"));
        resultSubIcon = findViewById(ResourceLookup.getResourceId(appContext, "id", "detect_result_sub_icon"));
        resultText = findViewById(ResourceLookup.getResourceId(appContext, "id", "detect_result"));
        tipText = findViewById(ResourceLookup.getResourceId(appContext, "id", "detect_result_tip"));
        resultButton = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_detect_result_result_btn"));
        resultButton.setOnClickListener(clickListener);
        backButton2 = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_detect_result_back_btn"));
        backButton2.setOnClickListener(clickListener);
        manualCheckButton = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_detect_result_manual_check_btn"));
        manualCheckButton.setOnClickListener(clickListener);
        manualCheckButton.setVisibility(View.GONE);
        // The base title back button only shows for a failure; on success the user moves on
        // through the result button.
        setBackButtonVisible(errorCode != 0);
        LogoLayout logoBoxLayout = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_logo"));
        if (!SdkState.getConfiguration().getConfig().getCommon().isShowLogo()) {
            logoBoxLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        errorCode = intent.getIntExtra("error_code", -1);
        errorReason = intent.getStringExtra("error_reason");
    }

    private void showResult() {
        if (errorCode == 0) {
            // A success clears the shared fail count, so a later run starts its retry limit again
            // from zero.
            SdkState.resetCallCount();
            resultIcon.setImageResource(ResourceLookup.getResourceId(appContext, "drawable", "sdk_suc"));
            resultText.setText(SdkState.getConfiguration().getConfig().getSuccess().getSubTipsName());
            if (SdkState.getAuthClient().showTips) {
                tipText.setText(SdkState.getConfiguration().getConfig().getSuccess().getSuccessTips());
            } else {
                tipText.setVisibility(View.GONE);
            }
            resultButton.setText("下一步");
            // With auto-skip on, the next button is hidden and autoNextTask clicks it after
            // delayMillis.
            if (SdkState.getConfiguration().getConfig().getSuccess().isAutoSkip()) {
                resultButton.setVisibility(View.GONE);
                handler.postDelayed(autoNextTask, SdkState.getAuthClient().delayMillis);
            }
            resultSubIcon.setVisibility(View.GONE);
            backButton2.setVisibility(View.GONE);
            manualCheckButton.setVisibility(View.GONE);
            StatsReporter.getInstance(appContext).reportStat("success", 3);
        } else {
            // The count goes up before updateRetryState so that the current failure is counted.
            // With limitRetryTime 3, the fourth failure brings the count to 4, which is greater
            // than 3, so retrying is blocked.
            SdkState.incrementCallCount();

            updateRetryState();

            String errorImage;
            // Picks the drawable name. 608, 611 and 612 share one image, and 607 and 610 share
            // another. Any other code builds the name from its number, so 605 gives
            // "sdk_error_img_605".
            if (errorCode == 604) {
                errorImage = "sdk_detect_fail_icon";
            } else if (errorCode == 608 || errorCode == 611 || errorCode == 612) {
                errorImage = "sdk_error_img_608";
            } else if (errorCode == 607 || errorCode == 610) {
                errorImage = "sdk_error_img_610";
            } else {
                errorImage = "sdk_error_img_" + errorCode;
            }
            // getIdentifier returns 0 when the app package has no such drawable; in that case the
            // generic fail icon is used instead.
            int errIconResId = getResources().getIdentifier(errorImage, "drawable", getPackageName());
            if (errIconResId > 0) {
                errIconResId = ResourceLookup.getResourceId(appContext, "drawable", errorImage);
            } else {
                errIconResId = 0;
            }
            int iconResId = errIconResId > 0 ? errIconResId : ResourceLookup.getResourceId(appContext, "drawable", "sdk_detect_fail_icon");
            resultIcon.setImageResource(iconResId);
            // An empty or null reason is replaced with the network error text before it is put
            // into the fail message format.
            errorReason = TextUtils.isEmpty(errorReason) ? getResources().
                    getString(ResourceLookup.getResourceId(this, "string", "sdk_network_error_tips")) : errorReason;
            resultText.setText(String.format(getResources().getString(ResourceLookup.
                    getResourceId(appContext, "string", "sdk_live_detect_fail_reason")), errorReason));
            tipText.setText(getFailTip(errorCode));//设置失败详细提示
            resultButton.setText(ResourceLookup.getResourceId(appContext, "string", "sdk_live_detect_fail_next_btn"));
            backButton2.setVisibility(SdkState.getConfiguration().getConfig().getFail().isShowQuitBtn() ? View.VISIBLE : View.INVISIBLE);
            backButton2.setText(SdkState.getConfiguration().getConfig().getFail().getExitBtnText());
            // The small sub icon only appears when an image for this code was found and the code
            // is not 604. For 604 the main icon is already the generic fail icon.
            resultSubIcon.setVisibility(errIconResId > 0 && errorCode != 604 ? View.VISIBLE : View.GONE);
            resultSubIcon.setImageResource(ResourceLookup.getResourceId(appContext, "drawable", "sdk_detect_fail_icon"));

            StatsReporter.getInstance(appContext).reportStat("fail", 3);

        }

    }

    /**
     * 设置失败详细提示
     */
    private String getFailTip(int errorCode) {
        String failTip = null;
        switch (errorCode) {
            // Codes without a case get an empty tip, so the tip text is blanked.
            case 609:
                failTip = "朗读时请尽量使嘴唇动作明显变化\n动作放慢，并确保画面清晰";
                break;
            case 610:
                failTip = "建议您调整脸部位置，或录制角度";
                break;
            case 607:
                failTip = "请确保光线适宜，避免光线过强或过暗，录制时保持手机正对面部，且面部占视频一半以上";
                break;
            case 608:case 612:case 611:
                failTip = "请用清晰洪亮的普通话，匀速缓慢\n朗读四个数字";
                break;
            default:
                failTip = "";
                break;
        }
        return failTip;
    }

    @Override
    public void onBackPressed() {
        onNextStep();
    }

    private void onNextStep() {
        // On success the next step reports the result and exits. On failure it only finishes this
        // screen.
        if (errorCode == 0) {
            StatsReporter.getInstance(appContext).reportStat("success.next", 4);
            notifyResult();
            sendExitBroadcast();
        } else {
            finish();
        }
    }

    private void notifyResult() {
        IdentityCallback callback = SdkState.getIdentityCallback();
        // With no callback registered, nothing is reported and the logcat recorder keeps running.
        if (callback != null) {
            Intent data = new Intent();
            data.putExtra("extra_token", SdkState.getBizToken());
            String idCard = SdkState.getAuthConfig().idcard;
            String name = SdkState.getAuthConfig().name;
            IDCardInfo idCardInfo = new IDCardInfo.Builder().IDcard(idCard).name(name).build();
            data.putExtra("extra_idcard_info", idCardInfo);
            data.putExtra("extra_identity_status", errorCode);
            data.putExtra("secondary", SdkState.getAuthConfig().secondary);

            callback.onIdentityResult(data);
            LogcatRecorder.getInstance(SdkState.getAppContext()).stop();
        }
    }

    private void updateRetryState() {
        int failCount = SdkState.getCallCount();
        Log.d("failCount", "失败次数：" + failCount + "/" + SdkState.getAuthConfig().limitRetryTime);
        // The check is strictly greater-than, so limitRetryTime failures are still allowed to
        // retry.
        if (failCount > SdkState.getAuthConfig().limitRetryTime) {
            retryExceeded = true;
            if (SdkState.getAuthClient().manualCheckEnabled) {
                if (manualCheckButton.getVisibility() != View.VISIBLE) {
                    manualCheckButton.setVisibility(View.VISIBLE);
                    resultButton.setVisibility(View.VISIBLE);
                    backButton2.setText("退出");
                }
            }
        }

        // Once the limit is passed, the retry button and the title back button are hidden. Only
        // backButton2 and, if enabled, the manual check button remain.
        if (retryExceeded) {
            backButton2.setText("退出");
            resultButton.setEnabled(false);
            resultButton.setVisibility(View.GONE);
            backButtonLayout.setVisibility(View.GONE);
        } else {
            resultButton.setVisibility(View.VISIBLE);
            resultButton.setEnabled(true);
            backButtonLayout.setVisibility(View.VISIBLE);
        }
    }


    private void openManualCheck() {
        Intent manualCheckIntent = SdkState.getAuthConfig().manuaIntent;
        // This activity finishes even when no manual check intent is configured.
        if (manualCheckIntent != null) {
            manualCheckIntent.putExtra("extra_token", SdkState.getBizToken());
            manualCheckIntent.putExtra("extra_identity_status", errorCode);
            startActivity(manualCheckIntent);
        }
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending auto-skip so it cannot click a button after the activity is gone.
        handler.removeCallbacks(autoNextTask);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key once the limit is passed. The failed screen
            // then cannot be left with back; below the limit back goes on to onBackPressed.
            return retryExceeded || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

}
