package com.draririo.engine;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Choreographer;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
  * Responsible for notifying the native engine of activity state changes and
  * for running work on the engine thread and the main UI thread
  */
class ZingCoordinator implements ComponentCallbacks2, Application.ActivityLifecycleCallbacks
{
    static {
        // The library must be loaded before any native method in this class is called, so it is
        // loaded when the class is first used.
        System.loadLibrary("ZingEngine");
    }
    native private long initNative(Class cls);
    native private long initAppThreadNative();
    native private void lowMemoryNative();
    native private void activityStatePausedNative(boolean paused);
    native private void locationChangedNative(double latitude, double longitude);
    native private void triggerQueueDrainOneNative();
    native private void tickThreadStartedNative();
    native private void tickThreadFrameNative(long frameTimeNanos, boolean resumed);
    native void broadcastMessageNative(String message);
    native void broadcastMessageUtf8Native(byte[] message);
    native void enableDebugServerNative(boolean enabled);

    private static String TAG = "ZingEngine";

    /**
     * Set only by instance(Context); getInstance() returns null until then.
     */
    static private ZingCoordinator mInstance = null;
    ChoreographerThread mChoreographer;
    ArrayList<ZingView.BroadcastMessageCallback> mBroadcastMessageCallbacks = new ArrayList<ZingView.BroadcastMessageCallback>();

    LooperThread mThread;
    ReentrantLock mLock;
    Condition mCondition;
    Handler mMainHandler;
    /**
     * Runnables for the engine thread. Each queueEvent adds one entry and triggers one native
     * drain, so entries and drains pair one to one in FIFO order.
     */
    ArrayList<Runnable> mEngineThreadQueue = new ArrayList<Runnable>();
    ReentrantLock mEngineThreadQueueLock = new ReentrantLock();
    private LocationListener mLocationListener;
    private Context mContext;
    private File mDataDir;
    private File mCacheDir;
    private AssetManager mAssetManager;
    private static boolean mDebugServerEnabled = false;

    public static boolean debugServerEnabled() {
        return mDebugServerEnabled;
    }

    public static void setDebugServerEnabled(boolean enabled) {
        // An unchanged value does nothing. If no instance exists yet, the constructor applies the
        // stored flag once the engine thread is up.
        if (mDebugServerEnabled == enabled) { return; }
        mDebugServerEnabled = enabled;
        ZingCoordinator instance = ZingCoordinator.getInstance();
        if (instance != null) {
            instance.queueEvent(() -> instance.enableDebugServerNative(enabled));
        }
    }

    // helper class for typeless waitEvent()
    class WaitEventState {
        boolean set = false;
    }

    // helper class for templated waitEvent()
    class WaitEventStateT<Type> {
        boolean set = false;
        Type value;
        Exception exception;
    }

    /**
     * Simple callback implementation for location update
     */
    private class LocationListener implements android.location.LocationListener
    {
        public void onLocationChanged(Location loc)
        {
            locationChangedNative(loc.getLatitude(), loc.getLongitude());
        }

        public void onProviderDisabled(String provider) { }
        public void onProviderEnabled(String provider) { }
        public void onStatusChanged(String provider, int status, Bundle extras) { }
    }

    /**
     * Engine thread. The handler and native init are ready before `running` is signalled, so the
     * constructor never returns before initNative has run here.
     */
    class LooperThread extends Thread {
        public Handler handler;
        public boolean running;

        public void run() {
            Looper.prepare();
            handler = new Handler(Looper.myLooper());

            finishZingThreadInitialization();

            // The constructor holds mLock from before start() until it awaits, so this signal
            // cannot fire before the constructor is waiting.
            mLock.lock();
            running = true;
            mCondition.signal();
            mLock.unlock();

            Looper.loop();
        }
    };

