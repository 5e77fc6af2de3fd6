/*
 * Drives the ID-card step of the flow under Robolectric: the notice page, the camera, the album
 * picker, manual entry, the confirm page and the OCR-only ending, all against the server that the
 * Host rule provides. Each test calls session to build its own session. It copies demo-live-four
 * from the sessions file, replaces the flow, merges in the given Ocr settings and adds the result
 * under a fresh token. start, camera and confirm bring up the page a test begins on. requestsDone
 * waits for background requests by queueing a task behind them on AsyncTask's serial executor,
 * then drains the main looper so their answers are delivered.
 */
package com.tencent.authsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.athree_rtrc.R;
import com.telsavo.testing.Host;
import com.tencent.authsdk.IDCardInfo;
import com.tencent.authsdk.config.SdkState;
import com.tencent.authsdk.util.BitmapBytes;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** The ID-card pages from the router's first step: notice, camera, album, manual entry, confirm, OCR-only result. */
@RunWith(RobolectricTestRunner.class)
public class IdcardOcrTest {

    /**
     * Rule whose server holds the sessions the tests add, and whose results list collects the
     * Intents handed back to the host app.
     */
    @Rule
    public final Host host = new Host();
    /**
     * Set only by confirm, so the OCR-only test can check that the main page closes too; it stays
     * null in tests that never call confirm.
     */
    private Activity mainPage;
    /**
     * Kept by camera so a test can take the camera page through pause, stop and destroy while a
     * request is still running.
     */
    private ActivityController<CameraActivity> cameraPage;

    @Before
    public void setUp() throws Exception {
        // Grants every runtime permission up front, so pressing start goes on into the flow
        // instead of stopping at a permission request.
        Host.grantAll();
    }

    @Test
    public void noticePageOpensTheCamera() throws Exception {
        // Flow Ocr then LiveSilence1V1 with IsManualInput false, so the main page opens the notice
        // page; with empty Ocr settings it opens manual entry, as the manual tests show.
        Activity main = start(session("notice", "{IsManualInput:false}", "Ocr", "LiveSilence1V1"));
        IdcardOcrActivity notice = Host.next(main, IdcardOcrActivity.class);
        CheckBox noShow = notice.findViewById(R.id.sdk_activity_idcard_ocr_notice);
        assertFalse("a first visit starts unchecked", noShow.isChecked());
        notice.findViewById(R.id.sdk_activity_idcard_ocr_detect).performClick();
        // With the box unchecked, the camera opens and the notice page stays open beneath it.
        Host.next(notice, CameraActivity.class);
        assertFalse(notice.isFinishing());

        // Checking the box and pressing again opens the camera, closes the notice page and stores
        // ocr_notice false in the AuthSdk preferences.
        noShow.setChecked(true);
        notice.findViewById(R.id.sdk_activity_idcard_ocr_detect).performClick();
        Host.next(notice, CameraActivity.class);
        assertTrue(notice.isFinishing());
        assertFalse(notice.getSharedPreferences("AuthSdk", Context.MODE_PRIVATE).getBoolean("ocr_notice", true));
        // A fresh notice page reads the stored false and goes to the camera by itself, with no
        // click.
        IdcardOcrActivity again = Robolectric.buildActivity(IdcardOcrActivity.class).setup().get();
        Host.next(again, CameraActivity.class);
        assertTrue("skips straight on", again.isFinishing());
    }

    @Test
    public void bothSidesArePhotographedAndRecognised() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(true); // the fake camera's JPEG is empty
        CameraActivity camera = camera(session("shoot", "{IsManualInput:false}", "Ocr", "LiveSilence1V1"));
        TextView tip = camera.findViewById(R.id.sdk_activity_camera_tip);
        // The first shot asked for is the portrait side of the card.
        assertEquals("请拍摄身份证人像面", tip.getText().toString());

