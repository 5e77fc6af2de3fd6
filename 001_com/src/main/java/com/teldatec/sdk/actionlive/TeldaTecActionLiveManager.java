/*
 * Checks liveness actions on camera frames: a one-face tracker finds faces, and while an action is
 * requested the first face's landmarks and rotation angles go to a native analyser whose result
 * code is compared with that action's code. A match is reported as success and ends the request;
 * other codes are reported as state changes. init must succeed before frames or requests are
 * processed, and release frees both the tracker and the native handle.
 */
package com.teldatec.sdk.actionlive;

import android.content.Context;

import com.beltelor.multifacetrackerlib.TeldaTecTrackerManager;
import com.beltelor.multifacetrackerlib.bean.FaceInfo;
import com.teldatec.sdk.actionlive.rotation.FaceRotator;

import java.util.List;

public class TeldaTecActionLiveManager {

    static {
        // The native methods declared at the end of the class need this library loaded before any
        // instance calls them.
        System.loadLibrary("actionlive");
    }

    private long nativeHandle = 0;

    private TeldaTecTrackerManager tracker;

    private LivenessType livenessType = LivenessType.LivenessTypeNone;

    private int lastResult;

    private LivenessListener listener;

    private Context context;

    public interface LivenessListener {
        void onLivenessStateChanged(LivenessType type);
        void onLivenessSuccess(LivenessType type);
    }

    public TeldaTecActionLiveManager(Context context) {
        this.context = context;
    }

    public boolean init(String filePath, String licensePath) {
        tracker = new TeldaTecTrackerManager(context).setMaxTrackers(1);
        boolean inited = tracker.init(filePath, licensePath);
        if (inited) {
            nativeHandle = nativeInit();
        }
        return inited;
    }

    public void release() {
        tracker.destory();
        tracker = null;

        nativeRelease(nativeHandle);
        nativeHandle = 0;
    }

    public List<FaceInfo> processFrame(byte[] data, int width, int height, int orientation) {
        List<FaceInfo> faceInfoList = tracker.updateFrame(data, width, height, orientation);
        // Only analyse the first face while a liveness action is requested
        if (livenessType.getValue() != LivenessType.LivenessTypeNone.getValue() && faceInfoList != null && faceInfoList.size() > 0) {
            List<FaceInfo> rotatedFaces = FaceRotator.rotateFaces(orientation, faceInfoList, width, height, false);
            FaceInfo faceInfo = rotatedFaces.get(0);
            float[] rotationAngles = faceInfo.getRotationAngles();
            // The angles are passed in index order 0, 2, 1 into the x, y, z parameters.
            int analysisResult = doLivenessAnalysis(nativeHandle, faceInfo.getPoints(), rotationAngles[0], rotationAngles[2], rotationAngles[1]);
            if (analysisResult == livenessType.getValue()) {
                if (listener != null) {
                    listener.onLivenessSuccess(livenessType);
                }
                // Clearing the request stops analysis on later frames until setLivenessType is
                // called again.
                livenessType = LivenessType.LivenessTypeNone;
            } else if (analysisResult != LivenessType.LivenessTypeNone.getValue()) {
                // Reports a state only when it differs from the previous one, so results 5, 5, 3
                // give two callbacks; -1 is never reported.
                if (listener != null && lastResult != analysisResult && analysisResult != -1) {
                    listener.onLivenessStateChanged(LivenessType.fromValue(analysisResult));
                }
                lastResult = analysisResult;
            }
        }
        return faceInfoList;
    }

    public void setLivenessType(LivenessType type) {
        livenessType = type;
        // Setting lastResult to -1 lets the first state of the new request be reported, and the
        // native analyser is reset for the new action.
        lastResult = -1;
        reset(nativeHandle);
    }

    public void setListener(LivenessListener listener) {
        this.listener = listener;
    }

    private native long nativeInit();
    private native void nativeRelease(long handle);
    private native int doLivenessAnalysis(long handle, float[] points, float x, float y, float z);
    private native void reset(long handle);
}
