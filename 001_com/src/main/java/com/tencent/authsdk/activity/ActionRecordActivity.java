/*
 * Runs the recorded liveness step: a config request fetches the action sequence while a loading
 * dialog blocks the screen, then a LiveDetectController drives the camera preview and recording on
 * the preview SurfaceView. The controller reports progress through the LiveListener callbacks, and
 * each callback moves the page to one UI state through setState. Once recording starts, the two
 * requested actions are shown one after the other, and the video file is then handed to
 * LiveDetectActivity. The detector is created in onCreate, started in onResume, and stopped and
 * released on pause and destroy. Pausing always finishes the page.
 */
package com.tencent.authsdk.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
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
import com.tencent.authsdk.camera.request.AuthRequestManager;
import com.tencent.authsdk.camera.request.response.ActionSequenceResponse;
import com.tencent.authsdk.camera.request.response.ConfigResponse;
import com.tencent.authsdk.camera.StatsReporter;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.config.dialog.DialogButtonConfig;
import com.tencent.authsdk.detect.flow.live.LiveDetectController;
import com.tencent.authsdk.util.DialogUtils;
import com.tencent.authsdk.util.ResourceLookup;
import com.tencent.authsdk.util.ScreenUtil;
import com.tencent.authsdk.util.StorageUtils;
import com.tencent.authsdk.widget.LoadingTextView;
import com.tencent.authsdk.widget.RecordMaskView;
import com.tencent.authsdk.widget.SongTextView;
import com.teldatec.sdk.actionlive.TeldaTecActionLiveManager;

import java.io.File;

/**
 * 动作顺序录制界面。
 *
 */
public class ActionRecordActivity extends BaseTitleActivity implements LiveDetectController.LiveListener {

    private static final String LIVE_KEY = "YOUR_TELDATEC_KEY";
    private static final String LIVE_SECRET = "YOUR_TELDATEC_SECRET";

    // 状态
    private static final int STATE_WAITING = 0; // 等待检测人脸状态
    private static final int STATE_FACE_DETECTED = 1; // 已检测到人脸
    private static final int STATE_TRACK_FACE = 2; // 人脸跟踪状态
    private static final int STATE_COUNTDOWN = 3; // 倒计时状态
    private static final int STATE_RECORDING = 4; // 录制状态
    private static final int STATE_POSE_ERROR = 5; // 姿势错误状态

