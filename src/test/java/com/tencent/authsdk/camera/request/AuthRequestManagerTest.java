/*
 * Calls each AuthRequestManager request against the server run by Host. Before each test, SdkState
 * gets the application context and the demo-live-four config. Every request goes through call,
 * which hands it a listener and waits for the answer. The listener asserts that the answer comes
 * on the main looper and that isSuccess agrees with a zero code. Results are checked on the
 * response itself, or in SdkState for the config fetch.
 */
package com.tencent.authsdk.camera.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;

import com.telsavo.testing.Host;
import com.tencent.authsdk.camera.request.response.ConfigResponse;
import com.tencent.authsdk.camera.request.response.IdCardResult;
import com.tencent.authsdk.camera.request.response.LiveTokenResponse;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.util.BitmapBytes;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.Consumer;

/** Every screen's server calls, through the manager against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AuthRequestManagerTest {

    @Rule
    public final Host host = new Host();
    private final AuthRequestManager manager = AuthRequestManager.getInstance();

    @Before
    public void setUp() throws Exception {
        SdkState.setAppContext(RuntimeEnvironment.getApplication());
        SdkState.setAuthConfig(host.config("demo-live-four"));
    }

    @Test
    public void configGoesIntoSdkState() {
        // The thread count is taken before the request, so checker threads left from earlier tests
        // don't affect the comparison.
        long checkers = checkerThreads();
        ConfigResponse response = call(manager::fetchConfig);
        Host.waitFor(() -> checkerThreads() == checkers); // the request's timeout thread ends with it
        assertEquals(0, response.code);
        // The fetched flow for demo-live-four is SMS, then OCR, then four-step liveness.
        assertEquals(Arrays.asList("Sms", "Ocr", "LiveFour1V1"),
                SdkState.getConfiguration().getConfig().getCommon().getFlow());
        assertEquals("示例项目", SdkState.getConfiguration().getConfig().getIndex().getProjectName());
        assertEquals("000", SdkState.getConfiguration().getConfig().getOcr().getAllowModifyType());
    }

    @Test
    public void unknownBizTokenIsRefused() {
        SdkState.setAuthConfig(host.config("no-such-token"));
        ConfigResponse response = call(manager::fetchConfig);
        // An unknown token gets code 15 and leaves the stored configuration's config null.
        assertEquals(15, response.code);
        assertEquals(null, SdkState.getConfiguration().getConfig());
    }

    @Test
    public void smsCodeIsSentLimitedAndChecked() {
        String phone = "13812345678";
        // An immediate second send to the same number gets 303. Checking gives 304 for a wrong
        // code, 0 for the right one, and 305 when it is used again.
        assertEquals(0, call(l -> manager.sendCode(phone, l)).code);
        assertEquals(303, call(l -> manager.sendCode(phone, l)).code);
        String code = host.server.outbox(phone);
        // If the real code happens to be 0000, 1111 is used as the wrong one.
        String wrong = code.equals("0000") ? "1111" : "0000";
        assertEquals(304, call(l -> manager.verifyCode(phone, wrong, l)).code);
        assertEquals(0, call(l -> manager.verifyCode(phone, code, l)).code);
        assertEquals("a code is used once", 305, call(l -> manager.verifyCode(phone, code, l)).code);
    }

    @Test
    public void cardPhotoIsUploadedRecognisedAndTheIdChecked() {
        // A blank 40x30 bitmap is uploaded. The token in the upload response is what recognize
        // takes, with 0 giving the front fields and 1 the issuing authority.
        byte[] jpeg = BitmapBytes.toBytes(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        ConfigResponse upload = call(l -> manager.upload(jpeg, ".jpg", l));
        String token = ((LiveTokenResponse) upload).token;
        IdCardResult front = (IdCardResult) call(l -> manager.recognize(0, token, l));
        assertEquals("张三", front.name);
        assertEquals("11010519491231002X", front.idCard);
        assertEquals("北京市公安局", ((IdCardResult) call(l -> manager.recognize(1, token, l))).authority);

        // Verifying the recognised name lets submit return 0.
        assertEquals(0, call(l -> manager.verify(front.name, front.idCard, null, l)).code);
        assertEquals(0, call(manager::submit).code);
        // Verifying another name with the same ID number still returns 0. The refusal comes only
        // at submit, as 412 with a non-empty message.
        assertEquals(0, call(l -> manager.verify("李四", front.idCard, null, l)).code);
        ConfigResponse refused = call(manager::submit);
        assertEquals(412, refused.code);
        assertFalse(refused.message.isEmpty());
    }

    @Test
    public void transportFailureArrivesAsItsNegativeCode() {
        // With the server stopped, the manager reports its own negative code, -824, rather than an
        // HTTP status.
        host.server.stop();
        ConfigResponse response = call(manager::fetchConfig);
        assertEquals("connection refused", -824, response.code);
    }

    /**
     * Counts all live threads named HttpRequestChecker, across the whole JVM.
     */
    private static long checkerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("HttpRequestChecker")).count();
    }

    /** Runs one request and waits for its answer, which must come on the main thread. */
    private static ConfigResponse call(Consumer<AuthRequestManager.ConfigListener> request) {
        // A one-element array lets the listener lambda hand its response back to this method.
        ConfigResponse[] answer = new ConfigResponse[1];
        request.accept((isSuccess, response) -> {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            assertEquals(isSuccess, response.code == 0);
            answer[0] = response;
        });
        Host.waitFor(() -> answer[0] != null);
        return answer[0];
    }
}
