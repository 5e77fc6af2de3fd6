package com.tencent.authsdk.detect.flow.action;

import com.tencent.authsdk.camera.CameraManager;
import com.tencent.authsdk.detect.flow.FlowStep;

/**
 * Ends the action flow on a failure: releases the camera and reports the code (1 camera failed)
 * on the main thread.
 */
public class ActionErrorStep extends ActionStep {

    private final int code;

    public ActionErrorStep(int code, FlowStep step) {
        super(step);
        this.code = code;
    }

    @Override
    public void onStart() {
        CameraManager.getInstance().release();
    }

    @Override
    public void run() {
        getActionController().getListener().onError(code);
    }
}
