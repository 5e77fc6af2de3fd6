/*
 * Maps detected faces into a rotated and optionally mirrored frame and returns new FaceInfo clones
 * in input order. Each face's landmark points and bounding rect go through
 * PointConvertUtils.getRoatePoints, then an X flip when isLeft is set. A missing rect is rebuilt
 * from the already transformed points. The rotation angles are then swapped, sign-adjusted and
 * shifted by the rotation so they match the new orientation.
 */
package com.teldatec.sdk.actionlive.rotation;

import android.graphics.Point;
import android.graphics.RectF;

import com.beltelor.multifacetrackerlib.bean.FaceInfo;
import com.beltelor.multifacetrackerlib.utils.PointConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class FaceRotator {
    /**
     * A null list yields an empty list. Rotation is in degrees; a value other than 0, 90, 180 or
     * 270 keeps both signs positive but still shifts the third angle.
     */
    public static List<FaceInfo> rotateFaces(int rotation, List<FaceInfo> faceInfos, int requestWidth, int requestHeight, boolean isLeft) {
        List<FaceInfo> results = new ArrayList<FaceInfo>();
        if (faceInfos == null) {
            return results;
        }
        final boolean rotated = rotation == 90 || rotation == 270;
        for (int i = 0; i < faceInfos.size(); i++) {
            FaceInfo faceInfo = faceInfos.get(i);
            FaceInfo resultFace = faceInfo.clone();
            // Points
            float[] points = faceInfo.getPoints();
            if (points != null) {
                points = PointConvertUtils.getRoatePoints(points, rotation, requestWidth, requestHeight);
                if (isLeft) {
                    // After a 90 or 270 degree turn the frame's width is the original height, so
                    // the flip uses requestHeight as its extent.
                    points = PointConvertUtils.getFlipXPoints(points, rotated ? requestHeight : requestWidth);
                }
                resultFace.setPoints(points);
            }
            // Rect
            if (faceInfo.getRect() == null) {
                // create rect from points
                resultFace.setRect(PointConvertUtils.points2rect(resultFace.getPoints(), faceInfo.getScale()));
            } else {
                RectF rect = faceInfo.getRect();
                float[] rectValue = PointConvertUtils.getRoatePoints(new float[]{
                        rect.left, rect.top,
                        rect.right, rect.bottom
                }, rotation, requestWidth, requestHeight);
                if (isLeft) {
                    rectValue = PointConvertUtils.getFlipXPoints(rectValue, rotated ? requestHeight : requestWidth);
                }
                // Rotating or flipping can swap which corner holds the smaller values, so min and
                // max rebuild a well-ordered rect.
                rect = new RectF(Math.min(rectValue[0], rectValue[2]),
                        Math.min(rectValue[1], rectValue[3]),
                        Math.max(rectValue[0], rectValue[2]),
                        Math.max(rectValue[1], rectValue[3]));
                resultFace.setRect(rect);
            }

            // Rotate angles
            float[] rotationAngles = resultFace.getRotationAngles();
            if (rotationAngles != null) {
                if (rotated) {
                    // A quarter turn exchanges the roles of the first two angles.
                    float temp = rotationAngles[0];
                    rotationAngles[0] = rotationAngles[1];
                    rotationAngles[1] = temp;
                }
                android.graphics.Point sign = new android.graphics.Point(1, 1);
                switch (rotation) {
                    case 0:
                        break;


                    case 90:
                        sign.y = -1;
                        break;
                    case 180:
                        sign.x = -1;
                        sign.y = -1;
                        break;
                    case 270:
                        sign.x = -1;
                        break;
                }
                rotationAngles[0] *= sign.x;
                rotationAngles[1] *= sign.y;
                // Example: rotation 270 with a roll of 0 gives about -4.712, which is below -PI,
                // so the loop below adds 2*PI to reach about 1.571.
                rotationAngles[2] = rotationAngles[2] - (float) Math.toRadians(rotation);
                // Normalize the roll angle into [-PI, PI]
                while (Double.compare(rotationAngles[2], -1 * Math.PI) < 0) {
                    rotationAngles[2] += 2 * Math.PI;
                }
                while (Double.compare(rotationAngles[2], Math.PI) > 0) {
                    rotationAngles[2] -= 2 * Math.PI;
                }
            }
            results.add(resultFace);
        }
        return results;
    }
}
