/*
 * Runs the action-liveness step. It sets up the liveness and face-tracker managers and hands them,
 * together with the camera surface, to an ActionDetectController. It then reacts to that
 * controller's callbacks by updating the prompt strip, the mask and dialogs. Each requested action
 * is shown through showActionPrompt, which moves the three-slot navigation view on and tells the
 * liveness manager which motion to check; per-frame callbacks only repaint the current slot's
 * icon. A captured photo is saved and handed to LiveDetectActivity, while too many failures or a
 * timeout open a retry-or-exit dialog. While detection runs, a main-thread handler polls the light
 * sensor every 500 ms to show or hide a low-light hint.
 */
package com.tencent.authsdk.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.tencent.authsdk.IDCardInfo;
import com.tencent.authsdk.callback.IdentityCallback;
import com.tencent.authsdk.camera.LightSensorManager;
import com.tencent.authsdk.camera.StatsReporter;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.config.dialog.DialogButtonConfig;
import com.tencent.authsdk.detect.flow.action.ActionDetectController;
import com.tencent.authsdk.util.DialogUtils;
import com.tencent.authsdk.util.ImageUtils;
import com.tencent.authsdk.util.LogcatRecorder;
import com.tencent.authsdk.util.ResourceLookup;
import com.tencent.authsdk.util.StorageUtils;
import com.tencent.authsdk.widget.ActionMaskView;
import com.tencent.authsdk.widget.NavigationView;
import com.beltelor.multifacetrackerlib.TeldaTecTrackerManager;
import com.teldatec.sdk.actionlive.TeldaTecActionLiveManager;
import com.teldatec.sdk.actionlive.LivenessType;

public class ActionDetectActivity extends BaseTitleActivity implements Handler.Callback, ActionDetectController.ActionListener {

    private Dialog dialog;
    private ActionDetectController detector;
    private Handler handler;
    /**
     * Message code for the light-polling loop; handleMessage acts on no other code.
     */
    private final int MSG_LIGHT = 1000;

    private TeldaTecActionLiveManager liveManager;
    private TeldaTecTrackerManager trackerManager;
    private SurfaceView surfaceView;
    private ActionMaskView maskView;
    private NavigationView navigationView;
    /**
     * The item last shown for the current action; showActionIcon reuses its label, so
     * showActionPrompt has to have set it first.
     */
    private NavigationView.ItemInfo navigationItem;
    private View lightLayout;
    /**
     * Cleared by onActionFailed and set again by onActionPassed or restartDetect; while it is
     * clear, onFrameOk leaves the failed prompt in place. Declared volatile, so a write on one
     * thread is seen by reads on another.
     */
    private volatile boolean detecting = true;
    /**
     * Built once in showErrorDialog and reused for every later dialog.
     */
    private DialogButtonConfig dialogCallback;
    // The error type of the dialog now shown; the reused callback reads it.
    private int dialogType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Both managers have to exist before initDetector, which passes them to the
            // controller.
            liveManager = new TeldaTecActionLiveManager(ActionDetectActivity.this);
            boolean initLive = liveManager.init("YOUR_TELDATEC_KEY", "YOUR_TELDATEC_SECRET");

