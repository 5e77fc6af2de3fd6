/*
 * Process-wide owner of one hardware camera. It opens the camera, sets preview and picture sizes,
 * focus mode and display orientation, runs the preview and takes pictures. The expected order is
 * open or openFrontCamera, then startPreview with a surface, then takePicture or getCamera, and
 * finally release. When continuous focus is off, setupParameters starts an AutoFocusManager, which
 * startPreview and release cancel before touching the camera again. The previewing flag gates
 * takePicture and decides whether release stops the preview first.
 */
package com.tencent.authsdk.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.tencent.authsdk.util.ImageUtils;
import com.tencent.authsdk.util.StorageUtils;

import java.io.IOException;
import java.util.List;

public class CameraManager {
    private boolean previewing = false;
    private boolean continuousFocus = true;
    private Camera camera;
    private AutoFocusManager autoFocusManager;
    private static CameraManager instance;
    private boolean frontCamera = false;
    private int displayOrientation;
    private CameraManager() {
    }

    /**
     * Lazily creates the shared instance, and the lock keeps two first callers from creating two.
     */
    public static synchronized CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    public void open(boolean continuous) {
        frontCamera = false;
        // A repeat call while a camera is held keeps that camera and its earlier focus setting.
        if (camera == null) {
            this.continuousFocus = continuous;
            camera = CameraUtils.openDefaultCamera();
        }
    }

    public void openFrontCamera() {
        frontCamera = true;
        // Continuous focus is forced on here, so setupParameters never starts an AutoFocusManager
        // for the front camera.
        this.continuousFocus = true;
        camera = CameraUtils.openFrontCamera();
    }

    public void startPreview(SurfaceHolder holder, int width, int height, int currentOrientation, boolean isFrontCamera) {
        // A running preview is stopped with its autofocus loop, then set up and started again.
        if (previewing) {
            camera.stopPreview();
            previewing = false;
            if (autoFocusManager != null) {
                autoFocusManager.cancel();
                autoFocusManager = null;
            }
        }
        // With no camera open nothing happens and previewing stays false.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            setupParameters(width, height, currentOrientation, isFrontCamera);
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public void release() {
        // Autofocus is stopped before the camera is released, since its loop keeps calling
        // autoFocus on this camera.
        if (autoFocusManager != null) {
            autoFocusManager.cancel();
            autoFocusManager = null;
        }
        if (null != camera) {
            try {
                if (previewing) {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when stopping the preview threw, so the flag matches the released
            // camera.
            previewing = false;
            camera.release();
            camera = null;
        }
    }

    public void takePicture(Camera.PictureCallback pictureCallback) {
        // Pictures are only requested while a preview runs, because the platform camera captures
        // from an active preview.
        if (previewing && camera != null) {
            try {
                camera.takePicture(null, null, pictureCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes the JPEG bytes, stops the preview, turns the image 90 degrees and saves it.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Bitmap bitmap = null;
            if (null != data) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                CameraManager.this.camera.stopPreview();
                previewing = false;
            }
            if (null != bitmap) {
                bitmap = ImageUtils.rotateBitmap(bitmap, 90.0F);
                StorageUtils.saveBitmapToFile(bitmap);
            }
        }
    };


    public Camera.Size getPreviewSize() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            return parameters.getPreviewSize();
        } else {
            return null;
        }
    }

    /**
     * Needs an open camera, because unlike getPreviewSize it has no null check.
     */
    public Camera.Size getPictureSize() {
        Camera.Parameters parameters = camera.getParameters();
        return parameters.getPictureSize();
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    private void setupParameters(int width, int height, int currentOrientation, boolean isFrontCamera) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
            // The surface size is passed as (longer, shorter) because camera sizes are listed in
            // landscape, so a 1080x1920 surface asks for 1920x1080.
            Camera.Size previewSize = CameraUtils.getOptimalPreviewSize(previewSizes,
                    Math.max(width, height), Math.min(width, height), continuousFocus);
            // The picture is matched to the preview's aspect ratio, so the capture frames what was
            // shown.
            Camera.Size pictureSize = CameraUtils.getOptimalPictureSize(pictureSizes, previewSize);
            Log.i("CameraManager", " optimalPreSize width = " + previewSize.width
                    + " , height = " + previewSize.height
                    + ", optimalPicSize width = " + pictureSize.width + ", height = " + pictureSize.height);
            try {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
                parameters.setPictureFormat(ImageFormat.JPEG);
                parameters.setJpegQuality(100);
                // All four settings go in one call, so if it throws they are all lost, but preview
                // setup still continues.
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Parameters are read again so the focus change builds on what the camera
                // accepted, and a failure here leaves the sizes in place.
                Camera.Parameters param = camera.getParameters();
                if (continuousFocus) {
                    List<String> modes = param.getSupportedFocusModes();
                    if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        camera.setParameters(param);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Orientation is computed for the front camera when isFrontCamera is true, and for
            // the back camera otherwise.
            displayOrientation = CameraUtils.getDisplayOrientation(currentOrientation, isFrontCamera);
            camera.setDisplayOrientation(displayOrientation);
            camera.startPreview();
            // Only the non-continuous case needs the timed autofocus loop.
            if (!continuousFocus) {
                autoFocusManager = new AutoFocusManager(camera);
            }
            previewing = true;
        }
    }
}
