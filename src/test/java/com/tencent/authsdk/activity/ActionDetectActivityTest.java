package com.tencent.authsdk.activity;

import static com.telsavo.testing.FaceFrames.Pose.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.athree_rtrc.R;
import com.teldatec.sdk.actionlive.TeldaTecActionLiveManager;
import com.tencent.authsdk.camera.CameraManager;
import com.tencent.authsdk.util.StorageUtils;
import com.telsavo.testing.FaceFrames;
import com.telsavo.testing.FaceFrames.Pose;
import com.telsavo.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The host starts the local action check: three actions, the photo verified, or the timeout and exit. */
@RunWith(RobolectricTestRunner.class)
public class ActionDetectActivityTest {

    /** What a user does for each prompt (the label the navigation bar shows). */
    private static final Map<String, Pose[]> ACTS = new HashMap<>();

    static {
        ACTS.put("请左转头", new Pose[]{TURN_LEFT});
        ACTS.put("请右转头", new Pose[]{TURN_RIGHT});
        ACTS.put("请张嘴", new Pose[]{MOUTH_OPEN});
        ACTS.put("请点头", new Pose[]{NOD_DOWN, NEUTRAL});
        ACTS.put("请左侧头", new Pose[]{TILT_RIGHT});
    }

    @Rule
    public final Host host = new Host();
    private ActionDetectActivity page;
    private Looper work;

    @Before
    public void setUp() throws Exception {
        // a 480 px wide screen, so the preview shows the painted face inside its margins
        RuntimeEnvironment.setQualifiers("w480dp-h800dp");
        MainSdkActivity main = host.startMainPage(host.session("demo-silent", "action", "LiveAction1V1"));
        main.startActivity(new Intent(main, ActionDetectActivity.class));
        page = Host.next(main, ActionDetectActivity.class);
        work = ((HandlerThread) field(field(page, "detector"), "thread")).getLooper();
    }

    @After
    public void tearDown() {
        CameraManager.getInstance().release();
    }

    @Test
    public void threeActionsSaveThePhotoAndOpenLiveDetect() throws Exception {
        // behind the licence check: a handle from the manager's own nativeInit
        TeldaTecActionLiveManager manager = (TeldaTecActionLiveManager) field(page, "liveManager");
        Method nativeInit = TeldaTecActionLiveManager.class.getDeclaredMethod("nativeInit");
        nativeInit.setAccessible(true);
        Field handle = TeldaTecActionLiveManager.class.getDeclaredField("nativeHandle");
        handle.setAccessible(true);
        handle.setLong(manager, (Long) nativeInit.invoke(manager));

        startPreview();
        for (int i = 1; i <= 3; i++) {
            String prompt = prompt();
            assertTrue(prompt, prompt.startsWith(i + " "));
            show(NEUTRAL);
            show(ACTS.get(prompt.trim().substring(2)));
            advance(600);
        }

        File photo = new File(StorageUtils.getAuthSdkDir(), "capture.jpg");
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(LiveDetectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(photo.getPath(), next.getStringExtra("bestframe_path"));
        assertTrue(photo.length() > 0);
        assertTrue(page.isFinishing());

        // the opened page uploads the photo, the action verify takes it, the result page opens
        LiveDetectActivity detect = Robolectric.buildActivity(LiveDetectActivity.class, next).setup().get();
        Host.waitFor(detect::isFinishing);
        Map<?, ?> uploads = (Map<?, ?>) field(((Map<?, ?>) field(host.server, "sessions")).get("action"), "uploads");
        assertEquals(1, uploads.size());
        assertEquals(".jpg", field(uploads.values().iterator().next(), "suffix"));
        Intent result = shadowOf(detect).getNextStartedActivity();
        assertEquals(DetectResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(0, result.getIntExtra("error_code", -1));
    }

    @Test
    public void timeoutDialogExitHandsTheHostMinusOne() {
        assertEquals("授权失败！！！检查key是否正确！", ShadowToast.getTextOfLatestToast());
        startPreview();
        String prompt = prompt();
        show(NEUTRAL);
        show(ACTS.get(prompt.trim().substring(2)));
        assertEquals("no action is recognised", prompt, prompt());
        int shown = ShadowDialog.getShownDialogs().size();
        advance(29500);
        assertEquals("no dialog before 30 s", shown, ShadowDialog.getShownDialogs().size());
        advance(1000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("检测失败", text(dialog, R.id.title));
        assertEquals("检测超时，请在规定时间内完成动作", text(dialog, R.id.msg));
        assertEquals("退出", text(dialog, R.id.left));
        dialog.getWindow().getDecorView().findViewById(R.id.left).performClick();
        assertEquals(1, host.results.size());
        assertEquals(-1, host.results.get(0).getIntExtra("extra_identity_status", 0));
        assertTrue(host.results.get(0).getBooleanExtra("action_fail_exit", false));
        assertTrue(page.isFinishing());
    }

    /** The device's part: the surface comes up with the view's frame, the camera opens, frames flow. */
    private void startPreview() {
        SurfaceView view = page.findViewById(R.id.surface_view);
        ShadowSurfaceView shadow = shadowOf(view);
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, view.getWidth(), view.getHeight());
            }
        };
        shadow.getFakeSurfaceHolder().getCallbacks().forEach(holder::addCallback);
        try {
            Field f = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
            f.setAccessible(true);
            f.set(shadow, holder);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        advance(500);
    }

    private void show(Pose... poses) {
        int orientation = CameraManager.getInstance().getDisplayOrientation();
        for (Pose pose : poses) {
            shadowOf(CameraManager.getInstance().getCamera()).invokePreviewCallback(FaceFrames.face(640, 480, orientation, pose));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Time passes for the flow's thread (steps, frame gates, the timeout), then for the page. */
    private void advance(long ms) {
        shadowOf(work).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String prompt() {
        ViewGroup bar = (ViewGroup) ((ViewGroup) page.findViewById(R.id.sdk_navigationView)).getChildAt(0);
        return ((TextView) bar.getChildAt(0)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
