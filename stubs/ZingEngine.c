/*
 * ZingEngine.c: a plain stand-in for the native engine library libZingEngine, which is not
 * rebuilt here. It lets the Java side run on the JVM under Robolectric, and nothing more.
 *
 * It has every native method that the Java code calls, and:
 * - records each call as one android.util.Log.i line, tag "ZingStub", message
 *   "Class.method arg arg ..." (a handle it returns as "-> N");
 * - hands out non-zero handles from a counter;
 * - runs queued work: triggerQueueDrainOneNative calls queueDrainOne() at once, on the calling
 *   thread;
 * - answers texture requests with a fresh texture name (setCameraTexture, setVideoTexture);
 * - computes what the Java code branches on from what it was given (a module loads when its
 *   path names a readable file, a view loads non-empty data, a key is handled when it carries a
 *   character, an object call answers with its message name).
 * It draws nothing, runs no module, holds no text field and no media bytes.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#include "com_draririo_engine_ZingActivity.h"
#include "com_draririo_engine_ZingCamera.h"
#include "com_draririo_engine_ZingCoordinator.h"
#include "com_draririo_engine_ZingInputConnection.h"
#include "com_draririo_engine_ZingMediaPlayer.h"
#include "com_draririo_engine_ZingModule.h"
#include "com_draririo_engine_ZingObject.h"
#include "com_draririo_engine_ZingView.h"
#include "com_draririo_engine_ZingWebDialog.h"

static jlong next_handle = 0;
static jint next_texture = 0;

static jlong new_handle(void) { return __atomic_add_fetch(&next_handle, 1, __ATOMIC_SEQ_CST); }

/* One Log.i line, tag ZingStub. */
static void rec(JNIEnv *env, const char *fmt, ...)
{
    char msg[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) { (*env)->ExceptionClear(env); return; }
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "ZingStub");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, i, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* A string argument as text ("null" for null), in one of a few per-thread buffers. */
static const char *str(JNIEnv *env, jstring s)
{
    static __thread char bufs[4][1024];
    static __thread int next = 0;
    char *buf = bufs[next++ % 4];
    if (s == NULL) return "null";
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, sizeof bufs[0], "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

/* The text that a static Java method (one object argument, String result) makes of o. */
static const char *text_of(JNIEnv *env, jobject o, const char *class_name, const char *method, const char *signature)
{
    if (o == NULL) return "null";
    jclass cls = (*env)->FindClass(env, class_name);
    jstring s = (jstring)(*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, method, signature), o);
    const char *text = str(env, s);
    (*env)->DeleteLocalRef(env, s);
    return text;
}

/* Any object as String.valueOf gives it. */
static const char *obj(JNIEnv *env, jobject o)
{
    return text_of(env, o, "java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
}

/* An argument array as Arrays.toString gives it. */
static const char *args(JNIEnv *env, jobjectArray a)
{
    return text_of(env, a, "java/util/Arrays", "toString", "([Ljava/lang/Object;)Ljava/lang/String;");
}

static const char *bool_text(jboolean b) { return b ? "true" : "false"; }

static jboolean non_empty(JNIEnv *env, jstring s) { return s != NULL && (*env)->GetStringLength(env, s) > 0; }

/* Calls this.method(int) with a fresh texture name, as the engine answers a texture request. */
static void answer_texture(JNIEnv *env, jobject self, const char *method)
{
    jint texture = __atomic_add_fetch(&next_texture, 1, __ATOMIC_SEQ_CST);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, method, "(I)V");
    (*env)->CallVoidMethod(env, self, m, texture);
}

