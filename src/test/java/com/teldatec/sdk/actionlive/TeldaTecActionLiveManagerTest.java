package com.teldatec.sdk.actionlive;

import static com.telsavo.testing.FaceFrames.Pose.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;

import com.beltelor.multifacetrackerlib.bean.FaceInfo;
import com.teldatec.sdk.actionlive.rotation.FaceRotator;
import com.telsavo.testing.FaceFrames;
import com.telsavo.testing.FaceFrames.Pose;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeldaTecActionLiveManagerTest {
    private static final int W = 640, H = 480;

    private TeldaTecActionLiveManager manager;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        manager = new TeldaTecActionLiveManager(RuntimeEnvironment.getApplication());
        assertFalse(manager.init("any", "any"));
        manager.setListener(new TeldaTecActionLiveManager.LivenessListener() {
            @Override
            public void onLivenessStateChanged(LivenessType type) {
                events.add("changed " + type);
            }

            @Override
            public void onLivenessSuccess(LivenessType type) {
                events.add("success " + type);
            }
        });
    }

    @After
    public void tearDown() {
        manager.release();
    }

    /** Behind the licence check: a handle from the manager's own nativeInit. */
    private void takeHandle() throws Exception {
        Method nativeInit = TeldaTecActionLiveManager.class.getDeclaredMethod("nativeInit");
        nativeInit.setAccessible(true);
        handleField().setLong(manager, (Long) nativeInit.invoke(manager));
    }

    private static Field handleField() throws Exception {
        Field handle = TeldaTecActionLiveManager.class.getDeclaredField("nativeHandle");
        handle.setAccessible(true);
        return handle;
    }

    private List<FaceInfo> show(Pose... poses) {
        List<FaceInfo> faces = null;
        for (Pose pose : poses) {
            faces = manager.processFrame(FaceFrames.face(W, H, 90, pose), W, H, 90);
        }
        return faces;
    }

    @Test
    public void findsThePaintedFaceInPlace() {
        for (int orientation : new int[]{90, 270}) {
            List<FaceInfo> faces = manager.processFrame(FaceFrames.face(W, H, orientation, NEUTRAL), W, H, orientation);
            assertEquals(1, faces.size());
            RectF rect = faces.get(0).getRect();
            Rect box = FaceFrames.box(W, H, orientation);
            assertEquals(new RectF(box), rect);
            // upright, unmirrored: chin at the box's bottom centre, eye centres on the painted eyes
            float[] p = FaceRotator.rotateFaces(orientation, faces, W, H, false).get(0).getPoints();
            assertEquals(240, p[16], 0.5f);
            assertEquals(440, p[17], 0.5f);
            assertEquals(201.6f, (p[72] + p[78]) / 2, 1f);
            assertEquals(278.4f, (p[84] + p[90]) / 2, 1f);
            assertEquals(291.2f, (p[72 + 1] + p[78 + 1]) / 2, 1f);
            // mirrored, as FaceRectTracker reads it in a 480 px wide preview: inside the margins
            float[] m = FaceRotator.rotateFaces(orientation, faces, W, H, true).get(0).getPoints();
            assertTrue(m[32] >= 100 && m[0] <= 480 - 100 && m[37] - 100 >= 0);
        }
    }

    @Test
    public void findsNoFaceOnABlankFrame() {
        assertTrue(manager.processFrame(FaceFrames.blank(W, H), W, H, 90).isEmpty());
    }

    @Test
    public void recognisesEachRequestedAction() throws Exception {
        takeHandle();
        Pose[] closed = new Pose[16];
        Arrays.fill(closed, EYES_CLOSED);
        closed[0] = NEUTRAL;
        Object[][] cases = {
                {LivenessType.LivenessTypeHeadTurnLeft, new Pose[]{NEUTRAL, TURN_LEFT}},
                {LivenessType.LivenessTypeHeadTurnRight, new Pose[]{NEUTRAL, TURN_RIGHT}},
                {LivenessType.LivenessTypeMouthOpen, new Pose[]{NEUTRAL, MOUTH_OPEN}},
                {LivenessType.LivenessTypeHeadTurnRightRoll, new Pose[]{NEUTRAL, TILT_RIGHT}},
                {LivenessType.LivenessTypeHeadTurnLeftRoll, new Pose[]{NEUTRAL, TILT_LEFT}},
                {LivenessType.LivenessTypeNod, new Pose[]{NEUTRAL, NOD_DOWN, NEUTRAL}},
                {LivenessType.LivenessTypeBlink, new Pose[]{NEUTRAL, EYES_CLOSED, EYES_CLOSED, NEUTRAL}},
                {LivenessType.LivenessTypeEyeClose, closed},
        };
        for (Object[] c : cases) {
            events.clear();
            manager.setLivenessType((LivenessType) c[0]);
            show((Pose[]) c[1]);
            assertEquals(Collections.singletonList("success " + c[0]), events);
        }
    }

    @Test
    public void anotherActionReportsAStateChange() throws Exception {
        takeHandle();
        manager.setLivenessType(LivenessType.LivenessTypeMouthOpen);
        show(NEUTRAL, TURN_RIGHT, TURN_RIGHT, NEUTRAL, MOUTH_OPEN);
        assertEquals(Arrays.asList("changed LivenessTypeHeadTurnRight", "success LivenessTypeMouthOpen"), events);
    }

    @Test
    public void handleZeroReportsNothing() {
        manager.setLivenessType(LivenessType.LivenessTypeHeadTurnLeft);
        assertEquals(1, show(NEUTRAL, TURN_LEFT, NEUTRAL, MOUTH_OPEN).size());
        assertTrue(events.isEmpty());
    }

    @Test
    public void licenceCheckRefusesEveryKey() throws Exception {
        String[][] keys = {{"YOUR_TELDATEC_KEY", "YOUR_TELDATEC_SECRET"},
                {"eyJrZXlfaWQiOjE0LCJ0aW1lc3RhbXAiOjE1MTYzNTQwNzN9", "6dd6c1a9f35c521512b1ac5f5f5b4446"}, {"", ""}, {null, null}};
        for (String[] key : keys) {
            assertFalse(manager.init(key[0], key[1]));
            assertEquals(0L, handleField().getLong(manager));
        }
    }
}
