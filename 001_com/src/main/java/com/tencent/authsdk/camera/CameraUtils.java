/*
 * Static helpers that choose preview and picture sizes, find and open cameras by facing, and
 * compute the display rotation. getOptimalPreviewSize narrows the sizes with filterSizesByRatio,
 * then picks by aspect ratio and height. getOptimalPictureSize then matches the chosen preview's
 * ratio.
 */
package com.tencent.authsdk.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class CameraUtils {
    /**
     * 选取预览尺寸，最佳预览大小为4:3左右
     *
     * @param previewSizes 预览尺寸
     * @param width        宽
     * @param height       高
     * @param continuous   是否自动聚焦
     * @return 预览尺寸
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> previewSizes, int width, int height, boolean continuous) {
        Camera.Size optimalSize = null;
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) width / height;
        double minDifference = Double.MAX_VALUE;
        int targetHeight = height;
        // Both passes below use the filtered list. For example, when continuous is true and a
        // target of 1920x1080 (about 1.78) leaves only 4:3 sizes, every size fails the 0.1
        // tolerance. The fallback then takes the 4:3 size with height nearest 1080.
        previewSizes = filterSizesByRatio(previewSizes, continuous);
        for (Camera.Size size : previewSizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            // The kept size with height nearest the target wins, and because the test is strict a
            // tie keeps the first size listed.
            if (Math.abs(size.height - targetHeight) < minDifference) {
                optimalSize = size;
                minDifference = Math.abs(size.height - targetHeight);
            }
        }
        // No size was close enough in ratio, so the nearest height is taken regardless of ratio,
        // and an empty list gives null.
        if (optimalSize == null) {
            minDifference = Double.MAX_VALUE;
            for (Camera.Size size : previewSizes) {
                if (Math.abs(size.height - targetHeight) < minDifference) {
                    optimalSize = size;
                    minDifference = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * 选取最佳图片尺寸，高度尽可能接近1080
     * 图片宽高比尽可能与预览尺寸一致
     *
     * @param pictureSizes 图片尺寸
     * @param previewSize  预览尺寸
     * @return 最佳的图片尺寸
     */
    public static Camera.Size getOptimalPictureSize(List<Camera.Size> pictureSizes, Camera.Size previewSize) {
        int targetHeight = 1080;
        Camera.Size optimalSize = null;
        double minDifference = Double.MAX_VALUE;
        double targetRatio = (double) previewSize.width / previewSize.height;
        for (Camera.Size size : pictureSizes) {
            double ratio = (double) size.width / size.height;
            // The ratio must match exactly, and 1440x1080 does match a 640x480 preview because
            // both divide to the same 4:3 value.
            if (ratio != targetRatio) {
                continue;
            }
            // The height nearest 1080 wins, so of 1440x1080 and 2048x1536, both 4:3, 1440x1080 is
            // chosen.
            if (Math.abs(size.height - targetHeight) < minDifference) {
                optimalSize = size;
                minDifference = Math.abs(size.height - targetHeight);
            }
        }
        if (optimalSize == null) {
            minDifference = Double.MAX_VALUE;
            for (Camera.Size size : pictureSizes) {
                if (Math.abs(size.height - targetHeight) < minDifference) {
                    optimalSize = size;
                    minDifference = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    public static List<Camera.Size> filterSizesByRatio(List<Camera.Size> list, boolean continuous) {
        List<Camera.Size> result = new ArrayList<Camera.Size>();
        for (Camera.Size size : list) {
            // Height over width, so a landscape 640x480 gives 0.75 and 1280x720 gives 0.5625.
            double ratio = (double) size.height / (double) size.width;
            if (ratio == (double) 3 / (double) 4) {
                result.add(size);
            }
            // 16:9 sizes are kept only when continuous is false.
            if (!continuous) {
                if (ratio == (double) 9 / (double) 16) {
                    result.add(size);
                }
            }
        }
        // If nothing matched, the unfiltered input list itself is returned rather than an empty
        // one.
        if (result.size() == 0) {
            return list;
        } else {
            return result;
        }
    }

    /**
     * 判断是否有前置摄像头
     */
    public static boolean hasFrontCamera() {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }

    public static Camera openDefaultCamera() {
        // The platform opens the first back-facing camera and returns null if there is none.
        return Camera.open();
    }

    /**
     * 打开前置摄像头
     *
     * @return 摄像头对象
     */
    public static Camera openFrontCamera() {
        return openCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static Camera openCameraFacing(int cameraFacing) {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraFacing) {
                return Camera.open(i);
            }
        }
        // Null when no camera has the requested facing, so openFrontCamera can return null.
        return null;
    }

    public static int getDisplayOrientation(int rotation, boolean front) {
        int frontID = -1;
        int backID = -1;
        int cameraId;
        int degrees = 0;
        int result = 90;
        int camCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // If several cameras share a facing, the last index seen is kept.
        for (int i = 0; i < camCount; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backID = i;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontID = i;
            }
        }
        if (front) {
            cameraId = frontID;
        } else {
            cameraId = backID;
        }
        // With no camera of the requested facing, the default 90 is returned.
        if (cameraId == -1) {
            return result;
        }

        Camera.getCameraInfo(cameraId, info);
        // Any other rotation value leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: sensor 270 at ROTATION_90 gives (270+90)%360 = 0, then (360-0)%360 =
            // 0.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Back example: sensor 90 at ROTATION_0 gives 90, and at ROTATION_90 gives
            // (90-90+360)%360 = 0.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

}
