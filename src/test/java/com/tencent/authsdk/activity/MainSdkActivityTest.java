/*
 * Tests the SDK's main page. It checks what the page shows from the loaded config, its agreement
 * and about dialogs, and which first step it opens for a flow. It also covers the ways the page
 * stops early: a denied permission, no network, a bad token, and the back button, which hands the
 * host status -1. Each test starts the main page through the Host rule, whose results list
 * collects what goes back to the host app.
 */
package com.tencent.authsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.athree_rtrc.R;
import com.telsavo.testing.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** From the host into the main page and back: config, texts, dialogs, start and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainSdkActivityTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void mainPageShowsTheConfigAndItsTitleBar() {
        // The demo-live-four config supplies the project, business and partner names shown below.
        MainSdkActivity main = host.startMainPage("demo-live-four");

        View titleBar = main.getActionBar().getCustomView();
        assertEquals("实名核验", text(titleBar, R.id.title));
        assertEquals(View.VISIBLE, titleBar.findViewById(R.id.back_btn).getVisibility());
        assertEquals("logo hidden by default", View.GONE, main.findViewById(R.id.sdk_logo_image).getVisibility());
        assertEquals("示例项目", text(main, R.id.sdk_activity_main_projectname));
        assertEquals("示例业务", text(main, R.id.sdk_activity_main_businessname));
        assertEquals("示例合作方", text(main, R.id.sdk_activity_main_cooperationName));
        assertEquals("我已认真阅读并同意 《身份核验服务协议》", text(main, R.id.sdk_activity_main_agreement));
        Button start = main.findViewById(R.id.sdk_activity_main_start);
        assertEquals("下一步", start.getText().toString());
        // Start stays disabled until the agreement box is ticked.
        assertFalse(start.isEnabled());
        ((CheckBox) main.findViewById(R.id.sdk_activity_main_checkbox)).setChecked(true);
        assertTrue(start.isEnabled());

        Spanned agreement = (Spanned) ((TextView) main.findViewById(R.id.sdk_activity_main_agreement)).getText();
        // Clicks the link span in the agreement text directly, with no widget view passed in.
        agreement.getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(null);
        Dialog protocol = ShadowDialog.getLatestDialog();
        assertEquals("身份核验服务协议", text(protocol.getWindow().getDecorView(), R.id.title));
        assertTrue(text(protocol.getWindow().getDecorView(), R.id.msg).startsWith("示例业务方用户授权说明\n\n一、为完成身份核验"));

        main.findViewById(R.id.sdk_activity_main_about).performClick();
        // The about button opens its own dialog with its own title.
        assertEquals("关于实名认证", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void hostStartLogsTheDeviceLineAndStartsAgain() {
        Activity hostPage = Host.hostActivity();
        // The second start comes after a run that ended without stopping the recorder, as an
        // ID-card-only run that hands its result to the host does.
        for (int start = 0; start < 2; start++) {
            // Each start goes through the public API with logging on, and must open the main page
            // again.
            com.tencent.authsdk.AuthSDKApi.startMainPage(hostPage,
                    new com.tencent.authsdk.AuthConfig.Builder("demo-ocr").packageName(Host.R_PACKAGE)
                            .serverUrl(host.server.baseUrl()).isLogging(true).build(), host.callback);
            assertEquals(MainSdkActivity.class.getName(),
                    shadowOf(hostPage).getNextStartedActivity().getComponent().getClassName());
        }
        // With isLogging true, a line beginning App Version is logged under the tag checked here.
        assertTrue(ShadowLog.getLogsForTag("Tencent-tag").stream().anyMatch(l -> l.msg.startsWith("App Version:")));
        // Stops the recorder so it does not keep running into later tests.
        com.tencent.authsdk.util.LogcatRecorder.getInstance(hostPage).stop();
    }

    @Test
    public void startOpensTheFirstStepOfTheFlow() throws Exception {
        Host.grantAll();
        // A flow starting with Sms opens phone verification first.
        MainSdkActivity main = host.startMainPage(host.session("demo-ocr", "sms-first", "Sms", "LiveSilence1V1"));
        ((CheckBox) main.findViewById(R.id.sdk_activity_main_checkbox)).setChecked(true);
        main.findViewById(R.id.sdk_activity_main_start).performClick();
        Host.next(main, PhoneVerityActivity.class);

        // A flow starting with LiveSilence1V1 opens the liveness instructions.
        main = host.startMainPage(host.session("demo-ocr", "silent-only", "LiveSilence1V1"));
        ((CheckBox) main.findViewById(R.id.sdk_activity_main_checkbox)).setChecked(true);
        main.findViewById(R.id.sdk_activity_main_start).performClick();
        Host.next(main, IdentityDetectActivity.class);
    }

    @Test
    public void deniedPermissionShowsTheSettingsDialog() {
        // No permissions are granted here, so pressing start asks for them.
        MainSdkActivity main = host.startMainPage("demo-ocr");
        ((CheckBox) main.findViewById(R.id.sdk_activity_main_checkbox)).setChecked(true);
        main.findViewById(R.id.sdk_activity_main_start).performClick();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // any value but PERMISSION_GRANTED (0) in the last slot is a denial
        main.onRequestPermissionsResult(1, asked, deny(asked.length));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's right button opens the app's settings page and closes the main page.
        dialog.getWindow().getDecorView().findViewById(R.id.right).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(main.isFinishing());
    }

    @Test
    public void noNetworkShowsItsToast() {
        Host.grantAll();
        MainSdkActivity main = host.startMainPage("demo-ocr");
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Removes the active network, so pressing start only shows the network toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((CheckBox) main.findViewById(R.id.sdk_activity_main_checkbox)).setChecked(true);
        main.findViewById(R.id.sdk_activity_main_start).performClick();
        assertEquals("网络异常，请检查网络后重试", ShadowToast.getTextOfLatestToast());
        // No page is started while the network is missing.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void failedConfigLoadToastsAndCloses() {
        // An unknown token fails the config load: the page shows the server's reason in a toast
        // and closes.
        MainSdkActivity main = host.startMainPage("no-such-token");
        assertTrue(main.isFinishing());
        assertEquals("获取配置失败:业务令牌无效或已过期", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backingOutHandsTheHostStatusMinusOne() {
        MainSdkActivity main = host.startMainPage("demo-ocr");
        // The back button in the title bar ends the run from the main page.
        main.getActionBar().getCustomView().findViewById(R.id.back_btn_layout).performClick();
        assertTrue(main.isFinishing());
        assertEquals(1, host.results.size());
        Intent result = host.results.get(0);
        assertEquals(-1, result.getIntExtra("extra_identity_status", 0));
        // index_back marks that the user left from the main page.
        assertTrue(result.getBooleanExtra("index_back", false));
        assertEquals("demo-ocr", result.getStringExtra("extra_token"));
    }

    /**
     * n zeros, which is PERMISSION_GRANTED, except a -1 in the last slot; n of 3 gives {0, 0, -1}.
     * n of 0 throws ArrayIndexOutOfBoundsException.
     */
    private static int[] deny(int n) {
        int[] results = new int[n];
        results[n - 1] = -1;
        return results;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
