package com.tencent.authsdk.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Turns pictures and files into the bytes and text the requests carry.
 */
public class BitmapBytes {

    /**
     * The bitmap as JPEG bytes, quality 100.
     */
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * The whole file as Base64 without line wraps.
     */
    public static String encodeFile(String path) throws IOException {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