    /**
     * Dedicated thread that receives Choreographer frame callbacks and
     * forwards frame ticks to the native engine while any surface exists
     */
    class ChoreographerThread
        extends HandlerThread
        implements Choreographer.FrameCallback
    {
        private int surfaceCount = 0;
        private boolean resumed = false;
        private Handler handler = null;

        /**
         * getLooper() blocks until the new thread's looper is prepared, so the handler is always
         * bound to this thread.
         */
        ChoreographerThread() {
            super("Zing Choreographer");
            start();
            handler = new Handler(this.getLooper());
        }

        // defer callback to choreographer "looper"'s next pulse
        public void doFrame(long frameTimeNanos) {
            // The frame chain re-posts itself only while a surface exists. When the count drops to
            // 0 the chain stops, and the next surfaceCreated restarts it.
            if (surfaceCount > 0) {
                Choreographer.getInstance().postFrameCallback(this);
                ZingCoordinator.this.tickThreadFrameNative(frameTimeNanos, resumed);
                // `resumed` is true only for the first frame after the chain (re)starts.
                resumed = false;
            }
        }

        // deferred into choreographer "looper" thread
        public void surfaceCreated() {
            // surfaceCount and `resumed` are touched only on this thread, so they need no lock.
            // Choreographer.getInstance() here returns this thread's Choreographer.
            handler.post(() -> {
                if (surfaceCount == 0) {
                    // only trigger initial frame on first surface created; a callback still
                    // pending from the stopped chain is removed, so only one chain runs
                    resumed = true;
                    Choreographer.getInstance().removeFrameCallback(this);
                    Choreographer.getInstance().postFrameCallback(this);
                }
                surfaceCount++;
            });
        }

        // deferred into choreographer "looper" thread
        public void surfaceDestroyed() {
            handler.post(() -> surfaceCount--);
        }

        @Override
        protected void onLooperPrepared() {
            // Runs on the choreographer thread before its loop starts.
            ZingCoordinator.this.tickThreadStartedNative();
        }
    }

    /**
     * Runs on the engine thread, so the choreographer thread is created from there.
     */
    void finishZingThreadInitialization() {
        initNative(ZingCoordinator.class);
        mChoreographer = new ChoreographerThread();
    }

    /**
     * The application context must be an Application, which the cast below requires. The calling
     * thread must have a Looper, because mMainHandler is bound to it. The call blocks until the
     * engine thread is initialised.
     */
    private ZingCoordinator(Context context) {
        mContext = context.getApplicationContext();
        mDataDir = mContext.getDir("zingdata", Context.MODE_PRIVATE);
        mCacheDir = mContext.getCacheDir();
        mAssetManager = mContext.getAssets();

        mContext.registerComponentCallbacks(this);
        ((Application)mContext).registerActivityLifecycleCallbacks(this);

        mThread = new LooperThread();
        mLock = new ReentrantLock();
        mCondition = mLock.newCondition();

        mMainHandler = new Handler(Looper.myLooper());

        mLock.lock();
        mThread.start();

        // An interrupted await is ignored and the flag rechecked, so the constructor still waits
        // for the engine thread.
        while (!mThread.running) {
            try {
                mCondition.await();
            }
            catch (Exception e) { }
        }
        mLock.unlock();

        // Runs on the calling thread, after initNative has completed on the engine thread.
        initAppThreadNative();

        if (mDebugServerEnabled) {
            queueEvent(() -> enableDebugServerNative(true));
        }
    }

    /**
     * Run given runnable asynchronously in the engine thread
     */
    public void queueEvent(Runnable runnable) {
        // A null runnable is dropped silently.
        if (runnable == null) { return; }

        if (mThread != null) {
            mEngineThreadQueueLock.lock();
            mEngineThreadQueue.add(runnable);
            mEngineThreadQueueLock.unlock();
            // The entry is added before the trigger, so the drain always finds it.
            triggerQueueDrainOneNative();
        }
        else {
           runnable.run();
        }
    }

    void surfaceCreated() {
        mChoreographer.surfaceCreated();
    }

    void surfaceDestroyed() {
        mChoreographer.surfaceDestroyed();
    }

    /**
     * Run given runnable asynchronously in the main UI thread
     */
    public void queueAppEvent(Runnable runnable) {
        if (runnable == null) { return; }

        if (mMainHandler != null) {
            mMainHandler.post(runnable);
        }
        else {
           runnable.run();
        }
    }

    /**
     * Called once per trigger. It removes and runs the oldest entry, and does nothing if the queue
     * is empty. The runnable runs outside the lock, so other threads can keep queuing while it
     * executes.
     */
    public void queueDrainOne() {
        mEngineThreadQueueLock.lock();
        Runnable r = null;
        if (mEngineThreadQueue.size() != 0) {
            r = mEngineThreadQueue.get(0);
            mEngineThreadQueue.remove(0);
        }
        mEngineThreadQueueLock.unlock();
        if (r != null) {
            r.run();
        }
    }

    /**
     * Execute the given runnable synchronously in the engine thread.
     * This function will block execution on the calling thread until such time
     * as the queued runnable has been executed.
     * NOTE: It is a BAD IDEA to call this method from the engine thread
     * itself as it will deadlock.
     */
    public void waitEvent(Runnable runnable) {
        if (runnable == null) { return; }

        if (mThread != null) {
            WaitEventState state = new WaitEventState();

            // The lock is taken before queuing. The engine-side signal needs this lock, so it
            // cannot happen until await() releases it, and the wake-up is not lost.
            mLock.lock();

            queueEvent(() -> {
                runnable.run();
                mLock.lock();
                state.set = true;
                mCondition.signal();
                mLock.unlock();
            });

            // Interrupts are swallowed. The caller waits until the runnable has finished, with no
            // time limit.
            while (!state.set) {
                try {
                    // wait to be notified of a call to callback
                    mCondition.await();
                }
                catch (Exception ex) {}
            }

            mLock.unlock();
        }
        else {
            runnable.run();
        }
    }

