/*
 * Runs the action liveness flow on its own HandlerThread. startDetect, stopDetect, refreshPreview
 * and surfaceCreated post messages 400, 410 and 420 to workHandler. handleMessage turns these into
 * starting the flow with an ActionInitStep, replacing the step with a StopStep, or restarting a
 * running ActionRecognizeStep. The flow starts only after both startDetect and surfaceCreated have
 * run, and stopDetect blocks its caller until the work thread has stopped the flow. Steps read the
 * surface, rotation, current action and listener from here and post listener calls through
 * uiHandler. currentAction holds the requested action, drawn at random from the sequence that
 * matches the configured action count.
 */
package com.tencent.authsdk.detect.flow.action;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.detect.face.flow.FlowController;
import com.beltelor.multifacetrackerlib.TeldaTecTrackerManager;
import com.teldatec.sdk.actionlive.TeldaTecActionLiveManager;

import java.util.Random;

/**
 * 动作状态机
 */
public class ActionDetectController extends FlowController implements Handler.Callback, SurfaceHolder.Callback {
    public TeldaTecActionLiveManager liveManager;
    public TeldaTecTrackerManager trackerManager;

    private boolean surfaceReady = false;
    /**
     * Starts true, so the flow cannot begin until startDetect clears it; stopDetect sets it again
     * before stopping.
     */
    private boolean paused = true;
    /**
     * Set on the work thread when an ActionInitStep is launched and cleared by stopAction.
     * CameraStartStep and PreviewWaitStep read it in onStop to decide whether to keep the camera
     * open.
     */
    private boolean detecting = false;
    private SurfaceView surfaceView;
    private int currentAction;
    private int cameraRotation;

    private HandlerThread thread;
    private Handler uiHandler;
    private Handler workHandler;
    private Object lock = new Object();
    private ActionListener listener;

    /**
     * Action codes that randomAction draws from. In sequenceAll the 8 appears twice, so it is
     * drawn with chance 2 in 6, against 1 in 6 for each other code.
     */
    private int[] sequenceAll = {2, 1, 5, 3, 8, 8};
    private int[] sequenceThree = {2, 1, 5};
    private int[] sequenceFour = {2, 1, 5, 3};

    public interface ActionListener {
        void onPhotoTaken(Bitmap bitmap);
        void onActionPassed();
        void onActionTimeout();

        void onFrameLost();
        void onFrameOk();

        void onTooManyFailures();

        void onError(int code);

        void onPreviewSizeReady(Camera.Size size);

        void onActionFailed();
    }

    public ActionDetectController(TeldaTecActionLiveManager liveManager,TeldaTecTrackerManager trackerManager) {
        thread = new HandlerThread("ActionDetect-thread");
        thread.start();
        workHandler = new Handler(thread.getLooper(), this);
        // Created without a looper argument, so it binds to the looper of the constructing thread;
        // step run() methods and listener calls are posted here.
        uiHandler = new Handler();
        this.liveManager=liveManager;
        this.trackerManager=trackerManager;
    }

    public void setSurface(SurfaceView surfaceView, int cameraRotation) {
        this.surfaceView = surfaceView;
        this.cameraRotation = cameraRotation;

        pickNewAction();
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public ActionListener getListener() {
        return listener;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 400:
                startAction();
                break;

            case 410:
                stopAction();
                break;

            case 420:
                resumeAction();
                break;
            default:
                break;
        }
        return false;
    }

    private void startAction() {
        // Guards against a second 400, for example from surfaceCreated after startDetect has
        // already started the flow.
        if (detecting) {
            return;
        }
        // Both conditions must hold. If startDetect comes first, nothing starts until
        // surfaceCreated posts its own 400, and the same holds the other way round.
        if (surfaceReady && !paused) {
            detecting = true;
            setStep(new ActionInitStep(this));
        }
    }

    private void stopAction() {
        // Runs on the work thread. Queued messages are dropped first, so a pending 400 or 420
        // cannot act on the flow after the stop; the notify then frees the caller blocked in
        // stopDetect.
        detecting = false;
        // 移除动作状态机中所有消息
        workHandler.removeCallbacksAndMessages(null);

        // 状态机停止
        setStep(new FlowController.StopStep(this));

        synchronized (lock) {
            lock.notify();
        }
    }

    private void resumeAction() {
        // Only a running recognition step is restarted; calling its onStart again schedules its
        // frame-start and timeout messages anew.
        if (detecting && currentStep instanceof ActionRecognizeStep) {
            // 重新启动识别步骤
            currentStep.onStart();
        }
    }

    public void startDetect() {
        // paused is cleared before 400 is posted so that startAction sees it on the work thread.
        paused = false;
        workHandler.sendEmptyMessage(400);
    }

    /**
     * Blocks the calling thread until the work thread has handled 410 and stopped the current
     * step. 410 is sent holding lock, so the work thread can notify only once the caller waits.
     */
    public void stopDetect() {
        paused = true;
        synchronized (lock) {
            workHandler.sendEmptyMessage(410);
            try {
                // 阻塞点
                lock.wait();
            } catch (InterruptedException e) {
                // If the wait is interrupted, the method returns without the stop having been
                // confirmed.
                e.printStackTrace();
            }
        }
    }

    public void refreshPreview() {
        workHandler.sendEmptyMessage(420);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Sends the same 400 as startDetect, so whichever of the two arrives last starts the flow.
        surfaceReady = true;
        workHandler.sendEmptyMessage(400);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only blocks future starts; a flow that is already running is not stopped here.
        surfaceReady = false;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public int getCameraRotation() {
        return cameraRotation;
    }

    public boolean isDetecting() {
        return detecting;
    }

    public int getCurrentAction() {
        return currentAction;
    }

    public int pickNewAction() {
        // currentAction starts at 0, which is in none of the sequences, so the first draw is
        // always kept. Later draws repeat until they differ: with three actions and current 1, the
        // loop redraws until it gets 2 or 5.
        int random = randomAction();
        while (random == currentAction) {
            random = randomAction();
        }
        currentAction = random;
        return currentAction;
    }
    // 根据配置的动作数量随机选取动作
    private int randomAction() {
        int random;
        Random mRandom = new Random();
        // Counts 6, 4 and 3 use the matching array, and any other count falls back to all six
        // entries. The count is read on every call.
        int newActionCount = SdkState.getAuthClient().actionCount;
        if (newActionCount == 6){
            random = mRandom.nextInt(6);
            return sequenceAll[random];
        } else if(newActionCount == 4){
            random = mRandom.nextInt(4);
            return sequenceFour[random];
        } else if(newActionCount == 3){
            random = mRandom.nextInt(3);
            return sequenceThree[random];
        } else{
            random = mRandom.nextInt(6);
            return sequenceAll[random];
        }
    }

    /**
     * After this, both handlers are null and the thread has quit, so startDetect, stopDetect,
     * refreshPreview and surfaceCreated must not be called again.
     */
    public void release() {
        workHandler.removeCallbacksAndMessages(null);
        workHandler = null;
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler = null;
        thread.quit();
        thread = null;
    }
}
