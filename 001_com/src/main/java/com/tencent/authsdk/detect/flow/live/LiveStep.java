/*
 * Base for the silent liveness steps. It casts the shared controller to LiveDetectController. Its
 * final start() runs onStart and then posts the step to that controller's uiHandler, so each
 * subclass's run() acts on the UI thread after onStart.
 */
package com.tencent.authsdk.detect.flow.live;

import com.tencent.authsdk.detect.face.flow.FlowController;
import com.tencent.authsdk.detect.flow.FlowStep;

public class LiveStep extends FlowStep implements Runnable {

    public LiveStep(FlowStep step) {
        super(step);
    }

    public LiveDetectController getLiveController() {
        return (LiveDetectController) super.getController();
    }

    @Override
    public final void start() {
        super.start();

        getLiveController().getUiHandler().post(this);
    }

    @Override
    public void run() {

    }

    @Override
    public FlowController getController() {
        return getLiveController();
    }
}
