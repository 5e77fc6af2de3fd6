/*
 * Captures and recognises one side of an ID card through a camera preview with a crop frame. A
 * CameraPresenter owns the camera and the recognition calls, and calls back into this page through
 * the public methods. The page has two states: 0 shows the shutter and the tip for the current
 * side, and 1 shows the captured picture with retry and upload buttons. A picture can also come
 * from AlbumActivity through request code 101. After recognition, the page either resets for
 * another capture, returns the card info as result code 1, or opens the result page, and the
 * temporary image file is deleted.
 */
package com.tencent.authsdk.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.authsdk.IDCardInfo;
import com.tencent.authsdk.camera.CameraManager;
import com.tencent.authsdk.camera.StatsReporter;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.config.dialog.LoadingConfig;
import com.tencent.authsdk.ocr.CameraPresenter;
import com.tencent.authsdk.util.DialogUtils;
import com.tencent.authsdk.util.ResourceLookup;
import com.tencent.authsdk.util.ScreenUtil;
import com.tencent.authsdk.util.StorageUtils;
import com.tencent.authsdk.widget.MaskView;

/**
 * 身份证识别相机预览界面。
 *
 */
public class CameraActivity extends BaseTitleActivity implements View.OnClickListener {
    /**
     * 预览View。
     */
    private SurfaceView previewSurface;
    /**
     * 遮罩View。
     */
    private MaskView maskView;
    /**
     * 拍照按钮。
     */
    private ImageView shutterButton;
    /**
     * 重试按钮。
     */
    private TextView retryButton;
    /**
     * 上传按钮。
     */
    private Button uploadButton;
    /**
     * 选择相册按钮。
     */
    private TextView albumButton;
    /**
     * 提示文本。
     */
    private TextView tipText;
    /**
     * 相机预览的宽高。
     */
    private int previewWidth;
    /**
     * Despite the javadoc above, previewWidth and previewHeight hold the laid-out surface size
     * written by adjustPreviewSize, not the camera's own preview size.
     */
    private int previewHeight;
    /**
     * Set by computeMaskRect and read by computeCropPoint, so the crop point depends on
     * adjustPreviewSize having run first.
     */
    private int maskWidth;
    private int maskHeight;
    /**
     * 裁剪的点。
     */
    private Point cropPoint = null;
    /**
     * loading对话框。
     */
    private Dialog loadingDialog;
    /**
     * 当前状态。
     */
    private int state = 0;

