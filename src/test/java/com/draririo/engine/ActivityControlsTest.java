/*
 * Robolectric tests that drive ZingActivity's window controls and its web dialog through a
 * launched PreviewActivity, checking both the Android state and the lines recorded by Stub. The
 * window test reaches ZingActivity's methods by name through call and reads window flag bits
 * through flags. The dialog test opens dialogs via ZingCoordinator.getInstance(), fires the
 * WebView client callbacks by hand, and idles the main looper before comparing the recorded calls.
 * Its last step stops the activity, so the dialog checks must come before it.
 */
package com.draririo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.draririo.preview.PreviewActivity;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityControlsTest {
    /**
     * Searches only the methods declared on ZingActivity itself, so private members are reachable
     * from a PreviewActivity instance. It invokes every method with that name, so with overloads
     * the arguments must suit each one or invoke throws. If no method matches, nothing happens.
     */
    private static void call(Object target, String name, Object... args) throws Exception {
        for (Method m : ZingActivity.class.getDeclaredMethods())
            if (m.getName().equals(name)) {
                // Without setAccessible, invoke throws IllegalAccessException for private methods.
                m.setAccessible(true);
                // For a boolean parameter, invoke unboxes a boxed Boolean such as the true passed
                // below.
                m.invoke(target, args);
            }
    }

    @Test
    public void statusBarAndKeepScreenOnChangeTheWindow() throws Exception {
        // Stub.launch() returns the activity's controller, and get() yields the running
        // PreviewActivity.
        PreviewActivity activity = Stub.launch().get();
        View decor = activity.getWindow().getDecorView();
        // These are the flags expected right after launch: content is laid out behind the status
        // and navigation bars.
        int layout = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // These light-bar bits ask for dark status and navigation icons, and showDarkStatusBar is
        // expected to add them.
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        assertEquals(layout, decor.getSystemUiVisibility());
        call(activity, "showDarkStatusBar");
        assertEquals(layout | light, decor.getSystemUiVisibility());
        // hideStatusBar leaves the system UI bits unchanged and sets the window's FLAG_FULLSCREEN
        // instead.
        call(activity, "hideStatusBar");
        assertEquals(layout | light, decor.getSystemUiVisibility());
        assertTrue(flags(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        // showLightStatusBar removes the light-bar bits and also clears FLAG_FULLSCREEN, undoing
        // both previous calls.
        call(activity, "showLightStatusBar");
        assertEquals(layout, decor.getSystemUiVisibility());
        assertFalse(flags(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN));

        // setIdleTimerDisabled(true) maps to FLAG_KEEP_SCREEN_ON, and false clears it again.
        call(activity, "setIdleTimerDisabled", true);
        assertTrue(flags(activity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        call(activity, "setIdleTimerDisabled", false);
        assertFalse(flags(activity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    private static boolean flags(PreviewActivity activity, int flag) {
        // Tests one bit of the window's layout flags, e.g. FLAG_KEEP_SCREEN_ON after
        // setIdleTimerDisabled(true).
        return (activity.getWindow().getAttributes().flags & flag) != 0;
    }

    @Test
    public void webDialogShowsPagesAndReportsToTheEngine() throws Exception {
        ActivityController<PreviewActivity> controller = Stub.launch();
        ZingCoordinator coordinator = ZingCoordinator.getInstance();
        // Handle 5 is the id that every record for this dialog carries.
        ZingWebDialog web = coordinator.newWebDialog(5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
        // The WebView is read from the mWebView field so that its shadow can inspect loads and
        // call the client the dialog installed.
        WebView webView = ReflectionHelpers.getField(web, "mWebView");
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        web.navigateTo("https://example.test/");
        assertEquals("https://example.test/", shadowOf(webView).getLastLoadedUrl());
        ShadowWebView shadow = shadowOf(webView);
        // Page start and finish are fired by hand through the dialog's WebViewClient.
        shadow.getWebViewClient().onPageStarted(webView, "https://example.test/next", null);
        shadow.getWebViewClient().onPageFinished(webView, "https://example.test/next");
        // Neither URL is overridden. The http link adds no record, while the non-web scheme is
        // reported as tryApplicationUrlNative together with its scheme.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.test/link"));
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:someone@example.test"));
        dialog.dismiss();
        // Idling lets the dismissal, reported with handle 5, appear in the records before the
        // comparison.
        shadowOf(Looper.getMainLooper()).idle();
        String w = "ZingWebDialog.";
        // The expected order is a URL change for the navigation, a URL change for the started
        // page, the page finish, the non-web link, and then the dismissal.
        assertEquals(List.of(w + "urlChangedNative 5 https://example.test/", w + "urlChangedNative 5 https://example.test/next",
                w + "pageFinishedNative 5", w + "tryApplicationUrlNative 5 mailto:someone@example.test mailto",
                w + "dismissedNative 5"), Stub.records(w));

        ZingWebDialog closed = coordinator.newWebDialog(6);
        // Clearing after creation leaves only what close and the later calls produce.
        Stub.clear();
        // The second close and the later navigateTo add no records, and the single dismissal
        // reports 0 rather than 6.
        closed.close();
        closed.close();
        closed.navigateTo("https://example.test/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(w + "dismissedNative 0"), Stub.records(w));

        // Once the activity is stopped, newWebDialog returns null and logs an error under the tag
        // ZingEngine.
        controller.pause().stop();
        assertNull(coordinator.newWebDialog(7));
        assertEquals("ERROR: ZingActivity not started. WebDialog requires the use of ZingActivity",
                ShadowLog.getLogsForTag("ZingEngine").get(0).msg);
    }
}
