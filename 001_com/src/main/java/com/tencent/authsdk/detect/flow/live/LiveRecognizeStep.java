/*
 * Watches preview frames for a face before the silent liveness video starts. Each frame goes to a
 * FaceRectTracker: code 0 is a face, while 1 and 2 are misses. A face held for about a second sets
 * faceFound through 200, and one more second through 220 moves the flow to VideoRecordStep. Any
 * miss cancels both and restarts the count. Example: a steady face from t=0 gives 200 at 1 s and
 * 220 at 2 s, whereas a miss at 1.5 s clears faceFound and cancels 220. Misses with no good frame
 * for 10 s fire 210, which stops frame handling and reports an error.
 */
package com.tencent.authsdk.detect.flow.live;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.tencent.authsdk.camera.CameraManager;
import com.tencent.authsdk.camera.StatsReporter;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.face.FaceFrameProcessor;
import com.tencent.authsdk.face.FaceRectTracker;
import com.tencent.authsdk.detect.flow.FlowStep;

public class LiveRecognizeStep extends LiveStep implements Camera.PreviewCallback, Handler.Callback {
    // 脸部检测器
    private FaceFrameProcessor frameProcessor;

    private Camera.Size previewSize;

    private Handler handler;

    private boolean previewing = false; // 是否处理预览帧

    private boolean faceFound = false; // 已经发现人脸

    private boolean matchedOnce = false; // 如果通过

    /**
     * Ensures the recognizing.first stat is reported only once per step.
     */
    private boolean firstFrameReported = false;

    public LiveRecognizeStep(FlowStep step) {
        super(step);
        init();
    }

    private void init() {
        frameProcessor = new FaceRectTracker(SdkState.getAuthService().context, getLiveController());

        previewSize = CameraManager.getInstance().getPreviewSize();
        // Handler(Callback) binds to the looper of the constructing thread, so 200, 210 and 220
        // are handled there.
        handler = new Handler(this);
        faceFound = false;
        previewing = false;
        matchedOnce = false;
    }

    @Override
    public void onStart() {
        // 设置人脸识别回调
        if (CameraManager.getInstance().getCamera() != null) {
            // Without a camera the step stays idle: no callback is attached and previewing remains
            // false.
            CameraManager.getInstance().getCamera().setPreviewCallback(this);
            previewing = true;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 200:
                faceFound = true;
                getLiveController().getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        getLiveController().getListener().onFaceFound();
                    }
                });
                // 锁定人脸
                if (!handler.hasMessages(220)) {
                    // At most one 220 is pending. It fires 1000 ms after the face is confirmed
                    // unless a miss cancels it first.
                    handler.sendEmptyMessageDelayed(220, 1000);
                }
                break;

            case 220:
                // Marks the hand-off so that onStop keeps the camera open for VideoRecordStep
                // while detection is still running.
                matchedOnce = true;
                getLiveController().setStep(new VideoRecordStep(getLiveController().getVideoPath(), this));
                break;

            case 210:
                // Frames are ignored from here on; arg1 carries the last miss code, 1 or 2, to
                // onError.
                previewing = false;

                final int errorType = msg.arg1;
                getLiveController().getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        getLiveController().getListener().onError(errorType);
                    }
                });
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The preview callback is detached before the camera may be released.
        CameraManager.getInstance().getCamera().setPreviewCallback(null);
        previewing = false;
        faceFound = false;

        handler.removeMessages(220);
        handler.removeMessages(210);
        handler.removeMessages(200);
        // The camera is kept only when a face was matched and the flow is still running, that is
        // when VideoRecordStep takes over; matchedOnce is then cleared.
        if (!matchedOnce || !getLiveController().isDetecting()) {
            CameraManager.getInstance().release();
        }
        matchedOnce = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (! previewing) {
            return;
        }

        int code = frameProcessor.processFrame(data,
                previewSize, CameraManager.getInstance().getDisplayOrientation());

        if (code == 0) {
            // A good frame cancels any pending error, so 210 needs 10 s without a single good
            // frame.
            handler.removeMessages(210);
            // 200 is scheduled once per run of good frames; later good frames leave the pending
            // message alone until it fires.
            if (! handler.hasMessages(200)
                    && !faceFound) {
                handler.sendEmptyMessageDelayed(200, 1000);
            }

            // Landmarks are posted for every good frame until the face is confirmed, then they
            // stop.
            if (!faceFound) {
                final float[] landmarks = frameProcessor.getLandmarks();
                getLiveController().getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        getLiveController().getListener().onLandmarks(landmarks);
                    }
                });
            }
        }  else if (code == 1) {
            faceFound = false;
            handler.removeMessages(200);
            handler.removeMessages(220);

            // 210 is scheduled only when none is pending, so arg1 keeps the code of the first miss
            // since the last good frame; later misses do not replace it.
            if (! handler.hasMessages(210)) {
                Message m = handler.obtainMessage();
                m.what = 210;
                m.arg1 = code;
                handler.sendMessageDelayed(m, 10000);
            }

            getLiveController().getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    getLiveController().getListener().onNoFace();
                }
            });
        } else if (code == 2) {
            // Same handling as code 1, but the listener receives onTimeout instead of onNoFace.
            faceFound = false;
            handler.removeMessages(200);
            handler.removeMessages(220);

            if (! handler.hasMessages(210)) {
                Message m = handler.obtainMessage();
                m.what = 210;
                m.arg1 = code;
                handler.sendMessageDelayed(m, 10000);
            }

            getLiveController().getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    getLiveController().getListener().onTimeout();
                }
            });
        }

        // Sent once, on the first frame whose code is not 2, so a run that begins with code 2
        // frames delays the stat.
        if (code != 2 && !firstFrameReported) {
            firstFrameReported = true;
            StatsReporter.getInstance(SdkState.getAuthService().context).reportStat(
                    "recognizing.first",
                    4
            );
        }
    }
}