            // A failed liveness init is only logged, and setup goes on.
            if (!initLive) {
                Log.d("Tencent-tag", "teldaTecActionLiveManager.init 初始化失败");
            }
            trackerManager = new TeldaTecTrackerManager(this).setMaxTrackers(5);
            boolean trackerInit = trackerManager.init("YOUR_TELDATEC_KEY", "YOUR_TELDATEC_SECRET");
            // A failed tracker init shows a toast but does not stop setup either.
            if (!trackerInit) {
                Toast.makeText(ActionDetectActivity.this, "授权失败！！！检查key是否正确！", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            // Any exception from either constructor or init ends the screen before a layout is
            // set.
            e.printStackTrace();
            Toast.makeText(ActionDetectActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
            finish();
            // Nothing more is set up, and onDestroy finds no detector to release.
            return;
        }


        // The layout has to be set before initDetector looks up its views.
        setContentView(ResourceLookup.getResourceId(appContext, "layout", "sdk_activity_action_detect"));
        initDetector();
    }

    private void initDetector() {

        // Views come first because the controller needs the surface view.
        initViews();

        detector = new ActionDetectController(liveManager, trackerManager);
        detector.setSurface(surfaceView, getWindow().getWindowManager().getDefaultDisplay().getRotation());
        detector.setListener(this);
        // The controller becomes the surface holder's callback, so surface creation and changes
        // reach it directly.
        surfaceView.getHolder().addCallback(detector);
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.setKeepScreenOn(true);
        surfaceView.setFocusable(true);

        // The strip gets three slots; showActionPrompt with ok set calls next to move along them.
        navigationView.setItemCount(3);
        // Shows the first action and sets the liveness type before any frame is checked.
        showActionPrompt(detector.getCurrentAction(), true);

        // Bound to the main looper, so handleMessage and the light loop run on the UI thread.
        handler = new Handler(Looper.getMainLooper(), this);

        StatsReporter.getInstance(this)
                .reportStat("sdkliveness", 3);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Detection starts, then restartDetect resets the strip, mask and prompt and starts the
        // light monitor.
        detector.startDetect();
        restartDetect();

    }

    @Override
    protected void onPause() {
        super.onPause();

        detector.stopDetect();
        stopBrightnessMonitor();
        // The screen finishes whenever it leaves the foreground, so an instance is never resumed
        // after a pause.
        finish();
    }

    private void initViews() {

        setTitleText(SdkState.getAuthClient().title);
        setBackButtonVisible(true);

        getWindow().setBackgroundDrawableResource(ResourceLookup.getResourceId(appContext, "color", "sdk_black"));

        surfaceView = (SurfaceView) findViewById(ResourceLookup.getResourceId(appContext, "id", "surface_view"));
        maskView = (ActionMaskView) findViewById(ResourceLookup.getResourceId(appContext, "id", "mask_img"));
        navigationView = (NavigationView) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_navigationView"));
        lightLayout = findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_light_layout"));
        lightLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPreviewSizeReady(Camera.Size previewSize) {
        // Fits the surface to the preview's aspect ratio at full width, with the preview's width
        // and height swapped as for a portrait screen. For example, a 640x480 preview on a
        // 1080-pixel-wide surface gives 640 * 1080 / 480 = 1440 pixels high; integer division
        // drops any remainder.
        ViewGroup.LayoutParams vl = surfaceView.getLayoutParams();
        int maxWidth = surfaceView.getWidth();
        int maxHeight = previewSize.width * maxWidth / previewSize.height;
        vl.width = maxWidth;
        vl.height = maxHeight;
        surfaceView.setLayoutParams(vl);
    }

    @Override
    public void onActionFailed() {
        // On failure the current slot is rewritten with the "again" prompt instead of moving on.
        showActionPrompt(detector.getCurrentAction(), false);
        maskView.setShowSuccess(false);
        // Cleared so onFrameOk does not paint success over the failed prompt.
        detecting = false;
    }

    @Override
    public void onActionPassed() {
        // Shows the controller's current action with ok set, which moves the strip on and sets the
        // new liveness type.
        showActionPrompt(detector.getCurrentAction(), true);
        maskView.setShowSuccess(true);
        detecting = true;
    }

    @Override
    public void onTooManyFailures() {
        // Light polling stops while the dialog is up; restartDetect starts it again on retry.
        stopBrightnessMonitor();
        showErrorDialog(ResourceLookup.getResourceId(appContext, "string", "sdk_error_title"),
                ResourceLookup.getResourceId(appContext, "string", "sdk_error_too_mach"), 0);
    }

    @Override
    public void onFrameOk() {
        // Good frames show success only while the current action has not failed.
        if (detecting) {
            maskView.setShowSuccess(true);
            showActionIcon(detector.getCurrentAction(), true);
        }
    }

    @Override
    public void onFrameLost() {
        // A lost frame always shows the fail icon, even after a failure.
        maskView.setShowSuccess(false);
        showActionIcon(detector.getCurrentAction(), false);
    }

    @Override
    public void onPhotoTaken(Bitmap bitmap) {
        stopBrightnessMonitor();

        // 保存 bitmap
        String storageDir = StorageUtils.getAuthSdkDir();
        // The frame is rotated by -90 degrees before saving, always under the name capture.jpg in
        // the SDK directory.
        Bitmap rotatedBitmap = ImageUtils.rotateBitmap(bitmap, -90.0F);
        String bitmapPath = ImageUtils.saveBitmap(rotatedBitmap, storageDir, "capture.jpg");

        // 跳转 LiveDetectActivity
        Intent intent = new Intent(ActionDetectActivity.this, LiveDetectActivity.class);
        // LiveDetectActivity receives only the saved path, under the key bestframe_path.
        intent.putExtra("bestframe_path", bitmapPath);
        ActionDetectActivity.this.startActivity(intent);
        // This screen finishes, so it is not left in the back stack behind the next one.
        ActionDetectActivity.this.finish();

        StatsReporter.getInstance(this)
                .reportStat("sdkliveness.success", 4);
    }

    @Override
    public void onActionTimeout() {
        stopBrightnessMonitor();
        showErrorDialog(ResourceLookup.getResourceId(appContext, "string", "sdk_error_title"),
                ResourceLookup.getResourceId(appContext, "string", "sdk_error_detect_timeout"), 1);
    }

    @Override
    public void onError(int code) {
        stopBrightnessMonitor();
        // Only code 1 (camera failed to open) is handled; every error call still stops the
        // light monitor.
        if (code == 1) { //相机打开失败
            Toast.makeText(ActionDetectActivity.this, "相机打开失败", Toast.LENGTH_SHORT).show();
            ActionDetectActivity.this.finish();
        }
    }

    private void sendIdentityResult() {
        // A result is reported only if the host app registered a callback; otherwise the exit just
        // finishes.
        IdentityCallback identityCallback = SdkState.getIdentityCallback();
        if (identityCallback != null) {
            Intent intent = new Intent();
            IDCardInfo idCardInfo = new IDCardInfo.Builder().IDcard(SdkState.getAuthConfig().idcard).name(SdkState.getAuthConfig().name).build();
            intent.putExtra("extra_idcard_info", idCardInfo);
            // The result carries the configured ID number and name, status -1 and the
            // action_fail_exit flag.
            intent.putExtra("extra_identity_status", -1);
            intent.putExtra("secondary", SdkState.getAuthConfig().secondary);
            intent.putExtra("action_fail_exit", true);
            // Log recording is stopped before the result is handed to the host.
            LogcatRecorder.getInstance(SdkState.getAppContext()).stop();
            identityCallback.onIdentityResult(intent);
        }
    }

    private void showErrorDialog(int titleId, int msgId, int errorDialogType) {
        // No dialog is shown once the activity is finishing, as it is after onPause.
        if (isFinishing()) return;
        // Kept in a field rather than captured, so the one shared callback reports the type of the
        // dialog now shown: 0 for too many failures, 1 for timeout.
        dialogType = errorDialogType;

        if (dialogCallback == null) {
            dialogCallback = new DialogButtonConfig() {
                @Override
                public void onLeftClick() {
                    // Exit reports a type-specific stat, then the general exit stat, then sends
                    // the result and the exit broadcast and finishes, in that order.
                    if (dialogType == 0) {
                        StatsReporter.getInstance(ActionDetectActivity.this.appContext)
                                .reportStat("sdkliveness.outoferrortime.exit", 4);
                    } else if (dialogType == 1) {
                        StatsReporter.getInstance(ActionDetectActivity.this.appContext)
                                .reportStat("sdkliveness.timeout.exit", 4);
                    }

                    StatsReporter.getInstance(ActionDetectActivity.this.appContext).reportStat("sdkliveness.exit", 4);

                    sendIdentityResult();
                    ActionDetectActivity.this.sendExitBroadcast();
                    ActionDetectActivity.this.finish();
                }

                @Override
                public void onRightClick() {
                    // Retry reports its stats, then calls restartDetect, which resets the strip
                    // and restarts the light polling that stopped when the dialog opened.
                    if (dialogType == 0) {
                        StatsReporter.getInstance(ActionDetectActivity.this.appContext)
                                .reportStat("sdkliveness.outoferrortime.retry", 4);
                    } else if (dialogType == 1) {
                        StatsReporter.getInstance(ActionDetectActivity.this.appContext)
                                .reportStat("sdkliveness.timeout.retry", 4);
                    }

                    StatsReporter.getInstance(ActionDetectActivity.this.appContext).reportStat("sdkliveness.retry", 4);
                    restartDetect();
                }

                @Override
                public void onDismiss() {
                    // Clears the field so onDestroy and the next showErrorDialog see no open
                    // dialog.
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            };
        }

        // The texts are set on the shared callback before each new dialog is built from it.
        dialogCallback.title = getResources().getString(titleId);
        dialogCallback.message = getResources().getString(msgId);
        dialogCallback.leftText = getResources().getString(ResourceLookup.getResourceId(appContext, "string", "sdk_error_exit"));
        dialogCallback.rightText = getResources().getString(ResourceLookup.getResourceId(appContext, "string", "sdk_error_retry"));

        // Each call closes a dialog still open, unheard so its onDismiss cannot clear the new one,
        // then creates a new one and replaces the reference; onDismiss clears it.
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        dialog = DialogUtils.createCustomButtonDialog(ActionDetectActivity.this, dialogCallback);
        dialog.show();
    }

    private void restartDetect() {
        // Resets the UI to the controller's current action; the prompt is shown with ok set, so
        // the liveness type is set again.
        navigationView.reset();
        maskView.setShowSuccess(false);
        showActionPrompt(detector.getCurrentAction(), true);
        // The icon starts as not ok until a good frame arrives.
        showActionIcon(detector.getCurrentAction(), false);

        detecting = true;
        detector.refreshPreview();

        // startBrightnessMonitor clears any pending poll first, so calling this again keeps a
        // single polling chain.
        startBrightnessMonitor();
    }

    private void showActionIcon(int action, boolean ok) {
        // A code with no case leaves icon at -1 and changes nothing.
        int icon = -1;
        switch (action) {
            case 7: // 请右侧头
                icon = ResourceLookup.getResourceId(this, "drawable", ok ? "sdk_head_right_succ" : "sdk_head_right_fail");
                break;
            case 8: // 请左侧头
                icon = ResourceLookup.getResourceId(this, "drawable", ok ? "sdk_head_left_succ" : "sdk_head_left_fail");
                break;
            case 2: // 请左转头
                icon = ResourceLookup.getResourceId(this, "drawable", ok ? "sdk_turn_left_succ" : "sdk_turn_left_fail");
                break;
            case 1: // 请右转头
                icon = ResourceLookup.getResourceId(this, "drawable", ok ? "sdk_turn_right_succ" : "sdk_turn_right_fail");
                break;
            case 3: // 请点头
                icon = ResourceLookup.getResourceId(this, "drawable", ok ? "sdk_nod_succ" : "sdk_nod_fail");
                break;
            case 5: // 张嘴
                icon = ResourceLookup.getResourceId(this, "drawable", ok ? "sdk_open_mouth_succ" : "sdk_open_mouth_fail");
                break;
        }

        if (icon != -1) {
            // Keeps the label from the last prompt and swaps only the icon and state.
            navigationItem = new NavigationView.ItemInfo(navigationItem.label, icon, ok);
            navigationView.setItem(navigationItem);
        }
    }

    private void showActionPrompt(int action, boolean ok) {
        int icon = -1;
        String label = null;
        // LivenessTypeNone stays only for codes with no case, and then nothing is shown or set.
        LivenessType livenessType = LivenessType.LivenessTypeNone;
        switch (action) {
            case 7: // 请右侧头
                livenessType = LivenessType.LivenessTypeHeadTurnLeftRoll;
                icon = ResourceLookup.getResourceId(this, "drawable", ok ? "sdk_head_right_succ" : "sdk_head_right_fail");
                label = ok ? "请右侧头" : "请再次右侧头";
                break;
            case 8: // 请左侧头
                livenessType = LivenessType.LivenessTypeHeadTurnRightRoll;
                icon = ResourceLookup.getResourceId(this, "drawable", ok ? "sdk_head_left_succ" : "sdk_head_left_fail");
                label = ok ? "请左侧头" : "请再次左侧头";
                break;
            case 2: // 请左转头
                livenessType = LivenessType.LivenessTypeHeadTurnLeft;
                icon = ResourceLookup.getResourceId(this, "drawable", ok ? "sdk_turn_left_succ" : "sdk_turn_left_fail");
                label = ok ? "请左转头" : "请再次左转头";
                break;
            case 1: // 请右转头
                livenessType = LivenessType.LivenessTypeHeadTurnRight;
                icon = ResourceLookup.getResourceId(this, "drawable", ok ? "sdk_turn_right_succ" : "sdk_turn_right_fail");
                label = ok ? "请右转头" : "请再次右转头";
                break;
            case 3: // 请点头
                livenessType = LivenessType.LivenessTypeNod;
                icon = ResourceLookup.getResourceId(this, "drawable", ok ? "sdk_nod_succ" : "sdk_nod_fail");
                label = ok ? "请点头" : "请再次点头";
                break;
            case 5: // 张嘴
                livenessType = LivenessType.LivenessTypeMouthOpen;
                icon = ResourceLookup.getResourceId(this, "drawable", ok ? "sdk_open_mouth_succ" : "sdk_open_mouth_fail");
                label = ok ? "请张嘴" : "请再次张嘴";
                break;
        }

        if (icon != -1 && label != null) {
            navigationItem = new NavigationView.ItemInfo(label, icon, ok);
            // With ok set, the strip moves to a new slot and the liveness manager switches to the
            // new motion; a failure only rewrites the current slot and keeps the type.
            if (ok) {
                navigationView.next(navigationItem);
                liveManager.setLivenessType(livenessType);
            } else {
                navigationView.setItem(navigationItem);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only MSG_LIGHT is acted on, yet every message is reported as handled.
        switch (msg.what) {
            case MSG_LIGHT:
                updateLightLayout();
                break;
        }
        return true;
    }

    private void updateLightLayout() {
        final float lux = LightSensorManager.getInstance().getLux();
        if (!isFinishing()) {
            // The handler runs on the main looper, so runOnUiThread runs the Runnable at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Below 10 lux the hint slides up from its own height over one second; at 10
                    // or more it slides back down and is hidden. The visibility checks start an
                    // animation only when the state changes, not on every 500 ms tick.
                    if (lux < 10) {
                        if (lightLayout.getVisibility() != View.VISIBLE) {
                            lightLayout.clearAnimation();
                            lightLayout.setVisibility(View.VISIBLE);

                            int h = lightLayout.getHeight();
                            TranslateAnimation showAction = new TranslateAnimation(0.0f, 0.0f, h, 0.0f);
                            showAction.setDuration(1000L);
                            showAction.setRepeatCount(0);
                            lightLayout.startAnimation(showAction);
                        }
                    } else {
                        if (lightLayout.getVisibility() == View.VISIBLE) {
                            lightLayout.clearAnimation();

                            int h = lightLayout.getHeight();
                            TranslateAnimation hideAction = new TranslateAnimation(0.0f, 0.0f, 0.0f, h);
                            hideAction.setDuration(1000L);
                            hideAction.setRepeatCount(0);
                            lightLayout.startAnimation(hideAction);
                            lightLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });

            // Posts itself again every 500 ms until the activity is finishing or
            // stopBrightnessMonitor removes the message.
            handler.sendEmptyMessageDelayed(MSG_LIGHT, 500L);
        }
    }

    private void startBrightnessMonitor() {
        LightSensorManager.getInstance().register(this);
        // Pending polls are removed first so repeated starts do not run parallel loops.
        handler.removeMessages(MSG_LIGHT);
        handler.sendEmptyMessage(MSG_LIGHT);
    }

    private void stopBrightnessMonitor() {
        LightSensorManager.getInstance().unregister();
        handler.removeMessages(MSG_LIGHT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing was set up when onCreate ended on a failed init.
        if (detector == null) {
            return;
        }
        // The dialog is closed so it does not outlive the activity window.
        if (dialog != null) {
            dialog.dismiss();
        }
        // The controller is released before liveManager.release() is called.
        detector.release();
        liveManager.release();
        stopBrightnessMonitor();
    }
}
