/*
 * Checks that ZingView's setters, content loads, surface callbacks and frame ticking reach the
 * engine, mostly by comparing the records logged under the ZingStub tag with expected strings.
 * Each test launches the preview activity fresh, clears the launch records and drives the view
 * directly. The surface tests call the SurfaceView holder's callbacks by hand. They then watch the
 * tick records the coordinator's choreographer thread writes, so they use real waits rather than
 * looper idling.
 */
package com.draririo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowInsets;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewSettingsTest {
    private ZingView view;
    private String h;

    @Before
    public void launch() {
        view = Stub.launch().get().getZingView();
        h = " " + view.mNativeHandle;
        Stub.clear();
    }

    @Test
    public void settersAndContentReachTheEngine() {
        // Style 7 is refused: only the first call is recorded, with value 1, and viewStyle still
        // returns SINGLE_VIEW_STYLE.
        view.setViewStyle(ZingView.SINGLE_VIEW_STYLE);
        view.setViewStyle(7);
        view.setPresentationView(true);
        // Setting the same flag twice forwards it once, here and for the graph renderer.
        view.setPresentationView(true);
        view.setGraphRendererEnabled(true);
        view.setGraphRendererEnabled(true);
        view.setDrawStatsEnabled(true);
        view.setAutoAdjustWindowFormat(true);
        // 0xff00ff00 reaches the engine as the signed int -16711936. The null color that follows
        // is ignored, so the stored ARGB keeps that value.
        view.setBackgroundColor(Color.valueOf(0xff00ff00));
        view.setBackgroundColor((Color) null);
        view.setMargins(1, 2, 3, 4);
        view.setUpdatesEnabled(false);
        // The system window insets become the engine's safe-area insets, in left, top, right,
        // bottom order.
        view.onApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(5, 6, 7, 8)).build());
        view.clearFocus();
        view.requestFocus();
        assertTrue(view.load("content"));
        // Empty text is still sent but load returns false. A null or no-argument ZingObject is
        // refused without any call.
        assertFalse(view.load(""));
        assertFalse(view.load((ZingObject) null));
        assertFalse(view.load(new ZingObject()));
        assertTrue(view.load(new ZingObject(42)));
        // After clear, destroy and updateNow add only one record, a load of null text.
        view.clear();
        view.destroy();
        view.updateNow();

        String v = "ZingView.";
        assertEquals(List.of(v + "setViewStyleNative" + h + " 1", v + "setPresentationViewNative" + h + " true",
                v + "setGraphRendererEnabledNative" + h + " true", v + "setDrawStatsEnabledNative" + h + " true",
                v + "setAutoAdjustWindowFormatNative" + h + " true", v + "setBackgroundColorNative" + h + " -16711936",
                v + "setMarginsNative" + h + " 1 2 3 4", v + "setUpdatesEnabledNative" + h + " false",
                v + "setSafeAreaInsetsNative" + h + " 5 6 7 8", v + "focusChangedNative" + h + " false",
                v + "focusChangedNative" + h + " true", v + "loadNative" + h + " content", v + "loadNative" + h + " ",
                v + "loadObjectNative" + h + " 42", v + "clearNative" + h, v + "loadNative" + h + " null"),
                Stub.records(v));
        assertEquals(ZingView.SINGLE_VIEW_STYLE, view.viewStyle());
        assertEquals(0xff00ff00, view.backgroundColorArgb());
        assertFalse(view.updatesEnabled());
    }

    @Test
    public void translucentAndMediaOverlaySetFormatAndZOrder() throws Exception {
        // The first child is the SurfaceView the view renders into.
        SurfaceView renderer = (SurfaceView) view.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(renderer).getFakeSurfaceHolder();
        view.setTranslucent(true);
        assertEquals(PixelFormat.TRANSLUCENT, holder.getRequestedFormat());
        // Translucent also orders the surface on top, and going opaque undoes both.
        assertTrue(renderer.isZOrderedOnTop());
        view.setTranslucent(false);
        assertEquals(PixelFormat.RGB_565, holder.getRequestedFormat()); // the holder's OPAQUE
        assertFalse(renderer.isZOrderedOnTop());

        view.setZOrderMediaOverlay(true);
        view.setTranslucent(true);
        // With media overlay on, translucency no longer raises the surface to the top. Its
        // sublayer, read by reflection, must match that of a fresh SurfaceView set as a media
        // overlay.
        assertFalse(renderer.isZOrderedOnTop());
        java.lang.reflect.Field subLayer = SurfaceView.class.getDeclaredField("mRequestedSubLayer");
        subLayer.setAccessible(true);
        SurfaceView mediaOverlay = new SurfaceView(view.getContext());
        mediaOverlay.setZOrderMediaOverlay(true);
        assertEquals(subLayer.get(mediaOverlay), subLayer.get(renderer));
    }

    @Test
    public void surfaceCallbacksReachTheEngineAndTicksRunWhileASurfaceExists() throws Exception {
        SurfaceView renderer = (SurfaceView) view.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(renderer).getFakeSurfaceHolder();
        // No tick frames run without a surface, even after a wait.
        Thread.sleep(50);
        assertEquals(List.of(), Stub.records("ZingCoordinator.tickThreadFrameNative"));
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            // The second create is forwarded again rather than dropped.
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, 320, 470);
            ((SurfaceHolder.Callback2) callback).surfaceRedrawNeeded(holder);
        }
        view.updateNow();
        String v = "ZingView.";
        // surfaceRedrawNeeded gives the sync redraw, and updateNow gives the plain one.
        assertEquals(List.of(v + "surfaceCreatedNative" + h + " null false", v + "surfaceCreatedNative" + h + " null false",
                v + "surfaceChangedNative" + h, v + "surfaceRedrawSyncNative" + h, v + "surfaceRedrawNative" + h),
                Stub.records(v));
        assertTrue(ticksWithin(1000) > 0);
        holder.getCallbacks().forEach(c -> c.surfaceDestroyed(holder));
        // Two creates need two destroys, so ticks keep coming after the first.
        assertTrue(ticksWithin(200) > 0);
        holder.getCallbacks().forEach(c -> c.surfaceDestroyed(holder));
        assertEquals(List.of(v + "surfaceDestroyedNative" + h, v + "surfaceDestroyedNative" + h), Stub.records(v + "surfaceDestroyed"));
        // The pause lets a frame already under way finish before checking that ticks have stopped.
        Thread.sleep(100);
        assertEquals(0, ticksWithin(200));
    }

    @Test
    public void surfaceRecreatedBeforeTheNextFrameKeepsOneFrameChain() throws Exception {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.getChildAt(0)).getFakeSurfaceHolder();
        ZingCoordinator.ChoreographerThread thread = ZingCoordinator.getInstance().mChoreographer;
        Handler handler = ReflectionHelpers.getField(thread, "handler");
        holder.getCallbacks().forEach(c -> c.surfaceCreated(holder));
        // The choreographer thread is held, so the destroy and the new create both run before its next frame.
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the choreographer thread's looper until the latch is released.
        handler.post(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        holder.getCallbacks().forEach(c -> { c.surfaceDestroyed(holder); c.surfaceCreated(holder); });
        hold.countDown();
        int[] chains = { 0 };
        // runWithScissors runs the count on that thread and waits up to 1000 ms, so
        // Choreographer.getInstance() returns that thread's choreographer. Each animation callback
        // whose action is the thread object counts as one pending frame chain.
        handler.runWithScissors(() -> {
            Object[] queues = ReflectionHelpers.getField(Choreographer.getInstance(), "mCallbackQueues");
            for (Object r = ReflectionHelpers.getField(queues[Choreographer.CALLBACK_ANIMATION], "mHead"); r != null;
                    r = ReflectionHelpers.getField(r, "next"))
                if (ReflectionHelpers.getField(r, "action") == thread) chains[0]++;
        }, 1000);
        // Destroying the surface again lets the ticks stop.
        holder.getCallbacks().forEach(c -> c.surfaceDestroyed(holder));
        assertEquals(1, chains[0]);
    }

    /**
     * Polls every 10 ms until the tick count changes or ms elapse, then returns how many ticks
     * were added. A positive result shows only that at least one tick came.
     */
    private static int ticksWithin(long ms) throws InterruptedException {
        int before = Stub.records("ZingCoordinator.tickThreadFrameNative").size();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end
                && Stub.records("ZingCoordinator.tickThreadFrameNative").size() == before)
            Thread.sleep(10);
        return Stub.records("ZingCoordinator.tickThreadFrameNative").size() - before;
    }
}
