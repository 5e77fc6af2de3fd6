/*
 * Runs the read-aloud recording page at xhdpi under the FramedSurfaceView shadow. Liveness.live
 * feeds frames of a pose while waiting on a condition, so the main test checks each tip text in
 * turn as a neutral face is held. noFaceDialog passes a null pose until the no-face dialog shows.
 * Permissions are granted before each test.
 */
package com.tencent.authsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.example.athree_rtrc.R;
import com.telsavo.testing.FaceFrames.Pose;
import com.telsavo.testing.Host;
import com.telsavo.testing.Liveness;
import com.tencent.authsdk.camera.CameraManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Reading the code aloud: face held in place, recording, the code shown, then the upload page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", shadows = Liveness.FramedSurfaceView.class)
public class RecordActivityTest {
    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        Host.grantAll();
    }

    @Test
    public void faceInPlaceIsRecordedReadingTheCode() throws Exception {
        ActivityController<RecordActivity> c = Liveness.recordingPage(host, "four", "LiveFour1V1",
                RecordActivity.class, R.id.sdk_activity_record_preview);
        RecordActivity page = c.get();
        TextView tips = page.findViewById(R.id.sdk_activity_record_error_tips);
        View veil = page.findViewById(R.id.sdk_activity_view);
        View code = page.findViewById(R.id.sdk_activity_record_verity_code);
        // The first tip shows while the veil is still gone. Held longer, the veil and track tips
        // appear, then the read-aloud tip together with the code.
        Liveness.live(Pose.NEUTRAL, () -> "请保持正脸对准框内".equals(tips.getText().toString()));
        assertEquals(View.GONE, veil.getVisibility());
        Liveness.live(Pose.NEUTRAL, () -> veil.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.sdk_activity_record_track_tips).getVisibility());
        Liveness.live(Pose.NEUTRAL, () -> "请大声念出以下数字".equals(tips.getText().toString()));
        assertEquals(View.VISIBLE, code.getVisibility());
        // The recorded path is taken now so it can be compared with the video_path extra of the
        // intent the page starts.
        String video = Liveness.recorded();
        Liveness.live(Pose.NEUTRAL, () -> page.isFinishing());
        Intent next = Liveness.leave(c);
        assertEquals(video, next.getStringExtra("video_path"));
        assertEquals(LiveDetectActivity.class.getName(), next.getComponent().getClassName());
        // The code must be exactly four digits and equal the text field of the code view, read
        // through Liveness.field.
        assertTrue(next.getStringExtra("verification_code").matches("\\d{4}"));
        assertEquals(next.getStringExtra("verification_code"), Liveness.field(code, "text"));
        assertTrue("kept for the upload", new File(next.getStringExtra("video_path")).exists());
        // Once the page is left, the CameraManager instance must hold no camera.
        assertNull("camera released", CameraManager.getInstance().getCamera());
    }

    @Test
    public void noFaceFor10SecondsAsksToExitOrRetry() throws Exception {
        ActivityController<RecordActivity> c = Liveness.recordingPage(host, "four", "LiveFour1V1",
                RecordActivity.class, R.id.sdk_activity_record_preview);
        RecordActivity page = c.get();
        TextView tips = page.findViewById(R.id.sdk_activity_record_error_tips);
        // The first no-face dialog is answered with its right button. Then a neutral face must
        // bring back the keep-in-frame tip before a second dialog comes.
        Dialog dialog = noFaceDialog();
        dialog.findViewById(R.id.right).performClick();
        Liveness.live(Pose.NEUTRAL, () -> "请保持正脸对准框内".equals(tips.getText().toString()));
        // The left button finishes the page. Even after the controller takes it through destroy,
        // no next activity was started.
        noFaceDialog().findViewById(R.id.left).performClick();
        assertTrue(page.isFinishing());
        c.pause().stop().destroy();
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    private static Dialog noFaceDialog() {
        // SystemClock is Robolectric's simulated clock, so the 10-second check measures simulated
        // time, not wall time.
        long start = SystemClock.uptimeMillis();
        // The dialog must be showing and already have its msg view before the text is read.
        Liveness.live(null, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.msg) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("未检测到人脸，请正对屏幕", ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
        assertTrue(SystemClock.uptimeMillis() - start >= 10000);
        return dialog;
    }
}