    /**
     * Execute the given callback synchronously in the engine thread.
     * This function will block execution on the calling thread until such time
     * as the queued callback has been called and its result returned.
     * Callback parameters and result are matched to the given 'Type' field.
     * NOTE: It is a BAD IDEA to call this method from the engine thread
     * itself as it will deadlock.
     */
    public <Type> Type waitEvent(Callable<Type> callback) throws Exception {
        if (mThread != null) {
            WaitEventStateT<Type> result = new WaitEventStateT<Type>();

            mLock.lock();

            queueEvent(() -> {
                try {
                    // An exception thrown on the engine thread is kept and rethrown to the caller,
                    // as the inline branch does.
                    result.value = callback.call();
                }
                catch (Exception e) { result.exception = e; }
                mLock.lock();
                result.set = true;
                mCondition.signal();
                mLock.unlock();
            });

            while (!result.set) {
                try {
                    // wait to be notified of a call to callback
                    mCondition.await();
                }
                catch (Exception e) { }
            }

            mLock.unlock();

            if (result.exception != null) { throw result.exception; }
            return result.value;
        }
        else {
            return callback.call();
        }
    }

    /**
     * Execute the given callback synchronously in the engine thread.
     * This function will block execution on the calling thread until such time
     * as the queued callback has been called and its result returned.
     * Callback parameters and result are matched to the given 'Type' field.
     * If an exception is thrown, the default value is returned.
     * NOTE: It is a BAD IDEA to call this method from the engine thread
     * itself as it will deadlock.
     */
    public <Type> Type waitEvent(Callable<Type> callback, final Type timeoutDefault) {
        // There is no time limit. timeoutDefault is returned when waitEvent throws, that is when
        // the callback throws.
        try { return waitEvent(callback); }
        catch (Exception ex) {}
        return timeoutDefault;
    }

    /* The following methods are accessed from native code */

    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public AssetManager getAssetManager() {
        return mAssetManager;
    }

    public Class getZingObjectClass() {
        return ZingObject.class;
    }

    /**
     * Reads the native handle stored in the Java object for native callers.
     */
    public long getZingObjectValue(ZingObject caller) {
        return caller.mNativeHandle;
    }

    public ZingObject newZingObject(long handle) {
        return new ZingObject(handle);
    }

    public String getDataDir() {
        return mDataDir.getAbsolutePath();
    }

    public String getCacheDir() {
        return mCacheDir.getAbsolutePath();
    }

    public String getClipboard() {
        ClipboardManager manager = (ClipboardManager)mContext.getSystemService(
            Context.CLIPBOARD_SERVICE);
        CharSequence text = manager.getText();
        return text == null ? null : text.toString();
    }

    public void setClipboard(String text) {
        ClipboardManager manager = (ClipboardManager)mContext.getSystemService(
            Context.CLIPBOARD_SERVICE);
        manager.setText(text);
    }

    private void deliverBroadcastMessageReceived(JSONObject message) {
        ArrayList<ZingView.BroadcastMessageCallback> callbacks =
            (ArrayList<ZingView.BroadcastMessageCallback>)mBroadcastMessageCallbacks.clone();
        for (ZingView.BroadcastMessageCallback callback : callbacks) {
            callback.broadcastMessageReceived(message);
        }
    }

    private void broadcastMessageReceivedMainThread(String message) {
        try {
            JSONObject json = new JSONObject(message);
            deliverBroadcastMessageReceived(json);
        }
        catch (JSONException e) {
            // Messages that are not a JSON object are logged and dropped, never delivered.
            Log.w(TAG, "Broadcast message '" + message + "' was not a JSON object");
        }
    }

    /**
     * Called from native code. Delivery is always moved to the main thread when mMainHandler
     * exists.
     */
    public void broadcastMessageReceived(String message) {
        if (mMainHandler != null) {
            mMainHandler.post(() -> broadcastMessageReceivedMainThread(message));
        }
        else {
            broadcastMessageReceivedMainThread(message);
        }
    }

    public void openUrl(final String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Required because the activity is started from the application context, not from an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        catch (Exception e) {
            Log.w(TAG, "Exception occurred while attempting to open url: '" + url + "'");
        }
    }

