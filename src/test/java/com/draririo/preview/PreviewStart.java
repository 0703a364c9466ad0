package com.draririo.preview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the preview app as Android would and prints the engine's records as they come:
 * mvn -q test -Dtest=PreviewStart. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewStart {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        controller.pause().stop().destroy();
    }
}
