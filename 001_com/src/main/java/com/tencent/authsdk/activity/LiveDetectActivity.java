/*
 * Uploads the recorded liveness video, or the best-frame photo when there is no video, then sends
 * the returned token to the verification call for the liveness type in the flow, and finally opens
 * DetectResultActivity with an error code and reason. Two listeners split the work: resultListener
 * handles the upload reply, and the activity itself handles the verify reply. While waiting, a
 * Timer ticks every 100 ms and a main-thread handler draws the progress bar, which never passes
 * 90. The finished flag set in onDestroy stops late replies from opening the result page, and the
 * back key is swallowed for the whole wait.
 */
package com.tencent.authsdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tencent.authsdk.camera.request.AuthRequestManager;
import com.tencent.authsdk.camera.request.AuthRequestManager.ConfigListener;
import com.tencent.authsdk.camera.request.response.ConfigResponse;
import com.tencent.authsdk.camera.request.response.LiveTokenResponse;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.util.BitmapBytes;
import com.tencent.authsdk.util.ResourceLookup;
import com.tencent.authsdk.util.StorageUtils;
import com.tencent.authsdk.widget.LogoLayout;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 检测页
 */
public class LiveDetectActivity extends BaseTitleActivity implements ConfigListener {
    private static final String TAG = LiveDetectActivity.class.getName();
    /**
     * Countdown in milliseconds, decreased by 100 on each tick on the timer thread; it keeps going
     * below zero, where progress stays at 1.0.
     */
    private int remainingMillis = 5000;
    /**
     * Fraction from 0 to 1, written by the timer task and read by updateProgressBar on the main
     * thread.
     */
    private float progress = 0.0f;
    private LiveUiHandler uiHandler;
    private ProgressBar progressBar;
    private Timer progressTimer;
    private TimerTask progressTask;
    private String verificationCode;
    private ImageView loadingImage;
    private String videoPath;
    private String bestframePath;
    /**
     * Set only in onDestroy; finish() alone does not set it, so jumpToResult still starts the
     * result page after finish() has been called.
     */
    private boolean finished = false;
    private List<String> flowSteps;

    private void updateProgressBar() {
        // Example: 46 ticks leave 400 ms, so progress is 0.92 and the value is 92, which is capped
        // to 90; the bar stops short of full until the result page opens.
        int progressValue = (int) (progress * 100);
        if (progressValue > 90) {
            progressValue = 90;
        }

        progressBar.setProgress(progressValue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getResourceId(appContext, "layout", "sdk_activity_live_detect"));
        setTitleText(SdkState.getConfiguration().getConfig().getCommon().getTitle());
        setWindowBackground(ResourceLookup.getResourceId(appContext, "color", "sdk_black"));
        getWindow().setBackgroundDrawableResource(ResourceLookup.getResourceId(appContext, "color", "sdk_ocr_bg"));
        readIntentExtras();
        // Logo
        LogoLayout logoLayout = (LogoLayout) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_logo"));
        if (!SdkState.getConfiguration().getConfig().getCommon().isShowLogo()) {
            logoLayout.setVisibility(View.INVISIBLE);
        }

        loadingImage = (ImageView) findViewById(ResourceLookup.getResourceId(appContext, "id", "detect_img"));
        progressBar = (ProgressBar) findViewById(ResourceLookup.getResourceId(appContext, "id", "record_progress"));
        int gifLoading = ResourceLookup.getResourceId(LiveDetectActivity.this, "drawable", "sdk_dectect_loading_white");
        Glide.with(LiveDetectActivity.this).asGif().load(gifLoading).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(loadingImage);
        // The flow is read before uploadVideo, which depends on it.
        flowSteps = SdkState.getConfiguration().getConfig().getCommon().getFlow();
        uploadVideo();
        startProgressTimer();

    }

