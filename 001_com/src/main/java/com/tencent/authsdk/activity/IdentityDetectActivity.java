/*
 * Shows a notice page before liveness recording and starts the recording activity that matches the
 * configured flow. A boolean "live_notice" in the private "AuthSdk" preferences decides whether
 * the page is shown at all: when it is false, onCreate goes straight to recording and the page
 * finishes itself. The verify button saves that flag from the checkbox, then opens recording only
 * if the network is available. The tip image and the recording activity are both picked from flow
 * step names.
 */
package com.tencent.authsdk.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.authsdk.camera.StatsReporter;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.util.NetworkUtils;
import com.tencent.authsdk.util.ResourceLookup;

import java.util.List;

/**
 * 说明页
 */
public class IdentityDetectActivity extends BaseTitleActivity {
    private TextView[] tipTexts = new TextView[4];
    /**
     * Checked means do not show this page again; on each verify click its state is written to
     * "live_notice" as the negation.
     */
    private CheckBox noticeCheck;
    private ImageView tipImage;
    private View tipLayout;
    private Button verifyButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceLookup.getResourceId(appContext, "layout", "sdk_activity_identity_detect"));
        getWindow().setBackgroundDrawableResource(ResourceLookup.getResourceId(appContext, "color", "sdk_ocr_bg"));

        setTitleText(SdkState.getConfiguration().getConfig().getCommon().getTitle());
        setBackButtonVisible(true);

        initViews();
    }

    private void initViews() {
        TextView caption1 = (TextView) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_identity_detect_txt1"));
        caption1.setText(SdkState.getAuthClient().flowTitle);

        tipImage = (ImageView) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_identity_detect_img"));
        List<String> currentFlow = SdkState.getConfiguration().getConfig().getCommon().getFlow();

        // The image checks the liveness steps in the order Four, Action, Silence, and falls back
        // to the silent tip image when none of them is in the flow.
        if (currentFlow.contains("LiveFour1V1")) {
            tipImage.setImageResource(ResourceLookup.getResourceId(appContext, "drawable", "sdk_record_tip_white"));
        } else if (currentFlow.contains("LiveAction1V1")) {
            tipImage.setImageResource(ResourceLookup.getResourceId(appContext, "drawable", "sdk_record_action_tip"));
        } else if (currentFlow.contains("LiveSilence1V1")) {
            tipImage.setImageResource(ResourceLookup.getResourceId(appContext, "drawable", "sdk_recod_silent_tip"));
        } else {
            tipImage.setImageResource(ResourceLookup.getResourceId(appContext, "drawable", "sdk_recod_silent_tip"));
        }

        verifyButton = (Button) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_identity_detect_verify_btn"));
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sp = getSharedPreferences("AuthSdk", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // The flag is saved before the network check, so the choice sticks even when the
                // toast below is shown and recording does not start.
                editor.putBoolean("live_notice", !noticeCheck.isChecked()).apply();
                //跳转至录制页面
                if (NetworkUtils.isNetworkAvailable(appContext)) {
                    // With the box checked the flag is now false, so startRecordPage also finishes
                    // this page after launching recording.
                    startRecordPage();
                    StatsReporter.getInstance(appContext).reportStat("liveness.rule.ok", 4);
                } else {
                    Toast.makeText(appContext, ResourceLookup.getResourceId(appContext, "string", "sdk_network_error_tips"), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The checkbox is looked up after the click listener is set; the listener reads it only
        // when clicked, by which time it is assigned.
        noticeCheck = (CheckBox) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_identity_detect_check"));
        tipLayout = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_identity_detect_tip_layout"));
        setTipVisible(true);

        // The flag defaults to true when it was never saved, so a first visit always shows the
        // page. A checked box means skip, so the box starts as the negation of the flag.
        SharedPreferences sp = getSharedPreferences("AuthSdk", Context.MODE_PRIVATE);
        boolean isShowNotice = sp.getBoolean("live_notice", true);
        noticeCheck.setChecked(!isShowNotice);

        // A saved false flag skips the page: startRecordPage launches recording and, since it
        // rereads the same false flag, finishes this activity.
        if (!isShowNotice) {
            startRecordPage();
        }

        // These stats are reported on every create, including when the page was skipped just
        // above.
        StatsReporter.getInstance(this).reportStat("manuallyocr", 3);
        StatsReporter.getInstance(this).reportStat("manuallyocr.next", 4);
        StatsReporter.getInstance(appContext).reportStat("liveness", 3);
    }

    private void setTipVisible(boolean visible) {
        if (visible) {
            tipLayout.setVisibility(View.VISIBLE);
        } else {
            tipLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private void startRecordPage() {

        Intent intent = new Intent();
        List<String> currentFlow = SdkState.getConfiguration().getConfig().getCommon().getFlow();
        // The recording page checks Four, then Silence, then Action, an order that differs from
        // the tip image choice, so a flow with both Action and Silence shows the action tip but
        // opens the silent page.
        if (currentFlow.contains("LiveFour1V1")) {
            intent.setComponent(new ComponentName(this, RecordActivity.class));
        } else if (currentFlow.contains("LiveSilence1V1")) {
            intent.setComponent(new ComponentName(this, SilentLiveActivity.class));
        } else if (currentFlow.contains("LiveAction1V1")) {
            intent.setComponent(new ComponentName(this, ActionRecordActivity.class));
        }

        startActivity(intent);
        SharedPreferences sp = getSharedPreferences("AuthSdk", Context.MODE_PRIVATE);
        //不再显示提示时，跳转后关闭该页面
        if (!sp.getBoolean("live_notice", true)) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (noticeCheck.isChecked()) {
                finish();
            }
        }

    }
}