    private View rootView;
    private SurfaceView previewSurface;
    private RecordMaskView maskView;
    private SongTextView verityCodeText; // 动作文字
    private ImageView eyeGifView; // 眼睛追踪图片
    private LoadingTextView trackTipsView; //眼睛追踪文字
    private TextView errorTipsView;
    private LiveDetectController detector;
    private TeldaTecActionLiveManager actionLiveManager;
    /**
     * Filled only when the config request succeeds; onRecordStarted reads indices 0 and 1, so the
     * sequence must hold at least two entries by then.
     */
    private int[] actionSequence;
    /**
     * Starts at -1, which matches no state, so the first setState call from onResume always
     * applies its view changes.
     */
    private int currentState = -1;
    /**
     * Read in onDestroy: false deletes the recorded video, true leaves it on disk for the next
     * page.
     */
    private boolean keepVideoFile = false;
    private File videoFile;
    private DialogButtonConfig dialogCallback; // 出错时对话框回调
    private Dialog loadingDialog; // 加载对话框
    private Dialog errorDialog; // 提示对话框
    private int whiteColor;
    private int errorColor;
    private View activityView;
    private int tipColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getResourceId(appContext, "layout", "sdk_activity_action_record"));
        setTitleText(SdkState.getConfiguration().getConfig().getCommon().getTitle());
        setBackButtonVisible(true); // 显示标题栏的返回按钮

        getWindow().setBackgroundDrawableResource(ResourceLookup.getResourceId(appContext, "color", "sdk_white")); // 设置背景为白色

        // The manager is created and initialised before initRecorder, because the detector built
        // there takes it as its engine.
        actionLiveManager = new TeldaTecActionLiveManager(this);
        boolean initResult = actionLiveManager.init(LIVE_KEY, LIVE_SECRET); // 初始化
        // A failed init is only logged; the page still goes on to build the recorder and request
        // the config.
        if (!initResult) {
            Log.e("Tencent-tag", "teldaTec.init 初始化失败");
        }

        initRecorder(); // 初始化录制相关资源
        loadActionSequence(); // 获取动作顺序
    }

    /**
     * 初始化录制相关资源。
     */
    private void initRecorder() {
        findViews(); // 初始化视图相关

        whiteColor = getResources().getColor(ResourceLookup.getResourceId(appContext, "color", "sdk_white"));
        errorColor = getResources().getColor(ResourceLookup.getResourceId(appContext, "color", "sdk_red"));
        tipColor = getResources().getColor(ResourceLookup.getResourceId(appContext, "color", "sdk_blue_tips_color"));

        // The current display rotation is handed to the detector together with the surface and
        // output path, so it is read once here at creation.
        int rotation = getWindow().getWindowManager().getDefaultDisplay().getRotation();

        // The output file is created up front so its path can be given to the detector; onDestroy
        // deletes it unless keepVideoFile was set.
        videoFile = StorageUtils.createMediaFile(2); // 生成视频文件
        // The loading dialog is shown at once and stays up until the config callback dismisses it,
        // which blocks the page while the action sequence loads.
        createLoadingDialog(); // 创建loading对话框

        // 控制录制
        detector = new LiveDetectController(actionLiveManager);
        detector.setListener(this); // 设置检测监听器
        detector.setSurface(previewSurface, rotation, videoFile.getAbsolutePath()); // 设置视频预览界面SurfaceView

        // The camera is held as not ready until loadActionSequence succeeds and calls
        // setCameraReady(true), so detection cannot run ahead of the sequence it needs.
        detector.setCameraReady(false);

        // The detector is registered as the SurfaceHolder callback, so it learns of surface
        // creation, change and destruction directly.
        previewSurface.getHolder().addCallback(detector); // 添加预览界面回调
        previewSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); // 设置缓冲区类型
        previewSurface.setKeepScreenOn(true); // 设置屏幕保持唤醒状态
        previewSurface.setFocusable(true); // 设置可获取焦点

        keepVideoFile = false;
    }

    private void findViews() {
        rootView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_root"));
        previewSurface = (SurfaceView) findViewById(
                ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_preview"));
        maskView = (RecordMaskView) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_mask"));
        verityCodeText = (SongTextView) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_verity_code"));
        eyeGifView = (ImageView) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_eye_gif"));
        trackTipsView = (LoadingTextView) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_track_tips"));
        errorTipsView = (TextView) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_error_tips"));
        activityView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_view"));
    }

    /**
     * 获取动作顺序。
     */
    private void loadActionSequence() {
        AuthRequestManager.getInstance().requestConfig(new AuthRequestManager.ConfigListener() {
            @Override
            public void onResult(boolean success, ConfigResponse response) {
                // The dialog is dismissed on both success and failure, before the result is
                // checked.
                dismissLoadingDialog(); // 关闭loading对话框
                if (!success) {
                    // A null response falls back to the network error string; otherwise the
                    // server's own message is shown. Either way the page then finishes.
                    String message = (response == null ? ActionRecordActivity.this.getResources().getString(
                                    ResourceLookup.getResourceId(
                                            ActionRecordActivity.this, "string", "sdk_network_error_tips")) : response.message);
                    Toast.makeText(ActionRecordActivity.this, message, Toast.LENGTH_SHORT).show();
                    ActionRecordActivity.this.finish();
                } else {
                    // On success the response is cast to ActionSequenceResponse; a response of
                    // another ConfigResponse type would throw here.
                    ActionSequenceResponse actionSequenceResponse = (ActionSequenceResponse) response;
                    ActionRecordActivity.this.actionSequence = actionSequenceResponse.actionSequence;

                    // Only now does the detector get the camera ready, after actionSequence has
                    // been stored.
                    ActionRecordActivity.this.detector.setCameraReady(true);
                }
            }
        });
    }

    /**
     * 设置状态。
     */
    private void setState(int state) {
        // Repeated callbacks for the same state do nothing, so frequent calls such as onLandmarks
        // do not reset views or reload the eye GIF each time.
        if (currentState == state) {
            return;
        }
        currentState = state;

        if (state == STATE_WAITING) {
            verityCodeText.setVisibility(View.GONE);
            eyeGifView.setVisibility(View.GONE);
            trackTipsView.setVisibility(View.GONE);
            // Each state passes its own code to the mask view: waiting 0, face detected 2,
            // tracking, countdown and recording 3, pose error 1.
            maskView.setState(0);
            errorTipsView.setTextColor(errorColor);
            errorTipsView.setText("请避免镜头晃动");

        } else if (state == STATE_FACE_DETECTED) {
            verityCodeText.setVisibility(View.GONE);
            eyeGifView.setVisibility(View.GONE);
            trackTipsView.setVisibility(View.GONE);
            maskView.setState(2);
            errorTipsView.setTextColor(errorColor);
            errorTipsView.setText("请避免镜头晃动");

        } else if (state == STATE_TRACK_FACE) {
            verityCodeText.setVisibility(View.GONE);
            eyeGifView.setVisibility(View.VISIBLE);

            // The GIF is loaded at 50 dp square without disk caching each time the page enters the
            // tracking state.
            Glide.with(this).asGif().load(ResourceLookup.getResourceId(this, "drawable", "sdk_eye"))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).
                            override(ScreenUtil.dpToPx(appContext, 50.0f), ScreenUtil.dpToPx(appContext, 50.0f)))
                    .into(eyeGifView);
            trackTipsView.setVisibility(View.GONE);
            maskView.setState(3);

            errorTipsView.setTextColor(tipColor);
            errorTipsView.setText("请保持正脸对准框内");
        } else if (state == STATE_COUNTDOWN) {
            // Countdown and pose error leave the error tip text untouched, so whatever the
            // previous state wrote stays visible with the new colour.
            verityCodeText.setVisibility(View.GONE);
            eyeGifView.setVisibility(View.GONE);
            trackTipsView.setVisibility(View.VISIBLE);
            maskView.setState(3);
            errorTipsView.setTextColor(tipColor);
            // Countdown also shows the overlay view at half opacity; no other state here hides it
            // again.
            activityView.setAlpha(0.5f);
            activityView.setVisibility(View.VISIBLE);

        } else if (state == STATE_RECORDING) {
            verityCodeText.setVisibility(View.VISIBLE);
            eyeGifView.setVisibility(View.GONE);
            trackTipsView.setVisibility(View.GONE);
            maskView.setState(3);
            errorTipsView.setTextColor(tipColor);
            errorTipsView.setText("请做出以下动作");

        } else if (state == STATE_POSE_ERROR) {
            // Reached from onWaitStarted; it turns the tip red but keeps the earlier tip text.
            verityCodeText.setVisibility(View.GONE);
            eyeGifView.setVisibility(View.GONE);
            trackTipsView.setVisibility(View.GONE);
            maskView.setState(1);
            errorTipsView.setTextColor(errorColor);
        }
    }

    /**
     * Each resume resets the UI to waiting and restarts detection; onPause finishes the page, so
     * this normally runs once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setState(STATE_WAITING);
        detector.startDetect();
    }

    /**
     * The page does not survive going to the background: detection stops and the activity
     * finishes, which leads to onDestroy and the video cleanup.
     */
    @Override
    protected void onPause() {
        super.onPause();
        detector.stopDetect();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoadingDialog(); // 关闭loading对话框
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        verityCodeText.stop();
        // The detector is released after the dialogs and the animated text have been stopped.
        detector.release(); // 释放相关资源

        // Only the normal completion path in onRecordStarted sets keepVideoFile, so any other exit
        // deletes the partial recording.
        if (!keepVideoFile) {
            StorageUtils.deleteFile(videoFile.getAbsolutePath()); // 删除视频文件
        }
    }

    /**
     * Resizes the surface to the camera aspect ratio: height equals the view width times preview
     * width over preview height. For a 1080 px wide view and a 1280x720 preview that is
     * 1080*1280/720 = 1920 px.
     */
    @Override
    public void onPreviewSizeReady(Camera.Size previewSize) {
        if (previewSize != null) {
            int width = previewSurface.getWidth();
            previewSurface.getHeight();

            // 按预览尺寸比例调整预览界面高度
            int height = Math.round(width * previewSize.width / previewSize.height);
            ViewGroup.LayoutParams layoutParams = previewSurface.getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = width;
            previewSurface.setLayoutParams(layoutParams);
        }
    }

    /**
     * The detector's wait phase is shown with the red pose error style.
     */
    @Override
    public void onWaitStarted() {
        setState(STATE_POSE_ERROR);
    }

    /**
     * A timeout and a lost face both send the page back to the face detected style.
     */
    @Override
    public void onTimeout() {
        setState(STATE_FACE_DETECTED);
    }

    /**
     * Error type 1 means a wrong pose; every other value is shown as no face found. Both use the
     * same dialog, whose retry button refreshes the preview.
     */
    @Override
    public void onError(int errorType) {
        int errorMessageId;

        if (errorType == 1) {
            errorMessageId = ResourceLookup.getResourceId(this, "string", "sdk_error_pose_wrong");

        } else {
            errorMessageId = ResourceLookup.getResourceId(this, "string", "sdk_error_no_face");
        }
        showErrorDialog(ResourceLookup.getResourceId(this, "string", "sdk_error_title"),
                errorMessageId);
    }

    @Override
    public void onNoFace() {
        setState(STATE_FACE_DETECTED);
    }

    /**
     * The coordinates are the first two entries of the array; the eye GIF is centred on that point
     * by subtracting half its width and height.
     */
    @Override
    public void onLandmarks(float[] coordinates) {
        setState(STATE_TRACK_FACE);

        try {
            // Indexing a short or null array throws here; the exception is caught and printed so a
            // bad frame does not crash the page.
            float x = coordinates[0] - eyeGifView.getWidth()/2;
            float y = coordinates[1] - eyeGifView.getHeight()/2;
            eyeGifView.setX(x);
            eyeGifView.setY(y);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the countdown tip and starts its loading animation with the values 300 and 1000 ms.
     */
    @Override
    public void onFaceFound() {
        setState(STATE_COUNTDOWN);
        trackTipsView.startLoading(300L, 1000L);
    }

    /**
     * Plays the two actions in sequence: the first text animation's finish callback starts the
     * second, and the second's finish ends recording and moves on to LiveDetectActivity.
     */
    @Override
    public void onRecordStarted() {
        setState(STATE_RECORDING);
        // Action codes are turned into prompt text by getActionText, so an unknown code shows an
        // empty string.
        verityCodeText.setText(getActionText(actionSequence[0]));
        verityCodeText.start(1000, 200, 2000, new SongTextView.OnFinishListener() {
            @Override
            public void onFinish() {
                verityCodeText.setText(getActionText(actionSequence[1]));
                verityCodeText.start(1000, 200, 2000, new SongTextView.OnFinishListener() {
                    @Override
                    public void onFinish() {
                        // Set before leaving, so onDestroy keeps the video for the next page.
                        keepVideoFile = true;
                        // Recording stops before the next page opens, so the file is complete when
                        // its path is passed on.
                        detector.stopDetect(); // 动作结束，停止录制
                        openLiveDetect();
                    }
                });
            }
        });
    }

    /**
     * Maps action code 1 to the open-mouth prompt and 2 to the blink prompt; any other code gives
     * an empty string.
     */
    private String getActionText(int action) {
        String text = "";
        if (action == 1) {
            text = "张张嘴";
        } else if (action == 2) {
            text = "眨眨眼";
        }

        return text;
    }

    /**
     * Listener hook for messages from the detector; the page always closes after showing one.
     */
    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * 显示出错对话框。
     */
    private void showErrorDialog(int titleId, int messageId) {
        // No dialog is built for a page already finishing, as it could not be shown on a closing
        // window.
        if (isFinishing()) {
            return;
        }

        // The button callback is created once and reused; only its texts are updated on each call.
        if (dialogCallback == null) {
            dialogCallback = new DialogButtonConfig() {
                @Override
                public void onLeftClick() {
                    // 关闭录制界面
                    StatsReporter.getInstance(appContext).reportStat("recognizing.timeout.cancel", 4);
                    // Exit reports the cancel stat and closes the page, which deletes the video in
                    // onDestroy.
                    ActionRecordActivity.this.finish();
                }

                @Override
                public void onRightClick() {
                    // Retry keeps the page open and asks the detector to refresh the preview
                    // rather than rebuild anything.
                    detector.refreshPreview();
                    StatsReporter.getInstance(appContext).reportStat("recognizing.timeout.ok", 4);
                }

                @Override
                public void onDismiss() {
                    // Clears the field so the next error builds a fresh dialog instead of reusing
                    // a dismissed one.
                    if (errorDialog != null) {
                        errorDialog.dismiss();
                        errorDialog = null;
                    }
                }
            };
        }

        // Title and message come from the resource ids passed in; the button labels are always
        // exit and retry.
        dialogCallback.title = this.getResources().getString(titleId);
        dialogCallback.message = this.getResources().getString(messageId);
        dialogCallback.leftText = this.getResources().getString(ResourceLookup.getResourceId(appContext, "string", "sdk_error_exit"));
        dialogCallback.rightText = this.getResources().getString(ResourceLookup.getResourceId(appContext, "string", "sdk_error_retry"));
        // A dialog still open is closed, unheard so its onDismiss cannot clear the new one.
        if (errorDialog != null) {
            errorDialog.setOnDismissListener(null);
            errorDialog.dismiss();
        }
        errorDialog = DialogUtils.createCustomButtonDialog(this, dialogCallback);
        errorDialog.show();
    }

    /**
     * 创建loading对话框。
     */
    private void createLoadingDialog() {
        // The dialog is shown before its content view is set and before cancel handling is
        // attached.
        loadingDialog = new AlertDialog.Builder(this).create();
        loadingDialog.show();
        // Touching outside does not close it, but a cancel through the back key finishes the whole
        // page, since nothing can proceed without the action sequence.
        loadingDialog.setCanceledOnTouchOutside(false); // 禁止点击边缘关闭对话框
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ActionRecordActivity.this.finish(); // 取消对话框时关闭界面
            }
        });
        loadingDialog.setContentView(ResourceLookup.getResourceId(appContext, "layout", "sdk_view_loading_dialog"));
    }

    /**
     * 关闭加载对话框。
     */
    private void dismissLoadingDialog() {
        // The field is cleared only when the dialog was showing, so repeated calls after the first
        // do nothing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void openLiveDetect() {
        Intent intent = new Intent(this, LiveDetectActivity.class);
        // The next page receives the video under the "video_path" extra; keepVideoFile was already
        // set, so the finish below does not delete the file.
        intent.putExtra("video_path", videoFile.getPath());
        startActivity(intent);
        finish();
    }
}
