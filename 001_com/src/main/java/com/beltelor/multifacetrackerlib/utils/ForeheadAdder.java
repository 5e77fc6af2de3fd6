/*
 * Extends a 66-point landmark array of interleaved x,y values to 99 points. It places 13 forehead
 * points at positions 86 to 98, each offset from an eyebrow or jaw point along the vector from
 * point 30 to point 27. One addForehead overload builds a new array on each call. The other keeps
 * per-face state in static arrays indexed by num (0 to 4), holds back some landmark ranges based
 * on how far they moved since the last call, and returns a buffer that the next call with the same
 * num overwrites. checkBlink tests eye-corner angles, and switchPoints renumbers a mirrored shape
 * in place.
 */
package com.beltelor.multifacetrackerlib.utils;

public class ForeheadAdder {

    /**
     * This is compared against a cosine, so values above 0.85 mean an eye-corner angle below about
     * 31.8 degrees.
     */
    private static final float CLOSE_THRESHOLD = 0.85f;

    /**
     * Per face, the last three 4-bit motion codes of points 37 and 40, with the newest at [0]; a
     * num of 5 or more throws ArrayIndexOutOfBoundsException.
     */
    private static int[][] lastDirection = new int[5][3];
    /**
     * Per face, the previous call's coordinates of points 51, 57, 37 and 40, in that order. Every
     * entry starts at zero.
     */
    private static float[][] trackedShape = new float[5][8];
    /**
     * Per-face 99-point output buffer that is reused and returned, so points held back from
     * updating keep their older values.
     */
    private static float[][] outputShape = new float[5][198];



    /**
     * Scratch storage for the pair swap; it is static, so all callers share it.
     */
    private static float tempX = 0;
    private static float tempY = 0;
    /**
     * 在原本的特徵點後添加額頭點的計算
     * shape：原本66個特徵點
     * 回傳：添加額頭點後共99點的向量
     */
    public static float[] addForehead(float[] shape) {
        // Only points 0 to 65 and 86 to 98 are written, so points 66 to 85 stay zero.
        float[] shapeWithForehead = new float[99 * 2];
        for (int j = 0; j < 66 * 2; ++j)
            shapeWithForehead[j] = shape[j];
        // Example: with point 27 at (100, 80) and point 30 at (100, 120), the direction is (0,
        // -40), so point 86 lands 18 units above point 17 (0.45 of 40).
        float directionX = getX(shape, 27) - getX(shape, 30);
        float directionY = getY(shape, 27) - getY(shape, 30);

        set(shapeWithForehead, 86 + 0, (float) ((getX(shape, 17)) + 0.45 * directionX), (float) (getY(shape, 17) + 0.45 * directionY));
        set(shapeWithForehead, 86 + 1, (float) ((getX(shape, 17 + 1)) + 0.35 * directionX), (float) (getY(shape, 18) + 0.35 * directionY));
        set(shapeWithForehead, 86 + 2, (float) ((getX(shape, 17 + 2)) + 0.45 * directionX), (float) (getY(shape, 19) + 0.45 * directionY));
        set(shapeWithForehead, 86 + 3, (float) ((getX(shape, 17 + 3)) + 0.5 * directionX), (float) (getY(shape, 20) + 0.5 * directionY));
        set(shapeWithForehead, 86 + 4, (float) ((getX(shape, 17 + 4)) + 0.6 * directionX), (float) (getY(shape, 21) + 0.6 * directionY));
        set(shapeWithForehead, 86 + 5, (float) ((getX(shape, 17 + 4) + getX(shape, 17 + 5)) / 2.0f + 0.6 * directionX), (float) ((getY(shape, 17 + 4) + getY(shape, 17 + 5)) / 2.0f + 0.6 * directionY));
        set(shapeWithForehead, 86 + 6, (float) ((getX(shape, 17 + 5)) + 0.6 * directionX), (float) (getY(shape, 22) + 0.6 * directionY));
        set(shapeWithForehead, 86 + 7, (float) ((getX(shape, 17 + 6)) + 0.5 * directionX), (float) (getY(shape, 23) + 0.5 * directionY));
        set(shapeWithForehead, 86 + 8, (float) ((getX(shape, 17 + 7)) + 0.45 * directionX), (float) (getY(shape, 24) + 0.45 * directionY));
        set(shapeWithForehead, 86 + 9, (float) ((getX(shape, 17 + 8)) + 0.35 * directionX), (float) (getY(shape, 25) + 0.35 * directionY));
        set(shapeWithForehead, 86 + 10, (float) ((getX(shape, 17 + 9)) + 0.45 * directionX), (float) (getY(shape, 26) + 0.45 * directionY));
        set(shapeWithForehead, 86 + 11, (float) ((getX(shapeWithForehead, 0) + getX(shapeWithForehead, 86 + 0)) / 2.0f + 0.2 * directionX), (float) ((getY(shapeWithForehead, 0) + getY(shapeWithForehead, 86 + 0)) / 2.0f + 0.2 * directionY));
        set(shapeWithForehead, 86 + 12, (float) ((getX(shapeWithForehead, 16) + getX(shapeWithForehead, 86 + 10)) / 2.0f + 0.2 * directionX), (float) ((getY(shapeWithForehead, 16) + getY(shapeWithForehead, 86 + 10)) / 2.0f + 0.2 * directionY));
        return shapeWithForehead;
    }

