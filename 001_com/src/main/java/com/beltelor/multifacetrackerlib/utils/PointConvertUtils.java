package com.beltelor.multifacetrackerlib.utils;

import android.app.Activity;
import android.view.Surface;

public class PointConvertUtils {



    public static double[] convertPoints(Activity context, double[] points, int width, int height, boolean isFlip) {
        // A null points array returns null before the display is read.
        if (points == null) return null;
        // Display rotation maps to point rotation as 0→90, 90→0, 180→270 and 270→180. Any other
        // value leaves 0.
        int keyBoardRotation = context.getWindowManager().getDefaultDisplay().getRotation();
        int rotation = 0;
        switch (keyBoardRotation) {
            case Surface.ROTATION_0:
                rotation = 90;
                break;
            case Surface.ROTATION_90:
                rotation = 0;
                break;
            case Surface.ROTATION_180:
                rotation = 270;
                break;
            case Surface.ROTATION_270:
                rotation = 180;
                break;
        }
        return convertFaceInfo(rotation, points, width, height, isFlip);
    }

    public static double[] convertFaceInfo(int rot, double[] keyPoints, int width, int height, boolean hMirror) {


        return null;
    }
}
