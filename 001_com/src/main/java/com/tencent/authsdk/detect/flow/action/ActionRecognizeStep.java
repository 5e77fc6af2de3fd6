/*
 * Runs action recognition: preview frames go to a FaceLiveDetector set to the controller's current
 * action, and its callbacks reach the listener through the controller's uiHandler. Step-local
 * messages drive timing: 610 turns frames on 500 ms after onStart, 600 fires the timeout, and 620
 * turns frames back on 600 ms after an action passes. frameCallbackEnabled gates onPreviewFrame,
 * so the camera callback can stay attached while frames are ignored. When an action passes, a new
 * and different action is picked and given to the detector, and recognition continues in the same
 * step.
 */
package com.tencent.authsdk.detect.flow.action;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.tencent.authsdk.camera.CameraManager;
import com.tencent.authsdk.face.FaceLiveDetector;
import com.tencent.authsdk.detect.flow.FlowStep;

/**
 * 进行动作识别步骤
 */
public class ActionRecognizeStep extends ActionStep implements Camera.PreviewCallback, Handler.Callback,
        FaceLiveDetector.Callback {

    private FaceLiveDetector analyzer;

    private Handler handler;
    private Camera.Size previewSize;
    private boolean frameCallbackEnabled = false;

    public ActionRecognizeStep(FlowStep step) {
        super(step);
        init();
    }

    private void init() {
        // Handler(Callback) binds to the looper of the thread that builds the step, so 600, 610
        // and 620 are handled there.
        handler = new Handler(this);
        analyzer = new FaceLiveDetector(this, getActionController());
        analyzer.setStatus(getActionController().getCurrentAction());

        previewSize = CameraManager.getInstance().getPreviewSize();
    }

    // 延迟开始接收预览帧，并设置动作超时
    @Override
    public void onStart() {
        handler.sendEmptyMessageDelayed(610, 500);
        // The timeout falls 30000 ms after the 500 ms frame start. It is not rescheduled when an
        // action passes, so it bounds all actions of this step together.
        handler.sendEmptyMessageDelayed(600, 30500);
    }

    private void releasePreviewCallback() {
        frameCallbackEnabled = false;
        if (CameraManager.getInstance().getCamera() != null) {
            CameraManager.getInstance().getCamera().setPreviewCallback(null);
        }
    }
    private void resetFrameFlag() {
        frameCallbackEnabled = false;
    }

    @Override
    public void onStop() {
        // All three pending messages are removed, so no timeout or frame restart fires after the
        // stop; the camera is then released unconditionally.
        handler.removeMessages(620);
        handler.removeMessages(610);
        releasePreviewCallback();
        handler.removeMessages(600);
        CameraManager.getInstance().release();
    }
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 600) {
            // 动作超时
            releasePreviewCallback();
            // Frames are detached first, so the detector gets no further input once the timeout is
            // reported.
            getActionController().getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    getActionController().getListener().onActionTimeout();
                }
            });
        } else if (msg.what == 610) {
            // 开始接收预览帧
            analyzer.reset();

            // Set together with attaching the callback. 620 only flips this flag, because after a
            // passed action the callback is still attached.
            frameCallbackEnabled = true;
            if (CameraManager.getInstance().getCamera() != null) {
                CameraManager.getInstance().getCamera().setPreviewCallback(this);
            }
        } else if (msg.what == 620) {
            frameCallbackEnabled = true;
        }
        return true;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are dropped while the callback is off: before 610 and after a completed action
        // until 620.
        if (!frameCallbackEnabled) {
            return;
        }
        // Code 0 counts as a usable frame; every other code is reported as a lost frame.
        int code = analyzer.detectFace(data, previewSize);
        if (code == 0) {
            getActionController().getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    getActionController().getListener().onFrameOk();
                }
            });
        } else {
            getActionController().getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    getActionController().getListener().onFrameLost();
                }
            });
        }
    }

    @Override
    public void onStepReset() {
        // Frames and the timeout stop here, unlike onStepFailed, which only reports and keeps
        // frames flowing.
        releasePreviewCallback();
        handler.removeMessages(600);

        getActionController().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                getActionController().getListener().onTooManyFailures();
            }
        });
    }

    @Override
    public void onStepFailed() {
        getActionController().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                getActionController().getListener().onActionFailed();
            }
        });
    }

    @Override
    public void onStepComplete() {
        // Frames are dropped until 620 arrives 600 ms later, leaving a gap between the passed
        // action and the next one.
        resetFrameFlag();
        handler.sendEmptyMessageDelayed(620, 600);

        // pickNewAction never returns the action that just passed, so the detector always receives
        // a different status.
        int status =  getActionController().pickNewAction();
        analyzer.setStatus(status);

        getActionController().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                getActionController().getListener().onActionPassed();
            }
        });

    }

    @Override
    public void onPhotoTaken(final Bitmap bitmap) {
        // Cancels the 600 timeout so that onActionTimeout cannot follow the bitmap.
        releasePreviewCallback();
        handler.removeMessages(600);
        getActionController().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                getActionController().getListener().onPhotoTaken(bitmap);
            }
        });
    }

}
