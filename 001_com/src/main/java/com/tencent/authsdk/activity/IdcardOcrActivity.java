/*
 * Shows a notice before ID card capture and then opens CameraActivity. The boolean "ocr_notice" in
 * the private "AuthSdk" preferences decides whether the notice appears. When it is false the
 * camera opens at once and this screen finishes. Otherwise the user taps the detect button, which
 * saves the inverse of the "don't show again" checkbox and opens the camera. This screen stays
 * underneath the camera only when the box was left unchecked.
 */
package com.tencent.authsdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.tencent.authsdk.camera.StatsReporter;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.util.ResourceLookup;

/**
 * 拍摄身份证界面
 */
public class IdcardOcrActivity extends BaseTitleActivity {
    private View ocrLayout;
    private CheckBox ocrNoticeCheck;
    private Button detectButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getResourceId(appContext, "layout", "sdk_activity_idcard_ocr"));
        setTitleText(SdkState.getConfiguration().getConfig().getCommon().getTitle());
        setWindowBackground(ResourceLookup.getResourceId(appContext, "color", "sdk_ocr_bg"));
        setBackButtonVisible(true);
        initViews();
        StatsReporter.getInstance(this).reportStat("ocr", 3);
    }


    private void initViews() {
        ocrNoticeCheck = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_idcard_ocr_notice"));
        detectButton = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_idcard_ocr_detect"));
        detectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sp = appContext.getSharedPreferences("AuthSdk", Context.MODE_PRIVATE);
                if (ocrNoticeCheck.isChecked()) {
                    // A checked box stores false, so on the next launch the notice is skipped and
                    // the camera opens straight away.
                    sp.edit().putBoolean("ocr_notice", false).apply();
                } else {
                    sp.edit().putBoolean("ocr_notice", true).apply();
                }
                StatsReporter.getInstance(IdcardOcrActivity.this).reportStat("ocr.start", 4);
                openCamera(ocrNoticeCheck.isChecked());
            }
        });

        ocrLayout = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_idcard_ocr_layout"));
        ocrLayout.setVisibility(View.VISIBLE);
        SharedPreferences sp = appContext.getSharedPreferences("AuthSdk", Context.MODE_PRIVATE);
        // The notice shows by default when nothing is stored yet. A checked box means skip, so it
        // starts unchecked whenever the notice shows.
        boolean shouldShow = sp.getBoolean("ocr_notice", true);
        ocrNoticeCheck.setChecked(!shouldShow);
        if (!shouldShow) {
            // Passing true makes openCamera finish this activity, so the notice screen is never
            // left behind.
            openCamera(true);
        }
    }

    /**
     * Finishing only when the box is checked means that an unchecked notice stays in the back
     * stack, and leaving the camera returns to it.
     */
    private void openCamera(boolean noticeChecked) {
        Intent intent = new Intent(IdcardOcrActivity.this, CameraActivity.class);
        startActivity(intent);
        if (noticeChecked) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
