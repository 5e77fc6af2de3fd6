package com.beltelor.multifacetrackerlib.utils;

import android.app.Activity;
import android.graphics.RectF;
import android.view.Surface;

public class PointConvertUtils {



    public static double[] convertPoints(Activity context, double[] points, int width, int height, boolean isFlip) {
        // A null points array returns null before the display is read.
        if (points == null) return null;
        // Display rotation maps to point rotation as 0→90, 90→0, 180→270 and 270→180. Any other
        // value leaves 0.
        int displayRotation = context.getWindowManager().getDefaultDisplay().getRotation();
        int rotation = 0;
        switch (displayRotation) {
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
        // The same turn as getRoatePoints, then the mirror across the turned frame's width.
        double[] result = new double[keyPoints.length];
        int rotatedWidth = rot == 90 || rot == 270 ? height : width;
        for (int i = 0; i + 1 < keyPoints.length; i += 2) {
            double x = keyPoints[i], y = keyPoints[i + 1];
            double rx = rot == 90 ? y : rot == 180 ? width - x : rot == 270 ? height - y : x;
            result[i] = hMirror ? rotatedWidth - rx : rx;
            result[i + 1] = rot == 90 ? width - x : rot == 180 ? height - y : rot == 270 ? x : y;
        }
        return result;
    }

    /**
     * Turns interleaved x,y points counter-clockwise by rot (0, 90, 180 or 270) in a width x height
     * frame: 90 gives (y, width - x), 180 (width - x, height - y), 270 (height - y, x).
     */
    public static float[] getRoatePoints(float[] points, int rot, int width, int height) {
        float[] result = new float[points.length];
        for (int i = 0; i + 1 < points.length; i += 2) {
            float x = points[i], y = points[i + 1];
            result[i] = rot == 90 ? y : rot == 180 ? width - x : rot == 270 ? height - y : x;
            result[i + 1] = rot == 90 ? width - x : rot == 180 ? height - y : rot == 270 ? x : y;
        }
        return result;
    }

    public static float[] getFlipXPoints(float[] points, int width) {
        float[] result = points.clone();
        for (int i = 0; i < result.length; i += 2) {
            result[i] = width - result[i];
        }
        return result;
    }

    /**
     * The bounding box of the points; scale is not used.
     */
    public static RectF points2rect(float[] points, float scale) {
        RectF rect = new RectF(points[0], points[1], points[0], points[1]);
        for (int i = 2; i + 1 < points.length; i += 2) {
            rect.union(points[i], points[i + 1]);
        }
        return rect;
    }

    /**
     * The cosine of the angle at a between the rays to b and to c; 0 when b or c lies on a.
     */
    public static float angleComputation(float ax, float ay, float bx, float by, float cx, float cy) {
        double lengths = Math.hypot(bx - ax, by - ay) * Math.hypot(cx - ax, cy - ay);
        return lengths == 0 ? 0f : (float) (((bx - ax) * (cx - ax) + (by - ay) * (cy - ay)) / lengths);
    }
}
