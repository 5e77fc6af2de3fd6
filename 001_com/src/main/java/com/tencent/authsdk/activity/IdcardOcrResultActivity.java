/*
 * Shows the result step of ID card OCR and hands the work to one presenter chosen from the SDK
 * configuration: a manual-input presenter when manual input is on, otherwise one of two result
 * presenters picked by the last step of the configured flow. The title and logo visibility also
 * come from the common configuration. The activity forwards onResume to the presenter. When a
 * child activity returns card info, it passes that info to the manual-input presenter.
 */
package com.tencent.authsdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tencent.authsdk.IDCardInfo;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.ocr.BasePresenter;
import com.tencent.authsdk.ocr.IdcardResultCallbackPresenter;
import com.tencent.authsdk.ocr.IdcardResultPresenter;
import com.tencent.authsdk.ocr.ManualInputPresenter;
import com.tencent.authsdk.util.ResourceLookup;
import com.tencent.authsdk.widget.LogoLayout;

import java.util.List;

public class IdcardOcrResultActivity extends BaseTitleActivity {
    /**
     * Set once in startOcrFlow during onCreate; onResume and onActivityResult both call through
     * it, so it must be assigned before either runs.
     */
    private BasePresenter ocrFlow;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getResourceId(appContext, "layout", "sdk_activity_idcard_result"));
        setTitleText(SdkState.getConfiguration().getConfig().getCommon().getTitle());

        // Logo
        LogoLayout logoLayout = (LogoLayout) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_logo"));
        if (!SdkState.getConfiguration().getConfig().getCommon().isShowLogo()) {
            logoLayout.setVisibility(View.INVISIBLE);
        }

        // 背景
        getWindow().setBackgroundDrawableResource(ResourceLookup.getResourceId(appContext, "color", "sdk_ocr_bg"));
        setBackButtonVisible(true);
        startOcrFlow(savedInstanceState);
    }


    private void startOcrFlow(Bundle savedInstanceState) {
        if (SdkState.getConfiguration().getConfig().getOcr().isManualInput()) {
            ocrFlow = new ManualInputPresenter(this);
        } else {
            // 根据流程最后一步是否为活体检测选择结果展示方式
            List<String> currentFlow = SdkState.getConfiguration().getConfig().getCommon().getFlow();
            // Only the last flow step is checked, by substring: a flow ending in "LiveSilence1V1"
            // contains "Live" and gets IdcardResultPresenter, while a flow whose last step lacks
            // "Live" gets the callback presenter.
            if (!currentFlow.get(currentFlow.size() - 1).contains("Live")) {
                ocrFlow = new IdcardResultCallbackPresenter(this);

            } else {
                ocrFlow = new IdcardResultPresenter(this);
            }
            ocrFlow.onRestoreState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ocrFlow.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 with a non-null intent carries a parcelable under "idcard_info"; the cast
        // below is guarded by the same manual-input flag that chose ManualInputPresenter.
        if (resultCode == 1 && data != null) {
            IDCardInfo result = data.getExtras().getParcelable("idcard_info");
            if (SdkState.getConfiguration().getConfig().getOcr().isManualInput()) {
                ((ManualInputPresenter) ocrFlow).fillInfo(result);
            }
        }
    }
}
