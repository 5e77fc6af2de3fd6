/*
 * Picks the AuthSDK folder on external storage when it is mounted and writable, otherwise under
 * the app's internal files dir, and builds timestamped image and video paths inside it.
 * saveBitmapToFile and createMediaFile both go through createMediaPath, which calls getAuthSdkDir,
 * so each of them may create the folder. Each returns null when the folder, path or file cannot be
 * made.
 */
package com.tencent.authsdk.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.authsdk.config.SdkState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StorageUtils {
    /**
     * 日志标签
     */
    private static final String logTag = StorageUtils.class.getName();

    /**
     * 媒体类型：图片
     */
    private static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * 媒体类型：视频
     */
    private static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * 获取AuthSDK目录
     *
     * @return 缓存路径
     */
    public static String getAuthSdkDir() {
        String authSdkPath;
        if (isExternalStorageWritable()) {
            authSdkPath = Environment.getExternalStorageDirectory().getPath() + "/AuthSDK";
        } else {
            authSdkPath = SdkState.getAppContext().getFilesDir().getAbsolutePath() + "/AuthSDK";
        }
        File directory = new File(authSdkPath);
        // mkdir, not mkdirs, creates only the AuthSDK level. If that fails, null is returned, and
        // every path builder below returns null too.
        if (!directory.exists() && !directory.mkdir()) {
            // 创建目录失败
            return null;
        }
        return directory.getAbsolutePath();
    }

    /**
     * 检查是否有外部存储，并且可写
     */
    public static boolean isExternalStorageWritable() {
        boolean state = false;
        try {
            String externalStorageState = Environment.getExternalStorageState();
            // Both the mounted state and canWrite on the root must hold; any exception leaves the
            // result false.
            state = Environment.MEDIA_MOUNTED.equals(externalStorageState) &&
                    Environment.getExternalStorageDirectory().canWrite();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            return state;
        }
    }

    /**
     * 保存图片Bitmap至本地
     * @param bitmap 图片Bitmap
     * @return 返回保存路径
     */
    public static String saveBitmapToFile(Bitmap bitmap) {
        //创建媒体文件路径
        String filePath = createMediaPath(MEDIA_TYPE_IMAGE);
        if (filePath == null) {
            return null;
        }
        // The file is closed also when a write throws.
        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Null signals a failed write, though a partial file may remain at that path.
            filePath = null;
        }
        return filePath;
    }

    /**
     * 创建媒体文件
     *
     * @param type 媒体类型
     * @return 文件File
     */
    public static File createMediaFile(int type) {
        String mediaPath = createMediaPath(type);
        if (mediaPath != null) {
            File mediaFile = new File(mediaPath);
            // An existing file at the path, such as one named in the same second, is returned as
            // is rather than replaced.
            if (!mediaFile.exists()) {
                try {
                    mediaFile.createNewFile();
                    if (mediaFile.exists()) {
                        return mediaFile;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return mediaFile;
            }
        }
        return null;
    }

    /**
     * 创建媒体文件的路径
     *
     * @param type 媒体类型
     * @return 媒体文件的路径
     */
    public static String createMediaPath(int type) {
        String subPath = getAuthSdkDir();
        if (subPath == null) {
            Log.d(logTag, "init path fail ");
            return null;
        }
        // Names carry the time only to the second, so two calls in the same second give the same
        // path. For example, an image at 14:05:09 becomes IMG_<yyyyMMdd>_140509.jpg inside the
        // AuthSDK folder.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        String fileName = format.format(new Date());
        String path = "";
        switch (type) {
            case MEDIA_TYPE_IMAGE:
                // 图片
                path = subPath + File.separator + "IMG_" + fileName +  ".jpg";
                break;
            case MEDIA_TYPE_VIDEO:
                // 视频
                path = subPath + File.separator + "VID_" + fileName + ".mp4";
                break;
            default:
                // Any type other than image or video gives null.
                return null;
        }
        return path;
    }

    /**
     * 删除该文件
     * @param path 该媒体文件的路径
     */
    public static void deleteFile(String path) {
        try {
            // Null or empty paths and missing files are ignored, and the result of delete is not
            // checked.
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
