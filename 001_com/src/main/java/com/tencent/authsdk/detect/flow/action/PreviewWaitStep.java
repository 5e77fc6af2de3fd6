/*
 * Hands the flow from camera start to ActionRecognizeStep through a zero-delay message 500, so the
 * switch happens on a later turn of the looper rather than inside onStart.
 */
package com.tencent.authsdk.detect.flow.action;

import android.os.Handler;
import android.os.Message;

import com.tencent.authsdk.camera.CameraManager;
import com.tencent.authsdk.detect.flow.FlowStep;

/**
 * 用于等待预览
 */
public class PreviewWaitStep extends ActionStep implements Handler.Callback {

    private Handler handler;

    public PreviewWaitStep(FlowStep step) {
        super(step);
        initHandler();
    }

    private void initHandler() {
        handler = new Handler(this);
    }

    @Override
    public void onStart() {
        handler.sendEmptyMessageDelayed(500, 0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 500:
                getActionController().setStep(new ActionRecognizeStep(this));
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onStop() {
        // Removing a pending 500 keeps a stopped step from starting recognition. The camera is
        // kept only while the controller is still detecting.
        handler.removeMessages(500);
        if (!getActionController().isDetecting()) {
            CameraManager.getInstance().release();
        }
    }
}
