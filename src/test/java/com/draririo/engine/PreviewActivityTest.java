/*
 * Robolectric test of PreviewActivity's start-up and teardown, as seen in the recorded engine
 * calls. It checks that the coordinator and the app thread are set up once, and that the view
 * loads its module only once and only after its first size. It also checks that the running state
 * and the rotation are reported in that order, and that stop and destroy end both the lifecycle
 * and the keyboard height popup.
 */
package com.draririo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.PopupWindow;

import com.draririo.preview.PreviewActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    @Test
    public void launchLoadsManifestModuleOnceAndReportsLifecycle() {
        ActivityController<PreviewActivity> controller = Stub.launch();
        List<String> records = Stub.records();
        assertEquals(1, Stub.records("ZingCoordinator.initNative class com.draririo.engine.ZingCoordinator -> ").size());
        assertEquals(1, Stub.records("ZingCoordinator.initAppThreadNative -> ").size());
        // The activity's handle is the text after '-> ' in its initNative record.
        String activity = Stub.records("ZingActivity.initNative").get(0).split("-> ")[1];
        long view = controller.get().getZingView().mNativeHandle;

        List<String> loads = Stub.records("ZingView.loadNative");
        assertEquals(List.of("ZingView.loadNative " + view + " preview.zing"), loads);
        // The module is loaded only after the view has been given its first size.
        assertTrue(records.indexOf(loads.get(0)) > records.indexOf(Stub.records("ZingView.setSizeNative " + view).get(0)));
        assertTrue(records.contains("ZingActivity.runningChangedNative " + activity + " true"));
        assertTrue(records.indexOf("ZingActivity.surfaceRotationChangedNative " + activity + " 0")
                > records.indexOf("ZingActivity.runningChangedNative " + activity + " true"));

        // A later layout to 200x300 only reports the new size and does not reload the module.
        controller.get().getZingView().layout(0, 0, 200, 300);
        assertEquals(List.of("ZingView.setSizeNative " + view + " 200 300"), Stub.records("ZingView.setSizeNative " + view + " 200"));
        assertEquals(1, Stub.records("ZingView.loadNative").size());

        controller.pause().stop();
        assertTrue(Stub.records().contains("ZingActivity.runningChangedNative " + activity + " false"));
        // The keyboard height popup stays shown after stop and is dismissed on destroy.
        PopupWindow keyboardHeight = ReflectionHelpers.getField(controller.get(), "mKeyboardHeightProvider");
        assertTrue(keyboardHeight.isShowing());
        controller.destroy();
        assertTrue(Stub.records().contains("ZingActivity.destroyNative " + activity));
        assertFalse(keyboardHeight.isShowing());
    }
}
