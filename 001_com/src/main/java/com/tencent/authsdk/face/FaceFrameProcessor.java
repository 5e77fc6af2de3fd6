package com.tencent.authsdk.face;

import android.hardware.Camera;

/**
 * Checks each preview frame for a face in place.
 */
public interface FaceFrameProcessor {

    /**
     * 0 when the face is in place, 1 when it is out of place, 2 when there is no face.
     */
    int processFrame(byte[] data, Camera.Size size, int rotation);

    /**
     * The tracked point on the screen, from the last frame with a face.
     */
    float[] getLandmarks();
}