#define FN(ret, cls, name) JNIEXPORT ret JNICALL Java_com_draririo_engine_##cls##_##name
#define REC_H(cls, name) \
    FN(void, cls, name)(JNIEnv *env, jobject self, jlong h) { rec(env, #cls "." #name " %lld", (long long)h); }
#define REC_HB(cls, name) \
    FN(void, cls, name)(JNIEnv *env, jobject self, jlong h, jboolean b) { rec(env, #cls "." #name " %lld %s", (long long)h, bool_text(b)); }
#define REC_HI(cls, name) \
    FN(void, cls, name)(JNIEnv *env, jobject self, jlong h, jint i) { rec(env, #cls "." #name " %lld %d", (long long)h, i); }
#define REC_HII(cls, name) \
    FN(void, cls, name)(JNIEnv *env, jobject self, jlong h, jint a, jint b) { rec(env, #cls "." #name " %lld %d %d", (long long)h, a, b); }
#define REC_HIIII(cls, name) \
    FN(void, cls, name)(JNIEnv *env, jobject self, jlong h, jint a, jint b, jint c, jint d) \
    { rec(env, #cls "." #name " %lld %d %d %d %d", (long long)h, a, b, c, d); }
#define REC_TRANSFORM(cls) \
    FN(void, cls, setTransformNative)(JNIEnv *env, jobject self, jlong h, \
        jfloat a, jfloat b, jfloat c, jfloat d, jfloat e, jfloat f, jfloat g, jfloat i, \
        jfloat j, jfloat k, jfloat l, jfloat m, jfloat n, jfloat o, jfloat p, jfloat q) \
    { rec(env, #cls ".setTransformNative %lld %g %g %g %g %g %g %g %g %g %g %g %g %g %g %g %g", (long long)h, \
          a, b, c, d, e, f, g, i, j, k, l, m, n, o, p, q); }

/* ZingCoordinator */

FN(jlong, ZingCoordinator, initNative)(JNIEnv *env, jobject self, jclass cls)
{
    jlong h = new_handle();
    rec(env, "ZingCoordinator.initNative %s -> %lld", obj(env, cls), (long long)h);
    return h;
}

FN(jlong, ZingCoordinator, initAppThreadNative)(JNIEnv *env, jobject self)
{
    jlong h = new_handle();
    rec(env, "ZingCoordinator.initAppThreadNative -> %lld", (long long)h);
    return h;
}

FN(void, ZingCoordinator, lowMemoryNative)(JNIEnv *env, jobject self) { rec(env, "ZingCoordinator.lowMemoryNative"); }

FN(void, ZingCoordinator, activityStatePausedNative)(JNIEnv *env, jobject self, jboolean paused)
{
    rec(env, "ZingCoordinator.activityStatePausedNative %s", bool_text(paused));
}

FN(void, ZingCoordinator, locationChangedNative)(JNIEnv *env, jobject self, jdouble latitude, jdouble longitude)
{
    rec(env, "ZingCoordinator.locationChangedNative %g %g", latitude, longitude);
}

FN(void, ZingCoordinator, triggerQueueDrainOneNative)(JNIEnv *env, jobject self)
{
    rec(env, "ZingCoordinator.triggerQueueDrainOneNative");
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "queueDrainOne", "()V"));
}

FN(void, ZingCoordinator, tickThreadStartedNative)(JNIEnv *env, jobject self) { rec(env, "ZingCoordinator.tickThreadStartedNative"); }

/* Ticks come as fast as the thread can run: each is counted, and one is recorded when the
 * chain (re)starts and then at most every 10 ms, with the count so far. */
FN(void, ZingCoordinator, tickThreadFrameNative)(JNIEnv *env, jobject self, jlong frameTimeNanos, jboolean resumed)
{
    static long long ticks = 0, last_ms = 0;
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    long long ms = now.tv_sec * 1000LL + now.tv_nsec / 1000000;
    ++ticks;
    if (resumed || ms - last_ms >= 10) {
        last_ms = ms;
        rec(env, "ZingCoordinator.tickThreadFrameNative %lld %s #%lld", (long long)frameTimeNanos, bool_text(resumed), ticks);
    }
}

FN(void, ZingCoordinator, broadcastMessageNative)(JNIEnv *env, jobject self, jstring message)
{
    rec(env, "ZingCoordinator.broadcastMessageNative %s", str(env, message));
}

FN(void, ZingCoordinator, broadcastMessageUtf8Native)(JNIEnv *env, jobject self, jbyteArray message)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jstring text = message == NULL ? NULL : (*env)->NewObject(env, cls, init, message, (*env)->NewStringUTF(env, "UTF-8"));
    rec(env, "ZingCoordinator.broadcastMessageUtf8Native %s", str(env, text));
}

FN(void, ZingCoordinator, enableDebugServerNative)(JNIEnv *env, jobject self, jboolean enabled)
{
    rec(env, "ZingCoordinator.enableDebugServerNative %s", bool_text(enabled));
}

/* ZingActivity */

FN(jlong, ZingActivity, initNative)(JNIEnv *env, jobject self, jclass cls, jlong view)
{
    jlong h = new_handle();
    rec(env, "ZingActivity.initNative %s %lld -> %lld", obj(env, cls), (long long)view, (long long)h);
    return h;
}

REC_H(ZingActivity, destroyNative)
REC_HB(ZingActivity, runningChangedNative)
REC_HI(ZingActivity, surfaceRotationChangedNative)
REC_HI(ZingActivity, keyboardDisplayFrameBottomChanged)

/* ZingView */

FN(jlong, ZingView, initNative)(JNIEnv *env, jobject self, jboolean headless)
{
    jlong h = new_handle();
    rec(env, "ZingView.initNative %s -> %lld", bool_text(headless), (long long)h);
    return h;
}

FN(void, ZingView, initObjectNative)(JNIEnv *env, jobject self, jclass cls, jlong h)
{
    rec(env, "ZingView.initObjectNative %s %lld", obj(env, cls), (long long)h);
}

FN(jboolean, ZingView, loadNative)(JNIEnv *env, jobject self, jlong h, jstring data)
{
    rec(env, "ZingView.loadNative %lld %s", (long long)h, str(env, data));
    return non_empty(env, data);
}

FN(jboolean, ZingView, loadObjectNative)(JNIEnv *env, jobject self, jlong h, jlong object)
{
    rec(env, "ZingView.loadObjectNative %lld %lld", (long long)h, (long long)object);
    return object != 0;
}

FN(void, ZingView, surfaceCreatedNative)(JNIEnv *env, jobject self, jlong h, jobject surface, jboolean translucent)
{
    rec(env, "ZingView.surfaceCreatedNative %lld %s %s", (long long)h, surface ? "surface" : "null", bool_text(translucent));
}

FN(void, ZingView, appendTouchDataNative)(JNIEnv *env, jobject self, jlong h, jfloat x, jfloat y, jlong pointer, jdouble time)
{
    rec(env, "ZingView.appendTouchDataNative %lld %g %g %lld %g", (long long)h, x, y, (long long)pointer, time);
}

FN(jboolean, ZingView, keyEventNative)(JNIEnv *env, jobject self, jlong h, jint type, jint keyCode, jboolean repeat, jstring utf)
{
    rec(env, "ZingView.keyEventNative %lld %d %d %s %s", (long long)h, type, keyCode, bool_text(repeat), str(env, utf));
    return non_empty(env, utf);
}

REC_H(ZingView, destroyNative)
REC_H(ZingView, clearNative)
REC_HIIII(ZingView, setMarginsNative)
REC_HB(ZingView, setAutoAdjustWindowFormatNative)
REC_HI(ZingView, setBackgroundColorNative)
REC_HB(ZingView, setUpdatesEnabledNative)
REC_H(ZingView, surfaceChangedNative)
REC_H(ZingView, surfaceDestroyedNative)
REC_H(ZingView, surfaceRedrawNative)
REC_H(ZingView, surfaceRedrawSyncNative)
REC_HII(ZingView, setSizeNative)
REC_HI(ZingView, commitTouchDataNative)
REC_HB(ZingView, focusChangedNative)
REC_HB(ZingView, setDrawStatsEnabledNative)
REC_HIIII(ZingView, setSafeAreaInsetsNative)
REC_HI(ZingView, setViewStyleNative)
REC_HB(ZingView, setPresentationViewNative)
REC_HB(ZingView, setGraphRendererEnabledNative)

/* ZingInputConnection */

FN(void, ZingInputConnection, setComposingTextNative)(JNIEnv *env, jobject self, jlong h, jstring text, jint position)
{
    rec(env, "ZingInputConnection.setComposingTextNative %lld %s %d", (long long)h, str(env, text), position);
}

FN(void, ZingInputConnection, commitTextNative)(JNIEnv *env, jobject self, jlong h, jstring text)
{
    rec(env, "ZingInputConnection.commitTextNative %lld %s", (long long)h, str(env, text));
}

FN(jboolean, ZingInputConnection, keyEventNative)(JNIEnv *env, jobject self, jlong h, jint type, jint keyCode, jboolean repeat, jstring utf)
{
    rec(env, "ZingInputConnection.keyEventNative %lld %d %d %s %s", (long long)h, type, keyCode, bool_text(repeat), str(env, utf));
    return non_empty(env, utf);
}

FN(jint, ZingInputConnection, inputTypeNative)(JNIEnv *env, jobject self, jlong h)
{
    rec(env, "ZingInputConnection.inputTypeNative %lld", (long long)h);
    return 1; /* InputType.TYPE_CLASS_TEXT */
}

/* The stand-in holds no text field: reading around the cursor gives "". */
#define TEXT_READ(name) \
    FN(jstring, ZingInputConnection, name)(JNIEnv *env, jobject self, jlong h, jint n, jint flags) \
    { rec(env, "ZingInputConnection." #name " %lld %d %d", (long long)h, n, flags); return (*env)->NewStringUTF(env, ""); }
TEXT_READ(getTextBeforeCursorNative)
TEXT_READ(getTextAfterCursorNative)

FN(jstring, ZingInputConnection, getSelectedTextNative)(JNIEnv *env, jobject self, jlong h)
{
    rec(env, "ZingInputConnection.getSelectedTextNative %lld", (long long)h);
    return (*env)->NewStringUTF(env, "");
}

REC_HII(ZingInputConnection, deleteSurroundingTextNative)
REC_HII(ZingInputConnection, setComposingRegionNative)
REC_H(ZingInputConnection, finishComposingTextNative)
REC_H(ZingInputConnection, copyNative)
REC_H(ZingInputConnection, pasteNative)
REC_H(ZingInputConnection, cutNative)
REC_H(ZingInputConnection, selectAllNative)

/* ZingModule: a module loads when its path names a readable file; the loaded module has an
 * object handle until it is unloaded. */

#define MAX_MODULES 256
static struct { jlong module, object; } modules[MAX_MODULES];

static int module_slot(jlong module)
{
    for (int i = 0; i < MAX_MODULES; ++i)
        if (modules[i].module == module) return i;
    for (int i = 0; i < MAX_MODULES; ++i)
        if (modules[i].module == 0) { modules[i].module = module; return i; }
    return 0;
}

FN(jlong, ZingModule, initNative)(JNIEnv *env, jobject self)
{
    jlong h = new_handle();
    rec(env, "ZingModule.initNative -> %lld", (long long)h);
    return h;
}

FN(void, ZingModule, destroyNative)(JNIEnv *env, jobject self, jlong h)
{
    rec(env, "ZingModule.destroyNative %lld", (long long)h);
    int slot = module_slot(h);
    modules[slot].module = modules[slot].object = 0;
}

FN(jboolean, ZingModule, loadNative)(JNIEnv *env, jobject self, jlong h, jstring path)
{
    const char *p = str(env, path);
    jboolean loaded = path != NULL && access(p, R_OK) == 0;
    rec(env, "ZingModule.loadNative %lld %s", (long long)h, p);
    modules[module_slot(h)].object = loaded ? new_handle() : 0;
    return loaded;
}

FN(jlong, ZingModule, getModuleObjectNative)(JNIEnv *env, jobject self, jlong h)
{
    jlong object = modules[module_slot(h)].object;
    rec(env, "ZingModule.getModuleObjectNative %lld -> %lld", (long long)h, (long long)object);
    return object;
}

/* ZingObject: a call answers with the message name it was sent. */

FN(jobject, ZingObject, callNative)(JNIEnv *env, jobject self, jlong h, jstring message, jobjectArray arguments)
{
    rec(env, "ZingObject.callNative %lld %s %s", (long long)h, str(env, message), args(env, arguments));
    return message;
}

REC_H(ZingObject, destroyNative)

/* ZingCamera */

FN(void, ZingCamera, createCameraTextureNative)(JNIEnv *env, jobject self, jlong h)
{
    rec(env, "ZingCamera.createCameraTextureNative %lld", (long long)h);
    answer_texture(env, self, "setCameraTexture");
}

FN(void, ZingCamera, preparedNative)(JNIEnv *env, jobject self, jlong h, jboolean success, jint width, jint height)
{
    rec(env, "ZingCamera.preparedNative %lld %s %d %d", (long long)h, bool_text(success), width, height);
}

REC_H(ZingCamera, frameAvailableNative)
REC_TRANSFORM(ZingCamera)

/* ZingMediaPlayer: no media bytes are held, so the memory source is empty. */

FN(jint, ZingMediaPlayer, configurationHintsNative)(JNIEnv *env, jobject self, jlong h)
{
    rec(env, "ZingMediaPlayer.configurationHintsNative %lld", (long long)h);
    return 0;
}

FN(jint, ZingMediaPlayer, openNative)(JNIEnv *env, jobject self, jlong h, jint offset)
{
    rec(env, "ZingMediaPlayer.openNative %lld %d", (long long)h, offset);
    return 0;
}

FN(jint, ZingMediaPlayer, readNative)(JNIEnv *env, jobject self, jlong h, jbyteArray dst, jint offset, jint length)
{
    rec(env, "ZingMediaPlayer.readNative %lld %d %d", (long long)h, offset, length);
    return -1; /* end of input */
}

FN(void, ZingMediaPlayer, timestampAvailableNative)(JNIEnv *env, jobject self, jlong h, jdouble timestamp)
{
    rec(env, "ZingMediaPlayer.timestampAvailableNative %lld %g", (long long)h, timestamp);
}

FN(void, ZingMediaPlayer, preparedNative)(JNIEnv *env, jobject self, jlong h, jboolean success, jint width, jint height, jint duration)
{
    rec(env, "ZingMediaPlayer.preparedNative %lld %s %d %d %d", (long long)h, bool_text(success), width, height, duration);
}

FN(void, ZingMediaPlayer, createVideoTextureNative)(JNIEnv *env, jobject self, jlong h)
{
    rec(env, "ZingMediaPlayer.createVideoTextureNative %lld", (long long)h);
    answer_texture(env, self, "setVideoTexture");
}

REC_H(ZingMediaPlayer, closeNative)
REC_H(ZingMediaPlayer, finishedNative)
REC_H(ZingMediaPlayer, frameAvailableNative)
REC_HII(ZingMediaPlayer, sizeChangedNative)
REC_TRANSFORM(ZingMediaPlayer)

/* ZingWebDialog */

FN(jboolean, ZingWebDialog, tryApplicationUrlNative)(JNIEnv *env, jobject self, jlong h, jstring url, jstring scheme)
{
    rec(env, "ZingWebDialog.tryApplicationUrlNative %lld %s %s", (long long)h, str(env, url), str(env, scheme));
    return JNI_FALSE;
}

FN(void, ZingWebDialog, urlChangedNative)(JNIEnv *env, jobject self, jlong h, jstring url)
{
    rec(env, "ZingWebDialog.urlChangedNative %lld %s", (long long)h, str(env, url));
}

REC_H(ZingWebDialog, dismissedNative)
REC_H(ZingWebDialog, pageFinishedNative)
