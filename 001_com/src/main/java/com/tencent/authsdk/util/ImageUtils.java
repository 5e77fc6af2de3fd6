/*
 * Bitmap helpers that read the EXIF rotation by path, rotate a bitmap, decode a downsampled bitmap
 * bounded by a requested size, and write a bitmap as JPEG. decodeSampledBitmap reads only the
 * bounds first, picks one integer sample size from the larger size ratio, then decodes. With
 * reset, it rotates by EXIF and then by another 90 degrees if the result is taller than wide.
 * rotateBitmap recycles its input when it rotates, so callers must use only the returned bitmap.
 */
package com.tencent.authsdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.tencent.authsdk.config.SdkState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    /**
     * Read once when the class loads, from whatever SdkState holds at that moment.
     */
    public static Context appContext = SdkState.getAppContext();

    /**
     * 获取拍摄时照片的旋转角度
     *
     * @param imagePath 图片路径
     * @return 旋转角度
     */
    public static int getExifRotation(String imagePath) {
        // Stays 0 for an unreadable file and for orientations other than the three plain
        // rotations.
        int degree = 0;
        try {
            // 从指定路径下读取图片，并获取其EXIF信息
            ExifInterface exifInterface = new ExifInterface(imagePath);
            // 获取图片的旋转信息
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 旋转图片
     *
     * @param bitmap 原始图片
     * @param degree 旋转角度
     * @return 旋转后的图片
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degree) {
        // 如果旋转角度为0或者原图为null，则直接返回原图
        if (degree == 0 || null == bitmap) {
            return bitmap;
        }
        // Rotates about the centre; createBitmap sizes the result to the rotated bounds, so width
        // and height swap for 90 and 270.
        Matrix matrix = new Matrix();
        // 设置旋转角度
        matrix.setRotate(degree, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // 不再需要原图时，回收其占用的内存
        bitmap.recycle();
        // Only the local is cleared; the caller's own reference still points at the recycled
        // bitmap.
        bitmap = null;
        return newBitmap;
    }

    /**
     * 根据指定的图像路径和大小来获取缩略图
     * 此方法有两点好处：
     * 1. 使用较小的内存空间，第一次获取的bitmap实际上为null，只是为了读取宽度和高度，第二次读取的bitmap是根据比例压缩过的图像
     * 2. 缩略图是指定了图片的宽高
     *
     * @param path      图片路径
     * @param reqWidth  指定的宽度
     * @param reqHeight 指定的高度
     * @param reset     是否旋转修正
     * @return 缩略图，文件不存在时为null
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight, boolean reset) {
        Bitmap bitmap = null;
        File file = new File(path);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds the first decode fills only outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            BitmapFactory.decodeFile(path, options);
            // The larger ratio decides the sample size, so both sides end within the request. For
            // example, 4000x3000 asked for 1000x1000 gives ratios 3.0 and 4.0; width wins, ceil
            // gives 4, and the decode is 1000x750.
            int bmpHeight = options.outHeight;
            int bmpWidth = options.outWidth;
            // 计算出实际宽高和目标宽高的比率
            if ((float) bmpHeight / (float) reqHeight < (float) bmpWidth / (float) reqWidth) {
                options.inSampleSize = (int) Math.ceil((float) bmpWidth / (float) reqWidth);
            } else {
                options.inSampleSize = (int) Math.ceil((float) bmpHeight / (float) reqHeight);
            }
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
        }

        // A missing file or a failed decode leaves bitmap null, and then no rotation is tried.
        if (reset && bitmap != null) {
            bitmap = rotateBitmap(bitmap, getExifRotation(path));
            // 如果宽度小于高度，则旋转90度
            if (bitmap.getWidth() < bitmap.getHeight()) {
                bitmap = rotateBitmap(bitmap, 90);
            }
        }
        return bitmap;
    }

    /**
     * 获取图片缩略图
     *
     * @param path      图片路径
     * @param reqWidth  指定的宽度
     * @param reqHeight 指定的高度
     * @return 经过旋转修正的缩略图
     */
    public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight) {
        return decodeSampledBitmap(path, reqWidth, reqHeight, true);
    }

    /**
     * 保存储bitmap到指定路径下并返回该图片存储路径
     *
     * @param bitmap   图片的bitmap数据
     * @param filePath 保存图片的文件夹路径
     * @param fileName 保存的图片文件名字
     * @return 返回该图片的实际保存路径
     */

    public static String saveBitmap(Bitmap bitmap, String filePath, String fileName) {
        //保存文件
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // 生成图片路径和名称
        String imageFilePath = filePath + "/" + fileName;
        // The target is filePath, a slash and fileName, so fileName must be a bare name without
        // folders of its own.
        try (FileOutputStream fileOutputStream = new FileOutputStream(imageFilePath)) {
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            // Always JPEG at quality 100, whatever extension fileName has. The path is returned
            // even when the write threw; the file is closed then too.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 返回此图片本地的保存路径地址
        return imageFilePath;
    }
}
