/*
 * Runs the ID card capture page. It manages the camera preview on a SurfaceView, takes the
 * picture, crops it to the scan box, uploads it and requests recognition. The preview starts only
 * when the page is not paused, the surface is ready, no preview is running and the activity state
 * is not 1. resume, pause and the surface callbacks flip these flags and then start or stop the
 * preview. Recognition runs as upload, then tokenCallback receives a token, then recognize is
 * called for the current side, then recognizeCallback fills the card builder and reports to the
 * activity. sideFlags records which side is being read and whether the back side is still needed.
 */
package com.tencent.authsdk.ocr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tencent.authsdk.IDCardInfo;
import com.tencent.authsdk.activity.CameraActivity;
import com.tencent.authsdk.camera.CameraManager;
import com.tencent.authsdk.camera.StatsReporter;
import com.tencent.authsdk.util.BitmapBytes;
import com.tencent.authsdk.util.ImageUtils;
import com.tencent.authsdk.util.ResourceLookup;
import com.tencent.authsdk.util.StorageUtils;
import com.tencent.authsdk.camera.request.response.IdCardResult;
import com.tencent.authsdk.camera.request.response.LiveTokenResponse;
import com.tencent.authsdk.camera.request.response.ConfigResponse;
import com.tencent.authsdk.camera.request.AuthRequestManager;
import com.tencent.authsdk.camera.request.AuthRequestManager.ConfigListener;
import com.tencent.authsdk.config.SdkState;

public class CameraPresenter implements SurfaceHolder.Callback {

    private CameraActivity cameraActivity;
    private SurfaceView previewView;
    private boolean previewing = false;
    private boolean surfaceReady;
    private boolean paused;

    /**
     * Created lazily and kept between sides, so a back-side result adds to the fields already
     * filled from the front side.
     */
    private IDCardInfo.Builder infoBuilder;

    /**
     * 最低位表示是否还需要识别反面
     * 第五位表示当前是否在识别正面
     */
    private int sideFlags = 0b0_0000_0000_0000_0000_0000_0000_0000;

    /**
     * Registers this presenter for surface callbacks, so surfaceCreated, not the constructor, is
     * what first starts the preview.
     */
    public CameraPresenter(CameraActivity activity, SurfaceView preview) {
        cameraActivity = activity;
        previewView = preview;
        previewView.setKeepScreenOn(true);
        previewView.setFocusable(true);
        previewView.getHolder().addCallback(this);
        // The flags are chosen once, here. With the backend flag on the value is 0b1_0001; with it
        // off the value is 0b1_0000.
        if (SdkState.getConfiguration().getConfig().getOcr().isBackend()) {
            //先识别正面，之后还需要识别反面
            sideFlags = 0b1_0001;
        } else {
            //只识别正面
            sideFlags = 0b1_0000;
        }
    }

    public void resume() {
        paused = false;
        startPreview();
    }

    public void pause() {
        paused = true;
        stopPreview();
    }

