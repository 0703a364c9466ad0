/*
 * Runs a native engine inside an Activity. onCreate builds a ContentView, forwards its broadcast
 * messages to callbacks registered here, makes the system bars transparent, and creates the native
 * peer from the view's native handle. It also starts a keyboard-height popup, attaches a retained
 * fragment and reads a module name from manifest metadata; that module is loaded once the view is
 * first sized. onStart and onStop mark the static active instance and tell native code whether it
 * is running. Rotation reaches native code through the coordinator's event queue, and only while
 * this instance is active.
 */
package com.draririo.engine;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.ArrayList;

import org.json.JSONObject;

public class ZingActivity extends Activity{

    private static String TAG = "ZingEngine";
    /**
     * Request code that onRequestPermissionsResult hands to ZingCamera on the coordinator's queue.
     */
    static final int REQUEST_CAMERA_PERMISSION = 1;

    private ZingCoordinator mCoordinator;
    private RetainedState mAppState;
    private ContentView mZingView;
    private KeyboardHeightProvider mKeyboardHeightProvider;
    private boolean mLightStatusBar = false;

    private ArrayList<BroadcastMessageCallback> mBroadcastMessageCallbacks = new ArrayList<BroadcastMessageCallback>();
    /**
     * Set in onStart and cleared in onStop; syncSurfaceRotation does nothing unless this field
     * points at the calling instance.
     */
    static ZingActivity activeActivity = null;

    /**
     * Returned by initNative and passed to every native call until destroyNative runs in
     * onDestroy.
     */
    private long mNativeHandle;
    /**
     * Set from manifest metadata at the end of onCreate, then consumed and cleared in
     * ContentView.onSizeChanged, so the module is loaded at most once.
     */
    private String mPendingModuleLoad;

