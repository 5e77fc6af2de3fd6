package com.tencent.authsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.athree_rtrc.R;
import com.telsavo.testing.Host;
import com.tencent.authsdk.AuthConfig;
import com.tencent.authsdk.AuthSDKApi;
import com.tencent.authsdk.config.SdkState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The result page: what success and failure show, and what each button hands the host. */
@RunWith(RobolectricTestRunner.class)
public class DetectResultActivityTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void successNextOrAutoSkipHandsTheHostStatus0AndClosesEveryPage() throws Exception {
        MainSdkActivity main = host.startMainPage(host.session("demo-silent", "ok", "LiveSilence1V1"));
        DetectResultActivity page = result(0, "");
        assertEquals(R.drawable.sdk_suc, iconOf(page, R.id.detect_result_icon));
        assertEquals("核验通过", text(page, R.id.detect_result));
        assertEquals("您的身份已核验成功", text(page, R.id.detect_result_tip));
        assertEquals("下一步", text(page, R.id.sdk_activity_detect_result_result_btn));
        assertEquals(View.GONE, page.findViewById(R.id.sdk_activity_detect_result_back_btn).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.sdk_activity_detect_result_manual_check_btn).getVisibility());
        page.findViewById(R.id.sdk_activity_detect_result_result_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.results.size());
        assertEquals(0, host.results.get(0).getIntExtra("extra_identity_status", -1));
        assertEquals("ok", host.results.get(0).getStringExtra("extra_token"));
        assertTrue(main.isFinishing() && page.isFinishing());

        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Host.SESSIONS.toPath()),
                StandardCharsets.UTF_8)).getJSONObject("sessions").getJSONObject("demo-silent");
        session.getJSONObject("Config").getJSONObject("Success").put("AutoSkip", true);
        host.server.addSession("auto", session);
        main = host.startMainPage("auto");
        page = result(0, "");
        assertEquals(View.GONE, page.findViewById(R.id.sdk_activity_detect_result_result_btn).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SdkState.getAuthClient().delayMillis));
        assertEquals(2, host.results.size());
        assertEquals(0, host.results.get(1).getIntExtra("extra_identity_status", -1));
        assertTrue(main.isFinishing() && page.isFinishing());

        page = result(0, "");
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the back key hands the result on too", 3, host.results.size());
    }

    @Test
    public void failureOffersRetryQuitAndPastTheLimitManualCheck() throws Exception {
        Intent manual = new Intent("com.example.MANUAL_CHECK");
        AuthConfig config = new AuthConfig.Builder(host.session("demo-silent", "fail", "LiveFour1V1"))
                .packageName(Host.R_PACKAGE).serverUrl(host.server.baseUrl()).limitRetryTime(1).manuaIntent(manual).build();
        Activity hostPage = Host.hostActivity();
        AuthSDKApi.startMainPage(hostPage, config, host.callback);
        MainSdkActivity main = Host.next(hostPage, MainSdkActivity.class);
        Host.waitFor(() -> SdkState.getConfiguration().getConfig() != null);

        DetectResultActivity page = result(609, "嘴唇动作不明显");
        assertEquals(R.drawable.sdk_detect_fail_icon, iconOf(page, R.id.detect_result_icon));
        assertEquals("验证失败：嘴唇动作不明显", text(page, R.id.detect_result));
        assertEquals("朗读时请尽量使嘴唇动作明显变化\n动作放慢，并确保画面清晰", text(page, R.id.detect_result_tip));
        assertEquals("退出", text(page, R.id.sdk_activity_detect_result_back_btn));
        assertEquals(View.GONE, page.findViewById(R.id.sdk_activity_detect_result_manual_check_btn).getVisibility());
        page.findViewById(R.id.sdk_activity_detect_result_result_btn).performClick();
        assertTrue("retry goes back", page.isFinishing());
        assertTrue(host.results.isEmpty());

        page = result(420, "动作序列未获取或已过期");
        assertEquals("past limitRetryTime", View.VISIBLE,
                page.findViewById(R.id.sdk_activity_detect_result_manual_check_btn).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.sdk_activity_detect_result_result_btn).getVisibility());
        page.findViewById(R.id.sdk_activity_detect_result_manual_check_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.MANUAL_CHECK", shadowOf(page).getNextStartedActivity().getAction());
        assertEquals(420, host.results.get(0).getIntExtra("extra_identity_status", 0));
        assertTrue(main.isFinishing() && page.isFinishing());

        page = result(610, "");
        assertEquals(View.GONE, page.findViewById(R.id.sdk_activity_detect_result_manual_check_btn).getVisibility());
        assertEquals("验证失败：网络异常，请检查网络后重试", text(page, R.id.detect_result));
        page.findViewById(R.id.sdk_activity_detect_result_back_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(610, host.results.get(1).getIntExtra("extra_identity_status", 0));
        assertTrue(page.isFinishing());
    }

    /** The result page as LiveDetectActivity opens it. */
    private static DetectResultActivity result(int code, String reason) {
        return Robolectric.buildActivity(DetectResultActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetectResultActivity.class)
                        .putExtra("error_code", code).putExtra("error_reason", reason)).setup().get();
    }

    private static int iconOf(DetectResultActivity page, int id) {
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(DetectResultActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
