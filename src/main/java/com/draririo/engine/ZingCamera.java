/*
 * Streams a camera2 preview into an OpenGL texture for native code, moving through a small state
 * machine. prepare picks a camera. openCamera may wait on a permission request shared by all
 * instances. The opened device asks native code for a texture, setCameraTexture builds a
 * SurfaceTexture and a repeating preview session, and ready or fail reports the outcome through
 * preparedNative. Each frame that arrives on the SurfaceTexture raises a counter and notifies
 * native code, and updateTexture latches the frames and sends the transform matrix. Asynchronous
 * callbacks check the closed state or the cleared device so that results arriving after
 * closeCamera are dropped.
 */
package com.draririo.engine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ZingCamera
{
    private static String TAG = "ZingEngine";

    /**
     * States advance in numeric order from idle to running. Closed is entered only through
     * closeCamera and is checked by late callbacks.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PENDINGPERMISSIONS = 1;
    private static final int STATE_OPENING = 2;
    private static final int STATE_CREATINGTEXTURE = 3;
    private static final int STATE_PREPARINGSESSION = 4;
    private static final int STATE_RUNNING = 5;
    private static final int STATE_CLOSED = 6;

    /**
     * Opaque pointer passed as the first argument of every native call. destroy sets it to zero.
     */
    private long mNativeHandle = 0;
    private Context mContext = null;
    private ZingCoordinator mCoordinator = null;
    private int mState = STATE_IDLE;
    private boolean mFront = false;
    /**
     * GL texture name supplied through setCameraTexture; zero signals that creation failed.
     */
    private int mTexture = 0;

    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    /**
     * Static, so cameras from every instance share one queue and one system permission request.
     */
    private static List<ZingCamera> mPendingPermissions = new ArrayList<>();
    private String mCameraId = null;
    private Size mPreviewSize = null;
    /**
     * Sensor rotation in degrees, which ready uses to decide whether to swap the reported width
     * and height.
     */
    private int mSensorOrientation = 0;
    private boolean mFlashSupported = false;

    private CameraDevice mCameraDevice = null;
    private CameraCaptureSession mCaptureSession = null;
    private CaptureRequest mPreviewRequest = null;
    private CaptureRequest.Builder mPreviewRequestBuilder = null;
    private Surface mSurface = null;

    /**
     * Frames signalled by onFrameAvailable that updateTexture has not yet latched.
     */
    private int mFrameAvailable = 0;
    private SurfaceTexture mSurfaceTexture = null;

    ZingCamera(ZingCoordinator coordinator, Context context, long nativeHandle)
    {
        mNativeHandle = nativeHandle;
        mCoordinator = coordinator;
        mContext = context;
        setState(STATE_IDLE);
    }

    /**
     * Zeroes the handle before teardown, so any native call made afterwards receives 0.
     */
    void destroy()
    {
        mNativeHandle = 0;
        closeCamera();
    }

    /**
     * On success, opening continues asynchronously; if no camera is found, fail reports failure
     * with a 0x0 size.
     */
    void prepare(boolean front)
    {
        mFront = front;

        if (selectCamera(front))
            openCamera();
        else
        {
            Log.i(TAG, "No suitable camera was found");
            fail();
        }
    }

    void setState(int state) { mState = state; }

    /**
     * Scans every camera that has a stream configuration map. The first usable one is kept as a
     * fallback, and the first whose facing matches returns at once. Example: with front=true and
     * cameras back "0" and front "1", "0" is recorded first, then "1" matches exactly and replaces
     * it.
     */
    boolean selectCamera(boolean front)
    {
        // Reset so a failed scan leaves no selection from an earlier call.
        mCameraId = null;
        mPreviewSize = null;
        mFlashSupported = false;
        mSensorOrientation = 0;

        CameraManager manager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);

        try
        {
            for (String id : manager.getCameraIdList())
            {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) continue;

                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Exact when the lens faces front and front was asked for, or when the lens is not
                // front-facing and front was not asked for.
                boolean exact = (facing == CameraCharacteristics.LENS_FACING_FRONT && front) || (facing != CameraCharacteristics.LENS_FACING_FRONT && !front);

                // A non-matching camera is recorded only while nothing has been chosen yet.
                if (exact || mCameraId == null)
                {
                    mCameraId = id;
                    // May be null when no output size fits within the limits.
                    mPreviewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class));
                    mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    mFlashSupported = available == null ? false : available;
                }

                if (exact)
                    return true;
            }
        }
        catch (Exception exception) { return false; }

        // Reached only without an exact match: succeeds if a fallback was recorded.
        return mCameraId != null;
    }

    /**
     * Logs a denial but still retries every pending camera. Without the permission,
     * CameraManager.openCamera throws, so each retry ends in fail.
     */
    public static void requestPermissionsResult(String[] permissions, int[] grantResults)
    {
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
            Log.w(TAG, "ERROR: Camera access permission has been denied");

        // Swaps in a fresh list before iterating, so any camera that queues itself again during
        // the loop lands in the new list rather than the one being walked.
        List<ZingCamera> pending = mPendingPermissions;
        mPendingPermissions = new ArrayList<>();

        for (ZingCamera camera : pending)
        {
            // Skips cameras that were closed or moved on while waiting.
            if (camera.mState != STATE_PENDINGPERMISSIONS) continue;
            camera.openCameraWithPermissions();
        }
    }

    /**
     * Tears everything down, which leaves the state closed, then reports failure with a zero size.
     */
    private void fail()
    {
        closeCamera();
        preparedNative(mNativeHandle, false, 0, 0);
    }

    /**
     * Width and height are swapped when the sensor is at 90 or 270 degrees. For example, a
     * 1920x1080 preview on a 90-degree sensor is reported as 1080x1920.
     */
    private void ready()
    {
        setState(STATE_RUNNING);
        if (mSensorOrientation == 0 || mSensorOrientation == 180)
            preparedNative(mNativeHandle, true, mPreviewSize.getWidth(), mPreviewSize.getHeight());
        else
            preparedNative(mNativeHandle, true, mPreviewSize.getHeight(), mPreviewSize.getWidth());
    }

    /**
     * The state is set to closed first so that callbacks arriving later see it. Close errors are
     * ignored so teardown continues, and the null checks mean repeated calls only release what
     * remains.
     */
    void closeCamera()
    {
        setState(STATE_CLOSED);

        if (mCaptureSession != null) try { mCaptureSession.close(); } catch (Exception exception) {}
        if (mCameraDevice != null) try { mCameraDevice.close(); } catch (Exception exception) {}
        if (mSurface != null) mSurface.release();
        if (mSurfaceTexture != null) mSurfaceTexture.release();

        mCaptureSession = null;
        mCameraDevice = null;
        mSurface = null;
        mSurfaceTexture = null;
    }

    /**
     * On Android M and later, an instance without the camera permission is queued. Only the
     * instance that finds the queue empty triggers the request; the others wait for the same
     * result.
     */
    void openCamera()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                boolean pending = !mPendingPermissions.isEmpty();
                setState(STATE_PENDINGPERMISSIONS);
                mPendingPermissions.add(this);
                if (pending) return;

                // The activity lookup runs as an app event. Without an active ZingActivity, the
                // result handler is queued with nulls so the pending cameras still move on.
                mCoordinator.queueAppEvent(() ->
                {
                    ZingActivity activity = ZingActivity.activeActivity;

                    if (activity == null)
                    {
                        Log.w(TAG, "ERROR: ZingActivity not started. Camera requires the use of ZingActivity to request access permission");
                        mCoordinator.queueEvent(() -> requestPermissionsResult(null, null));
                        return;
                    }

                    activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, ZingActivity.REQUEST_CAMERA_PERMISSION);
                });

                return;
            }
        }

        openCameraWithPermissions();
    }

    /**
     * Relies on mCameraId from selectCamera. The result arrives in mStateCallback, and synchronous
     * exceptions go to fail.
     */
    void openCameraWithPermissions()
    {
        setState(STATE_OPENING);
        CameraManager manager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);

        try { manager.openCamera(mCameraId, mStateCallback, null); }
        catch (Exception exception) { fail(); }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(CameraDevice cameraDevice)
        {
            // closeCamera ran while the device was opening, so the new device is closed instead of
            // kept.
            if (mState == STATE_CLOSED)
            {
                cameraDevice.close();
                return;
            }

            mCameraDevice = cameraDevice;
            setState(STATE_CREATINGTEXTURE);

            // Progress now waits for a texture name to arrive through setCameraTexture.
            createCameraTextureNative(mNativeHandle);
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice)
        {
            Log.i(TAG, "Error: Camera was disconnected");
            // Closes the device that was passed in, then fail closes the stored resources and
            // reports failure.
            cameraDevice.close();
            fail();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error)
        {
            // The error code only selects the log message; every branch ends in fail.
            if (error == CameraDevice.StateCallback.ERROR_CAMERA_DEVICE)
                Log.i(TAG, "Error: Camera encountered fatal error (ERROR_CAMERA_DEVICE)");
            else if (error == CameraDevice.StateCallback.ERROR_CAMERA_DISABLED)
                Log.i(TAG, "Error: Camera cannot be opened due to a device policy (ERROR_CAMERA_DISABLED)");
            else if (error == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE)
                Log.i(TAG, "Error: Camera is already in use (ERROR_CAMERA_IN_USE)");
            else if (error == CameraDevice.StateCallback.ERROR_CAMERA_SERVICE)
                Log.i(TAG, "Error: Camera service encountered a fatal error (ERROR_CAMERA_SERVICE)");
            else if (error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE)
                Log.i(TAG, "Error: Camera cannot be opened as too many cameras are in use (ERROR_MAX_CAMERAS_IN_USE)");
            else
                Log.i(TAG, "Error: Camera encountered a fatal error (" + error + ")");

            cameraDevice.close();
            // Cleared so that closeCamera, called from fail, does not close this device a second
            // time.
            mCameraDevice = null;
            fail();
        }
    };

    /**
     * Returns the first listed size within 1920x1080, not the largest one. For example,
     * [4032x3024, 1920x1080, 1280x720] yields 1920x1080. Returns null if none fits.
     */
    private static Size chooseOptimalSize(Size[] choices)
    {
        for (Size option : choices)
            if (option.getWidth() <= MAX_PREVIEW_WIDTH && option.getHeight() <= MAX_PREVIEW_HEIGHT)
                return option;

        return null;
    }

    private void setAutoFlash(CaptureRequest.Builder requestBuilder)
    {
        // Without flash, the template's exposure mode is left as it is.
        if (mFlashSupported)
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
    }

    void setCameraTexture(int texture)
    {
        // A texture that arrives after close is ignored.
        if (mState == STATE_CLOSED) return;
        mTexture = texture;

        if (mTexture == 0)
        {
            Log.w(TAG, "ERROR: Failed to create camera texture");
            fail();
        }
        else
        {
            setState(STATE_PREPARINGSESSION);
            createCameraPreviewSession();
        }
    }

    /**
     * Returns false when no frame is waiting. Otherwise it calls updateTexImage once per signalled
     * frame, draining the counter to zero so the texture holds the newest image, then sends the
     * current transform.
     */
    boolean updateTexture()
    {
        if (mFrameAvailable == 0) return false;

        while (mFrameAvailable != 0)
        {
            mSurfaceTexture.updateTexImage();
            --mFrameAvailable;
        }

        float[] matrix = new float[16];
        mSurfaceTexture.getTransformMatrix(matrix);

        // The column-major matrix is passed to setTransformNative row by row
        setTransformNative(mNativeHandle,
            matrix[0],  matrix[4],  matrix[8],   matrix[12],
            matrix[1],  matrix[5],  matrix[9],   matrix[13],
            matrix[2],  matrix[6],  matrix[10],  matrix[14],
            matrix[3],  matrix[7],  matrix[11],  matrix[15]);

        return true;
    }

    /**
     * Every callback is empty; frame delivery is tracked through the SurfaceTexture listener
     * instead.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback()
    {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {}

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {}

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {}
    };

    private void createCameraPreviewSession()
    {
        try
        {
            // Binds the consumer to the native texture and sizes its buffers to the chosen preview
            // size, so the camera produces frames of that size.
            mSurfaceTexture = new SurfaceTexture(mTexture);
            mSurfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            mSurface = new Surface(mSurfaceTexture);

            mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener()
            {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture)
                {
                    // Counted here, drained by updateTexture, and reported to native code once per
                    // frame.
                    ++mFrameAvailable;
                    frameAvailableNative(mNativeHandle);
                }
            });

            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mSurface);

            // Uses a single output surface; configuration finishes asynchronously in the callback
            // below.
            mCameraDevice.createCaptureSession(Arrays.asList(mSurface), new CameraCaptureSession.StateCallback()
            {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession)
                {
                    // closeCamera or onError cleared the device in the meantime, so the method
                    // stops without reporting.
                    if (mCameraDevice == null)
                        return;

                    mCaptureSession = cameraCaptureSession;

                    try
                    {
                        // Continuous autofocus, then a repeating request that streams frames until
                        // the session is closed.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        setAutoFlash(mPreviewRequestBuilder);

                        mPreviewRequest = mPreviewRequestBuilder.build();
                        mCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, null);
                    }
                    catch (CameraAccessException e)
                    {
                        fail();
                        return;
                    }

                    // Success is reported only after the repeating request has been accepted.
                    ready();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) { fail(); }
            }, null);
        }
        catch (Exception exception)
        {
            // Any setup exception, for example from a closed device, is reported through fail.
            fail();
        }
    }

    /**
     * Native counterparts keyed by the handle. setTransformNative receives the 4x4 matrix in row
     * order, as laid out in updateTexture.
     */
    private native void createCameraTextureNative(long nativeHandle);
    private native void preparedNative(long nativeHandle, boolean success, int width, int height);
    private native void frameAvailableNative(long nativeHandle);
    private native void setTransformNative(long nativeHandle, float m00, float m01, float m02, float m03,
                                                              float m10, float m11, float m12, float m13,
                                                              float m20, float m21, float m22, float m23,
                                                              float m30, float m31, float m32, float m33);
}
