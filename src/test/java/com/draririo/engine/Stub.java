package com.draririo.engine;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.draririo.preview.PreviewActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: the engine stand-in's records, and a fresh launch of the preview app. */
class Stub {
    static List<String> records() {
        return ShadowLog.getLogsForTag("ZingStub").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    static List<String> records(String prefix) {
        return records().stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
    }

    static void clear() {
        ShadowLog.clear();
    }

    /**
     * Signals a frame on owner's SurfaceTexture as its producer would, then puts in its place one whose
     * transform matrix holds 0..15 in column-major order (Robolectric's gives zeros).
     */
    static void frameAvailable(Object owner) {
        SurfaceTexture texture = ReflectionHelpers.getField(owner, "mSurfaceTexture");
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.setField(owner, "mSurfaceTexture", new SurfaceTexture(9) {
            @Override public void getTransformMatrix(float[] m) { for (int i = 0; i < 16; ++i) m[i] = i; }
        });
    }

    static final String ROWS = " 0 4 8 12 1 5 9 13 2 6 10 14 3 7 11 15";

    /** No coordinator (the singleton outlives a test), no started activity, no records. */
    static void reset() {
        ReflectionHelpers.setStaticField(ZingCoordinator.class, "mInstance", null);
        ZingActivity.activeActivity = null;
        clear();
    }

    /** A fresh coordinator, then PreviewActivity as Android starts it. */
    static ActivityController<PreviewActivity> launch() {
        reset();
        return Robolectric.buildActivity(PreviewActivity.class).setup();
    }
}
