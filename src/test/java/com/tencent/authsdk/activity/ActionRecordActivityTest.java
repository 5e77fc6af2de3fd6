package com.tencent.authsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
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

/** Action sequence: the server's two actions prompted in turn while recorded, then the upload page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", shadows = Liveness.FramedSurfaceView.class)
public class ActionRecordActivityTest {
    private static final String[] ACTIONS = {"", "张张嘴", "眨眨眼"};

    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        Host.grantAll();
    }

    @Test
    public void theTwoActionsArePromptedWhileRecorded() throws Exception {
        ActivityController<ActionRecordActivity> c = Liveness.recordingPage(host, "action", "LiveAction1V1",
                ActionRecordActivity.class, R.id.sdk_activity_record_preview);
        ActionRecordActivity page = c.get();
        TextView tips = page.findViewById(R.id.sdk_activity_record_error_tips);
        Object prompt = page.findViewById(R.id.sdk_activity_record_verity_code);
        Liveness.live(Pose.NEUTRAL, () -> "请做出以下动作".equals(tips.getText().toString()));
        String video = Liveness.recorded();
        int[] actions = (int[]) Liveness.field(page, "actionSequence");
        assertEquals(ACTIONS[actions[0]], Liveness.field(prompt, "text"));
        long shown = SystemClock.uptimeMillis();
        Liveness.live(Pose.NEUTRAL, () -> SystemClock.uptimeMillis() - shown >= 3000);
        assertEquals(ACTIONS[actions[1]], Liveness.field(prompt, "text"));
        Liveness.live(Pose.NEUTRAL, page::isFinishing);
        Intent next = Liveness.leave(c);
        assertEquals(video, next.getStringExtra("video_path"));
        assertTrue("the video is kept for the next page", new File(video).exists());
        assertEquals(LiveDetectActivity.class.getName(), next.getComponent().getClassName());
    }
}