    /**
     * scale is compared with squared distances, so it is in squared coordinate units. num selects
     * which of the 5 static state slots is read and written.
     */
    public static float[] addForehead(float[] shape, float scale, int num) {


        // Stays true, so that points 36 to 47 are copied, unless the motion test below runs and
        // finds a change in direction.
        boolean updateEyes = true;
        // Squared movement of point 51 since the last call for this num. On the first call the
        // stored values are zero, so the distance is usually large.
        float dst0 = (trackedShape[num][0] - shape[102]) * (trackedShape[num][0] - shape[102]) + (trackedShape[num][1] - shape[103]) * (trackedShape[num][1] - shape[103]);
        float dst1 = (trackedShape[num][2] - shape[114]) * (trackedShape[num][2] - shape[114]) + (trackedShape[num][3] - shape[115]) * (trackedShape[num][3] - shape[115]);
        // Points 48 to 65 are copied only when either movement falls outside the band (scale/30,
        // scale/2). Example: with scale 600 the band is (20, 300), so a 10-unit move (squared 100)
        // keeps the previous values.
        if (!(dst0 > scale / 30.0f && dst1 > scale / 30.0f && dst0 < scale / 2.0f && dst1 < scale / 2.0f)) {
            for (int j = 16 * 6; j < 66 * 2; ++j)
                outputShape[num][j] = shape[j];
        }
        // Squared movement of points 37 and 40, tested against a wider band with an upper limit of
        // scale/1.5.
        float dst2 = (trackedShape[num][4] - shape[37 * 2 + 0]) * (trackedShape[num][4] - shape[37 * 2 + 0]) + (trackedShape[num][5] - shape[37 * 2 + 1]) * (trackedShape[num][5] - shape[37 * 2 + 1]);
        float dst3 = (trackedShape[num][6] - shape[40 * 2 + 0]) * (trackedShape[num][6] - shape[40 * 2 + 0]) + (trackedShape[num][7] - shape[40 * 2 + 1]) * (trackedShape[num][7] - shape[40 * 2 + 1]);
        if (dst2 > scale / 30.0f && dst3 > scale / 30.0f && dst2 < scale / 1.5 && dst3 < scale / 1.5) {
            // Each bit marks a decrease: 1 for point 37's x, 2 for its y, 4 for point 40's x and 8
            // for its y. A move left and up by both points gives 15.
            int direction = 0;
            if (trackedShape[num][4] - shape[37 * 2 + 0] > 0) direction += 1;
            if (trackedShape[num][5] - shape[37 * 2 + 1] > 0) direction += 2;
            if (trackedShape[num][6] - shape[40 * 2 + 0] > 0) direction += 4;
            if (trackedShape[num][7] - shape[40 * 2 + 1] > 0) direction += 8;
            // updateEyes stays true only if this code equals all three stored codes. When the eye
            // points move outside the band, updateEyes keeps its default of true.
            updateEyes = (lastDirection[num][0] == direction) && (lastDirection[num][1] == direction) && (lastDirection[num][2] == direction);
            // This shift runs after the comparison, so the current code is checked against the
            // three earlier codes, and the oldest code is then dropped.
            lastDirection[num][2] = lastDirection[num][1];
            lastDirection[num][1] = lastDirection[num][0];
            lastDirection[num][0] = direction;
        }
        // Copies indices 72 to 95, which are points 36 to 47.
        if (updateEyes) {
            for (int j = 18 * 4; j < 18 * 4 + 12 * 2; ++j)
                outputShape[num][j] = shape[j];
        }
        // Saves the current positions whatever the outcome above, so the next call measures
        // movement from this frame.
        trackedShape[num][0] = shape[102];
        trackedShape[num][1] = shape[103];
        trackedShape[num][2] = shape[114];
        trackedShape[num][3] = shape[115];

        trackedShape[num][4] = shape[37 * 2 + 0];
        trackedShape[num][5] = shape[37 * 2 + 1];
        trackedShape[num][6] = shape[40 * 2 + 0];
        trackedShape[num][7] = shape[40 * 2 + 1];
        // Points 0 to 35 are always copied without any filtering.
        for (int j = 0; j < 36 * 2; ++j)
            outputShape[num][j] = shape[j];

        // Uses the same forehead formula as the first overload. Point 97 reads output points 0 and
        // 86, and point 98 reads output points 16 and 96, so both must be computed after those
        // points are written.
        float directionX = getX(shape, 27) - getX(shape, 30);
        float directionY = getY(shape, 27) - getY(shape, 30);


        set(outputShape[num], 86 + 0, (float) ((getX(shape, 17)) + 0.45 * directionX), (float) (getY(shape, 17) + 0.45 * directionY));
        set(outputShape[num], 86 + 1, (float) ((getX(shape, 17 + 1)) + 0.35 * directionX), (float) (getY(shape, 18) + 0.35 * directionY));
        set(outputShape[num], 86 + 2, (float) ((getX(shape, 17 + 2)) + 0.45 * directionX), (float) (getY(shape, 19) + 0.45 * directionY));
        set(outputShape[num], 86 + 3, (float) ((getX(shape, 17 + 3)) + 0.5 * directionX), (float) (getY(shape, 20) + 0.5 * directionY));
        set(outputShape[num], 86 + 4, (float) ((getX(shape, 17 + 4)) + 0.6 * directionX), (float) (getY(shape, 21) + 0.6 * directionY));
        set(outputShape[num], 86 + 5, (float) ((getX(shape, 17 + 4) + getX(shape, 17 + 5)) / 2.0f + 0.6 * directionX), (float) ((getY(shape, 17 + 4) + getY(shape, 17 + 5)) / 2.0f + 0.6 * directionY));
        set(outputShape[num], 86 + 6, (float) ((getX(shape, 17 + 5)) + 0.6 * directionX), (float) (getY(shape, 22) + 0.6 * directionY));
        set(outputShape[num], 86 + 7, (float) ((getX(shape, 17 + 6)) + 0.5 * directionX), (float) (getY(shape, 23) + 0.5 * directionY));
        set(outputShape[num], 86 + 8, (float) ((getX(shape, 17 + 7)) + 0.45 * directionX), (float) (getY(shape, 24) + 0.45 * directionY));
        set(outputShape[num], 86 + 9, (float) ((getX(shape, 17 + 8)) + 0.35 * directionX), (float) (getY(shape, 25) + 0.35 * directionY));
        set(outputShape[num], 86 + 10, (float) ((getX(shape, 17 + 9)) + 0.45 * directionX), (float) (getY(shape, 26) + 0.45 * directionY));
        set(outputShape[num], 86 + 11, (float) ((getX(outputShape[num], 0) + getX(outputShape[num], 86)) / 2.0f + 0.2 * directionX), (float) ((getY(outputShape[num], 0) + getY(outputShape[num], 86)) / 2.0f + 0.2 * directionY));
        set(outputShape[num], 86 + 12, (float) ((getX(outputShape[num], 16) + getX(outputShape[num], 86 + 10)) / 2.0f + 0.2 * directionX), (float) ((getY(outputShape[num], 16) + getY(outputShape[num], 86 + 10)) / 2.0f + 0.2 * directionY));

        // Callers must copy the result before the next call with the same num, because that call
        // overwrites this buffer.
        return outputShape[num];
    }

