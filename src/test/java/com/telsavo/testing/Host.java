package com.telsavo.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telsavo.stubs.VerificationServer;
import com.tencent.authsdk.AuthConfig;
import com.tencent.authsdk.AuthSDKApi;
import com.tencent.authsdk.activity.MainSdkActivity;
import com.tencent.authsdk.callback.IdentityCallback;
import com.tencent.authsdk.config.SdkState;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host app in tests, as a rule: the stand-in server on loopback with the data file's sessions, the
 * SDK started through AuthSDKApi.startMainPage, and the pages the SDK asks for opened in turn.
 */
public final class Host extends ExternalResource {

    public static final String R_PACKAGE = "com.example.athree_rtrc";
    public static final File SESSIONS = new File("stubs/data/sessions.json");

    /** Results the host's IdentityCallback received. */
    public final List<Intent> results = new ArrayList<>();
    public final IdentityCallback callback = results::add;
    public VerificationServer server;

    /** Before each test: the server on an ephemeral port, and no config left from another test. */
    @Override
    protected void before() throws IOException {
        server = new VerificationServer(0);
        server.loadSessions(SESSIONS);
        SdkState.setConfiguration(null);
        SdkState.resetCallCount();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** A copy of a data file session with another flow, added under a new token. */
    public String session(String from, String token, String... flow) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(SESSIONS.toPath()), StandardCharsets.UTF_8));
        JSONObject session = data.getJSONObject("sessions").getJSONObject(from);
        session.getJSONObject("Config").getJSONObject("Common").put("Flow", Arrays.asList(flow));
        server.addSession(token, session);
        return token;
    }

    public AuthConfig config(String bizToken) {
        return new AuthConfig.Builder(bizToken).packageName(R_PACKAGE).serverUrl(server.baseUrl()).build();
    }

    /** The host's own page, which starts the SDK. */
    public static Activity hostActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** startMainPage from a host page, then the main page it asked for, once its config is in. */
    public MainSdkActivity startMainPage(String bizToken) {
        SdkState.setConfiguration(null); // so the wait below is for this session's config
        Activity host = hostActivity();
        AuthSDKApi.startMainPage(host, config(bizToken), callback);
        MainSdkActivity main = next(host, MainSdkActivity.class);
        waitFor(() -> SdkState.getConfiguration().getConfig() != null || main.isFinishing());
        return main;
    }

    public static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    /** Opens the page that `from` started last, which must be of class cls. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no page started from " + from.getClass().getSimpleName(), intent);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper until cond holds; background threads (requests, cameras) go on meanwhile. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