        // shoot asserts state 1 after the shutter; retry must bring the state back to 0 so another
        // shot can be taken.
        shoot(camera);
        camera.findViewById(R.id.sdk_activity_camera_retry_btn).performClick();
        assertEquals(0, camera.getState());
        shoot(camera);
        // Robolectric's canvas description lists each bitmap drawn on it, so this text shows the
        // shot was painted into the mask view.
        assertTrue("the shot is drawn in the frame", drawn(camera).contains("Bitmap for file:"));
        camera.findViewById(R.id.sdk_activity_camera_upload_btn).performClick();
        // Uploading the first side changes the tip to ask for the emblem side; the wait covers the
        // background upload and recognition.
        Host.waitFor(() -> tip.getText().toString().endsWith("国徽面"));
        shoot(camera);
        camera.findViewById(R.id.sdk_activity_camera_upload_btn).performClick();
        // The second upload ends the camera page, which opens the result page with both sides
        // recognised.
        Host.waitFor(camera::isFinishing);

        IdcardOcrResultActivity result = Host.next(camera, IdcardOcrResultActivity.class);
        // The card travels in the idcard_info extra; the authority is read from it because the
        // fields checked below show only name, number and address.
        IDCardInfo info = result.getIntent().getParcelableExtra("idcard_info");
        assertEquals("北京市公安局", info.getAuthority());
        assertEquals("张三", text(result, R.id.sdk_activity_idcard_result_name));
        assertEquals("11010519491231002X", text(result, R.id.sdk_activity_idcard_result_idcard));
        assertEquals("北京市朝阳区", text(result, R.id.sdk_activity_idcard_result_address));
    }

    @Test
    public void cameraClosedWhileTheCardIsRecognisedDropsTheAnswer() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(true);
        CameraActivity camera = camera(session("closed", "{IsManualInput:false}", "Ocr", "LiveSilence1V1"));
        shoot(camera);
        camera.findViewById(R.id.sdk_activity_camera_upload_btn).performClick();
        // Destroys the camera page while the upload started by the click above is still running.
        cameraPage.pause().stop().destroy();
        requestsDone(); // the upload's answer
        requestsDone(); // and the recognition's, had the upload's gone on
    }

    @Test
    public void cardPhotoIsPickedFromTheAlbum() throws Exception {
        // Backend is false in the Ocr settings for this run.
        CameraActivity camera = camera(session("album", "{IsManualInput:false,Backend:false}", "Ocr", "LiveSilence1V1"));
        camera.findViewById(R.id.sdk_activity_camera_album_btn).performClick();
        // The album button's Intent serves twice: as the launch Intent of AlbumActivity and later
        // as the request the camera's result answers.
        Intent pick = shadowOf(camera).getNextStartedActivity();
        File photo = new File(camera.getCacheDir(), "card.jpg");
        Files.write(photo.toPath(), BitmapBytes.toBytes(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)));
        MediaStoreStandIn.path = photo.getPath();
        // Registers MediaStoreStandIn under the media authority, so the album's query gets one row
        // naming this file.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, pick).setup().visible().get();
        assertEquals("选择身份证人像面", text(album.getActionBar().getCustomView(), R.id.title));
        GridView grid = album.findViewById(R.id.sdk_activity_album_grid);
        Host.waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        assertTrue(album.isFinishing());

        // Robolectric does not return the album's result by itself, so the code and Intent the
        // album set are handed to the camera as its activity result.
        shadowOf(camera).receiveResult(pick, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        // The picked photo is recognised and the camera closes, opening the result page with the
        // recognised name.
        Host.waitFor(camera::isFinishing);
        IdcardOcrResultActivity result = Host.next(camera, IdcardOcrResultActivity.class);
        assertEquals("张三", text(result, R.id.sdk_activity_idcard_result_name));
    }

    @Test
    public void manualEntryIsCheckedStoredAndOpensTheInstructionsOnce() throws Exception {
        // Empty Ocr settings, so the main page goes straight to the manual entry page.
        Activity main = start(session("manual", "{}", "Ocr", "LiveSilence1V1"));
        IdcardOcrResultActivity page = Host.next(main, IdcardOcrResultActivity.class);
        Button next = page.findViewById(R.id.sdk_activity_idcard_result_btn_next);
        // Next stays disabled until both fields hold a valid name and number.
        assertFalse(next.isEnabled());
        type(page, R.id.sdk_activity_idcard_input_name, "张三");
        type(page, R.id.sdk_activity_idcard_input_idcard, "11010519491231002X");
        assertTrue(next.isEnabled());
        // Next sends the pair to the server; requestsDone waits for the answer before the next
        // page is looked for.
        next.performClick();
        requestsDone();
        Host.next(page, IdentityDetectActivity.class);
        // A second started activity here would mean the instructions page was opened twice.
        assertNull("opened once", shadowOf(page).getNextStartedActivity());
        // The entered pair is kept in SdkState's config for the later steps of the flow.
        assertEquals("张三", SdkState.getAuthConfig().name);
        assertEquals("11010519491231002X", SdkState.getAuthConfig().idcard);
    }

    @Test
    public void manualEntryWithoutTheCheckOpensTheInstructionsOnce() throws Exception {
        // With IsCheckIdInfo false and Backend false, the same entry must still open the
        // instructions exactly once.
        Activity main = start(session("unchecked", "{IsCheckIdInfo:false,Backend:false}", "Ocr", "LiveSilence1V1"));
        IdcardOcrResultActivity page = Host.next(main, IdcardOcrResultActivity.class);
        type(page, R.id.sdk_activity_idcard_input_name, "张三");
        type(page, R.id.sdk_activity_idcard_input_idcard, "11010519491231002X");
        page.findViewById(R.id.sdk_activity_idcard_result_btn_next).performClick();
        requestsDone();
        Host.next(page, IdentityDetectActivity.class);
        assertNull("opened once", shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void recognisedDataIsCorrectedAndStored() throws Exception {
        // Registers the corrected name with this number, so the server's check of the edited pair
        // can pass.
        host.server.register("张三丰", "11010519491231002X");
        // AllowModifyType reads by position, as the assertions here and in the '110' case show: 1
        // in the first place locks the name and 1 in the second locks the number, so '010' locks
        // only the number.
        IdcardOcrResultActivity page = confirm(session("confirm", "{IsManualInput:false,AllowModifyType:'010'}",
                "Ocr", "LiveSilence1V1"));
        assertTrue(page.findViewById(R.id.sdk_activity_idcard_result_name).isEnabled());
        assertFalse(page.findViewById(R.id.sdk_activity_idcard_result_idcard).isEnabled());
        // With a field left editable, the tip asks for manual correction; when every field is
        // locked it asks for a new photo instead.
        assertEquals("请确认您的身份信息，若有误请手动修改", text(page, R.id.sdk_activity_idcard_result_front_tip));
        type(page, R.id.sdk_activity_idcard_result_name, "张三丰");
        page.findViewById(R.id.sdk_activity_idcard_result_btn_next).performClick();
        // The submit runs in the background, so the test waits until some page has been started.
        Host.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Host.next(page, IdentityDetectActivity.class);
        assertEquals("张三丰", SdkState.getAuthConfig().name);
        assertEquals("11010519491231002X", SdkState.getAuthConfig().idcard);
    }

    @Test
    public void ocrOnlyHandsTheDataToTheHostAndCloses() throws Exception {
        // The flow holds only Ocr, so the confirm page has no liveness step to open and ends the
        // run instead.
        IdcardOcrResultActivity page = confirm(session("ocr-only", "{IsManualInput:false}", "Ocr"));
        page.findViewById(R.id.sdk_activity_idcard_result_btn_next).performClick();
        Host.waitFor(() -> !host.results.isEmpty());
        assertEquals(1, host.results.size());
        Intent result = host.results.get(0);
        // The default of -9 makes a missing status extra fail; a finished run reports 0, whereas
        // backing out of the main page reports -1.
        assertEquals(0, result.getIntExtra("extra_identity_status", -9));
        assertEquals("ocr-only", result.getStringExtra("extra_token"));
        IDCardInfo info = result.getParcelableExtra("extra_idcard_info");
        assertEquals("张三", info.getName());
        assertEquals("北京市公安局", info.getAuthority());
        assertTrue(page.isFinishing());
        assertTrue("every SDK page closes", mainPage.isFinishing());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void modifyMaskLocksFieldsAndHidesTheAddress() throws Exception {
        // IsAddress false hides the address row, and '110' locks both the name and the number.
        IdcardOcrResultActivity page = confirm(session("locked", "{IsManualInput:false,AllowModifyType:'110',IsAddress:false}",
                "Ocr", "LiveSilence1V1"));
        assertFalse(page.findViewById(R.id.sdk_activity_idcard_result_name).isEnabled());
        assertFalse(page.findViewById(R.id.sdk_activity_idcard_result_idcard).isEnabled());
        assertEquals(View.GONE, page.findViewById(R.id.sdk_activity_idcard_result_addressLayout).getVisibility());
        assertEquals("请确认您的身份信息，若有误请重新拍照", text(page, R.id.sdk_activity_idcard_result_front_tip));
    }

    @Test
    public void invalidEntryKeepsNextDisabled() throws Exception {
        // Empty Ocr settings land on manual entry.
        IdcardOcrResultActivity page = Host.next(start(session("invalid", "{}", "Ocr", "LiveSilence1V1")),
                IdcardOcrResultActivity.class);
        Button next = page.findViewById(R.id.sdk_activity_idcard_result_btn_next);
        type(page, R.id.sdk_activity_idcard_input_name, "张三");
        // Same digits as the valid number except a final 1 instead of X, so only the check digit
        // is wrong.
        type(page, R.id.sdk_activity_idcard_input_idcard, "110105194912310021");
        assertFalse("bad check digit", next.isEnabled());
        assertEquals("身份证号有误，请确认后重新输入", text(page, R.id.sdk_activity_id_card_tip));
        // A valid number clears the tip, to the empty string, yet a name in Latin letters still
        // keeps Next disabled.
        type(page, R.id.sdk_activity_idcard_input_name, "Zhang San");
        type(page, R.id.sdk_activity_idcard_input_idcard, "11010519491231002X");
        assertEquals("", text(page, R.id.sdk_activity_id_card_tip));
        assertFalse("not a Chinese name", next.isEnabled());
    }

    @Test
    public void refusedIdEntryOrCheckShowsTheServerMessage() throws Exception {
        IdcardOcrResultActivity page = Host.next(start(session("refused", "{}", "Ocr", "LiveSilence1V1")),
                IdcardOcrResultActivity.class);
        type(page, R.id.sdk_activity_idcard_input_name, "张三");
        type(page, R.id.sdk_activity_idcard_input_idcard, "11010519491231002X");
        page.findViewById(R.id.sdk_activity_idcard_result_btn_next).performClick();
        // First a valid pair is saved and the instructions open, leaving a saved pair that the
        // later check must not reuse.
        requestsDone();
        Host.next(page, IdentityDetectActivity.class);
        // Back on the page, another person with a 15-digit number: the page takes it, SaveIdInfo
        // refuses it, so the check after it may not pass on the pair saved before.
        type(page, R.id.sdk_activity_idcard_input_name, "李四");
        // A 15-digit number passes the page's own check and enables Next.
        type(page, R.id.sdk_activity_idcard_input_idcard, "110101900307803");
        page.findViewById(R.id.sdk_activity_idcard_result_btn_next).performClick();
        requestsDone();
        // The refusal comes from the server and is shown in an alert dialog, and no page is
        // started.
        assertEquals("请先提交身份信息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(page).getNextStartedActivity());
        type(page, R.id.sdk_activity_idcard_input_name, "李四");
        // An 18-digit number that SaveIdInfo takes, so the check after it runs and reports that
        // name and number do not match.
        type(page, R.id.sdk_activity_idcard_input_idcard, "11010119900307803X");
        page.findViewById(R.id.sdk_activity_idcard_result_btn_next).performClick();
        requestsDone();
        assertEquals("姓名与身份证号码不一致", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    // ---- device parts and helpers ----

    /** The media provider's answer: one image, the given file. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test sets it before
         * registering the provider.
         */
        static String path;

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns come from the caller's projection, and addRow throws unless that projection
            // has exactly the five columns the row fills, in this order.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {1, path, "image/jpeg", "Camera", path});
            return cursor;
        }

        /**
         * The remaining operations return empty answers; nothing in these tests writes to the
         * provider.
         */
        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The confirm page as the camera opens it, with the card the stand-in recognises. */
    private IdcardOcrResultActivity confirm(String bizToken) {
        // The main page is started only to exist: it parents the Intent and must close at the end
        // of an OCR-only run.
        mainPage = host.startMainPage(bizToken);
        // Builds the result page directly with a recognised card, skipping the camera; the values
        // match what the server recognises in bothSidesArePhotographedAndRecognised.
        IDCardInfo card = new IDCardInfo.Builder().name("张三").IDcard("11010519491231002X").IDcard_address("北京市朝阳区")
                .authority("北京市公安局").valid_date("2010.01.01-2030.01.01").build();
        return Robolectric.buildActivity(IdcardOcrResultActivity.class,
                new Intent(mainPage, IdcardOcrResultActivity.class).putExtra("idcard_info", card)).setup().get();
    }

    /** Waits until the requests sent so far are answered and the answers delivered. */
    private static void requestsDone() {
        AtomicBoolean idle = new AtomicBoolean();
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this task runs only after
        // every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> idle.set(true));
        Host.waitFor(idle::get);
        // Drains the main looper so the callbacks those tasks posted run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Setting the text runs the page's text watchers, so it re-validates exactly as it would for
     * typing.
     */
    private static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** From the main page through the notice page to the camera, its preview running. */
    private CameraActivity camera(String bizToken) {
        IdcardOcrActivity notice = Host.next(start(bizToken), IdcardOcrActivity.class);
        notice.findViewById(R.id.sdk_activity_idcard_ocr_detect).performClick();
        // Robolectric does not launch the started Intent, so the camera page is built from it and
        // made visible.
        cameraPage = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(notice).getNextStartedActivity()).setup().visible();
        CameraActivity camera = cameraPage.get();
        // The preview surface is created by hand; without it the camera never starts its preview.
        surfaceCreated(camera);
        return camera;
    }

    private Activity start(String bizToken) {
        MainSdkActivity main = host.startMainPage(bizToken);
        ((CheckBox) main.findViewById(R.id.sdk_activity_main_checkbox)).setChecked(true);
        main.findViewById(R.id.sdk_activity_main_start).performClick();
        return main;
    }

    /** demo-live-four with another flow and the given Ocr settings. */
    private String session(String token, String ocr, String... flow) throws Exception {
        // The sessions file is reread on every call, so edits made here never leak into another
        // test's session.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Host.SESSIONS.toPath()), StandardCharsets.UTF_8));
        JSONObject session = data.getJSONObject("sessions").getJSONObject("demo-live-four");
        // The flow is replaced whole, while the Ocr settings are merged key by key over the demo's
        // own.
        session.getJSONObject("Config").getJSONObject("Common").put("Flow", Arrays.asList(flow));
        // fastjson accepts unquoted keys and single-quoted strings, which is how callers write
        // settings such as {IsManualInput:false}.
        session.getJSONObject("Config").getJSONObject("Ocr").putAll(JSON.parseObject(ocr));
        host.server.addSession(token, session);
        return token;
    }

    /** Robolectric never creates the preview surface: the test does, as the device would. */
    private static void surfaceCreated(CameraActivity camera) {
        SurfaceView surface = camera.findViewById(R.id.sdk_activity_camera_camera_surfaceview);
        // Calls every callback registered on the fake holder, as the system would once the surface
        // is ready.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
    }

    private static void shoot(CameraActivity camera) {
        camera.findViewById(R.id.sdk_activity_camera_shutter_btn).performClick();
        // State 1 follows a shot, and retry brings it back to 0.
        assertEquals(1, camera.getState());
    }

    private static String drawn(CameraActivity camera) {
        // A 1 by 1 bitmap is enough, since only Robolectric's record of the draw calls is read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        camera.findViewById(R.id.sdk_activity_camera_mask_view).draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    private static String text(Activity activity, int id) {
        // Looking up through the decor view lets the same helper serve views outside the content
        // layout.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