    /**
     * When data is null, no bitmap is made and the preview keeps running; cropAndEncode then
     * returns null and showPreview receives null.
     */
    public void takePicture(final Point scanBoxArea) {
        CameraManager.getInstance().takePicture(new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Bitmap takenBitmap = null;
                if (null != data) {
                    takenBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // The camera is released as soon as the picture is decoded. It only reopens
                    // through startPreview, from resume or surfaceCreated.
                    stopPreview();
                }

                String picPath = cropAndEncode(takenBitmap, scanBoxArea);
                cameraActivity.showPreview(picPath);
            }
        });
    }

    public void recognizeImage(String picPath) {
        uploadImage(picPath);

        // The stat key depends on the side at upload time: 0 means the front side.
        if (getSideType() == 0) {
            StatsReporter.getInstance(cameraActivity).reportStat("ocrface.upload", 4);
        } else {
            StatsReporter.getInstance(cameraActivity).reportStat("ocrback.upload", 4);
        }
    }

    private void uploadImage(String picPath) {
        try {
            //写成jpg
            Bitmap resizeBit = ImageUtils.decodeBitmap(picPath, 1000, 1000);
            // If decoding yields null, failure is reported at once and the loading dialog never
            // appears.
            if (resizeBit != null) {

                cameraActivity.showLoadingDialog();
                // Upload runs asynchronously. tokenCallback continues the chain and reports any
                // failure to the activity.
                AuthRequestManager.getInstance().upload(BitmapBytes.toBytes(resizeBit), ".jpg", tokenCallback);
            } else {
                cameraActivity.onOcrResult(false, null, "ocr识别失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            cameraActivity.onOcrResult(false, null, "ocr识别失败");
        }
    }

    /**
     * Examples: 0b1_0001 gives 0, 0b0_0001 gives 1, and 0 gives 1.
     */
    public int getSideType() {
        //第五位为1表示正面(0)，否则是反面(1)
        return (sideFlags & 0b1_0000) == 0b1_0000 ? 0 : 1;
    }

    /**
     * Moves from the front side to the back side and returns the new flags. For example, 0b1_0001
     * becomes 0b0_0001, so getSideType then gives 1. With the backend flag off, 0b1_0000 becomes
     * 0, which also reads as the back side.
     */
    public int resetSide() {
        //如果第五位是1，就清除第五位只保留最低位，否则全部清零
        if ((sideFlags & 0b1_0000) == 0b1_0000) {
            sideFlags &= 0b0_0001;
        } else {
            sideFlags &= 0b0;
        }
        return sideFlags;
    }

    /**
     * Examples: 0b1_0001 gives true, while 0b1_0000 and 0b0_0001 both give false.
     */
    public boolean isBackendEnabled() {
        //正在识别正面时取最低位，否则结果为0
        int bit = (sideFlags & 0b1_0000) == 0b1_0000 ? (sideFlags & 0b1) : (sideFlags & 0b0);
        return bit != 0b0;
    }

    public void startPreview() {
        if (!paused && surfaceReady && !previewing && cameraActivity.getState() != 1) {
            try {
                //摄像头开启
                CameraManager.getInstance().open(false);
                Display display = cameraActivity.getWindowManager().getDefaultDisplay();
                int cameraRotation = display.getRotation();
                CameraManager.getInstance().startPreview(previewView.getHolder(), previewView.getWidth(), previewView.getHeight(), cameraRotation, false);
                // Set only after startPreview returns, so a failure goes to the toast-and-finish
                // path with previewing still false.
                previewing = true;
                cameraActivity.adjustPreviewSize();
            } catch (Exception e) {
                e.printStackTrace();
                cameraActivity.showToastAndFinish("相机开启失败");
            }
        }
    }

    /**
     * Clears the flag before releasing the camera so a later startPreview is allowed to run again.
     */
    private void stopPreview() {
        previewing = false;
        CameraManager.getInstance().release();
    }

    /**
     * The image is rotated by 90 degrees and the box is centred on it. For example, a 1080x1920
     * rotated image with an 800x500 box gives x=540-400=140 and y=960-250=710. If the box is wider
     * or taller than the image, the offset goes negative and that dimension uses the full image.
     * Every bitmap is recycled, so only the saved file path leaves this method, and a null source
     * gives a null path.
     */
    private String cropAndEncode(Bitmap srcBitmap, Point box) {
        String picPath = null;
        if (null != srcBitmap) {
            Bitmap rotate = ImageUtils.rotateBitmap(srcBitmap, 90.0F);
            int w = box.x;
            int h = box.y;
            int x = rotate.getWidth() / 2 - w / 2;
            int y = rotate.getHeight() / 2 - h / 2;
            if (x < 0) {
                x = 0;
                w = rotate.getWidth();
            }
            if (y < 0) {
                y = 0;
                h = rotate.getHeight();
            }
            Bitmap dstBitmap = Bitmap.createBitmap(rotate, x, y, w, h);
            picPath = dstBitmap != null ? StorageUtils.saveBitmapToFile(dstBitmap) : null;
            if (!rotate.isRecycled()) {
                rotate.recycle();
                rotate = null;
            }
            if (!dstBitmap.isRecycled()) {
                dstBitmap.recycle();
                dstBitmap = null;
            }
        }
        if (srcBitmap != null && !srcBitmap.isRecycled()) {
            srcBitmap.recycle();
            srcBitmap = null;
        }
        return picPath;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    /**
     * Size changes are ignored; the preview keeps the size it was started with.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        stopPreview();
    }

    /**
     * Recognition result. A successful result with a non-zero code does nothing.
     */
    private ConfigListener recognizeCallback = new ConfigListener() {

        @Override
        public void onResult(boolean isSuccess, ConfigResponse response) {
            // A page closed meanwhile (release) gets no result.
            if (cameraActivity == null) return;
            if (isSuccess) {
                if (response.code == 0) {

                    String msg = "";
                    if (getSideType() == 0) {
                        msg = "人像面识别成功";
                    } else {
                        msg = "国徽面识别成功";
                    }
                    // On success with code 0, recognize is expected to return an IdCardResult.
                    IdCardResult result = (IdCardResult) response;
                    fillIdCardInfo(result);
                    cameraActivity.onOcrResult(true, infoBuilder.build(), msg);
                }
            } else {
                String msg = "";
                // Codes from -10099 to -1 show the network message. Any other failure uses the
                // server message, or the generic OCR failure text when that message is empty. For
                // example, -1 is a network error, while -10100 shows the server message.
                if (response.code < 0 && response.code > -10100) {
                    msg = cameraActivity.getResources().getString(ResourceLookup.getResourceId(cameraActivity, "string", "sdk_network_error_tips"));
                } else {
                    msg = TextUtils.isEmpty(response.message) ? cameraActivity.getResources().getString(ResourceLookup.getResourceId(cameraActivity, "string", "sdk_ocr_fail_reason")) : response.message;
                }
                cameraActivity.onOcrResult(false, null, msg);
            }
        }
    };

    private ConfigListener tokenCallback = new ConfigListener() {
        @Override
        public void onResult(boolean isSuccess, ConfigResponse response) {
            // A page closed meanwhile (release) gets no result.
            if (cameraActivity == null) return;
            if (isSuccess) {
                if (response.code == 0) {
                    // The token is passed to recognize together with the current side, and the
                    // result arrives in recognizeCallback.
                    String liveToken = ((LiveTokenResponse) response).token;
                    AuthRequestManager.getInstance().recognize(getSideType(), liveToken, recognizeCallback);
                }
            } else {
                String msg = "";
                if (response.code < 0 && response.code > -10100) {
                    msg = cameraActivity.getResources().getString(ResourceLookup.getResourceId(cameraActivity, "string", "sdk_network_error_tips"));
                } else {
                    msg = TextUtils.isEmpty(response.message) ? cameraActivity.getResources().getString(ResourceLookup.getResourceId(cameraActivity, "string", "sdk_ocr_fail_reason")) : response.message;
                }
                cameraActivity.onOcrResult(false, null, msg);
            }
        }
    };

    private void fillIdCardInfo(IdCardResult result) {
        if (infoBuilder == null) {
            infoBuilder = new IDCardInfo.Builder();
        }
        // The front side fills the ID number, name and address; the back side fills the issuing
        // authority and valid date.
        if (getSideType() == 0) {
            infoBuilder.IDcard(result.idCard).name(result.name).IDcard_address(result.address);
        } else {
            infoBuilder.authority(result.authority).valid_date(result.validDate);
        }
    }

    /**
     * stopPreview only uses CameraManager, so clearing cameraActivity first is harmless. Request
     * answers that arrive later are dropped.
     */
    public void release() {
        cameraActivity = null;
        stopPreview();
    }
}