    /**
     * Point p is stored at indices 2p and 2p+1.
     */
    private static float getX(float[] shapeWithForehead, int position) {
        return shapeWithForehead[position * 2];
    }

    private static float getY(float[] shapeWithForehead, int position) {
        return shapeWithForehead[position * 2 + 1];
    }

    private static void set(float[] shapeWithForehead, int position, float x, float y) {
        shapeWithForehead[position * 2] = x;
        shapeWithForehead[position * 2 + 1] = y;
    }

    /**
     * Returns true as soon as any non-null shape has all four corner cosines above the threshold.
     * It returns false for a null array or when every entry is null. Each shape needs at least 48
     * points.
     */
    public static boolean checkBlink(float[][] shape) {
        if (shape == null)
            return false;

        for (int i = 0; i < shape.length; ++i) {
            if (shape[i] == null)
                continue;

            // The angles are measured at corners 36, 39, 42 and 45, between the neighbouring upper
            // and lower eye points. A cosine of 0.9 is about a 25.8-degree opening.
            float eyeAngle1 = PointConvertUtils.angleComputation(getX(shape[i], 36), getY(shape[i], 36), getX(shape[i], 37), getY(shape[i], 37), getX(shape[i], 41), getY(shape[i], 41));
            float eyeAngle2 = PointConvertUtils.angleComputation(getX(shape[i], 39), getY(shape[i], 39), getX(shape[i], 38), getY(shape[i], 38), getX(shape[i], 40), getY(shape[i], 40));
            float eyeAngle3 = PointConvertUtils.angleComputation(getX(shape[i], 42), getY(shape[i], 42), getX(shape[i], 43), getY(shape[i], 43), getX(shape[i], 47), getY(shape[i], 47));
            float eyeAngle4 = PointConvertUtils.angleComputation(getX(shape[i], 45), getY(shape[i], 45), getX(shape[i], 44), getY(shape[i], 44), getX(shape[i], 46), getY(shape[i], 46));

            if (eyeAngle1 > CLOSE_THRESHOLD && eyeAngle2 > CLOSE_THRESHOLD && eyeAngle3 > CLOSE_THRESHOLD && eyeAngle4 > CLOSE_THRESHOLD) return true;
        }
        return false;
    }

