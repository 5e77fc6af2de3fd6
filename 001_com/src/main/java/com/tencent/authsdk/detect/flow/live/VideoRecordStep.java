/*
 * Records the silent liveness video to the controller's video path, using the camera that
 * LiveRecognizeStep left open. onStart sets the output file and camera, then tries to start
 * recording; if that fails, the flow moves to LiveErrorStep. run() reports onRecordStarted on the
 * UI thread only if recording began. onStop stops the recorder and releases the camera every time.
 */
package com.tencent.authsdk.detect.flow.live;

import com.tencent.authsdk.camera.CameraManager;
import com.tencent.authsdk.camera.CameraUtils;
import com.tencent.authsdk.camera.StatsReporter;
import com.tencent.authsdk.camera.VideoRecorder;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.detect.flow.FlowStep;

import java.io.File;

/**
 * 录制静默视频
 */
public class VideoRecordStep extends LiveStep {
    private String filePath;
    private boolean recording = false;

    public VideoRecordStep(String filePath, FlowStep step) {
        super(step);
        this.filePath = filePath;
    }

    @Override
    public void onStart() {
        VideoRecorder.getInstance().setOutputFile(new File(filePath));
        // The second argument tells whether a front camera exists, the same check LiveCameraStep
        // used when choosing which camera to open.
        VideoRecorder.getInstance().setCamera(CameraManager.getInstance().getCamera(),
                CameraUtils.hasFrontCamera());

        if (startRecording()) {
            recording = true;
        } else {
            recording = false;
            getLiveController().setStep(new LiveErrorStep("视频录制失败", this));
        }
    }

    @Override
    public void run() {
        if (recording) {
            getLiveController().getListener().onRecordStarted();
        }
    }

    @Override
    public void onStop() {
        VideoRecorder.getInstance().stop();
        CameraManager.getInstance().release();
        recording = false;
    }

    private boolean startRecording() {
        // Tries prepare(true) first. If start throws, the recorder is released and the attempt is
        // repeated once with prepare(false). The stat is reported only when the first attempt
        // succeeds.
        if (VideoRecorder.getInstance().prepare(true)) {
            try {
                VideoRecorder.getInstance().start();
                StatsReporter.getInstance(
                        SdkState.getAuthService().context
                ).reportStat(
                        "record",
                        3
                );
                return true;
            } catch (Exception e) {
                e.printStackTrace();

                try {
                    VideoRecorder.getInstance().release();
                    if (VideoRecorder.getInstance().prepare(false)) {
                        VideoRecorder.getInstance().start();
                        return true;
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

        }

        // Reached when prepare(true) returns false, when prepare(false) returns false, or when the
        // retry throws; each of these cases releases the recorder before returning false.
        try {
            VideoRecorder.getInstance().release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
