/*
 * Runs an action-liveness step on preview frames and decides when to hand over a photo. detectFace
 * sends each frame through liveManager and keeps the points of the last face. It stores a
 * frame-space box in faceRect under lock and checks that the face sits inside the screen margins.
 * Until qualityPassed is set, it also runs quality and blur checks and keeps the JPEG-decoded
 * frame in lastBitmap. The live manager reports actions through the listener methods into
 * onActionResult, which counts passes and failures and drives the Callback, handing over
 * lastBitmap or a freshly taken picture once requiredCount passes are reached.
 */
package com.tencent.authsdk.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.tencent.authsdk.camera.CameraManager;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.detect.flow.action.ActionDetectController;
import com.beltelor.multifacetrackerlib.TeldaTecTrackerManager;
import com.beltelor.multifacetrackerlib.bean.FaceInfo;
import com.teldatec.sdk.actionlive.rotation.FaceRotator;
import com.teldatec.sdk.actionlive.TeldaTecActionLiveManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FaceLiveDetector implements TeldaTecActionLiveManager.LivenessListener {// 自动捕捉

    private static final String TAG = FaceLiveDetector.class.getSimpleName();
    /**
     * Set once a face clears both checks, after which detectFace skips them. It is volatile, so
     * other threads see the change.
     */
    private volatile boolean qualityPassed = false;

    /**
     * Passes needed before the photo goes out. Being static, it is shared by every instance.
     */
    private static int requiredCount = 3;
    private int liveCount = 0;
    private int missCount = 0;
    private int maxMiss = 50;
    /**
     * Failed actions since the last pass or reset, compared with maxRetry in onActionResult.
     */
    private int failCount = 0;

    private SurfaceView preview;
    private Callback callback;

    private TeldaTecActionLiveManager liveManager;
    private TeldaTecTrackerManager trackerManager;
    /**
     * The last frame that passed the blur check. When it is null at the final pass, a camera shot
     * is taken instead.
     */
    private Bitmap lastBitmap = null;

    private int stepStart = 0;
    private int stepIndex = 1;

    private static volatile boolean sDetecting = false;

    final double threshold = 0.85;

    private int status;

    /**
     * Guards the replacement of faceRect, so readers that hold the same lock never see a half-set
     * box.
     */
    public Object lock = new Object();
    public Rect faceRect = null;

    private float[] landmarks;

    /**
     * Outcomes reported by onActionResult: a reset after too many failures, a failure that can be
     * retried, a completed step, or the final photo.
     */
    public interface Callback{
        void onStepReset();
        void onPhotoTaken(Bitmap bitmap);
        void onStepFailed();
        void onStepComplete();
    }

    public FaceLiveDetector(Callback callback, ActionDetectController controller) {
        this.callback = callback;
        this.liveManager = controller.liveManager;
        this.trackerManager = controller.trackerManager;
        // Registers this object as the action listener, so the callbacks below receive the results.
        liveManager.setListener(this);
        this.preview = controller.getSurfaceView();
        landmarks = new float[2];
        // reset leaves qualityPassed and lastBitmap as they are.
        reset();
    }

    /**
     * Clears the pass and failure counters, so requiredCount passes are needed again.
     */
    public void reset(){
        liveCount = 0;
        missCount = 0;
        failCount = 0;
        stepStart = 0;
        stepIndex = 1;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void onLivenessSuccess(com.teldatec.sdk.actionlive.LivenessType action) {
        // A finished action counts as a pass.
        onActionResult(3005);
    }

    @Override
    public void onLivenessStateChanged(com.teldatec.sdk.actionlive.LivenessType action) {
        // Every state change is reported as a failed action.
        onActionResult(3004);
    }

    /**
     * Returns 2 when no face points come back, 1 when the mapped box breaks the margins, and 0
     * otherwise, whether or not the quality checks passed.
     */
    public int detectFace(byte[] data,Camera.Size size){

        int rotation = CameraManager.getInstance().getDisplayOrientation();

        int w = size.width;
        int h = size.height;

        float[] array = null;
        List<FaceInfo> faceInfoAll = FaceRotator.rotateFaces(rotation, liveManager.processFrame(data, w, h, rotation), w, h, true);
        if (faceInfoAll != null) {
            // When several faces carry points, the last one in the list wins.
            for (FaceInfo faceInfo : faceInfoAll) {
                if (faceInfo != null) {
                    if (faceInfo.getPoints().length != 0) {
                        array = faceInfo.getPoints();
                    }
                }
            }

            if (array != null) {
                landmarks = Arrays.copyOf(array,array.length);

                Rect surfaceRect = preview.getHolder().getSurfaceFrame();

                // Frame width is scaled to surface height and frame height to surface width, and
                // the float cast keeps the fraction. For example, a 1080x1920 surface with a
                // 1280x720 frame gives k1 = 1920/1280 = 1.5 and k2 = 1080/720 = 1.5.
                double k1 = (float) surfaceRect.height()/w;
                double k2 = (float) surfaceRect.width()/h;

                // Entries 0 and 32 serve as the horizontal edges and 37 and 17 as the vertical
                // ones, with the top moved 100 frame pixels up.
                int right = (int)landmarks[0];
                int left = (int)landmarks[32];
                int upper = (int)landmarks[37] - 100;
                int bottom = (int)landmarks[17];

                // faceRect keeps frame coordinates, taken before the screen mapping below.
                synchronized (lock) {
                    faceRect = new Rect(left, upper, right, bottom);
                }

                // map the landmark box from camera frame to screen coordinates
                right = (int)(right * k2 + preview.getX());
                left = (int)(left * k2 + preview.getX());
                upper = (int)(upper * k1 + preview.getY());
                bottom = (int)(bottom * k1 + preview.getY());

                // The left edge is compared with a fixed 100, while the right edge is compared
                // with 100 inside the preview's right side. For example, with getX 0 and width
                // 1080, left 90 or right 990 returns 1.
                if (left < 100 || right > preview.getX()+surfaceRect.width()-100 || upper < preview.getY()) {
                    return 1;
                }
                if (!qualityPassed) {
                    // Every face must pass. The first failure removes that face and ends this
                    // frame with 0, leaving qualityPassed false so the next frame tries again.
                    for(Iterator<FaceInfo> it = faceInfoAll.iterator(); it.hasNext();){
                        FaceInfo faceInfo = it.next();
                        boolean facePass = trackerManager.checkFaceInfoQuality(faceInfo, 0.5f, 30, 20);
                        if(!facePass){
                            it.remove();
                            return 0;
                        }

                        Rect faceRect = new Rect();
                        // The face box rounded to integers, passed to checkBlur. It hides the
                        // faceRect field inside this loop.
                        faceInfo.rect.round(faceRect);

                        // The NV21 frame is compressed to JPEG at quality 80 and decoded back into
                        // a Bitmap for the blur check. A frame that fails the blur check is not
                        // kept in lastBitmap.
                        YuvImage image = new YuvImage(data, ImageFormat.NV21, w, h, null);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        image.compressToJpeg(new Rect(0, 0, w, h), 80, stream);
                        byte[] imageJpegBytes = stream.toByteArray();
                        lastBitmap = BitmapFactory.decodeByteArray(imageJpegBytes, 0, imageJpegBytes.length);
                        float blurThreshold = 0.968f;
                        boolean blurPass = trackerManager.checkBlur(lastBitmap, blurThreshold, 6, faceRect);
                        if(!blurPass){
                            it.remove();
                            lastBitmap = null;
                            return 0;
                        }

                        qualityPassed = true;
                    }
                    return 0;
                }else{
                    return 0;
                }

            } else {
                return 2;
            }
        }else {
            return 2;
        }
    }

    // 3005: action passed, anything else: action failed
    private void onActionResult(int result) {
        if(result != 3005){
            failCount ++;
            // More than maxRetry failures resets the step; up to that, each failure can be
            // retried. Example: with maxRetry 2, the third failure resets.
            if(failCount > SdkState.getAuthClient().maxRetry){
                callback.onStepReset();
            }else {
                callback.onStepFailed();
            }
            return;
        }

        liveCount++;
        if(liveCount == requiredCount){
            // Prefers the kept blur-checked frame; only without one does the camera take a still,
            // whose bytes are decoded on arrival.
            if (lastBitmap == null) {
                CameraManager.getInstance().takePicture(new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {

                        callback.onPhotoTaken(BitmapFactory.decodeByteArray(data, 0, data.length));
                    }
                });
            }else {
                callback.onPhotoTaken(lastBitmap);
            }
        }else if (liveCount > requiredCount) {
        }else if(liveCount < requiredCount){
            // A passed action clears the failure counters, so maxRetry applies per action.
            // With requiredCount 3, the first two passes complete steps, the third delivers the
            // photo, and later passes do nothing.
            missCount = 0;
            failCount = 0;
            callback.onStepComplete();
        }
    }
}