    public ZingMediaPlayer newMediaPlayer(long nativeHandle) {
        try {
            // ExoPlayer is an optional dependency. Its absence is detected by reflection, and the
            // method then returns null after logging the dependency hint.
            Class.forName("com.google.android.exoplayer2.SimpleExoPlayer");
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "ERROR: ExoPlayer not available. To play audio or video, ensure that the following gradle dependencies have been added to your application:");
            Log.w(TAG, "    dependencies {");
            Log.w(TAG, "        implementation 'com.google.android.exoplayer:exoplayer-hls:2.17.1'");
            Log.w(TAG, "        implementation 'com.google.android.exoplayer:exoplayer-core:2.17.1'");
            Log.w(TAG, "        implementation 'com.google.android.exoplayer:exoplayer-dash:2.17.1'");
            Log.w(TAG, "        implementation 'com.google.android.exoplayer:exoplayer-smoothstreaming:2.17.1'");
            Log.w(TAG, "    }");
            return null;
        }
        return new ZingMediaPlayer(mContext, nativeHandle);
    }

    public ZingCamera newCamera(long nativeHandle) {
        return new ZingCamera(this, mContext, nativeHandle);
    }

    public ZingWebDialog newWebDialog(long nativeHandle) {
        // Returns null unless a ZingActivity is currently active.
        if (ZingActivity.activeActivity == null) {
            Log.w(TAG, "ERROR: ZingActivity not started. WebDialog requires the use of ZingActivity");
            return null;
        }
        return new ZingWebDialog(this, ZingActivity.activeActivity, nativeHandle);
    }

    static public boolean bitmapHasAlpha(Bitmap bitmap) {
        return bitmap.hasAlpha();
    }

    static public Bitmap bitmapDecode(byte[] bytes) {
        try {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        catch (Throwable e) {
            return null;
        }
    }

    // reads the stream to its end and closes it
    public static byte[] readAllBytes(InputStream inputStream)
        throws IOException
    {
        int n;
        byte[] buffer = new byte[4096];
        try (InputStream input = inputStream;
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            // A 10000-byte stream is read as 4096 + 4096 + 1808 bytes. The input is closed on
            // return or failure.
            while ((n = input.read(buffer, 0, buffer.length)) != -1)
                bytes.write(buffer, 0, n);
            return bytes.toByteArray();
        }
    }

    public byte[] fetchContentUri(String url) {
        try {
            ContentResolver cr = mContext.getContentResolver();
            // Any failure returns null, including a null stream from the resolver.
            InputStream stream = cr.openInputStream(Uri.parse(url));
            return readAllBytes(stream);
        }
        catch (Exception e) {
            Log.w(TAG, "Could not load '" + url + "': " + e.getMessage());
        }
        return null;
    }

    public void deleteAllCookies() {
        CookieManager.getInstance().removeAllCookie();
    }

    public void enableLocation() {
        if (mLocationListener != null) { return; }
        // The listener is kept even if registration below fails, so later calls return early until
        // disableLocation() clears it.
        mLocationListener = new LocationListener();
        LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) { return; }
        try {
            // Zero minimum time and distance: every GPS fix is delivered. Callbacks arrive on the
            // calling thread's Looper.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        }
        catch (SecurityException e) {
            Log.w(TAG, "Application does not have required 'ACCESS_FINE_LOCATION' permission needed to access GPS.");
        }
    }

    public void disableLocation() {
        if (mLocationListener == null) { return; }
        LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(mLocationListener);
        }
        mLocationListener = null;
    }

    /* Overrides from ComponentCallbacks2 */

    @Override
    public void onConfigurationChanged(Configuration configuration) { }

    @Override
    public void onLowMemory() {
        queueEvent(() -> lowMemoryNative());
    }

    @Override
    public void onTrimMemory(int level) {
        // Every trim level is treated as low memory.
        queueEvent(() -> lowMemoryNative());
    }

    /* Overrides from ActivityLifecycleCallbacks */

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // Fires for every activity in the application, not only Zing ones. It is called directly
        // on the main thread, not queued.
        activityStatePausedNative(false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityStatePausedNative(true);
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outstate) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    /**
     * Access the application singleton
     **/
    static public ZingCoordinator getInstance() {
        return mInstance;
    }

    /**
     * Acquires the Zing "instance" singleton, creating the instance if it's not
     * already available
     */
    static public ZingCoordinator instance(Context context) {
        // Only the first call's context is used; later contexts are ignored.
        if (mInstance == null) {
            mInstance = new ZingCoordinator(context);
        }
        return mInstance;
    }
}
