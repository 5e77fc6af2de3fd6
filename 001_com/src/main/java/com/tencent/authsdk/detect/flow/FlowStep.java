/*
 * Base class for the steps of a detection flow. Each step holds the FlowController it was built
 * with, and the copy constructor lets a new step reuse the previous step's controller. start()
 * runs the onStart hook.
 */
package com.tencent.authsdk.detect.flow;

import com.tencent.authsdk.detect.face.flow.FlowController;

public abstract class FlowStep {
    private final FlowController controller;

    public FlowStep(FlowController controller) {
        this.controller = controller;
    }

    public FlowStep(FlowStep step) {
        this(step.getController());
    }

    public FlowController getController() {
        return controller;
    }

    public void start() {
        onStart();
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