    /**
     * Swaps left and right landmark numbers in place for a horizontally mirrored 66-point shape,
     * and leaves arrays shorter than 132 unchanged. The pairs do not overlap, so calling it twice
     * restores the input, and points 8, 27 to 30, 33, 51, 57, 61 and 64 are not moved.
     */
    public static void switchPoints(float[] shape) {
        if (shape.length < 66 * 2)return;
        // The pairs run from 0 with 16 up to 7 with 9, which leaves point 8 in place.
        for (int i = 0; i < 8; ++i) {
            switchPoints(shape, i, 16 - i);
        }
        for (int i = 17; i < 22; ++i) {
            switchPoints(shape, i, 43 - i);
        }
        switchPoints(shape, 31, 35);
        switchPoints(shape, 32, 34);
        // The pairs are 36 with 45 through 39 with 42, and the next two lines pair the remaining
        // eye points.
        for (int i = 36; i < 40; ++i) {
            switchPoints(shape, i, 81 - i);
        }
        switchPoints(shape, 40, 47);
        switchPoints(shape, 41, 46);
        // The pairs are 48 with 54, 49 with 53 and 50 with 52, which leaves point 51 in place.
        for (int i = 48; i < 51; ++i) {
            switchPoints(shape, i, 102 - i);
        }
        switchPoints(shape, 55, 59);
        switchPoints(shape, 56, 58);
        switchPoints(shape, 60, 62);
        switchPoints(shape, 63, 65);
    }

    /**
     * Goes through the shared static temps rather than locals.
     */
    private static void switchPoints(float[] arr, int first, int second) {

        tempX = arr[first * 2 + 0];
        tempY = arr[first * 2 + 1];
        arr[first * 2 + 0] = arr[second * 2 + 0];
        arr[first * 2 + 1] = arr[second * 2 + 1];
        arr[second * 2 + 0] = tempX;
        arr[second * 2 + 1] = tempY;

    }
}
