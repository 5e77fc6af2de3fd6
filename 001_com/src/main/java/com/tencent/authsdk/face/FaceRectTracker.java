/*
 * Tracks the face on each preview frame and reports where it sits on screen, with no liveness
 * counting or quality checks. processFrame takes the caller's rotation and runs the frame through
 * the controller's liveManager. It keeps a copy of the last face's points and stores a frame-space
 * box in faceRect under lock, then maps that box to screen coordinates to test the margins.
 * getLandmarks later turns one stored point into screen coordinates using the camera's preview
 * size.
 */
package com.tencent.authsdk.face;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.tencent.authsdk.camera.CameraManager;
import com.tencent.authsdk.detect.flow.live.LiveDetectController;
import com.beltelor.multifacetrackerlib.bean.FaceInfo;
import com.teldatec.sdk.actionlive.rotation.FaceRotator;

import java.util.Arrays;
import java.util.List;

public class FaceRectTracker implements FaceFrameProcessor {

    private Context context;
    private SurfaceView preview;
    public Object lock = new Object();
    public Rect faceRect = null;
    private int frameIndex = 0;

    private int stepIndex = 1;

    private float[] landmarks;

    private LiveDetectController engine;

    public FaceRectTracker(Context context, LiveDetectController engine){
        super();
        this.context = context;
        this.preview = engine.getSurfaceView();
        this.engine = engine;
        landmarks = new float[2];
    }

    @Override
    public int processFrame(byte[] data, Camera.Size size,int rotation) {
        int w = size.width;
        int h = size.height;

        float[] array = null;
        List<FaceInfo> faceInfoAll  = FaceRotator.rotateFaces(rotation, engine.liveManager.processFrame(data, w, h, rotation), w, h, true);
        if (faceInfoAll != null) {
            // When several faces carry points, the last one in the list is used.
            for (FaceInfo faceInfo : faceInfoAll) {
                if (faceInfo != null) {
                    if (faceInfo.getPoints().length != 0) {
                        array = faceInfo.getPoints();
                    }
                }
            }

            if (array != null) {
                landmarks = Arrays.copyOf(array,array.length);

                Rect surfaceRect = preview.getHolder().getSurfaceFrame();

                // Frame width maps to surface height and frame height to surface width, and the
                // float cast keeps the fraction.
                double k1 = (float) surfaceRect.height()/w;
                double k2 = (float) surfaceRect.width()/h;

                int right = (int)landmarks[0];
                int left = (int)landmarks[32];
                int upper = (int)landmarks[37] - 100;
                int bottom = (int)landmarks[17];

                // faceRect holds frame coordinates, stored before the screen mapping below.
                synchronized (lock) {
                    faceRect = new Rect(left, upper, right, bottom);
                }

                // map the landmark box from camera frame to screen coordinates
                right = (int)(right * k2 + preview.getX());
                left = (int)(left * k2 + preview.getX());
                upper = (int)(upper * k1 + preview.getY());
                bottom = (int)(bottom * k1 + preview.getY());

                if (left < 100 || right > preview.getX()+surfaceRect.width()-100 || upper < preview.getY()) {
                    return 1;
                }else {
                    return 0;
                }
            } else {
                return 2;
            }
        }
        return 2;
    }

    @Override
    public float[] getLandmarks() {
        Camera.Size size = CameraManager.getInstance().getPreviewSize();
        int w = preview.getHolder().getSurfaceFrame().width();
        int h = preview.getHolder().getSurfaceFrame().height();

        float k1 = (float) h/size.width;
        float k2 = (float) w/size.height;

        if (landmarks != null) {
            float[] farray = new float[2];
            // The copy and scaling run under the same lock that guards faceRect.
            synchronized (lock) {
                System.arraycopy(landmarks, 74, farray, 0, 2);

                farray[0] = farray[0] * k2 + preview.getX();
                farray[1] = farray[1] * k1 + preview.getY();
            }
            return farray;
        } else {
            return null;
        }
    }
}