    /**
     * 拍照识别流程控制。
     */
    private CameraPresenter presenter;
    /**
     * 最后一次拍照图片地址。
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getResourceId(appContext, "layout", "sdk_activity_camera"));
        setTitleText(SdkState.getConfiguration().getConfig().getCommon().getTitle());
        setBackButtonVisible(true); // 显示标题栏的返回按钮

        getWindow().setBackgroundDrawableResource(ResourceLookup.getResourceId(appContext, "color", "sdk_ocr_camera_bg")); // 设置背景

        initPage();
    }

    /**
     * The presenter is created before setState(0) because state 0 asks it which side is being
     * captured.
     */
    void initPage() {
        initViews();
        presenter = new CameraPresenter(this, previewSurface);
        setState(0);

        // 空闲时将遮罩背景设为透明
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                maskView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                // Returning false removes the handler, so this runs once at the first idle. Until
                // then the mask stays black as set in initViews.
                return false;
            }
        });
    }

    void initViews() {
        tipText = (TextView) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_camera_tip"));
        previewSurface = (SurfaceView) findViewById(
                ResourceLookup.getResourceId(appContext, "id", "sdk_activity_camera_camera_surfaceview"));
        maskView = (MaskView) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_camera_mask_view"));
        maskView.setBackgroundColor(Color.BLACK);
        // 拍照按钮
        shutterButton = (ImageView) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_camera_shutter_btn"));
        shutterButton.setOnClickListener(this);
        // 重试按钮
        retryButton = (TextView) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_camera_retry_btn"));
        retryButton.setOnClickListener(this);
        // 上传按钮
        uploadButton = (Button) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_camera_upload_btn"));
        uploadButton.setOnClickListener(this);
        // 相册按钮
        albumButton = (TextView) findViewById(ResourceLookup.getResourceId(appContext, "id", "sdk_activity_camera_album_btn"));
        albumButton.setOnClickListener(this);
    }

    /**
     * In state 1, with an image path still kept, the captured image is set on the mask again so
     * the preview stays on screen after resuming.
     */
    @Override
    protected void onResume() {
        super.onResume();
        presenter.resume();
        // 如果上次关闭时设置了预览界面，此处重新设置上次的预览界面
        if (state == 1 && !TextUtils.isEmpty(imagePath)) {
            maskView.setPreBitmap(imagePath);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.pause();
    }

    /**
     * 设置状态。
     */
    private void setState(int state) {
        // Any value other than 0 or 1 only updates the field and changes no views.
        this.state = state;
        switch (state) {
            case 0:
                retryButton.setVisibility(View.GONE);
                uploadButton.setVisibility(View.GONE);
                shutterButton.setVisibility(View.VISIBLE);
                shutterButton.setEnabled(true);
                tipText.setVisibility(View.VISIBLE);
                String tip = null;

                // Side type 0 uses the portrait-side wording and stat; every other side uses the
                // emblem-side ones.
                if (presenter.getSideType() == 0) {
                    tip = appContext.getResources().getString(
                            ResourceLookup.getResourceId(appContext, "string", "sdk_shutter_tips"), "人像面");
                    StatsReporter.getInstance(this).reportStat("ocrface", 3);
                } else {
                    tip = appContext.getResources().getString(
                            ResourceLookup.getResourceId(appContext, "string", "sdk_shutter_tips"), "国徽面");
                    StatsReporter.getInstance(this).reportStat("ocrback", 3);
                }

                SpannableString sp = new SpannableString(tip);
                // The colour span covers the tip from its seventh character to its end.
                sp.setSpan(new ForegroundColorSpan(
                        appContext.getResources().getColor(
                                ResourceLookup.getResourceId(appContext, "color", "sdk_blue_btn_color"))), 6, tip.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                tipText.setText(sp);
                // Going back to capture drops any preview bitmap left from state 1.
                maskView.recyclePreBitmap();
                maskView.setCropLineColor(getResources().getColor(
                        ResourceLookup.getResourceId(appContext, "color", "sdk_blue_bg_color")));
                // The mask type follows the side: 0 for side type 0, otherwise 1.
                maskView.setType(
                        presenter.getSideType() == 0 ?
                                0 :
                                1);
                maskView.postInvalidate();
                break;
            // State 1 hides the shutter and tip and frees the card bitmap; the captured image set
            // by showPreview stays visible.
            case 1:
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setEnabled(true);
                uploadButton.setVisibility(View.VISIBLE);
                uploadButton.setEnabled(true);
                shutterButton.setVisibility(View.GONE);
                tipText.setVisibility(View.GONE);
                maskView.setCropLineColor(getResources().getColor(
                        ResourceLookup.getResourceId(appContext, "color", "sdk_blue_bg_color")));
                maskView.recycleCardBitmap();
                maskView.postInvalidate();
                break;
        }
    }

    /**
     * 获取状态。
     */
    public int getState() {
        return state;
    }

    /**
     * 显示提示并退出。
     */
    public void showToastAndFinish(String tips) {
        Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * 调整预览界面及遮罩大小，保持其大小比例和屏幕允许显示的大小一致。
     */
    public void adjustPreviewSize() {
        // Fits the camera aspect ratio inside the surface's current size. For a portrait 1080x1700
        // surface and a 1920x1080 preview, the height becomes 1080*1920/1080 = 1920, which exceeds
        // 1700, so the height is capped at 1700 and the width becomes round(1700*1080/1920) = 956.
        int width = previewSurface.getWidth();
        int height = previewSurface.getHeight();
        ViewGroup.LayoutParams layoutParams = previewSurface.getLayoutParams();
        Camera.Size previewSize = CameraManager.getInstance().getPreviewSize();
        double previewWidth = previewSize.width;
        double previewHeight = previewSize.height;

        // 横屏
        if (width > height) {
            // In landscape the height is kept and the width follows the ratio; if that is too
            // wide, the width is capped and the height is recomputed.
            layoutParams.width = Math.round((float) (height * previewWidth / previewHeight));
            layoutParams.height = height;

            if (layoutParams.width > width) {
                layoutParams.width = width;
                layoutParams.height = Math.round((float) (width * previewHeight / previewWidth));
            }
        } else {
            // 竖屏
            layoutParams.width = width;
            // In portrait the preview width and height swap roles in the ratio, since the camera
            // size is wider than tall.
            layoutParams.height = Math.round((float) (width * previewWidth / previewHeight));


            if (layoutParams.height > height) {
                layoutParams.height = height;
                layoutParams.width = Math.round((float) (height * previewHeight / previewWidth));
            }
        }

        previewSurface.setLayoutParams(layoutParams);
        this.previewWidth = layoutParams.width;
        this.previewHeight = layoutParams.height;
        // The mask uses the same layout params, so it always covers exactly the resized preview.
        maskView.setLayoutParams(layoutParams);

        // 更新拍照界面上的遮罩（屏幕中间的边框）
        if (maskView != null) {
            // The frame comes from the new size and is moved 100 px up, keeping its height.
            Rect rect = computeMaskRect();
            rect.top -= 100;
            rect.bottom -= 100;
            maskView.setCenterRect(rect);
        }
    }

    /**
     * Entry point after a picture is taken: it keeps the path for upload, retry and resume, and
     * switches to state 1.
     */
    public void showPreview(String file) {
        imagePath = file;
        maskView.setPreBitmap(file);
        setState(1);
    }

    /**
     * The dialog is kept in loadingDialog so onOcrResult can dismiss it when recognition returns.
     */
    public void showLoadingDialog() {
        LoadingConfig loadingConfig = new LoadingConfig();
        loadingConfig.message = getResources().getString(ResourceLookup.getResourceId(appContext, "string", "sdk_loading_tips"));
        loadingDialog = DialogUtils.createLoadingDialog(this, loadingConfig, false);
    }


    /**
     * The message is always shown, then the page branches on success and on the OCR config.
     */
    public void onOcrResult(boolean success, IDCardInfo idCardInfo, String msg) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
        if (success) {
            // With the backend enabled, a success keeps the page open and returns to capture after
            // resetSide.
            if (presenter.isBackendEnabled()) {
                presenter.resetSide();
                setState(0);
                presenter.startPreview();
            } else {
                // With manual input enabled the card info goes back to the caller as result code
                // 1; otherwise the result page is opened. The page finishes in both cases.
                if (SdkState.getConfiguration().getConfig().getOcr().isManualInput()) {
                    Intent intent = new Intent();
                    intent.putExtra("idcard_info", idCardInfo);
                    setResult(1, intent);
                } else{
                    Intent intent = new Intent(this, IdcardOcrResultActivity.class);
                    intent.putExtra("idcard_info", idCardInfo);
                    startActivity(intent);
                }
                finish();
            }
        } else {
            // A failure returns to capture and restarts the preview, so the user can shoot again.
            setState(0);
            presenter.startPreview();
        }
        // The image file is deleted on every outcome, including after finish has been called.
        deleteImageFile();
    }

    @Override
    public void onClick(View v) {
        if (v == shutterButton) {
            // 拍照按钮
            shutterButton.setEnabled(false);
            // The crop point is computed on the first shutter tap and reused for later shots.
            if (cropPoint == null) {
                cropPoint = computeCropPoint();
            }
            // The shutter stays disabled until setState(0) enables it again.
            presenter.takePicture(cropPoint);
        } else if (v == uploadButton) {
            // 上传按钮
            uploadButton.setEnabled(false);
            // Uploads the last captured picture; the button is re-enabled when state 1 is entered
            // again.
            presenter.recognizeImage(imagePath);
        } else if (v == retryButton) {
            // 重试按钮
            retryButton.setEnabled(false);
            // Retry deletes the current picture before returning to capture.
            deleteImageFile();
            setState(0);
            presenter.startPreview();

            if (presenter.getSideType() == 0) {
                StatsReporter.getInstance(this).reportStat("ocrface.reshoot", 4);
            } else {
                StatsReporter.getInstance(this).reportStat("ocrback.reshoot", 4);
            }
        } else if (v == albumButton) {
            // The album page gets the side type as "ocr_type"; its result arrives in
            // onActivityResult under request code 101.
            Intent intent = new Intent(this, AlbumActivity.class);
            intent.putExtra("ocr_type",
                    presenter.getSideType() == 0 ?
                            0 :
                            1);
            startActivityForResult(intent, 101);

            if (presenter.getSideType() == 0) {
                StatsReporter.getInstance(this).reportStat("ocrface.album", 4);
            } else {
                StatsReporter.getInstance(this).reportStat("ocrback.album", 4);
            }
        }
    }

    /**
     * 计算固定长宽比的范围框。
     */
    private Rect computeMaskRect() {

        // The frame is as wide as the preview when the preview is narrower than the screen, and
        // otherwise 100 px narrower. Its height is 0.65 of its width, centred in the preview. A
        // 956x1700 preview on a 1080 px screen gives 956x621 at left 0 and top 850 - 310 = 540.
        int screenWidth = ScreenUtil.getScreenSize(appContext).x;

        if (previewWidth < screenWidth) {
            this.maskWidth = previewWidth;
        } else {
            this.maskWidth = previewWidth - 100;
        }

        this.maskHeight = (int) (maskWidth * 0.65); // 固定长宽比
        int left = previewWidth / 2 - maskWidth / 2;
        int top = previewHeight / 2 - maskHeight / 2;
        int right = left + maskWidth;
        int bottom = top + maskHeight;
        return new Rect(left, top, right, bottom);
    }

    /**
     * 计算裁剪坐标（照片中框框的坐标）。
     */
    private Point computeCropPoint() {

        // Maps the frame size from surface pixels to picture pixels. The picture height is divided
        // by the surface width and the picture width by the surface height, because the picture is
        // stored wider than tall.
        int previewW = this.previewWidth;
        int previewH = this.previewHeight;
        int originalH = CameraManager.getInstance().getPictureSize().height;
        int originalW = CameraManager.getInstance().getPictureSize().width;

        float ratioW = (float) originalH / previewW;
        float ratioH = (float) originalW / previewH;
        float minRatio = ratioW <= ratioH ? ratioW : ratioH;

        // Example: a 4000x3000 picture with a 1080x1920 surface gives ratios 2.78 and 2.08, so a
        // 980x637 frame becomes 2722x1327.
        int maskW = (int) (maskWidth * ratioW);
        int maskH = (int) (maskHeight * ratioH);
        // The returned point carries the scaled frame width and height, with 300 added to the
        // height; the 1327 above becomes 1627.
        return new Point(maskW, maskH + 300);
    }

    /**
     * 删除拍照出来后的图片文件。
     */
    private void deleteImageFile() {
        // The path is cleared after deleting, so a second call does nothing.
        if (!TextUtils.isEmpty(imagePath)) {
            StorageUtils.deleteFile(imagePath);
            imagePath = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 从相册界面返回时，requestCode为101,resultCode为-1
        if (requestCode == 101 && resultCode == RESULT_OK) {
            // 获取返回的图片地址
            String path = intent.getStringExtra("url");
            // A picture chosen from the album is sent straight to recognition without entering
            // state 1.
            presenter.recognizeImage(path);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The presenter is released last, when the page is destroyed.
        presenter.release();
    }
}
