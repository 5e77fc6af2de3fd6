/*
 * Base for the action flow's steps. It casts the shared controller to ActionDetectController. Its
 * final start() runs onStart on the calling thread and then posts the step itself to the
 * controller's uiHandler, so a subclass's run() performs its UI-side work after onStart has
 * returned.
 */
package com.tencent.authsdk.detect.flow.action;

import com.tencent.authsdk.detect.face.flow.FlowController;
import com.tencent.authsdk.detect.flow.FlowStep;

public class ActionStep extends FlowStep implements Runnable {

    public ActionStep(ActionDetectController controller) {
        super(controller);
    }

    public ActionStep(FlowStep step) {
        super(step);
    }

    public ActionDetectController getActionController() {
        return (ActionDetectController) super.getController();
    }

    @Override
    public final void start() {
        super.start();

        getActionController().getUiHandler().post(this);
    }

    @Override
    public void run() {

    }

    @Override
    public FlowController getController() {
        return getActionController();
    }
}
