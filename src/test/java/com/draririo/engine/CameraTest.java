/*
 * Robolectric tests of ZingCamera covering camera selection, permission handling, texture updates,
 * failure reporting and destroy. Each test launches PreviewActivity, registers fake cameras on
 * Robolectric's CameraManager with addCamera, and creates cameras through
 * ZingCoordinator.newCamera. It then idles the main looper so the asynchronous open and session
 * callbacks run before the recorded calls are checked. A prepare result is recorded as
 * preparedNative with the handle, a success flag and the width and height, and every failure shows
 * false 0 0.
 */
package com.draririo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;

import com.draririo.preview.PreviewActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PreviewActivity> controller;
    private ZingCoordinator coordinator;

    @Before
    public void launch() {
        controller = Stub.launch();
        coordinator = ZingCoordinator.getInstance();
    }

    /**
     * Registers a camera with its lens facing and sensor orientation. When no sizes are given, the
     * stream configuration map stays unset, which the selection test uses to make a camera
     * unusable.
     */
    private void addCamera(String id, int facing, int orientation, Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        if (sizes.length > 0) {
            StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
            for (Size size : sizes) map.addOutputSize(size);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        }
        // Adds the characteristics to the shadow CameraManager under the given id.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates, prepares and settles a camera, then returns only that handle's preparedNative
     * records.
     */
    private List<String> prepare(long handle, boolean front) {
        coordinator.newCamera(handle).prepare(front);
        idle();
        return Stub.records("ZingCamera.preparedNative " + handle);
    }

    @Test
    public void frontCameraOpensWithTextureSessionAndSwappedSize() throws Exception {
        // Granting the permission beforehand avoids the permission request that the third test
        // exercises.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 0, new Size(640, 480));
        // The front camera has a 90-degree sensor and lists three sizes. Its 1280x720 size is
        // reported as 720 by 1280, with width and height swapped.
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 90, new Size(4000, 3000), new Size(1280, 720), new Size(1920, 1080));
        ZingCamera camera = coordinator.newCamera(3);
        camera.prepare(true);
        idle();
        // Texture creation is recorded before the successful prepare.
        assertEquals(List.of("ZingCamera.createCameraTextureNative 3", "ZingCamera.preparedNative 3 true 720 1280"),
                Stub.records("ZingCamera."));

        // updateTexture returns true only once per available frame: false before a frame, true
        // after it, and false again.
        assertFalse(camera.updateTexture());
        Stub.frameAvailable(camera);
        assertTrue(camera.updateTexture());
        assertFalse(camera.updateTexture());
        // Records 2 and 3 follow the texture and prepare records: first the frame notice, then the
        // transform.
        assertEquals(List.of("ZingCamera.frameAvailableNative 3", "ZingCamera.setTransformNative 3" + Stub.ROWS),
                Stub.records("ZingCamera.").subList(2, 4));

        // A disconnect is reported as a second, failed prepare.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        idle();
        assertEquals("ZingCamera.preparedNative 3 false 0 0", Stub.records("ZingCamera.preparedNative").get(1));
    }

    @Test
    public void selectionFallsBackToTheOtherFacingAndNeedsAStreamMap() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A front camera without a stream map cannot be used, so preparing it fails.
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, 0);
        assertEquals(List.of("ZingCamera.preparedNative 4 false 0 0"), prepare(4, true));
        // Once a back camera with a size exists, a front request falls back to it. With a
        // 180-degree sensor, 800x600 is reported unswapped.
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK, 180, new Size(800, 600));
        assertEquals(List.of("ZingCamera.preparedNative 5 true 800 600"), prepare(5, true));
    }

    @Test
    public void permissionIsAskedThroughTheActivityAndItsResultOpensWaitingCameras() {
        // This test grants no permission, so prepare has to go through the activity's request.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 0, new Size(800, 600));
        ZingCamera first = coordinator.newCamera(6), closed = coordinator.newCamera(7);
        first.prepare(false);
        closed.prepare(false);
        // Camera 7 is destroyed while the request is pending, so the granted result opens only
        // camera 6.
        closed.destroy();
        idle();
        // The activity asked with request code 1, and the results below are fed back with that
        // same code.
        assertEquals(1, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        controller.get().onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_GRANTED });
        idle();
        assertEquals(List.of("ZingCamera.createCameraTextureNative 6", "ZingCamera.preparedNative 6 true 800 600"),
                Stub.records("ZingCamera."));

        // A new waiting camera followed by a denial logs the error instead of opening the camera.
        coordinator.newCamera(12).prepare(false);
        idle();
        controller.get().onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(ShadowLog.getLogsForTag("ZingEngine").stream().anyMatch(l -> l.msg.equals("ERROR: Camera access permission has been denied")));

        // With the activity stopped, camera 8 still reports a successful prepare while an error
        // about the missing started activity is logged.
        controller.pause().stop();
        assertEquals(List.of("ZingCamera.preparedNative 8 true 800 600"), prepare(8, false));
        assertTrue(ShadowLog.getLogsForTag("ZingEngine").stream().anyMatch(
                l -> l.msg.startsWith("ERROR: ZingActivity not started. Camera requires")));
    }

    @Test
    public void errorsTextureFailureAndDestroyEndTheCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 0, new Size(800, 600));
        ZingCamera camera = coordinator.newCamera(9);
        camera.prepare(false);
        idle();
        // The state callback and the device are fetched by reflection so that an in-use error can
        // be injected.
        CameraDevice.StateCallback callback = ReflectionHelpers.getField(camera, "mStateCallback");
        callback.onError(ReflectionHelpers.getField(camera, "mCameraDevice"), CameraDevice.StateCallback.ERROR_CAMERA_IN_USE);
        assertEquals("ZingCamera.preparedNative 9 false 0 0", Stub.records("ZingCamera.preparedNative 9").get(1));

        // A texture id of 0 on an unprepared camera is reported as a failed prepare.
        coordinator.newCamera(10).setCameraTexture(0);
        assertEquals(List.of("ZingCamera.preparedNative 10 false 0 0"), Stub.records("ZingCamera.preparedNative 10"));

        ZingCamera late = coordinator.newCamera(11);
        // Here destroy comes before the looper runs. No texture is created for camera 11, and the
        // device that was opened ends up closed.
        late.prepare(false);
        late.destroy();
        idle();
        assertEquals(List.of(), Stub.records("ZingCamera.createCameraTextureNative 11"));
        Object device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertTrue(ReflectionHelpers.<Boolean>getField(Shadow.extract(device), "closed"));
    }
}