    static {
        // Loaded in the static initializer so the native methods resolve before any instance calls
        // initNative.
        System.loadLibrary("ZingEngine");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCoordinator = ZingCoordinator.instance(this);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = this.getWindow();
        // The main window is not resized for the keyboard; KeyboardHeightProvider measures the
        // keyboard instead.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // True only when the runtime class has exactly this name, not for other subclasses.
        boolean preview = getClass().getName().equals("com.draririo.preview.PreviewActivity");

        mZingView = new ContentView(this, preview);

        mZingView.addBroadcastMessageCallback((msg) -> {
            // A copy is iterated, so a callback may add or remove callbacks.
            for (BroadcastMessageCallback cb : new ArrayList<BroadcastMessageCallback>(mBroadcastMessageCallbacks)) {
                cb.broadcastMessageReceived(msg);
            }
        });

        this.setContentView(mZingView);
        mZingView.requestFocus();

        // Turn off the navigation bar contrast scrim on API 29+.
        window.getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        transparentStatusAndNavigation(true, false);

        // Must follow creation of mZingView, because the native peer is built from the view's
        // handle.
        mNativeHandle = initNative(ZingActivity.class, mZingView.mNativeHandle);

        mKeyboardHeightProvider = new KeyboardHeightProvider();

        // A new instance is never activeActivity before onStart, so this call returns without
        // queuing anything; onStart repeats it once the instance is active.
        syncSurfaceRotation();

        FragmentManager fm = getFragmentManager();
        // setRetainInstance(true) keeps this fragment across recreation, so it is found by its tag
        // and only added on the first creation.
        mAppState = (RetainedState)fm.findFragmentByTag("data");
        if (mAppState == null) {
            mAppState = new RetainedState();
            fm.beginTransaction().add(mAppState, "data").commit();
        }

        // If the component cannot be found, mPendingModuleLoad stays null and no module is loaded.
        try {
            ActivityInfo aInfo = this.getPackageManager().getActivityInfo(
                    this.getIntent().getComponent(),
                    PackageManager.GET_META_DATA);

            if (aInfo.metaData != null) {
                mPendingModuleLoad = aInfo.metaData.getString("com.draririo.engine.moduleName");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /*
     * Draws the app under transparent system bars; the flags used depend on the API level.
     */
    private void transparentStatusAndNavigation(boolean dim, boolean showLightForeground) {
        mLightStatusBar = showLightForeground;

        // Translucent black; it is kept for the navigation bar only below API 26, and for the
        // status bar only below API 23.
        int navColor = Color.parseColor("#40000000");
        int statusColor = Color.TRANSPARENT;
        Window w = getWindow();

        WindowManager.LayoutParams attrs = w.getAttributes();

        int visibility = 0;

        // Light status bar icons exist only from API 23, so earlier versions dim the status bar
        // with navColor so that white icons stay readable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            statusColor = Color.TRANSPARENT;
            if (showLightForeground) {
                visibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        } else {
            // without light status bar support, keep the status bar dimmed
            statusColor = navColor;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (showLightForeground) {
                visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }

            navColor = Color.TRANSPARENT;
        }

        // These flags let content lay out behind both bars while keeping the insets stable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View v = w.getDecorView();

            // Layout happens under the system bars
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            v.setSystemUiVisibility(visibility);
        }

        // API 19 and 20 have no setStatusBarColor, so the translucent window flags are used
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flags would override the colors set below, so they are cleared
            // first.
            attrs.flags &= ~(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            w.setStatusBarColor(statusColor);
            w.setNavigationBarColor(navColor);
        }

        // For example, hideStatusBar passes dim=false, which sets FULLSCREEN and hides the status
        // bar while keeping the current icon colour from mLightStatusBar.
        if (dim) {
            attrs.flags = attrs.flags & ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            attrs.flags = attrs.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }

        w.setAttributes(attrs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed before the popup is dismissed, and the native peer is destroyed
        // last, after the keyboard observer can no longer call into it.
        mKeyboardHeightProvider.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardHeightProvider);
        mKeyboardHeightProvider.dismiss();
        destroyNative(mNativeHandle);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        activeActivity = this;
        runningChangedNative(mNativeHandle, true);

        syncSurfaceRotation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        activeActivity = null;
        runningChangedNative(mNativeHandle, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        syncSurfaceRotation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {
                // The result is handled on the coordinator's queue, not on the UI thread that
                // delivered it.
                mCoordinator.queueEvent(() -> {
                    ZingCamera.requestPermissionsResult(permissions, grantResults);
                });
                break;
            }
        }
    }

    private void showLightStatusBar() {
        // Passes showLightForeground=false, so no light-bar flags are set and the status bar is
        // not fullscreen.
        transparentStatusAndNavigation(true, false);
    }

    private void showDarkStatusBar() {
        transparentStatusAndNavigation(true, true);
    }

    private void hideStatusBar() {
        transparentStatusAndNavigation(false, mLightStatusBar);
    }

    /**
     * Passing true keeps the screen on while this window is visible; passing false lets it sleep
     * again.
     */
    private void setIdleTimerDisabled(boolean disabled) {
        if (disabled) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void syncSurfaceRotation() {
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read on the UI thread and captured by the queued lambda.
        int rotation = wm.getDefaultDisplay().getRotation();

        if (activeActivity != this) {
            return;
        }

        mCoordinator.queueEvent(()->{
            surfaceRotationChangedNative(mNativeHandle, rotation);
        });
    }

    public ZingView getZingView() { return mZingView; }

    public void addBroadcastMessageCallback(BroadcastMessageCallback callback) {
        mBroadcastMessageCallbacks.add(callback);
    }

    public void removeBroadcastMessageCallback(BroadcastMessageCallback callback) {
        mBroadcastMessageCallbacks.remove(callback);
    }

    /**
     * Returns silently if called before onCreate has built the view.
     */
    public void broadcastMessage(String message) {
        ContentView view = mZingView;
        if (view == null) {
            return;
        }
        view.broadcastMessage(message);
    }

    public void broadcastMessage(JSONObject message) {
        ContentView view = mZingView;
        if (view == null) {
            return;
        }
        view.broadcastMessage(message);
    }

    native private void destroyNative(long nativeHandle);
    native private long initNative(Class myClass, long viewHandle);
    native private void runningChangedNative(long nativeHandle, boolean isRunning);
    native private void surfaceRotationChangedNative(long nativeHandle, int targetRotation);
    native private void keyboardDisplayFrameBottomChanged(long handle, int displayFrameBottom);

    /**
     * Empty fragment that lives through configuration changes; its tag lets onCreate find it
     * again.
     */
    static public class RetainedState extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

    public interface BroadcastMessageCallback {
        public void broadcastMessageReceived(JSONObject payload);
    }

    // the Keyboard frame observer
    private class KeyboardHeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
        private View rootView;

        public KeyboardHeightProvider() {
            super(ZingActivity.this);
            rootView = new View(ZingActivity.this);
            this.setContentView(rootView);

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            this.setWidth(0);
            this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);

            this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

            init();
        }

        public void init() {
            if (!this.isShowing()) {
                View view = ZingActivity.this.getWindow().getDecorView();
                // Deferred with post because a popup cannot be shown before the decor view has a
                // window token.
                view.post(new Runnable() {

                    @Override
                    public void run() {
                        showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
                    }
                });

            }
        }

        @Override
        public void onGlobalLayout() {
            Rect visibleRect = new Rect();
            // The visible frame shrinks by the keyboard's height, so its bottom edge shows how far
            // the keyboard reaches up.
            rootView.getWindowVisibleDisplayFrame(visibleRect);
            keyboardDisplayFrameBottomChanged(mNativeHandle, visibleRect.bottom);
        }
    }

    private class ContentView extends ZingView {
        ContentView(Context context, boolean preview) {
            super(context, preview);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // load the pending module once the view has been sized
            if (mPendingModuleLoad != null) {
                mZingView.load(mPendingModuleLoad);
                mPendingModuleLoad = null;
            }
        }

        @Override
        public boolean onCheckIsTextEditor() {
            // Returning true lets the input method attach to this view for text entry.
            return true;
        }
    }
}
