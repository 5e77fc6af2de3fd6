package com.telsavo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CheckBox;

import com.example.athree_rtrc.R;
import com.tencent.authsdk.activity.IdentityDetectActivity;
import com.tencent.authsdk.activity.MainSdkActivity;
import com.tencent.authsdk.camera.CameraManager;
import com.tencent.authsdk.camera.VideoRecorder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The liveness pages in tests, and the device parts Robolectric leaves out for them: the preview
 * surface (created, with a frame of the view's size), the camera's preview frames, time passing on
 * the paused clock, and the file the recorder writes. Test classes that open a recording page use
 * {@code @Config(qualifiers = "xhdpi", shadows = Liveness.FramedSurfaceView.class)}: 640 px wide,
 * so the painted face is in place.
 */
public final class Liveness {

    private Liveness() {
    }

    /** A SurfaceView whose holder reports the view's own size as its surface frame. */
    @Implements(SurfaceView.class)
    public static class FramedSurfaceView extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, realView.getWidth(), realView.getHeight());
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    /** From the main page of a session with this flow, through the router, to the instructions page. */
    public static IdentityDetectActivity instructions(Host host, String token, String... flow) throws IOException {
        MainSdkActivity main = host.startMainPage(host.session("demo-silent", token, flow));
        ((CheckBox) main.findViewById(R.id.sdk_activity_main_checkbox)).setChecked(true);
        main.findViewById(R.id.sdk_activity_main_start).performClick();
        return Host.next(main, IdentityDetectActivity.class);
    }

    /** The recording page the instructions page opens, with its surface up. */
    public static <T extends Activity> ActivityController<T> recordingPage(Host host, String token, String flow,
                                                                         Class<T> cls, int previewId) throws IOException {
        IdentityDetectActivity notice = instructions(host, token, flow);
        notice.findViewById(R.id.sdk_identity_detect_verify_btn).performClick();
        ActivityController<T> page = Robolectric.buildActivity(cls, shadowOf(notice).getNextStartedActivity()).setup();
        SurfaceView preview = page.get().findViewById(previewId);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return page;
    }

    /**
     * Lets time pass in 100 ms steps, the camera showing pose (null: no face) each step, until cond
     * holds; the pages' background threads go on meanwhile.
     */
    public static void live(FaceFrames.Pose pose, BooleanSupplier cond) {
        Host.waitFor(() -> {
            Camera camera = CameraManager.getInstance().getCamera();
            Camera.Size size = CameraManager.getInstance().getPreviewSize();
            if (camera != null && size != null) {
                shadowOf(camera).invokePreviewCallback(pose == null ? FaceFrames.blank(size.width, size.height)
                        : FaceFrames.face(size.width, size.height, CameraManager.getInstance().getDisplayOrientation(), pose));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cond.getAsBoolean();
        });
    }

    /** What the recording MediaRecorder writes, written to its output path; the path. */
    public static String recorded() throws Exception {
        MediaRecorder recorder = (MediaRecorder) field(VideoRecorder.getInstance(), "recorder");
        return mp4(shadowOf(recorder).getOutputPath());
    }

    /** A video as far as the server looks: a few bytes of MP4 ("ftyp" at offset 4). */
    public static String mp4(String path) throws IOException {
        Files.write(Paths.get(path), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0});
        return path;
    }

    /** The page, once it has started the next one, is closed; the Intent it sent. */
    public static Intent leave(ActivityController<? extends Activity> page) {
        Intent next = shadowOf(page.get()).getNextStartedActivity();
        page.pause().stop().destroy();
        return next;
    }

    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
