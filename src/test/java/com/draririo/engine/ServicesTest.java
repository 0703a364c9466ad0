/*
 * Robolectric tests of the services ZingCoordinator offers the engine: system info, directories,
 * clipboard, opening URLs, reading content, bitmaps, cookies and ZingObject access. They also
 * cover location updates and lifecycle and memory reports. Each test starts from a launched
 * PreviewActivity with Stub's records cleared, so only the calls made by the test are counted.
 */
package com.draririo.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<?> controller;
    private ZingCoordinator coordinator;

    @Before
    public void launch() {
        controller = Stub.launch();
        coordinator = ZingCoordinator.getInstance();
        // Clearing after launch drops the start-up records.
        Stub.clear();
    }

    @Test
    public void servicesAnswerTheEngine() throws Exception {
        assertEquals(TimeZone.getDefault().getID(), coordinator.getTimeZone());
        assertSame(app.getAssets(), coordinator.getAssetManager());
        // The data directory is the app-private directory named zingdata.
        assertEquals(app.getDir("zingdata", Context.MODE_PRIVATE).getAbsolutePath(), coordinator.getDataDir());
        assertEquals(app.getCacheDir().getAbsolutePath(), coordinator.getCacheDir());
        // The clipboard starts empty and then reads back what setClipboard stored.
        assertNull(coordinator.getClipboard());
        coordinator.setClipboard("copied");
        assertEquals("copied", coordinator.getClipboard());

        // openUrl starts a VIEW intent for the URL with FLAG_ACTIVITY_NEW_TASK set.
        coordinator.openUrl("https://example.test/page");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.test/page"), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        byte[] data = new byte[10000];
        // A seeded Random gives 10000 bytes of fixed content.
        new Random(1).nextBytes(data);
        File file = File.createTempFile("content", ".bin");
        Files.write(file.toPath(), data);
        assertArrayEquals(data, coordinator.fetchContentUri(Uri.fromFile(file).toString()));
        // A missing file yields null and a log line that begins with the failed URI.
        assertNull(coordinator.fetchContentUri(Uri.fromFile(new File(file + ".missing")).toString()));
        assertTrue(ShadowLog.getLogsForTag("ZingEngine").get(0).msg.startsWith("Could not load 'file:"));
        boolean[] closed = { false };
        // readAllBytes returns the whole stream and closes it, which the overridden close records.
        assertArrayEquals(data, ZingCoordinator.readAllBytes(new ByteArrayInputStream(data) {
            @Override public void close() { closed[0] = true; }
        }));
        assertTrue(closed[0]);

        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Decoding the PNG gives back its width of 4 pixels.
        assertEquals(4, ZingCoordinator.bitmapDecode(png.toByteArray()).getWidth());
        assertTrue(ZingCoordinator.bitmapHasAlpha(bitmap));
        bitmap.setHasAlpha(false);
        assertFalse(ZingCoordinator.bitmapHasAlpha(bitmap));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode other bytes as Android does
        // With strict decoding, three arbitrary bytes decode to null.
        assertNull(ZingCoordinator.bitmapDecode(new byte[] { 1, 2, 3 }));

        CookieManager.getInstance().setCookie("https://example.test", "a=b");
        // deleteAllCookies clears the cookie that was set just above.
        coordinator.deleteAllCookies();
        assertNull(CookieManager.getInstance().getCookie("https://example.test"));

        assertSame(ZingObject.class, coordinator.getZingObjectClass());
        // getZingObjectValue returns the handle the object was created with.
        assertEquals(12, coordinator.getZingObjectValue(coordinator.newZingObject(12)));
    }

    @Test
    public void locationUpdatesReachTheEngineWhileEnabled() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Enabling location twice still registers a single listener.
        coordinator.enableLocation();
        coordinator.enableLocation();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.25);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // After disabling, the second fix reaches no listener, so only the first one is recorded.
        coordinator.disableLocation();
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ZingCoordinator.locationChangedNative 51.5 -0.25"), Stub.records("ZingCoordinator.locationChangedNative"));
    }

    @Test
    public void lifecycleAndMemoryAreReported() {
        // pause and resume are reported as paused true and then paused false.
        controller.pause();
        controller.resume();
        app.onLowMemory();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(List.of("ZingCoordinator.activityStatePausedNative true", "ZingCoordinator.activityStatePausedNative false"),
                Stub.records("ZingCoordinator.activityStatePausedNative"));
        // onLowMemory and onTrimMemory with RUNNING_LOW each produce one lowMemoryNative.
        assertEquals(2, Stub.records("ZingCoordinator.lowMemoryNative").size());
    }
}
