package com.tencent.authsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.tencent.authsdk.activity.IdcardOcrActivity;
import com.tencent.authsdk.activity.IdcardOcrResultActivity;
import com.tencent.authsdk.activity.IdentityDetectActivity;
import com.tencent.authsdk.activity.PhoneVerityActivity;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.config.model.Config;

import java.util.List;

/**
 * Chooses the next activity from the flow list in the current Config.
 */
public class IdentityFlowRouter {


    public final Application context;

    public IdentityFlowRouter(Application context) {
        this.context = context;
    }

    /**
     * start identity flow
     * @param activity context
     */
    public void startFlow(Activity activity) {
        // The configuration, its Config and its common section must already be in SdkState.
        // Any flow with an "Sms" step starts with phone verification, whatever else it contains.
        List<String> flow = SdkState.getConfiguration().getConfig().getCommon().getFlow();
        if(flow.contains("Sms")){ //start phone verify step
            Intent intent = new Intent(activity, PhoneVerityActivity.class);
            activity.startActivity(intent);
        }else{ //start identity step
            startIdentityStep(activity);
        }
    }

    /**
     * start identity step, then according to flow config to startup ocr or detect or manual
     * @param activity context
     */
    public void startIdentityStep(Activity activity) {
        Config config = SdkState.getConfiguration().getConfig();
        Intent intent = null;
        // A flow containing "Ocr" goes to the ID card pages. Any other flow goes straight to
        // IdentityDetectActivity.
        if(config.getCommon().getFlow().contains("Ocr")){
            // With manual input on, the result page opens directly instead of the OCR page.
            if(config.getOcr().isManualInput()){
                intent = new Intent(activity, IdcardOcrResultActivity.class);
            }else{
                intent = new Intent(activity, IdcardOcrActivity.class);
                // If IdcardOcrActivity is already in the task, the activities above it are
                // finished instead of a second copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }else{
            intent = new Intent(activity, IdentityDetectActivity.class);
        }
        activity.startActivity(intent);
    }


}
