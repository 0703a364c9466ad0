package com.draririo.engine;

import com.draririo.preview.PreviewActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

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

    /** A fresh coordinator (the singleton outlives a test), then PreviewActivity as Android starts it. */
    static ActivityController<PreviewActivity> launch() {
        try {
            Field instance = ZingCoordinator.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ZingActivity.activeActivity = null;
        clear();
        return Robolectric.buildActivity(PreviewActivity.class).setup();
    }
}
