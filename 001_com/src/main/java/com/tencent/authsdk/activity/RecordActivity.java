/*
 * Runs a liveness recording in which the user reads a verification code aloud. The page fetches
 * the code, drives a LiveDetectController over the camera preview SurfaceView, and redraws the
 * mask, tips and eye animation as the controller calls back through LiveListener. The controller
 * starts with camera readiness off, and a loading dialog covers the wait. Readiness is switched on
 * only when the code request succeeds. updateState is the one place that maps a page state number
 * to view visibility, mask state and tip colour. When the code display ends, the video path and
 * code go to LiveDetectActivity; otherwise onDestroy deletes the video file.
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
import com.tencent.authsdk.camera.StatsReporter;
import com.tencent.authsdk.camera.request.AuthRequestManager;
import com.tencent.authsdk.camera.request.response.ConfigResponse;
import com.tencent.authsdk.camera.request.response.VerifyCodeResponse;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.config.dialog.DialogButtonConfig;
import com.tencent.authsdk.detect.flow.live.LiveDetectController;
import com.tencent.authsdk.util.DialogUtils;
import com.tencent.authsdk.util.ScreenUtil;
import com.tencent.authsdk.util.StorageUtils;
import com.tencent.authsdk.util.ResourceLookup;
import com.tencent.authsdk.widget.LoadingTextView;
import com.tencent.authsdk.widget.RecordMaskView;
import com.tencent.authsdk.widget.SongTextView;
import com.teldatec.sdk.actionlive.TeldaTecActionLiveManager;

import java.io.File;

/**
 * 录制页面
 */
public class RecordActivity extends BaseTitleActivity implements LiveDetectController.LiveListener {

    private SurfaceView previewView;
    private RecordMaskView maskView;
    private SongTextView verityCodeView;
    private ImageView eyeGifView;
    private LoadingTextView trackTipsView;
    private TextView errorTipsView;
    private View activityView;

    // 颜色变量，避免每次切换都需要调用getResources().getColor()
    private int redColor;
    private int blueColor;

