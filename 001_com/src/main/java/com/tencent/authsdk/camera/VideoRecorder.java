/*
 * Records camera video with sound to an MP4 file through MediaRecorder, using a camera the caller
 * has already opened. Calls go setCamera and setOutputFile, then prepare, start and stop. prepare
 * unlocks the camera for the recorder. stop releases the recorder, locks the camera again and
 * forgets it, so setCamera is needed before the next recording.
 */
package com.tencent.authsdk.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.File;
import java.io.IOException;

public class VideoRecorder {
    private MediaRecorder recorder;
    private File outputFile;
    private Camera camera;
    private boolean frontCamera;

    public static VideoRecorder instance;

    private VideoRecorder() {
    }

    public static synchronized VideoRecorder getInstance() {
        if (instance == null) {
            instance = new VideoRecorder();
        }
        return instance;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public void setCamera(Camera camera, boolean frontCamera) {
        this.frontCamera = frontCamera;
        this.camera = camera;
    }

    /**
     * @param manual 是否采用手动配置参数
     * @return 是否配置成功
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean prepare(boolean manual) {
        recorder = new MediaRecorder();
        // The camera must be unlocked before MediaRecorder can take it, and release locks it
        // again.
        camera.unlock();
        recorder.setCamera(camera);
        // The hint tags the file's playback rotation: 270 for the front camera, 90 for the back.
        if (frontCamera) {
            recorder.setOrientationHint(270);
        } else {
            recorder.setOrientationHint(90);
        }
        // On the two device models matched here, the front camera is tagged 90 instead of 270.
        if ((Build.MANUFACTURER.equalsIgnoreCase("motorola") && Build.MODEL.equalsIgnoreCase("Nexus 6"))
                || (Build.MANUFACTURER.equalsIgnoreCase("Huawei") && Build.MODEL.equalsIgnoreCase("Nexus 6P"))) {
            if (frontCamera) {
                recorder.setOrientationHint(90);
            }
        }
        // Sources come before the output format, and the format before size and encoders, as
        // MediaRecorder requires.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        try {
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // Video is always 640x480, and only the rates and channels depend on manual.
            recorder.setVideoSize(640, 480);
            if (manual) {
                // Manual values are 30 fps, 640 kbit/s video, and mono audio at 44.1 kHz and 64
                // kbit/s.
                recorder.setVideoFrameRate(30);
                recorder.setAudioSamplingRate(44100);
                recorder.setAudioEncodingBitRate(64000);
                recorder.setAudioChannels(1);
                recorder.setVideoEncodingBitRate(640000);
            } else {
                // With no profile, the recorder's own defaults for these rates stay in effect.
                CamcorderProfile camcorderProfile = getCamcorderProfile();
                if (camcorderProfile != null) {
                    recorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
                    recorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
                    recorder.setAudioSamplingRate(camcorderProfile.audioSampleRate);
                    recorder.setAudioEncodingBitRate(camcorderProfile.audioBitRate);
                    recorder.setAudioChannels(camcorderProfile.audioChannels);
                }
            }
        } catch (Exception e) {
            // If any setting above is rejected, the profile values are applied instead, even after
            // a manual attempt.
            e.printStackTrace();
            CamcorderProfile camcorderProfile = getCamcorderProfile();
            if (camcorderProfile != null) {
                recorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
                recorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
                recorder.setAudioSamplingRate(camcorderProfile.audioSampleRate);
                recorder.setAudioEncodingBitRate(camcorderProfile.audioBitRate);
                recorder.setAudioChannels(camcorderProfile.audioChannels);
            }
        }
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Returns false before prepare when no output file was set.
        if (outputFile == null) {
            return false;
        }
        recorder.setOutputFile(outputFile.getPath());
        boolean success = true;
        try {
            recorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // A failed prepare frees the recorder and locks the camera again before reporting
            // false.
            release();
            success = false;
        } catch (IOException e) {
            e.printStackTrace();
            release();
            success = false;
        }
        return success;
    }

    // profiles are looked up for camera id 1
    private CamcorderProfile getCamcorderProfile() {
        CamcorderProfile camcorderProfile = null;
        // Tries 480P, then 720P, then LOW, and returns null when none exists.
        if (CamcorderProfile.hasProfile(1, CamcorderProfile.QUALITY_480P)) {
            camcorderProfile = CamcorderProfile.get(1, CamcorderProfile.QUALITY_480P);
        } else if (CamcorderProfile.hasProfile(1, CamcorderProfile.QUALITY_720P)) {
            camcorderProfile = CamcorderProfile.get(1, CamcorderProfile.QUALITY_720P);
        } else if (CamcorderProfile.hasProfile(1, CamcorderProfile.QUALITY_LOW)) {
            camcorderProfile = CamcorderProfile.get(1, CamcorderProfile.QUALITY_LOW);
        }
        return camcorderProfile;
    }

    public void release() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
            // Locking again hands the camera back to the caller for preview or further use.
            camera.lock();
        }
    }

    public void start() {
        // Does nothing until prepare has succeeded.
        if (recorder != null) {
            recorder.start();
        }
    }

    public void stop() {
        try {
            try {
                if (recorder != null) {
                    // MediaRecorder.stop throws a RuntimeException when no valid data has been
                    // recorded, for example right after start, and the file is then deleted as
                    // unusable.
                    recorder.stop();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                if (outputFile != null) {
                    outputFile.delete();
                }
            }
            // Runs whether or not stop threw, so the camera is locked again even after a failed
            // stop.
            release();
            this.camera = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
