/*
 * Runs a silent liveness recording. A LiveDetectController films the camera preview, its listener
 * callbacks drive updateState, and once recording starts a background thread counts down before
 * the video path is handed to LiveDetectActivity. No code is fetched, so camera readiness is
 * switched on right after setup in onCreate. The countdown thread posts each remaining count to
 * ActivityHandler, which updates the countdown text and, at zero, marks the recording finished and
 * moves on. onPause stops detection, cancels the countdown and its queued steps, and closes the
 * page; onDestroy deletes the video unless it was finished.
 */
package com.tencent.authsdk.activity;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tencent.authsdk.camera.StatsReporter;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.config.dialog.DialogButtonConfig;
import com.tencent.authsdk.detect.flow.live.LiveDetectController;
import com.tencent.authsdk.util.DialogUtils;
import com.tencent.authsdk.util.ScreenUtil;
import com.tencent.authsdk.util.StorageUtils;
import com.tencent.authsdk.util.ResourceLookup;
import com.tencent.authsdk.widget.RecordMaskView;
import com.teldatec.sdk.actionlive.TeldaTecActionLiveManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 录制页面
 */
public class SilentLiveActivity extends BaseTitleActivity implements LiveDetectController.LiveListener {

    private SurfaceView previewView;
    private RecordMaskView maskView;
    private TextView countdownView;
    private ImageView eyeGifView;
    private TextView errorTipsView;
    private View rootView;

    // 颜色变量，避免每次切换都需要调用getResources().getColor()
    private int whiteColor;
    private int redColor;
    private int blueColor;

