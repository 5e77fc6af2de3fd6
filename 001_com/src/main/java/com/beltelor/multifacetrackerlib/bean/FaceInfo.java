package com.beltelor.multifacetrackerlib.bean;

import android.graphics.RectF;

/**
 * One tracked face: 66 points interleaved as x,y (132 floats), the three rotation angles of the
 * frame it was found in, one confidence per point, its box and its upright pose in radians.
 */
public class FaceInfo {

    public static class Euler {
        public float yaw;
        public float pitch;
    }

    public RectF rect;
    public Euler euler = new Euler();

    private float[] points = new float[0];
    private float[] rotationAngles = new float[3];
    private float[] confidance = new float[]{0f};
    private float scale;
    private boolean isPerfect;

    public RectF getRect() {
        return rect;
    }

    public void setRect(RectF rect) {
        this.rect = rect;
    }

    public float[] getPoints() {
        return points;
    }

    public void setPoints(float[] points) {
        this.points = points;
    }

    public float[] getRotationAngles() {
        return rotationAngles;
    }

    public void setRotationAngles(float[] rotationAngles) {
        this.rotationAngles = rotationAngles;
    }

    public float[] getConfidance() {
        return confidance;
    }

    public void setConfidance(float[] confidance) {
        this.confidance = confidance;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setIsPerfect(boolean isPerfect) {
        this.isPerfect = isPerfect;
    }

    /**
     * A deep copy: changing the copy's arrays, box or pose leaves this face as it is.
     */
    @Override
    public FaceInfo clone() {
        FaceInfo copy = new FaceInfo();
        copy.rect = rect == null ? null : new RectF(rect);
        copy.euler.yaw = euler.yaw;
        copy.euler.pitch = euler.pitch;
        copy.points = points == null ? null : points.clone();
        copy.rotationAngles = rotationAngles == null ? null : rotationAngles.clone();
        copy.confidance = confidance == null ? null : confidance.clone();
        copy.scale = scale;
        copy.isPerfect = isPerfect;
        return copy;
    }
}
