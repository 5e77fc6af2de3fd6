package com.telsavo.testing;

import android.graphics.Rect;

import java.util.Arrays;

/**
 * NV21 preview frames for tests: a light background (Y 230) holding a plain face the tracker
 * stand-in finds, a box (Y 150) with two dark eye blobs and a dark mouth blob (Y 20). The face is
 * painted upright in the frame turned counter-clockwise by orientation (the turn FaceRotator
 * applies; pass the camera's display orientation), so the stand-in reads it upright.
 *
 * Upright, in a W' x H' view (W' = h, H' = w at 90 or 270) with S = min(W', H'): the box is
 * fw = 0.4 S wide, fh = 0.5 S high, centred. NEUTRAL blobs (x in fw, y in fh from the box's
 * top left, sizes in fw): eyes centred at x 0.3 and 0.7, y 0.38, 0.16 x 0.07; mouth at x 0.5,
 * y 0.72, 0.4 x 0.05. At 640x480 and 90 or 270 the box is x 144..336, y 200..440 of 480x640.
 *
 * Poses are named by the LivenessType the native analysis reports for them after NEUTRAL:
 * TURN_LEFT moves the blobs toward +x (nose right of the face's centre, yawR > +0.25:
 * HeadTurnLeft), TURN_RIGHT toward -x; TILT_RIGHT lowers the right-hand eye (roll > +20 degrees:
 * HeadTurnRightRoll), TILT_LEFT the left-hand one; NOD_DOWN moves the blobs down 0.22 fh (a Nod
 * once NEUTRAL follows); MOUTH_OPEN makes the mouth 0.25 fw high; EYES_CLOSED makes the eyes thin
 * lines (a Blink when NEUTRAL follows within 14 frames, EyeClose after 15).
 */
public final class FaceFrames {

    public enum Pose { NEUTRAL, TURN_LEFT, TURN_RIGHT, MOUTH_OPEN, TILT_LEFT, TILT_RIGHT, NOD_DOWN, EYES_CLOSED }

    private FaceFrames() {
    }

    public static byte[] blank(int w, int h) {
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, 0, w * h, (byte) 230);
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        return frame;
    }

    /** The painted face box in raw frame coordinates, as the stand-in reports it. */
    public static Rect box(int w, int h, int orientation) {
        int[] f = uprightBox(w, h, orientation);
        int l = f[0], t = f[1], r = f[0] + f[2], b = f[1] + f[3];
        switch (orientation) {
            case 90: return new Rect(w - b, l, w - t, r);
            case 180: return new Rect(w - r, h - b, w - l, h - t);
            case 270: return new Rect(t, h - r, b, h - l);
            default: return new Rect(l, t, r, b);
        }
    }

    public static byte[] face(int w, int h, int orientation, Pose pose) {
        boolean turned = orientation == 90 || orientation == 270;
        int uw = turned ? h : w, uh = turned ? w : h;
        int[] f = uprightBox(w, h, orientation);
        float fw = f[2], fh = f[3];
        byte[] up = new byte[uw * uh];
        Arrays.fill(up, (byte) 230);
        paint(up, uw, f[0] + fw / 2, f[1] + fh / 2, fw, fh, 150);
        boolean turn = pose == Pose.TURN_LEFT || pose == Pose.TURN_RIGHT;
        float shift = pose == Pose.TURN_LEFT ? 1 : pose == Pose.TURN_RIGHT ? -1 : 0;
        float eyeX = 0.5f + 0.22f * shift, gap = turn ? 0.15f : 0.2f;
        float eyeY = f[1] + (0.38f + (pose == Pose.NOD_DOWN ? 0.22f : 0)) * fh;
        float eyeH = pose == Pose.EYES_CLOSED ? Math.max(2, f[2] / 40) : 0.07f * fw;
        float tilt = 0.2f * fw;
        paint(up, uw, f[0] + (eyeX - gap) * fw, eyeY + (pose == Pose.TILT_LEFT ? tilt : 0), 0.16f * fw, eyeH, 20);
        paint(up, uw, f[0] + (eyeX + gap) * fw, eyeY + (pose == Pose.TILT_RIGHT ? tilt : 0), 0.16f * fw, eyeH, 20);
        paint(up, uw, f[0] + (0.5f + 0.38f * shift) * fw, eyeY + 0.34f * fh, (turn ? 0.2f : 0.4f) * fw,
                (pose == Pose.MOUTH_OPEN ? 0.25f : 0.05f) * fw, 20);
        byte[] frame = blank(w, h);
        for (int v = 0; v < uh; v++) {
            for (int u = 0; u < uw; u++) {
                int x = orientation == 90 ? w - 1 - v : orientation == 180 ? w - 1 - u : orientation == 270 ? v : u;
                int y = orientation == 90 ? u : orientation == 180 ? h - 1 - v : orientation == 270 ? h - 1 - u : v;
                frame[y * w + x] = up[v * uw + u];
            }
        }
        return frame;
    }

    /** {left, top, width, height} of the box in the upright view. */
    private static int[] uprightBox(int w, int h, int orientation) {
        boolean turned = orientation == 90 || orientation == 270;
        int uw = turned ? h : w, uh = turned ? w : h, s = Math.min(uw, uh);
        int fw = Math.round(0.4f * s), fh = Math.round(0.5f * s);
        return new int[]{(uw - fw) / 2, (uh - fh) / 2, fw, fh};
    }

    private static void paint(byte[] up, int uw, float cx, float cy, float bw, float bh, int y) {
        int x0 = Math.round(cx - bw / 2), y0 = Math.round(cy - bh / 2);
        for (int v = y0; v < y0 + Math.round(bh); v++) {
            Arrays.fill(up, v * uw + x0, v * uw + x0 + Math.round(bw), (byte) y);
        }
    }
}