    /**
     * Owns the camera, face tracking and recording. It is registered as the preview holder's
     * callback and reports back through this activity's listener methods.
     */
    private LiveDetectController detector;
    /**
     * Recording target created in initDetector. It is passed to the controller and to the next
     * page, and onDestroy deletes it unless finished is true.
     */
    private File videoFile;
    /**
     * Null until the verify-code request succeeds. onRecordStarted shows it and startLiveDetect
     * forwards it.
     */
    private String verifyCode;
    // 页面状态，用来记录当前页面内容，避免多次切换状态
    private int state = -1;
    // 录制完成标记，用来在关闭页面时删除录制视频
    private boolean finished = false;
    /**
     * Error dialog currently on screen, or null once its onDismiss has run.
     */
    private Dialog dialog;
    /**
     * Built once in showErrorDialog and reused, with its texts overwritten on every call.
     */
    private DialogButtonConfig callback;
    /**
     * Covers the verify-code request. Cancelling it closes the page, and the field is nulled once
     * it is dismissed.
     */
    private Dialog loadingDialog;
    /**
     * Created before initDetector because the controller takes it in its constructor. A failed
     * init is only logged and the page carries on.
     */
    private TeldaTecActionLiveManager actionLiveManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getResourceId(appContext, "layout", "sdk_activity_record"));
        setTitleText(SdkState.getConfiguration().getConfig().getCommon().getTitle());
        setBackButtonVisible(true);
        getWindow().setBackgroundDrawableResource(ResourceLookup.getResourceId(appContext, "color", "sdk_white"));
        //初始化动作活体
        actionLiveManager = new TeldaTecActionLiveManager(this);
        if (!actionLiveManager.init("YOUR_TELDATEC_KEY", "YOUR_TELDATEC_SECRET")) {//动作活体
            Log.e("Tencent-tag", "teldaTecActionLiveManager.init 初始化失败");
        }
        // initDetector shows the loading dialog before the request is sent, so the request's
        // callback always has a dialog to close.
        initDetector();
        requestVerifyCode();
    }

    private void initDetector() {
        initViews();
        redColor = getResources().getColor(ResourceLookup.getResourceId(appContext, "color", "sdk_red"));
        blueColor = getResources().getColor(ResourceLookup.getResourceId(appContext, "color", "sdk_blue_tips_color"));
        // The current display rotation is handed to the controller together with the preview
        // surface and the video path.
        int rotation = getWindow().getWindowManager().getDefaultDisplay().getRotation();
        videoFile = StorageUtils.createMediaFile(2);
        showLoadingDialog();
        detector = new LiveDetectController(actionLiveManager);
        detector.setListener(this);
        detector.setSurface(previewView, rotation, videoFile.getAbsolutePath());
        // Readiness stays false here and is set to true only in the success branch of
        // requestVerifyCode.
        detector.setCameraReady(false);
        // As SurfaceHolder callback, the controller learns when the preview surface is created,
        // changed and destroyed.
        previewView.getHolder().addCallback(detector);
        previewView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        previewView.setKeepScreenOn(true);
        previewView.setFocusable(true);
        // A new recording starts unfinished, so its file is removed on destroy unless the code
        // display completes.
        finished = false;
    }

    private void initViews() {
        previewView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_preview"));
        maskView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_mask"));
        verityCodeView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_verity_code"));
        eyeGifView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_eye_gif"));
        trackTipsView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_track_tips"));
        errorTipsView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_record_error_tips"));
        activityView = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_view"));
    }

    /**
     * 请求校验码，失败时退出页面，成功时开启识别
     */
    private void requestVerifyCode() {
        // Both branches close the loading dialog first. On failure the page shows the server's
        // message, or the network-error string when there is no response, and then closes.
        AuthRequestManager.getInstance().fetchVerifyCode(new AuthRequestManager.ConfigListener() {
            @Override
            public void onResult(boolean isSuccess, ConfigResponse response) {
                dismissLoadingDialog();
                if (!isSuccess) {
                    String errorMsg = response == null ?
                            getResources().getString(ResourceLookup.getResourceId(RecordActivity.this, "string", "sdk_network_error_tips"))
                            : response.message;
                    Toast.makeText(RecordActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // 校验码获取成功，启动活体检测
                    verifyCode = ((VerifyCodeResponse) response).verificationCode;
                    detector.setCameraReady(true);
                }
            }
        });
    }

    /**
     * 更新页面状态，此处写了各种状态所对应的页面效果
     *
     * @param state 状态
     */
    private void updateState(int state) {
        // Callbacks such as onLandmarks repeat the same state for each update. Returning early
        // stops the views, including the Glide GIF load, from being redone every time. Because the
        // field starts at -1, the first call always applies.
        if (this.state == state) {
            return;
        }
        this.state = state;
        // States: 0 reset, 1 face lost, 2 face tracked, 3 recording, 4 code shown, 5 from
        // onWaitStarted. Each state sets the mask's own state number: 0, 2, 3, 3, 3, 1.
        if (state == 0) {
            verityCodeView.setVisibility(View.GONE);
            eyeGifView.setVisibility(View.GONE);
            trackTipsView.setVisibility(View.GONE);
            maskView.setState(0);
            errorTipsView.setTextColor(redColor);
            errorTipsView.setText("请避免镜头晃动");
        } else if (state == 1) {
            verityCodeView.setVisibility(View.GONE);
            eyeGifView.setVisibility(View.GONE);
            trackTipsView.setVisibility(View.GONE);
            maskView.setState(2);
            errorTipsView.setTextColor(redColor);
            errorTipsView.setText("请避免镜头晃动");
        } else if (state == 2) {
            verityCodeView.setVisibility(View.GONE);
            eyeGifView.setVisibility(View.VISIBLE);
            // The eye GIF is loaded with no disk cache and resized to 50 dp square.
            Glide.with(RecordActivity.this).asGif()
                    .load(ResourceLookup.getResourceId(RecordActivity.this, "drawable", "sdk_eye"))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                            .override(ScreenUtil.dpToPx(appContext, 50.0F),
                                    ScreenUtil.dpToPx(appContext, 50.0F)))
                    .into(eyeGifView);
            trackTipsView.setVisibility(View.GONE);
            maskView.setState(3);
            errorTipsView.setTextColor(blueColor);
            errorTipsView.setText("请保持正脸对准框内");
        } else if (state == 3) {
            verityCodeView.setVisibility(View.GONE);
            eyeGifView.setVisibility(View.GONE);
            trackTipsView.setVisibility(View.VISIBLE);
            maskView.setState(3);
            errorTipsView.setTextColor(blueColor);
            // The overlay view is shown half transparent. The tip text keeps whatever the previous
            // state set, and only its colour changes.
            activityView.setAlpha(0.5f);
            activityView.setVisibility(View.VISIBLE);
        } else if (state == 4) {
            verityCodeView.setVisibility(View.VISIBLE);
            eyeGifView.setVisibility(View.GONE);
            trackTipsView.setVisibility(View.GONE);
            maskView.setState(3);
            errorTipsView.setTextColor(blueColor);
            errorTipsView.setText("请大声念出以下数字");
        } else if (state == 5) {
            verityCodeView.setVisibility(View.GONE);
            eyeGifView.setVisibility(View.GONE);
            trackTipsView.setVisibility(View.GONE);
            maskView.setState(1);
            // The waiting state only recolours the tips red and leaves their text as it was.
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
        // Any pause also closes the page, so the flow cannot continue from the background.
        // onDestroy then frees the controller.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 在销毁之前，需要及时释放资源
        dismissLoadingDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        // The code display is stopped and the controller released before the video file is judged.
        verityCodeView.stop();
        detector.release();
        // finished is set only when the code display ends, so an aborted page removes its partial
        // video.
        if (!finished) {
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
            // width-to-height ratio. For example, a 1080-pixel view and a 1280x720 preview give
            // 1080*1280/720 = 1920 pixels high.
            int screenWidth = previewView.getWidth();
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
        // The wait signal is shown as state 5: red tips and mask state 1.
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
            // Centres the GIF on the reported point. A point at (300, 400) with a 150x150 GIF
            // places it at (225, 325). An array shorter than two throws inside the try and leaves
            // the GIF where it was.
            float dx = topPosition[0] - eyeGifView.getWidth() / 2;
            float dy = topPosition[1] - eyeGifView.getHeight() / 2;
            eyeGifView.setX(dx);
            eyeGifView.setY(dy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 回调：活体检测开始，页面变化，提示滚动条出现，人脸背景模糊
     */
    @Override
    public void onFaceFound() {
        updateState(3);
        // 显示加载提示动画
        trackTipsView.startLoading(300L, 1000L);
    }

    /**
     * 回调：活体校验码准备完毕，显示校验码，检测人脸是否念校验码
     */
    @Override
    public void onRecordStarted() {
        updateState(4);
        // Shows the code kept by requestVerifyCode, which must have succeeded for the camera to
        // become ready.
        verityCodeView.setText(verifyCode);
        // 显示校验码，结束后跳转到下一页面
        verityCodeView.start(1000, 200, 5000, new SongTextView.OnFinishListener() {
            @Override
            public void onFinish() {
                // Marking finished first keeps onDestroy, which follows the finish in
                // startLiveDetect, from deleting the video that the next page needs.
                finished = true;
                detector.stopDetect();
                startLiveDetect();
            }
        });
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
        // The listener is created only once, so the dialog's onDismiss always clears the same
        // dialog field.
        if (callback == null) {
            callback = new DialogButtonConfig() {
                @Override
                public void onLeftClick() {
                        // 点击取消，退出
                        StatsReporter.getInstance(appContext).reportStat("recognizing.timeout.cancel", 4);
                        finish();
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
        // A dialog still open is closed, unheard so its onDismiss cannot clear the new one. The
        // dialog reads the texts set just above, so they must be filled first.
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        dialog = DialogUtils.createCustomButtonDialog(this, callback);
        dialog.show();
    }

    private void showLoadingDialog() {
        // Back-cancelling the loading dialog closes the page, while touches outside it are
        // ignored.
        loadingDialog = new AlertDialog.Builder(this).create();
        loadingDialog.show();
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        loadingDialog.setContentView(ResourceLookup.getResourceId(appContext, "layout", "sdk_view_loading_dialog"));
    }

    private void dismissLoadingDialog() {
        // The dialog is only dismissed and cleared while it is showing, so the call from onDestroy
        // after the request callback does nothing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * 调起活体检测，跳转到下一页面
     */
    private void startLiveDetect() {
        // Hands the video path and the verification code to LiveDetectActivity, then closes this
        // page. The file survives because finished was set before this call.
        Intent liveDetect = new Intent(this, LiveDetectActivity.class);
        liveDetect.putExtra("video_path", videoFile.getPath());
        liveDetect.putExtra("verification_code", verifyCode);
        startActivity(liveDetect);
        finish();
    }
}
