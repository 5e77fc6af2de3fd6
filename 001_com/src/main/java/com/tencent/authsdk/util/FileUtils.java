/*
 * File helpers for quiet closing, reading the EXIF rotation of a photo file, turning a picture Uri
 * into a File, and running a task on a background thread behind a progress dialog. getFileFromUri
 * maps file URIs directly and asks the content resolver for a stored path on content URIs. It
 * copies the content into the app cache when the query rejects its arguments. runWithProgress
 * shows the dialog, then hands a ProgressTask to a new thread; the task posts the dismissal back
 * through the given Handler and hides or reshows the dialog as the activity stops and starts.
 */
package com.tencent.authsdk.util;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tencent.authsdk.activity.LifecycleActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件操作工具
 */
public class FileUtils {

    /**
     * 安静关闭，不抛出异常
     *
     * @param closeable 关闭对象
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // Any Throwable from close is swallowed, not only IOException, so a close failure in a
        // cleanup path never replaces the main result.
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }

    }

    /**
     * 获取 Exif 中的旋转角度
     *
     * @param photoFile 图片文件
     * @return 图片的角度
     */
    public static int getExifRotation(File photoFile) {
        // Yields 0 for a null file, an unreadable file, and any orientation besides the three
        // plain rotations, including mirrored or transposed values.
        try {
            if (photoFile == null) {
                return 0;
            }


            ExifInterface exifInterface = new ExifInterface(photoFile.getAbsolutePath());
            switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获取文件
     *
     * @param context     上下文
     * @param contentUri  uri
     * @param resolver    内容解析器
     * @return file
     */
    @Nullable
    public static File getFileFromUri(Context context, ContentResolver resolver, Uri contentUri) {
        // Returns null for a null Uri, for schemes other than file and content, when the query
        // yields no row, no matching column or an empty value, and on SecurityException.
        if (contentUri == null) {
            return null;
        }
        if ("file".equals(contentUri.getScheme())) {
            return new File(contentUri.getPath());
        }
        if ("content".equals(contentUri.getScheme())){
            String[] columns = new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME};
            Cursor cursor = null;
            try {
                cursor = resolver.query(contentUri, columns, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex;
                    // For URIs with this prefix the display-name column is read instead of the
                    // data column, so the File may be built from a bare name rather than a full
                    // path.
                    if (contentUri.toString().startsWith("content://com.google.android.gallery3d")) {
                        columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                    } else {
                        columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    }
                    if (columnIndex != -1) {
                        String picturePath = cursor.getString(columnIndex);
                        if (!TextUtils.isEmpty(picturePath)) {
                            return new File(picturePath);
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                // A query rejected with IllegalArgumentException falls back to a cache copy; the
                // copy runs before the finally block closes the cursor.
                return copyUriToCache(context, resolver, contentUri);
            } catch (SecurityException e) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    private static String createTempPath(Context context) throws IOException {
        File cacheFolder = context.getCacheDir();
        // The suffix has no dot, so names look like image1234567tmp. Each call creates a new empty
        // file with a unique name in the cache dir.
        File tempImageFile = File.createTempFile("image", "tmp", cacheFolder);
        return tempImageFile.getAbsolutePath();
    }
    /**
     * Copies the Uri's bytes in 4096-byte chunks into a new cache file and returns it, or returns
     * null on IOException.
     */
    @Nullable
    private static File copyUriToCache(Context context, ContentResolver resolver, Uri imageUri) {
        if (imageUri == null) {
            return null;
        }
        FileDescriptor fileDescriptor = null;
        ParcelFileDescriptor parcelDescriptor = null;

        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            parcelDescriptor = resolver.openFileDescriptor(imageUri, "r");
            fileDescriptor = parcelDescriptor.getFileDescriptor();
            inputStream = new FileInputStream(fileDescriptor);

            // The temp file is created only after the source has opened, so a Uri that cannot be
            // opened leaves no empty file behind.
            String tempPath = createTempPath(context);
            outputStream = new FileOutputStream(tempPath);

            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            return new File(tempPath);
        } catch (IOException e) {
            return null;
        } finally {
            // Both streams and the descriptor are closed whether or not the copy finished.
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            closeQuietly(parcelDescriptor);
        }

    }

    /**
     * 显示进度弹框，在后台线程运行任务，任务结束后关闭弹框
     * @param activity 显示弹框的Activity
     * @param title 标题
     * @param desc  描述
     * @param runnable 运行的函数
     * @param main  主线程的Handler
     */
    public static void runWithProgress(final LifecycleActivity activity, String title, String desc,
                                       Runnable runnable, Handler main) {
        // The dialog is indeterminate and not cancelable, and it is shown before the thread
        // starts, so it stays on screen for the whole run.
        final ProgressDialog dialog = ProgressDialog.show(activity, title, desc, true, false);
        // The task runs on its own thread, not the Handler's, so it must not touch views directly.
        new Thread(new ProgressTask(activity, runnable, dialog, main)).start();
    }

    /**
     * Acts as both lifecycle listener and thread body. It registers with the activity in its
     * constructor and unregisters when the dismiss runnable executes.
     */
    private static class ProgressTask extends LifecycleActivity.LifecycleAdapter
            implements Runnable {
        private final LifecycleActivity activity;

        private final ProgressDialog dialog;

        private final Runnable task;

        private final Handler handler;

        /**
         * Runs on the Handler's thread after the task, or directly from onActivityDestroyed;
         * dismiss is skipped when the dialog has no window.
         */
        private final Runnable dismissRunnable = new Runnable() {
            @Override
            public void run() {
                activity.removeListener(ProgressTask.this);
                if (dialog.getWindow() != null) {
                    dialog.dismiss();
                }
            }
        };

        public ProgressTask(LifecycleActivity activity, Runnable task, ProgressDialog dialog, Handler handler) {
            this.activity = activity;
            this.dialog = dialog;
            this.task = task;
            this.activity.addListener(this);
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                this.task.run();
            } finally {
                // Posted in finally, so the dialog is dismissed even when the task throws.
                this.handler.post(dismissRunnable);
            }
        }

        @Override
        public void onActivityStarted(LifecycleActivity activity) {
            this.dialog.show();
        }

        @Override
        public void onActivityDestroyed(LifecycleActivity activity) {
            // Dismisses now and drops any posted copy that has not yet run.
            this.dismissRunnable.run();
            this.handler.removeCallbacks(dismissRunnable);

        }

        @Override
        public void onActivityStopped(LifecycleActivity activity) {
            // hide keeps the dialog, so onActivityStarted can show it again.
            this.dialog.hide();
        }
    }
}
