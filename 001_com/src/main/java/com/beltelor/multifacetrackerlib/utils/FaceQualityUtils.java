/*
 * Marks a FaceInfo as perfect when its mean landmark confidence is above 0.5, its yaw is under 30
 * degrees and its pitch is under 20 degrees, either way. Both angles are read as radians. The
 * result is written back through setIsPerfect.
 */
package com.beltelor.multifacetrackerlib.utils;

import com.beltelor.multifacetrackerlib.bean.FaceInfo;

public class FaceQualityUtils {

    public static void goodFaceQuality(com.beltelor.multifacetrackerlib.bean.FaceInfo faceInfo) {

        float[] confidences = faceInfo.getConfidance();
        float sum = 0;
        for (float confidence : confidences) {
            sum += confidence;
        }
        float avgConfidence = sum / confidences.length;
        // The int cast truncates toward zero, so a yaw of 0.52 rad (about 29.8 degrees) becomes 29
        // and still passes the under-30 test.
        int yawDegrees = (int) Math.toDegrees(faceInfo.euler.yaw);
        int pitchDegrees = (int) Math.toDegrees(faceInfo.euler.pitch);

        boolean bReallyGood = Float.compare(avgConfidence, 0.5f) > 0 &&
                Math.abs(yawDegrees) < 30 &&
                Math.abs(pitchDegrees) < 20;
        faceInfo.setIsPerfect(bReallyGood);


    }


}
