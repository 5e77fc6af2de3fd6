/*
 * Holds a neutral face on the silent liveness page until its recording countdown shows and the
 * page finishes. It then checks the intent handed on. Unlike the read-aloud page, no verification
 * code travels with the video, and the count is timed on the wall clock.
 */
package com.tencent.authsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.athree_rtrc.R;
import com.telsavo.testing.FaceFrames.Pose;
import com.telsavo.testing.Host;
import com.telsavo.testing.Liveness;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/** Silent liveness: face held in place, a 3-second recording countdown, then the upload page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", shadows = Liveness.FramedSurfaceView.class)
public class SilentLiveActivityTest {
    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        Host.grantAll();
    }

    @Test
    public void faceInPlaceIsRecordedForThreeSeconds() throws Exception {
        ActivityController<SilentLiveActivity> c = Liveness.recordingPage(host, "silent", "LiveSilence1V1",
                SilentLiveActivity.class, R.id.sdk_activity_record_preview);
        SilentLiveActivity page = c.get();
        TextView countdown = page.findViewById(R.id.sdk_recode_cutdown);
        Liveness.live(Pose.NEUTRAL, () -> countdown.getVisibility() == View.VISIBLE);
        String video = Liveness.recorded();
        // Wall-clock timing means at least 2000 real milliseconds must pass between recording
        // start and the page finishing, via the countdown text reaching 录制中 1.
        long start = System.currentTimeMillis();
        Liveness.live(Pose.NEUTRAL, () -> "录制中 1".equals(countdown.getText().toString()));
        Liveness.live(Pose.NEUTRAL, () -> page.isFinishing());
        assertTrue(System.currentTimeMillis() - start >= 2000);
        Intent next = Liveness.leave(c);
        assertEquals(video, next.getStringExtra("video_path"));
        assertEquals(LiveDetectActivity.class.getName(), next.getComponent().getClassName());
        // The silent flow passes no verification_code extra, where the read-aloud flow passes four
        // digits.
        assertFalse(next.hasExtra("verification_code"));
        assertTrue("kept for the upload", new File(next.getStringExtra("video_path")).exists());
    }
}
