/*
 * Tests LiveDetectActivity, which takes a recorded video's path, uploads the video, runs the
 * flow's verify call and opens DetectResultActivity with an error code and reason. Each test
 * starts the main page for a session made from demo-silent under its own token and flow, so the
 * verify call matches that flow. uploadAndVerify builds the page with the video_path extra and
 * waits for it to finish. It then destroys the page, checks that the video is gone and returns the
 * Intent that opens the result page.
 */
package com.tencent.authsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telsavo.testing.Host;
import com.telsavo.testing.Liveness;
import com.tencent.authsdk.camera.request.AuthRequestManager;
import com.tencent.authsdk.util.StorageUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/** Upload and verify: the recorded video goes up, the flow's verify call decides, the result page opens. */
@RunWith(RobolectricTestRunner.class)
public class LiveDetectActivityTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void videoOfTheCodeIsVerifiedAndTheResultOpened() throws Exception {
        // The LiveFour1V1 flow verifies a video of a code, so the code is fetched first and the
        // callback's ok flag ends the wait.
        host.startMainPage(host.session("demo-silent", "four", "LiveFour1V1"));
        AtomicBoolean code = new AtomicBoolean();
        AuthRequestManager.getInstance().fetchVerifyCode((ok, response) -> code.set(ok));
        Host.waitFor(code::get);

        Intent result = uploadAndVerify();
        assertEquals(0, result.getIntExtra("error_code", -1));
        // Success gives an empty reason, not a missing one.
        assertEquals("", result.getStringExtra("error_reason"));
    }

    @Test
    public void refusedVerifyOpensTheResultWithTheServersCode() throws Exception {
        // the action sequence this verification needs was never fetched
        host.startMainPage(host.session("demo-silent", "action", "LiveAction1V1"));
        // Without the action sequence being fetched, the server refuses the verification and its
        // code and message reach the result page.
        Intent result = uploadAndVerify();
        assertEquals(420, result.getIntExtra("error_code", -1));
        assertEquals("动作序列未获取或已过期", result.getStringExtra("error_reason"));
    }

    @Test
    public void aVideoThatCannotGoUpOpensTheResultAsAFailure() throws Exception {
        host.startMainPage(host.session("demo-silent", "silent", "LiveSilence1V1"));
        File empty = StorageUtils.createMediaFile(2);
        // The first call uploads the empty file and the server refuses it with 400; the page
        // deletes the file, so the second call finds nothing to read and reports -1.
        assertEquals("refused by the server", 400, uploadAndVerify(empty).getIntExtra("error_code", 0));
        assertEquals("unreadable", -1, uploadAndVerify(empty).getIntExtra("error_code", 0));
    }

    private static Intent uploadAndVerify() throws Exception {
        // A fresh media file path, with a video written there by Liveness.mp4.
        return uploadAndVerify(new File(Liveness.mp4(StorageUtils.createMediaFile(2).getPath())));
    }

    /** LiveDetectActivity as a recording page opens it; the Intent for the result page. */
    private static Intent uploadAndVerify(File video) {
        ActivityController<LiveDetectActivity> c = Robolectric.buildActivity(LiveDetectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveDetectActivity.class)
                        .putExtra("video_path", video.getPath())).setup();
        LiveDetectActivity page = c.get();
        // Upload and verify run in the background; the page finishes once it has started the
        // result page.
        Host.waitFor(page::isFinishing);
        // Ends the page's lifecycle before the file and the started Intent are checked.
        c.pause().stop().destroy();
        assertFalse("video deleted", video.exists());
        Intent next = shadowOf(page).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().equals(DetectResultActivity.class.getName()));
        return next;
    }
}
