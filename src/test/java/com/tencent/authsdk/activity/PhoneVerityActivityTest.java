/*
 * Drives the SMS phone check through the real main page under Robolectric. Each test opens the
 * page with openPhonePage, fills its fields with type, and polls with Host.waitFor for results
 * that arrive asynchronously. TimeCutDownService.remainingSeconds is static and read by every
 * phone page. The first test therefore drives it to zero before ending, and the second zeroes it
 * on purpose to imitate a page that lost its countdown.
 */
package com.tencent.authsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.athree_rtrc.R;
import com.telsavo.testing.Host;
import com.tencent.authsdk.service.TimeCutDownService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The phone check by SMS code, from the main page's start button to the next page. */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerityActivityTest {

    private static final String PHONE = "13812345678";

    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        // The second argument is the flow name that openPhonePage later passes to startMainPage.
        // Sms is listed first, so the start button leads to the phone page.
        host.session("demo-ocr", "sms-then-live", "Sms", "LiveSilence1V1");
    }

    @Test
    public void codeFromTheServerOpensTheNextStep() {
        PhoneVerityActivity page = openPhonePage();
        View getCode = page.findViewById(R.id.sdk_activity_phoneverity_getcode);
        // Seven digits, against the eleven in PHONE, must leave the get-code button disabled.
        type(page, R.id.sdk_activity_phoneverity_num, "1381234");
        assertFalse("a bad number can't ask for a code", getCode.isEnabled());
        type(page, R.id.sdk_activity_phoneverity_num, PHONE);
        getCode.performClick();
        // A valid number plus a click starts the count at 60, and the button stays disabled while
        // it runs.
        Host.waitFor(() -> TimeCutDownService.remainingSeconds == 60);
        assertFalse(getCode.isEnabled());
        // the service keeps counting for a page opened later
        Robolectric.buildService(TimeCutDownService.class, shadowOf(page).getNextStartedService()).create().startCommand(0, 1);
        // A value below 60 after the started service runs a command shows that the service itself
        // counts down.
        Host.waitFor(() -> TimeCutDownService.remainingSeconds < 60);
        // The number is saved under phoneNum in the AuthSdk preferences, which is how the second
        // test's fresh page finds it filled in.
        assertEquals(PHONE, page.getSharedPreferences("AuthSdk", Context.MODE_PRIVATE).getString("phoneNum", ""));

        String code = host.server.outbox(PHONE);
        // The wrong code only has to differ from the sent one. If the server sent 0000, 1111 is
        // typed instead.
        type(page, R.id.sdk_activity_phoneverity_smscode, code.equals("0000") ? "1111" : "0000");
        page.findViewById(R.id.sdk_activity_phoneverity_next).performClick();
        TextView error = page.findViewById(R.id.sdk_activity_phoneverity_errormsg);
        Host.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("验证码错误，请重新输入", error.getText().toString());

        type(page, R.id.sdk_activity_phoneverity_smscode, code);
        page.findViewById(R.id.sdk_activity_phoneverity_next).performClick();
        // Only the correct code makes the page start an activity, and Host.next takes it as an
        // IdentityDetectActivity.
        Host.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Host.next(page, IdentityDetectActivity.class);
        // ends the countdown this test started
        TimeCutDownService.remainingSeconds = 0;
        // Waiting for countdownFinished lets the service wind down before the test returns.
        Host.waitFor(() -> TimeCutDownService.countdownFinished);
    }

    @Test
    public void sendLimitShowsItsMessage() {
        PhoneVerityActivity page = openPhonePage();
        type(page, R.id.sdk_activity_phoneverity_num, PHONE);
        page.findViewById(R.id.sdk_activity_phoneverity_getcode).performClick();
        Host.waitFor(() -> TimeCutDownService.remainingSeconds == 60);

        // the same number again within the minute, from a page that lost the countdown
        TimeCutDownService.remainingSeconds = 0;
        // With the count at zero the new page's button can be clicked. The second request then
        // reaches the server within the minute and is refused as too many sends.
        PhoneVerityActivity again = openPhonePage();
        // The new page is prefilled with the number saved by the first send.
        assertEquals(PHONE, ((EditText) again.findViewById(R.id.sdk_activity_phoneverity_num)).getText().toString());
        again.findViewById(R.id.sdk_activity_phoneverity_getcode).performClick();
        TextView error = again.findViewById(R.id.sdk_activity_phoneverity_errormsg);
        Host.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("验证码发送次数过多，请稍后再试", error.getText().toString());
        // After the refusal the button is enabled again.
        assertTrue(again.findViewById(R.id.sdk_activity_phoneverity_getcode).isEnabled());
    }

    /**
     * Builds a fresh main page on every call, ticks its checkbox and presses start, then returns
     * the PhoneVerityActivity that was started. The second test calls it twice.
     */
    private PhoneVerityActivity openPhonePage() {
        Host.grantAll();
        MainSdkActivity main = host.startMainPage("sms-then-live");
        ((CheckBox) main.findViewById(R.id.sdk_activity_main_checkbox)).setChecked(true);
        main.findViewById(R.id.sdk_activity_main_start).performClick();
        return Host.next(main, PhoneVerityActivity.class);
    }

    private static void type(PhoneVerityActivity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }
}
