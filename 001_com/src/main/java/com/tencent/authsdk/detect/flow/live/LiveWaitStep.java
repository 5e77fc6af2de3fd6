/*
 * Polls the controller's cameraReady flag once a second through message 300 and moves to
 * LiveRecognizeStep once the flag is set. run() tells the listener that the wait has begun.
 */
package com.tencent.authsdk.detect.flow.live;

import android.os.Handler;
import android.os.Message;

import com.tencent.authsdk.camera.CameraManager;
import com.tencent.authsdk.detect.flow.FlowStep;

/**
 * 等待相机就绪后进入识别步骤
 */
public class LiveWaitStep extends LiveStep implements Handler.Callback {
    private Handler handler;

    public LiveWaitStep(FlowStep step) {
        super(step);
        initHandler();
    }

    public void initHandler() {
        handler = new Handler(this);
    }

    @Override
    public void onStart() {
        handler.sendEmptyMessageDelayed(300, 1000);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 300:
                // Example: if the camera becomes ready at 2.3 s, the checks at 1 s and 2 s fail
                // and the step moves on at about 3 s. Without a ready signal it keeps polling
                // until stopped.
                if (getLiveController().isCameraReady()) {
                    getLiveController().setStep(new LiveRecognizeStep(this));
                } else {
                    handler.sendEmptyMessageDelayed(300, 1000);
                }
                break;
        }

        return false;
    }

    @Override
    public void run() {
        getLiveController().getListener().onWaitStarted();
    }

    @Override
    public void onStop() {
        // Removing 300 ends the polling; the camera is released only when the flow has stopped.
        handler.removeMessages(300);

        if (!getLiveController().isDetecting()) {
            CameraManager.getInstance().release();
        }
    }
}
