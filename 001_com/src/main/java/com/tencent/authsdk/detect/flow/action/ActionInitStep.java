package com.tencent.authsdk.detect.flow.action;

/**
 * First step of the action flow: goes on to open the camera.
 */
public class ActionInitStep extends ActionStep {

    public ActionInitStep(ActionDetectController controller) {
        super(controller);
    }

    @Override
    public void onStart() {
        getActionController().setStep(new CameraStartStep(this));
    }
}