    /**
     * Owns the camera, face tracking and recording, and calls back into this page's listener
     * methods.
     */
    private LiveDetectController detector;
    /**
     * Recording target passed to the controller and to the next page. It is deleted on destroy
     * unless finished is true.
     */
    private File videoFile;
    // 页面状态，用来记录当前页面内容，避免多次切换状态
    private int state = -1;
    // 录制完成标记，用来在关闭页面时删除录制视频
    private boolean finished = false;
    private Dialog dialog;
    private DialogButtonConfig callback;
    /**
     * Receives countdown steps from countdownThread. It is built in initDetector on the main
     * thread, so handleMessage runs there.
     */
    private ActivityHandler handler;
    /**
     * Set in onRecordStarted and cleared by onPause after it is interrupted.
     */
    private Thread countdownThread;
    private TeldaTecActionLiveManager actionLiveManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getResourceId(appContext, "layout", "activity_silent_live"));
        setTitleText(SdkState.getConfiguration().getConfig().getCommon().getTitle());
        setBackButtonVisible(true);
        getWindow().setBackgroundDrawableResource(ResourceLookup.getResourceId(appContext, "color", "sdk_white"));
        //初始化动作活体
        actionLiveManager = new TeldaTecActionLiveManager(this);
        if (!actionLiveManager.init("YOUR_TELDATEC_KEY", "YOUR_TELDATEC_SECRET")) {//动作活体
            Log.e("Tencent-tag", "teldaTecActionLiveManager.init 初始化失败");
        }
        initDetector();
        // 启动活体检测
        detector.setCameraReady(true);
    }

    private void initDetector() {
        // The handler is created before anything else in setup, so it exists before the controller
        // can start recording.
        handler = new ActivityHandler(this);
        initViews();
        whiteColor = getResources().getColor(ResourceLookup.getResourceId(appContext, "color", "sdk_white"));
        redColor = getResources().getColor(ResourceLookup.getResourceId(appContext, "color", "sdk_red"));
        // Tips here use the button blue rather than the tips blue.
        blueColor = getResources().getColor(ResourceLookup.getResourceId(appContext, "color", "sdk_blue_btn_color"));
        int rotation = getWindow().getWindowManager().getDefaultDisplay().getRotation();
        videoFile = StorageUtils.createMediaFile(2);
        detector = new LiveDetectController(actionLiveManager);
        detector.setListener(this);
        detector.setSurface(previewView, rotation, videoFile.getAbsolutePath());
        detector.setCameraReady(false);
        previewView.getHolder().addCallback(detector);
        previewView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        previewView.setKeepScreenOn(true);
        previewView.setFocusable(true);
        finished = false;
    }

    private void initViews() {
        // This title replaces the one onCreate set just before, because initViews runs after that
        // call.
        setTitleText(SdkState.getConfiguration().getConfig().getCommon().getNavTitle().getLivingbodyTitle());
        setBackButtonVisible(true);
        setWindowBackground(ResourceLookup.getResourceId(appContext, "color", "sdk_black"));
        rootView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_root"));
        previewView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_preview"));
        maskView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_mask"));
        eyeGifView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_eye_gif"));
        errorTipsView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_error_tips"));

        countdownView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_recode_cutdown"));
    }

    /**
     * 更新页面状态，此处写了各种状态所对应的页面效果
     *
     * @param state 状态
     */
    private void updateState(int state) {
        // Repeated callbacks with the same state return here, so the GIF is not reloaded on every
        // landmark update. Because the field starts at -1, the first call always applies.
        if (this.state == state) {
            return;
        }
        this.state = state;
        if (state == 0) {
            countdownView.setVisibility(View.GONE);
            eyeGifView.setVisibility(View.GONE);
            // State 0 leaves the tip text and colour as they were.
            maskView.setState(0);
        } else if (state == 1) {
            countdownView.setVisibility(View.GONE);
            eyeGifView.setVisibility(View.GONE);
            maskView.setState(2);
            errorTipsView.setTextColor(redColor);
            errorTipsView.setText("请保持正脸对准框内");
        } else if (state == 2) {
            countdownView.setVisibility(View.GONE);
            eyeGifView.setVisibility(View.VISIBLE);
            Glide.with(SilentLiveActivity.this).asGif()
                    .load(ResourceLookup.getResourceId(SilentLiveActivity.this, "drawable", "sdk_eye"))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                            .override(ScreenUtil.dpToPx(appContext, 50.0F),
                                    ScreenUtil.dpToPx(appContext, 50.0F)))
                    .into(eyeGifView);
            maskView.setState(3);
            errorTipsView.setTextColor(blueColor);
            errorTipsView.setText("请保持正脸对准框内");
        } else if (state == 3) {
            countdownView.setVisibility(View.GONE);
            eyeGifView.setVisibility(View.GONE);
            maskView.setState(3);
            // Face found only recolours the tips and keeps the previous text.
            errorTipsView.setTextColor(blueColor);
        } else if (state == 4) {
            countdownView.setVisibility(View.VISIBLE);
            eyeGifView.setVisibility(View.GONE);
            maskView.setState(3);
            errorTipsView.setTextColor(blueColor);
            errorTipsView.setText("请保持正脸对准框内");
        } else if (state == 5) {
            countdownView.setVisibility(View.GONE);
            eyeGifView.setVisibility(View.GONE);
            maskView.setState(1);
            errorTipsView.setTextColor(redColor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the front resets the page to state 0 before detection resumes.
        updateState(0);
        // 恢复活体检测
        detector.startDetect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 停止活体检测，不再追踪人脸
        detector.stopDetect();
        // Interrupting wakes the sleeping countdown, which returns without sending more steps, and
        // steps already queued are dropped, so the next page is not opened after leaving.
        if (countdownThread != null) {
            countdownThread.interrupt();
            countdownThread = null;
        }
        handler.removeCallbacksAndMessages(null);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 在销毁之前，需要及时释放资源
        if (dialog != null) {
            dialog.dismiss();
        }
        detector.release();
        if (!finished) {
            // Only the countdown's final step sets finished, so any other exit removes the partial
            // video.
            StorageUtils.deleteFile(videoFile.getAbsolutePath());
        }
    }

    /**
     * 回调：开启相机后，相机的预览大小被确定，会根据预览控件宽度和相机大小调整预览SurfaceView的参数，这里设置的是宽充满，高度保持比例，
     *
     * @param previewSize 相机支持的预览大小
     */
    @Override
    public void onPreviewSizeReady(Camera.Size previewSize) {
        if (previewSize != null) {
            // Width fills the view, and the view's height-to-width ratio becomes the preview's
            // width-to-height ratio. For example, 1080 pixels wide with a 1280x720 preview gives
            // 1080*1280/720 = 1920 high.
            int screenWidth = previewView.getWidth();
            previewView.getHeight();
            int previewHeight = previewSize.height;
            int previewWidth = previewSize.width;
            int newHeight = Math.round(screenWidth * previewWidth / previewHeight);
            ViewGroup.LayoutParams p = previewView.getLayoutParams();
            p.height = newHeight;
            p.width = screenWidth;
            previewView.setLayoutParams(p);
        }
    }

    @Override
    public void onWaitStarted() {
        // The wait signal becomes state 5: red tips and mask state 1.
        updateState(5);
    }

    @Override
    public void onTimeout() {
        // A timeout is shown the same way as a lost face, as state 1.
        updateState(1);
    }

    /**
     * 回调：识别错误，弹窗提示
     */
    @Override
    public void onError(int errorType) {
        // An errorType of 1 picks the wrong-pose message, and any other value picks the no-face
        // message.
        int errorMsgId = errorType == 1 ?
                ResourceLookup.getResourceId(this, "string", "sdk_error_pose_wrong") :
                ResourceLookup.getResourceId(this, "string", "sdk_error_no_face");
        showErrorDialog(ResourceLookup.getResourceId(this, "string", "sdk_error_title"), errorMsgId);
    }

    /**
     * 回调：丢失人脸，页面效果显示丢失人脸
     */
    @Override
    public void onNoFace() {
        updateState(1);
    }

    /**
     * 回调：跟踪到人脸位置，页面效果，人眼gif显示在人脸位置
     */
    @Override
    public void onLandmarks(float[] topPosition) {
        updateState(2);
        try {
            // Centres the GIF on the reported point. (300, 400) with a 150x150 GIF gives (225,
            // 325). A short array throws inside the try and leaves the GIF unmoved.
            float dx = topPosition[0] - eyeGifView.getWidth() / 2;
            float dy = topPosition[1] - eyeGifView.getHeight() / 2;
            eyeGifView.setX(dx);
            eyeGifView.setY(dy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 回调：活体检测开始
     */
    @Override
    public void onFaceFound() {
        // Unlike the verify-code page, finding a face starts no loading animation.
        updateState(3);
    }

    /**
     * 回调：显示录制倒计时，倒计时结束后跳转到下一页面
     */
    @Override
    public void onRecordStarted() {
        updateState(4);
        // Countdown trace: count starts at 3 and drops before each one-second sleep. Messages 2, 1
        // and 0 are therefore sent about one, two and three seconds after recording starts; 2 and
        // 1 update the text, and 0 moves on.
        countdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 3;
                // The interrupt check also stops the loop when an interrupt lands outside the
                // sleep.
                while (count > 0 && !Thread.currentThread().isInterrupted()) {
                    count--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                        // An interrupted sleep ends the thread before it sends the step.
                        return;
                    }
                    handler.sendEmptyMessage(count);
                }
            }
        });
        countdownThread.start();
    }

    /**
     * 提示错误并退出
     *
     * @param msg 错误消息
     */
    @Override
    public void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        finish();
    }


    private void showErrorDialog(int titleId, int msgId) {
        // No dialog is built for a page that is already closing.
        if (isFinishing()) {
            return;
        }
        // The listener is created only once, so its onDismiss always clears the same dialog field.
        if (callback == null) {
            callback = new DialogButtonConfig() {
                @Override
                public void onLeftClick() {
                    // 点击取消，退出
                    StatsReporter.getInstance(appContext).reportStat("recognizing.timeout.cancel", 4);
                    // Cancel reports the stat and then calls sendExitBroadcast rather than
                    // finishing this page directly.
                    sendExitBroadcast();
                }

                @Override
                public void onRightClick() {
                    // 点击重试，恢复检测
                    detector.refreshPreview();
                    StatsReporter.getInstance(appContext).reportStat("recognizing.timeout.ok", 4);
                }

                @Override
                public void onDismiss() {
                    // Clearing the field lets the next showErrorDialog start with no old dialog to
                    // close.
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            };
        }
        callback.title = getResources().getString(titleId);
        callback.message = getResources().getString(msgId);
        callback.leftText = getResources().getString(ResourceLookup.getResourceId(appContext, "string", "sdk_error_exit"));
        callback.rightText = getResources().getString(ResourceLookup.getResourceId(appContext, "string", "sdk_error_retry"));
        // A dialog still open is closed, unheard so its onDismiss cannot clear the new one.
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        dialog = DialogUtils.createCustomButtonDialog(this, callback);
        dialog.show();
    }

    /**
     * 调起活体检测，跳转到下一页面
     */
    private void startLiveDetect() {
        // Only the video path is forwarded, since this flow has no verification code.
        Intent liveDetect = new Intent(this, LiveDetectActivity.class);
        liveDetect.putExtra("video_path", videoFile.getPath());
        startActivity(liveDetect);
        finish();
    }

    /**
     * Holds the page only through a WeakReference, so a queued message does not by itself keep the
     * page reachable.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<SilentLiveActivity> activityRef;

        ActivityHandler(SilentLiveActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SilentLiveActivity activity = activityRef.get();
            // msg.what is the remaining count. Zero marks the video finished, stops detection and
            // opens the next page; 2 or 1 shows "录制中 2" or "录制中 1".
            if (msg.what == 0) {
                activity.finished = true;
                activity.detector.stopDetect();
                activity.startLiveDetect();
            } else {
                activity.countdownView.setText("录制中 " + msg.what);
            }
        }
    }
}
