/*
 * Drives the silent liveness flow on its own HandlerThread. startDetect, stopDetect,
 * refreshPreview and surfaceCreated post 100, 110 and 120 to workHandler. These start the flow
 * with a LiveInitStep, replace the step with a StopStep, or restart a running LiveRecognizeStep.
 * The flow starts only after both startDetect and surfaceCreated have run, and stopDetect waits on
 * lock until the work thread has stopped it. Steps read the surface, rotation, video path and
 * listener from here and post listener calls through uiHandler; LiveWaitStep polls cameraReady,
 * which callers set through setCameraReady.
 */
package com.tencent.authsdk.detect.flow.live;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tencent.authsdk.detect.face.flow.FlowController;
import com.teldatec.sdk.actionlive.TeldaTecActionLiveManager;

/**
 * 静默活体实时状态机
 */
public class LiveDetectController extends FlowController implements Handler.Callback, SurfaceHolder.Callback {
    public TeldaTecActionLiveManager liveManager;

    private boolean surfaceReady = false;
    /**
     * Starts true, so surfaceCreated alone cannot start the flow.
     */
    private boolean paused = true;
    private boolean detecting = false;
    private SurfaceView surfaceView;
    private int cameraRotation;
    private String videoPath;

    private HandlerThread thread;
    private Handler uiHandler;
    private Handler workHandler;
    private Object lock = new Object();

    private LiveListener listener;

    /**
     * Set only from outside through setCameraReady; LiveWaitStep checks it once a second before
     * recognition may begin.
     */
    private boolean cameraReady = false;

    public interface LiveListener {

        void onWaitStarted();
        void showMessage(String message);

        void onPreviewSizeReady(Camera.Size size);

        void onError(int errorType);
        void onLandmarks(float[] landmarks);

        void onTimeout();
        void onNoFace();

        void onFaceFound();
        void onRecordStarted();
    }

    public LiveDetectController(TeldaTecActionLiveManager liveManager) {

        thread = new HandlerThread("liveDetectStateMachine-thread", 10);
        thread.start();
        workHandler = new Handler(thread.getLooper(), this);
        // Bound to the looper of the constructing thread, where step run() methods and listener
        // calls execute.
        uiHandler = new Handler();
        this.liveManager=liveManager;
    }

    /**
     * videoPath is passed to VideoRecordStep as the output file path.
     */
    public void setSurface(SurfaceView surfaceView, int cameraRotation, String videoPath) {
        this.surfaceView = surfaceView;
        this.cameraRotation = cameraRotation;
        this.videoPath = videoPath;
    }

    public void setListener(LiveListener listener) {
        this.listener = listener;
    }

    public LiveListener getListener() {
        return listener;
    }

    public void setCameraReady(boolean cameraReady) {
        this.cameraReady = cameraReady;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }


    public void startDetect() {
        paused = false;
        // Both this method and surfaceCreated post 100; startAction runs the flow only once the
        // second of them has arrived.
        workHandler.sendEmptyMessage(100);
    }

    /**
     * Blocks the caller until the work thread has handled 110 and notified lock. 110 is sent
     * holding lock, so the work thread can notify only once the caller waits.
     */
    public void stopDetect() {
        paused = true;
        synchronized (lock) {
            if (workHandler != null) {
                workHandler.sendEmptyMessage(110);
            }
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void refreshPreview() {
        workHandler.sendEmptyMessage(120);
    }

    public boolean isDetecting() {
        return detecting;
    }

    public boolean isCameraReady() {
        return cameraReady;
    }

    public void release() {
        // The thread quits and workHandler is nulled, so startDetect, refreshPreview and
        // surfaceCreated must not be called afterwards.
        thread.quit();
        thread = null;
        workHandler.removeCallbacksAndMessages(null);
        workHandler = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        workHandler.sendEmptyMessage(100);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public int getCameraRotation() {
        return cameraRotation;
    }

    public String getVideoPath(){return videoPath;}

    private void startAction() {
        // Keeps a repeated 100 from launching a second LiveInitStep while a flow is running.
        if (detecting) {
            return;
        }
        if (!paused && surfaceReady) {
            detecting = true;

            // LiveInitStep is built from the current step, whose controller it takes through
            // FlowStep(FlowStep).
            setStep(new LiveInitStep(currentStep));

        }
    }

    private void stopAction() {
        // Pending messages are cleared before the StopStep, so a queued 100 or 120 cannot act on
        // the stopped flow; the notify then frees the thread blocked in stopDetect.
        detecting = false;
        // 移除状态机中所有消息
        workHandler.removeCallbacksAndMessages(null);

        // 状态机停止
        setStep(new FlowController.StopStep(this));

        synchronized (lock) {
            lock.notify();
        }
    }

    private void refreshAction() {
        // Only a running LiveRecognizeStep is restarted; calling its onStart again reattaches the
        // preview callback and turns frame handling back on.
        if (detecting && currentStep instanceof LiveRecognizeStep) {
            // 重新启动识别步骤
            currentStep.onStart();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                startAction();
                break;

            case 110:
                stopAction();
                break;

            case 120:
                refreshAction();
                break;
            default:
                break;
        }
        return true;
    }
}
