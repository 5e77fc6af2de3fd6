/*
 * Replacement for the vendor's native action-analysis library libactionlive, which can't be
 * had. It gives TeldaTecActionLiveManager's natives (nativeInit, nativeRelease,
 * doLivenessAnalysis, reset) and recognises the liveness actions from the 66 face points of one
 * upright, unmirrored face per frame: head turn left/right, tilt (roll) left/right, nod, open
 * mouth, blink and eyes closed.
 *
 * Return protocol of doLivenessAnalysis: -1 until a neutral face is seen after reset (or after
 * an action was reported); 0 while armed and no action fired; else the action's LivenessType
 * value. Handle 0 (the licence check refused) does nothing: 0 back, no state kept.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define PI_F 3.14159265f
#define DEG(r) ((r) * 180.0f / PI_F)

enum { NONE = 0, TURN_LEFT = 1, TURN_RIGHT = 2, NOD = 3, BLINK = 4, MOUTH_OPEN = 5, EYE_CLOSE = 6,
       TURN_RIGHT_ROLL = 7, TURN_LEFT_ROLL = 8 };

typedef struct {
    int armed;      /* a neutral face was seen since the last reset or report */
    float pitch0;   /* pitch ratio of that neutral face */
    float eye0;     /* eye opening ratio of that neutral face */
    int nodDown;    /* the head went down past pitch0 + 0.12 */
    int closed;     /* frames the eyes have been closed */
} State;

typedef struct { float x, y; } P;

static P pt(const float *p, int i) { P r = { p[2 * i], p[2 * i + 1] }; return r; }
static P sub(P a, P b) { P r = { a.x - b.x, a.y - b.y }; return r; }
static float dot(P a, P b) { return a.x * b.x + a.y * b.y; }
static float dist(const float *p, int i, int j) { P d = sub(pt(p, i), pt(p, j)); return sqrtf(dot(d, d)); }

static P mean(const float *p, int from, int n) {
    P r = { 0, 0 };
    for (int i = from; i < from + n; i++) { r.x += p[2 * i] / n; r.y += p[2 * i + 1] / n; }
    return r;
}

static void disarm(State *s) {
    s->armed = 0;
    s->nodDown = 0;
    s->closed = 0;
}

/* The action of one frame by the rules above; p holds 66 points as x,y. */
static int analyse(State *s, const float *p) {
    P cL = mean(p, 36, 6), cR = mean(p, 42, 6), e = sub(cR, cL);
    float d = sqrtf(dot(e, e));
    if (!(d >= 1.0f)) return -1;
    P u = { e.x / d, e.y / d }, n = { -u.y, u.x }, mid = { (cL.x + cR.x) / 2, (cL.y + cR.y) / 2 };
    P p0 = pt(p, 0), p16 = pt(p, 16), p30 = pt(p, 30);
    P jawMid = { (p0.x + p16.x) / 2, (p0.y + p16.y) / 2 };
    float roll = DEG(atan2f(u.y, u.x));
    float jaw = fabsf(dot(sub(p16, p0), u));
    float chin = dot(sub(pt(p, 8), mid), n);
    float mouthW = dist(p, 54, 48), eyesW = dist(p, 39, 36) + dist(p, 45, 42);
    if (jaw < 1.0f || fabsf(chin) < 1.0f || mouthW < 1.0f || eyesW < 1.0f) return -1;
    float yawR = dot(sub(p30, jawMid), u) / jaw;
    float pitchR = dot(sub(p30, mid), n) / chin;
    float mouthR = dist(p, 64, 61) / mouthW;
    float eyeR = (dist(p, 37, 41) + dist(p, 38, 40) + dist(p, 43, 47) + dist(p, 44, 46)) / (2 * eyesW);
    int neutral = fabsf(yawR) < 0.1f && fabsf(roll) < 10.0f && mouthR < 0.15f;

    if (!s->armed) {
        if (!neutral) return -1;
        s->armed = 1;
        s->pitch0 = pitchR;
        s->eye0 = eyeR;
        s->nodDown = 0;
        s->closed = 0;
        return NONE;
    }
    int r = NONE;
    if (yawR > 0.25f) r = TURN_LEFT;
    else if (yawR < -0.25f) r = TURN_RIGHT;
    else if (roll > 20.0f) r = TURN_RIGHT_ROLL;
    else if (roll < -20.0f) r = TURN_LEFT_ROLL;
    else if (s->nodDown && pitchR < s->pitch0 + 0.05f) r = NOD;
    else if (mouthR > 0.35f) r = MOUTH_OPEN;
    else if (eyeR < 0.5f * s->eye0) {
        if (++s->closed >= 15) r = EYE_CLOSE;
    } else if (s->closed > 0 && eyeR > 0.75f * s->eye0) r = BLINK;
    if (pitchR > s->pitch0 + 0.12f) s->nodDown = 1;
    if (r != NONE) disarm(s);
    return r;
}

JNIEXPORT jlong JNICALL
Java_com_teldatec_sdk_actionlive_TeldaTecActionLiveManager_nativeInit(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(State));
}

JNIEXPORT void JNICALL
Java_com_teldatec_sdk_actionlive_TeldaTecActionLiveManager_nativeRelease(JNIEnv *env, jobject self, jlong handle) {
    free((State *) (intptr_t) handle); /* free(NULL) does nothing */
}

JNIEXPORT void JNICALL
Java_com_teldatec_sdk_actionlive_TeldaTecActionLiveManager_reset(JNIEnv *env, jobject self, jlong handle) {
    if (handle != 0) disarm((State *) (intptr_t) handle);
}

/* x, y, z are the yaw-like, roll and pitch-like angles; the points decide, so they go unused. */
JNIEXPORT jint JNICALL
Java_com_teldatec_sdk_actionlive_TeldaTecActionLiveManager_doLivenessAnalysis(JNIEnv *env, jobject self, jlong handle,
        jfloatArray points, jfloat x, jfloat y, jfloat z) {
    if (handle == 0) return NONE;
    if (points == NULL || (*env)->GetArrayLength(env, points) < 132) return -1;
    jfloat *p = (*env)->GetFloatArrayElements(env, points, NULL);
    if (p == NULL) return -1;
    int r = analyse((State *) (intptr_t) handle, p);
    (*env)->ReleaseFloatArrayElements(env, points, p, JNI_ABORT);
    return r;
}
