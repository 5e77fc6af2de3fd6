/*
 * Checks the liveness instructions page. For each liveness flow, the page must show that flow's
 * tip image, and its verify button must open that flow's recording page. A checked box must be
 * stored so that a later visit goes straight on. Liveness.instructions brings the page up for a
 * token and a flow.
 */
package com.tencent.authsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.athree_rtrc.R;
import com.telsavo.testing.Host;
import com.telsavo.testing.Liveness;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The liveness instructions: tip by flow, the verify button's page, the "show again" box. */
@RunWith(RobolectricTestRunner.class)
public class IdentityDetectActivityTest {
    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        Host.grantAll();
    }

    @Test
    public void verifyOpensTheRecordingPageOfTheFlow() throws Exception {
        // Each row holds the flow name, its tip drawable and the recording page it must open.
        Object[][] cases = {
                {"LiveFour1V1", R.drawable.sdk_record_tip_white, RecordActivity.class},
                {"LiveSilence1V1", R.drawable.sdk_recod_silent_tip, SilentLiveActivity.class},
                {"LiveAction1V1", R.drawable.sdk_record_action_tip, ActionRecordActivity.class},
        };
        for (Object[] c : cases) {
            // A distinct token per flow keeps the sessions apart.
            IdentityDetectActivity notice = Liveness.instructions(host, "t-" + c[0], (String) c[0]);
            assertEquals("实名核身验证流程", ((TextView) notice.findViewById(R.id.sdk_identity_detect_txt1)).getText().toString());
            ImageView tip = notice.findViewById(R.id.sdk_identity_detect_img);
            // getCreatedFromResId names the resource the drawable was loaded from.
            assertEquals(c[1], shadowOf(tip.getDrawable()).getCreatedFromResId());
            ((CheckBox) notice.findViewById(R.id.sdk_identity_detect_check)).setChecked(false);
            notice.findViewById(R.id.sdk_identity_detect_verify_btn).performClick();
            assertEquals(((Class<?>) c[2]).getName(), shadowOf(notice).getNextStartedActivity().getComponent().getClassName());
            assertFalse(notice.isFinishing());
        }
    }

    @Test
    public void boxCheckedSkipsThePageFromThenOn() throws Exception {
        IdentityDetectActivity notice = Liveness.instructions(host, "first", "LiveSilence1V1");
        CheckBox box = notice.findViewById(R.id.sdk_identity_detect_check);
        assertFalse("a first visit starts unchecked", box.isChecked());
        box.setChecked(true);
        notice.findViewById(R.id.sdk_identity_detect_verify_btn).performClick();
        assertEquals(SilentLiveActivity.class.getName(), shadowOf(notice).getNextStartedActivity().getComponent().getClassName());
        // With the box checked, verify also finishes the page.
        assertTrue(notice.isFinishing());

        notice = Liveness.instructions(host, "again", "LiveSilence1V1");
        // A later session finds the stored choice and opens the recording page with no click.
        assertEquals(SilentLiveActivity.class.getName(), shadowOf(notice).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notice.isFinishing());
    }
}