    private void startProgressTimer() {
        // The handler is created on the calling thread, the main thread when called from onCreate,
        // so tick messages are handled where the view can be touched.
        if (uiHandler == null) {
            uiHandler = new LiveUiHandler(this);
        }
        if (progressTimer == null) {
            progressTimer = new Timer();
        }
        if (progressTask == null) {
            progressTask = new TimerTask() {
                public void run() {
                    remainingMillis -= 100;

                    if (remainingMillis <= 0) {
                        progress = 1.0f;
                    } else {
                        // Example: after 10 ticks remainingMillis is 4000, giving (5000 - 4000) /
                        // 5000 = 0.2.
                        progress = (float) (5000 - remainingMillis) / 5000.0f;
                    }
                    uiHandler.sendEmptyMessage(1);
                }
            };
        }
        // The first tick comes after 100 ms and then one every 100 ms, so the 5000 ms countdown
        // takes 50 ticks.
        progressTimer.schedule(progressTask, 100, 100);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Any of these may be null; uploadVideo uses whichever path is non-empty, video first.
        verificationCode = intent.getStringExtra("verification_code");
        videoPath = intent.getStringExtra("video_path");
        bestframePath = intent.getStringExtra("bestframe_path");

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * When the flow has no liveness step, or both paths are empty, no request is sent, so the page
     * keeps showing the loading view and no result page opens.
     */
    private void uploadVideo() {
        // An upload only happens for a liveness flow: the video if there is one, else the photo
        // that the local action check saved.
        if ((flowSteps.contains("LiveFour1V1") || flowSteps.contains("LiveAction1V1") || flowSteps.contains("LiveSilence1V1")) && !TextUtils.isEmpty(videoPath)) {
            String videoData = null;
            try {
                videoData = BitmapBytes.encodeFile(videoPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If encoding fails, no request is sent and the result page opens as a failure.
            if (videoData != null) {
                // The reply arrives at resultListener, not at the activity's own onResult.
                AuthRequestManager.getInstance().uploadVideo(videoData, ".mp4", resultListener);
            } else {
                jumpToResult(-1, "", null);
            }
        } else if ((flowSteps.contains("LiveFour1V1") || flowSteps.contains("LiveAction1V1") || flowSteps.contains("LiveSilence1V1")) && !TextUtils.isEmpty(bestframePath)) {
            try {
                // An encoding exception here goes straight to a failure result with code -1.
                AuthRequestManager.getInstance().uploadVideo(BitmapBytes.encodeFile(bestframePath), ".jpg", resultListener);
            } catch (Exception e) {
                e.printStackTrace();
                jumpToResult(-1, "", null);
            }
        }
    }

    /**
     * Handles only the upload reply; a success with code 0 carries a token, which is passed to the
     * verify call whose reply comes back to this activity's onResult.
     */
    private ConfigListener resultListener = new ConfigListener() {
        @Override
        public void onResult(boolean result, ConfigResponse baseResponse) {
            // A failed request (result false) opens the result page with its code and message.
            if (result) {
                if (baseResponse.code == 0) {
                    LiveTokenResponse response = (LiveTokenResponse) baseResponse;
                    String token = response.token;
                    // The verify call is chosen in the order Four, Action, Silence, the first step
                    // present in the flow.
                    if (flowSteps.contains("LiveFour1V1")) {
                        AuthRequestManager.getInstance().verifyFour(token, LiveDetectActivity.this);
                    } else if (flowSteps.contains("LiveAction1V1")) {
                        AuthRequestManager.getInstance().verifyAction(token, LiveDetectActivity.this);
                    } else if (flowSteps.contains("LiveSilence1V1")) {
                        AuthRequestManager.getInstance().verifySilence(token, LiveDetectActivity.this);
                    }
                } else {
                    jumpToResult(baseResponse.code, baseResponse.message, null);
                }
            } else {
                jumpToResult(baseResponse.code, baseResponse.message, null);
            }
        }
    };

    @Override
    public void onResult(boolean result, ConfigResponse baseResponse) {
        int code = -1;
        String message = "";
        if (result) {
            code = 0;
            message = "";
        } else {
            code = baseResponse.code;
            message = baseResponse.message;
            // Codes 15 and 14 add a toast and call finish(), but since that does not set finished,
            // the jumpToResult call below still opens the result page with the same code.
            if (code == 15) {
                Toast.makeText(LiveDetectActivity.this, "Token过期", Toast.LENGTH_SHORT).show();
                finish();
            } else if (code == 14) {
                Toast.makeText(LiveDetectActivity.this, "本次校验已完成", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        jumpToResult(code, message, null);
    }

    private void jumpToResult(int code, String message, JSONObject detailInfo) {
        //页面销毁后不再跳转
        if (!finished) {
            Intent intent = new Intent(LiveDetectActivity.this, DetectResultActivity.class);
            intent.putExtra("error_code", code);
            intent.putExtra("error_reason", message);
            startActivity(intent);
            finish();
        }

        // The video is deleted when the client asks for it, whether or not the result page was
        // opened.
        if (SdkState.getAuthClient().deleteVideo) {
            StorageUtils.deleteFile(videoPath);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the user cannot leave while the upload and verification are pending.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void resetProgress() {
        this.remainingMillis = 5000;
        this.progress = 0.0f;
        progressBar.setProgress((int) (progress * 100));
    }

    private void releaseTimers() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (uiHandler != null) {
            // Clears tick messages the timer already posted before it was cancelled.
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marked before anything else, so any later reply skips the result page.
        finished = true;
        resetProgress();
        releaseTimers();
    }


    /**
     * Holds the activity weakly so queued tick messages do not keep a destroyed activity in
     * memory; ticks for a missing or finishing activity are dropped.
     */
    private static class LiveUiHandler extends Handler {

        private WeakReference<LiveDetectActivity> activityRef;

        public LiveUiHandler(LiveDetectActivity activity) {
            activityRef = new WeakReference<LiveDetectActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LiveDetectActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    activity.updateProgressBar();
                    if (activity.remainingMillis == 0) {

                    }
                    break;
            }
        }
    }

}
