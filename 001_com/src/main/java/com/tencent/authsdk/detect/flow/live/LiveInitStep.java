package com.tencent.authsdk.detect.flow.live;

import com.tencent.authsdk.detect.flow.FlowStep;

/**
 * First step of the live flow: goes on to open the camera.
 */
public class LiveInitStep extends LiveStep {

    public LiveInitStep(FlowStep step) {
        super(step);
    }

    @Override
    public void onStart() {
        getLiveController().setStep(new LiveCameraStep(this));
    }
}
