package com.tencent.authsdk.detect.face.flow;

import com.tencent.authsdk.detect.flow.FlowStep;

/**
 * Runs one step at a time. setStep stops the current step, makes the new one current and starts
 * it.
 */
public abstract class FlowController {

    protected FlowStep currentStep;

    public FlowController() {
        // The first step is built from the current one, so a step must exist from the start.
        currentStep = new StopStep(this);
    }

    public void setStep(FlowStep step) {
        currentStep.onStop();
        // Made current before start(), since a step may move on to the next one from onStart().
        currentStep = step;
        step.start();
    }

    /**
     * The step of a stopped flow; it does nothing.
     */
    public static class StopStep extends FlowStep {

        public StopStep(FlowController controller) {
            super(controller);
        }
    }
}
