package com.tencent.authsdk.detect.flow.live;

import com.tencent.authsdk.camera.CameraManager;
import com.tencent.authsdk.detect.flow.FlowStep;

/**
 * Ends the live flow on a camera or recording failure: releases the camera and shows the message
 * on the main thread.
 */
public class LiveErrorStep extends LiveStep {

    private final String message;

    public LiveErrorStep(String message, FlowStep step) {
        super(step);
        this.message = message;
    }

    @Override
    public void onStart() {
        CameraManager.getInstance().release();
    }

    @Override
    public void run() {
        getLiveController().getListener().showMessage(message);
    }
}
