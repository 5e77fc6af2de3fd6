/*
 * Opens the camera for the silent liveness flow, preferring the front one. It starts the preview
 * on the controller's surface at the surface's size and rotation, then moves on to LiveWaitStep.
 * Any exception leads to LiveErrorStep with a camera-open error message. run() afterwards posts
 * the preview size to the listener on the UI thread.
 */
package com.tencent.authsdk.detect.flow.live;

import android.hardware.Camera;

import com.tencent.authsdk.camera.CameraManager;
import com.tencent.authsdk.camera.CameraUtils;
import com.tencent.authsdk.detect.flow.FlowStep;

public class LiveCameraStep extends LiveStep {

    private Camera.Size previewSize;

    public LiveCameraStep(FlowStep step) {
        super(step);
    }

    @Override
    public void onStart() {
        try {
            if (CameraUtils.hasFrontCamera()) {
                CameraManager.getInstance().openFrontCamera();
            } else {
                CameraManager.getInstance().open(true);
            }
            CameraManager.getInstance().startPreview(
                    getLiveController().getSurfaceView().getHolder(),
                    getLiveController().getSurfaceView().getWidth(),
                    getLiveController().getSurfaceView().getHeight(),
                    getLiveController().getCameraRotation(), true);

            previewSize = CameraManager.getInstance().getPreviewSize();
            getLiveController().setStep(new LiveWaitStep(this));
        } catch (Exception e) {
            e.printStackTrace();
            getLiveController().setStep(new LiveErrorStep("相机开启失败", this));
        }
    }

    @Override
    public void run() {
        // previewSize is null when opening failed, since the exception skipped the assignment.
        getLiveController().getListener().onPreviewSizeReady(previewSize);
    }

    @Override
    public void onStop() {
        // The camera survives the hand-off to the next step and is released only after the flow
        // has stopped.
        if (!getLiveController().isDetecting()) {
            CameraManager.getInstance().release();
        }
    }
}
