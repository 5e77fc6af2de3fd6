/*
 * Stand-in for the vendor's face-tracking library (com.beltelor.multifacetrackerlib, its
 * TeldaTecTrackerManager), which no served package provides. It finds one face in an NV21 frame
 * by a plain rule: read the luminance upright (the frame turned counter-clockwise by the
 * orientation given), the face box is the bounding box of pixels darker than 200 on a light
 * background, and inside it the three largest blobs darker than 60 are the eyes (upper two) and
 * the mouth (lowest); the 66 points, the pose and the box follow from those boxes. init is the
 * library's licence check and refuses every key; face finding works whether or not it passed.
 */
package com.beltelor.multifacetrackerlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.beltelor.multifacetrackerlib.bean.FaceInfo;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

public class TeldaTecTrackerManager {

    private int maxTrackers = 1;

    public TeldaTecTrackerManager(Context context) {
    }

    public TeldaTecTrackerManager setMaxTrackers(int maxTrackers) {
        this.maxTrackers = maxTrackers;
        return this;
    }

    /**
     * The licence check. This stand-in holds no licence, so no key passes it.
     */
    public boolean init(String key, String secret) {
        return false;
    }

    /**
     * At most one face (none when maxTrackers is below 1), in raw frame coordinates.
     */
    public List<FaceInfo> updateFrame(byte[] nv21, int width, int height, int orientation) {
        List<FaceInfo> faces = new ArrayList<FaceInfo>();
        if (nv21 == null || nv21.length < width * height || maxTrackers < 1) {
            return faces;
        }
        boolean turned = orientation == 90 || orientation == 270;
        int uw = turned ? height : width;
        int uh = turned ? width : height;
        // 1. the face box: pixels darker than the light background
        int l = uw, t = uh, r = -1, b = -1;
        for (int v = 0; v < uh; v++) {
            for (int u = 0; u < uw; u++) {
                if (luma(nv21, width, height, orientation, u, v) < 200) {
                    l = Math.min(l, u); r = Math.max(r, u); t = Math.min(t, v); b = Math.max(b, v);
                }
            }
        }
        if (r < 0 || r - l + 1 < uw / 6) {
            return faces;
        }
        // 2. dark blobs on a grid inside the box, 4-connected
        int step = Math.max(1, Math.min(uw, uh) / 160);
        int gw = (r - l) / step + 1, gh = (b - t) / step + 1;
        boolean[] seen = new boolean[gw * gh];
        List<int[]> blobs = new ArrayList<int[]>(); // cells, then the box in grid cells
        for (int start = 0; start < seen.length; start++) {
            if (seen[start] || !dark(nv21, width, height, orientation, l, t, step, gw, start)) {
                continue;
            }
            int[] blob = {0, gw, gh, -1, -1};
            ArrayDeque<Integer> todo = new ArrayDeque<Integer>();
            todo.add(start);
            seen[start] = true;
            while (!todo.isEmpty()) {
                int c = todo.poll(), gx = c % gw, gy = c / gw;
                blob[0]++;
                blob[1] = Math.min(blob[1], gx); blob[2] = Math.min(blob[2], gy);
                blob[3] = Math.max(blob[3], gx); blob[4] = Math.max(blob[4], gy);
                int[] next = {gx > 0 ? c - 1 : -1, gx < gw - 1 ? c + 1 : -1, gy > 0 ? c - gw : -1, gy < gh - 1 ? c + gw : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && dark(nv21, width, height, orientation, l, t, step, gw, n)) {
                        seen[n] = true;
                        todo.add(n);
                    }
                }
            }
            if (blob[0] >= 2) {
                blobs.add(blob);
            }
        }
        if (blobs.size() < 3) {
            return faces;
        }
        blobs.sort((x, y) -> y[0] - x[0]);
        // exact boxes of the three largest, top to bottom: two eyes (then left to right), the mouth
        float[][] boxes = new float[3][];
        for (int i = 0; i < 3; i++) {
            boxes[i] = exactBox(nv21, width, height, orientation, blobs.get(i), l, t, r, b, step);
        }
        Arrays.sort(boxes, (x, y) -> Float.compare(x[1] + x[3], y[1] + y[3]));
        if (boxes[0][0] > boxes[1][0]) {
            float[] swap = boxes[0]; boxes[0] = boxes[1]; boxes[1] = swap;
        }
        FaceInfo face = upright(boxes, l, t, r + 1, b + 1);
        // 4. back to raw frame coordinates
        float[] a = face.getRotationAngles();
        float yaw = a[0], pitch = a[1], roll = a[2];
        float[] turn = orientation == 90 ? new float[]{-pitch, yaw, roll + (float) (Math.PI / 2)}
                : orientation == 180 ? new float[]{-yaw, -pitch, roll + (float) Math.PI}
                : orientation == 270 ? new float[]{pitch, -yaw, roll + (float) (3 * Math.PI / 2)} : a;
        face.setRotationAngles(turn);
        face.setPoints(toRaw(face.getPoints(), orientation, width, height));
        float[] c = toRaw(new float[]{l, t, r + 1, b + 1}, orientation, width, height);
        face.setRect(new RectF(Math.min(c[0], c[2]), Math.min(c[1], c[3]), Math.max(c[0], c[2]), Math.max(c[1], c[3])));
        faces.add(face);
        return faces;
    }

    /**
     * 3. The 66 points and the pose of a face read upright; box F = (fl, ft, fr, fb), boxes = left
     * eye, right eye, mouth. Angles are set upright as (yaw, pitch, roll).
     */
    private static FaceInfo upright(float[][] boxes, float fl, float ft, float fr, float fb) {
        float[] p = new float[132];
        float[] m = boxes[2];
        float lx = (boxes[0][0] + boxes[0][2]) / 2, ly = (boxes[0][1] + boxes[0][3]) / 2;
        float rx = (boxes[1][0] + boxes[1][2]) / 2, ry = (boxes[1][1] + boxes[1][3]) / 2;
        float d = (float) Math.hypot(rx - lx, ry - ly), ux = (rx - lx) / d, uy = (ry - ly) / d;
        float fcx = (fl + fr) / 2, fw = fr - fl, eyeY = (ly + ry) / 2;
        for (int i = 0; i <= 16; i++) { // jaw: lower half-ellipse through the chin
            double a = Math.PI * i / 16;
            set(p, i, (float) (fcx - fw / 2 * Math.cos(a)), (float) (eyeY + (fb - eyeY) * Math.sin(a)));
        }
        for (int e = 0; e < 2; e++) { // brows 0.35 of the eye distance above each eye
            float ex = e == 0 ? lx : rx, ey = e == 0 ? ly : ry, ew = boxes[e][2] - boxes[e][0];
            for (int k = 0; k < 5; k++) {
                float s = (k - 2) * ew / 4;
                set(p, 17 + 5 * e + k, ex + s * ux + 0.35f * d * uy, ey + s * uy - 0.35f * d * ux);
            }
            float[] o = boxes[e];
            float w = o[2] - o[0], cy = (o[1] + o[3]) / 2;
            int i = 36 + 6 * e;
            set(p, i, o[0], cy); set(p, i + 1, o[0] + w / 3, o[1]); set(p, i + 2, o[0] + 2 * w / 3, o[1]);
            set(p, i + 3, o[2], cy); set(p, i + 4, o[0] + 2 * w / 3, o[3]); set(p, i + 5, o[0] + w / 3, o[3]);
        }
        float mx = (lx + rx) / 2, my = (ly + ry) / 2;
        float nx = (mx + (m[0] + m[2]) / 2) / 2, ny = (my + (m[1] + m[3]) / 2) / 2;
        for (int k = 0; k < 4; k++) { // nose bridge from the eye midpoint to N
            set(p, 27 + k, mx + (nx - mx) * k / 3, my + (ny - my) * k / 3);
        }
        for (int k = 0; k < 5; k++) { // nostrils just below N
            set(p, 31 + k, nx + (k - 2) * 0.1f * d * ux - 0.08f * d * uy, ny + (k - 2) * 0.1f * d * uy + 0.08f * d * ux);
        }
        float mw = m[2] - m[0], ml = m[0] - 0.075f * mw, ow = 1.15f * mw, mcy = (m[1] + m[3]) / 2;
        set(p, 48, ml, mcy);
        set(p, 54, ml + ow, mcy);
        for (int k = 1; k <= 5; k++) { // outer lips, widened 15 %
            set(p, 48 + k, ml + ow * k / 6, m[1]);
            set(p, 54 + k, ml + ow * (6 - k) / 6, m[3]);
        }
        for (int k = 1; k <= 3; k++) { // inner lips on the mouth box's edges
            set(p, 59 + k, m[0] + mw * k / 4, m[1]);
            set(p, 62 + k, m[0] + mw * (4 - k) / 4, m[3]);
        }
        FaceInfo face = new FaceInfo();
        face.euler.yaw = (float) Math.asin(clamp(2 * (nx - fcx) / fw));
        face.euler.pitch = (float) Math.asin(clamp(2 * ((ny - ft) / (fb - ft) - 0.575f)));
        face.setRotationAngles(new float[]{face.euler.yaw, face.euler.pitch, (float) Math.atan2(ry - ly, rx - lx)});
        face.setPoints(p);
        float[] conf = new float[66];
        Arrays.fill(conf, 1f);
        face.setConfidance(conf);
        face.setScale(fw);
        return face;
    }

    /**
     * The library's rule: mean confidence above minConf, |yaw| under maxYaw and |pitch| under
     * maxPitch degrees (truncated toward zero).
     */
    public boolean checkFaceInfoQuality(FaceInfo faceInfo, float minConf, int maxYaw, int maxPitch) {
        float sum = 0;
        for (float c : faceInfo.getConfidance()) {
            sum += c;
        }
        return sum / faceInfo.getConfidance().length > minConf
                && Math.abs((int) Math.toDegrees(faceInfo.euler.yaw)) < maxYaw
                && Math.abs((int) Math.toDegrees(faceInfo.euler.pitch)) < maxPitch;
    }

    /**
     * Blur score in [0, 1] of the luminance in faceRect (clamped to the bitmap): the share of
     * the edges' strength a k-tap box blur leaves, the larger of rows and columns. A sharp face
     * scores low and passes below threshold; a flat or empty region fails.
     */
    public boolean checkBlur(Bitmap bitmap, float threshold, int k, Rect faceRect) {
        if (bitmap == null || faceRect == null) {
            return false;
        }
        Rect r = new Rect(faceRect);
        if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || r.width() < 2 || r.height() < 2) {
            return false;
        }
        int w = r.width(), h = r.height();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, r.left, r.top, w, h);
        float[] y = new float[w * h];
        for (int i = 0; i < y.length; i++) {
            int c = argb[i];
            y[i] = 0.299f * ((c >> 16) & 0xff) + 0.587f * ((c >> 8) & 0xff) + 0.114f * (c & 0xff);
        }
        float score = Math.max(blurScore(y, h, w, w, 1, k), blurScore(y, w, h, 1, w, k));
        return score < threshold;
    }

    private static float blurScore(float[] y, int lines, int len, int lineStride, int step, int k) {
        double orig = 0, lost = 0;
        float[] box = new float[len];
        for (int i = 0; i < lines; i++) {
            for (int j = 0; j < len; j++) {
                float sum = 0;
                int n = 0;
                for (int q = j - k / 2; q < j - k / 2 + k; q++) {
                    if (q >= 0 && q < len) {
                        sum += y[i * lineStride + q * step];
                        n++;
                    }
                }
                box[j] = sum / n;
            }
            for (int j = 1; j < len; j++) {
                float d0 = Math.abs(y[i * lineStride + j * step] - y[i * lineStride + (j - 1) * step]);
                orig += d0;
                lost += Math.max(0, d0 - Math.abs(box[j] - box[j - 1]));
            }
        }
        return orig == 0 ? 1f : (float) (1 - lost / orig);
    }

    /**
     * Holds nothing to free: safe before init and more than once.
     */
    public void destory() {
    }

    /** Luminance at (u, v) of the frame read upright. */
    private static int luma(byte[] nv21, int w, int h, int orientation, int u, int v) {
        int x = orientation == 90 ? w - 1 - v : orientation == 180 ? w - 1 - u : orientation == 270 ? v : u;
        int y = orientation == 90 ? u : orientation == 180 ? h - 1 - v : orientation == 270 ? h - 1 - u : v;
        return nv21[y * w + x] & 0xff;
    }

    private static boolean dark(byte[] nv21, int w, int h, int orientation, int l, int t, int step, int gw, int cell) {
        return luma(nv21, w, h, orientation, l + cell % gw * step, t + cell / gw * step) < 60;
    }

    /** The pixel box {left, top, right, bottom} of a blob's dark pixels, within a cell around it. */
    private static float[] exactBox(byte[] nv21, int w, int h, int orientation, int[] blob, int l, int t, int r, int b, int step) {
        int u0 = Math.max(l, l + (blob[1] - 1) * step), u1 = Math.min(r, l + (blob[3] + 1) * step);
        int v0 = Math.max(t, t + (blob[2] - 1) * step), v1 = Math.min(b, t + (blob[4] + 1) * step);
        float[] box = {u1 + 1, v1 + 1, u0, v0};
        for (int v = v0; v <= v1; v++) {
            for (int u = u0; u <= u1; u++) {
                if (luma(nv21, w, h, orientation, u, v) < 60) {
                    box[0] = Math.min(box[0], u); box[1] = Math.min(box[1], v);
                    box[2] = Math.max(box[2], u + 1); box[3] = Math.max(box[3], v + 1);
                }
            }
        }
        return box;
    }

    /** Inverse of PointConvertUtils.getRoatePoints: upright points back to the raw frame. */
    private static float[] toRaw(float[] p, int orientation, int w, int h) {
        float[] raw = new float[p.length];
        for (int i = 0; i + 1 < p.length; i += 2) {
            float u = p[i], v = p[i + 1];
            raw[i] = orientation == 90 ? w - v : orientation == 180 ? w - u : orientation == 270 ? v : u;
            raw[i + 1] = orientation == 90 ? u : orientation == 180 ? h - v : orientation == 270 ? h - u : v;
        }
        return raw;
    }

    private static void set(float[] p, int i, float x, float y) {
        p[2 * i] = x;
        p[2 * i + 1] = y;
    }

    private static float clamp(float v) {
        return Math.max(-1f, Math.min(1f, v));
    }
}
