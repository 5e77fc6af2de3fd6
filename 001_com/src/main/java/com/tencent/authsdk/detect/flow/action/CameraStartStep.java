/*
 * Opens the camera and starts its preview on the controller's surface, then moves the flow to
 * PreviewWaitStep. Any exception sends the flow to ActionErrorStep instead. run() later reports
 * the chosen preview size to the listener on the UI thread.
 */
package com.tencent.authsdk.detect.flow.action;

import android.hardware.Camera;

import com.tencent.authsdk.camera.CameraManager;
import com.tencent.authsdk.camera.CameraUtils;
import com.tencent.authsdk.detect.flow.FlowStep;

public class CameraStartStep extends ActionStep {

    private Camera.Size previewSize;

    public CameraStartStep(FlowStep step) {
        super(step);
    }

    @Override
    public void onStart() {
        try {
            // The front camera is preferred; open(true) is the fallback when no front camera is
            // found.
            if (CameraUtils.hasFrontCamera()) {
                CameraManager.getInstance().openFrontCamera();
            } else {
                CameraManager.getInstance().open(true);
            }
            CameraManager.getInstance().startPreview(getActionController().getSurfaceView().getHolder(),
                    getActionController().getSurfaceView().getWidth(), getActionController().getSurfaceView().getHeight(),
                    getActionController().getCameraRotation(), true);

            previewSize = CameraManager.getInstance().getPreviewSize();
            getActionController().setStep(new PreviewWaitStep(this));
        } catch (Exception e) {
            e.printStackTrace();
            getActionController().setStep(new ActionErrorStep(1, this));
        }
    }

    @Override
    public void run() {
        // If opening failed, previewSize was never set and the listener receives null.
        getActionController().getListener().onPreviewSizeReady(previewSize);
    }

    @Override
    public void onStop() {
        // While detection runs, the camera stays open for the next step; it is released only once
        // the flow has been stopped.
        if (!getActionController().isDetecting()) {
            CameraManager.getInstance().release();
        }
    }
}
