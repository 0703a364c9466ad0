/*
 * Hosts a native rendering engine inside an Android view group: it creates a native view handle,
 * adds a full-size SurfaceView child, and forwards surface lifecycle, size, insets, focus, keys,
 * touches and settings to native methods keyed by that handle. Most calls go through a shared
 * ZingCoordinator, either with queueEvent or with waitEvent, whose boolean result is used for
 * loads and key handling. Broadcast callbacks are registered both here and in the coordinator's
 * shared list, so this view can remove exactly its own. The native handle must exist before the
 * renderer is added, which is why init sets it first.
 */
package com.draririo.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class ZingView extends ViewGroup {
    static {
        // Runs once when the class is first used, before any native method below can be called.
        System.loadLibrary("ZingEngine");
    }
    private static String TAG = "ZingEngine";
    private SurfaceRenderer mRenderer;
    /**
     * Handle of the native view; finalize resets it to 0, and load treats a 0 object handle as
     * nothing to load.
     */
    long mNativeHandle;
    private ZingCoordinator mCoordinator;
    private Surface mSurface;
    private boolean mUpdatesEnabled = true;
    private boolean mIsTranslucent = false;
    private boolean mAutoAdjustWindowFormat = false;
    private boolean mIsZOrderMediaOverlay = false;
    private boolean mSurfaceCreated = false;
    /**
     * ARGB int, opaque black by default; backgroundColor converts it with Color.valueOf.
     */
    private int mBackgroundColor = 0xff000000;
    private boolean mIsDrawStatsEnabled = false;
    private boolean mIsGraphRenderer = false;
    private int mViewStyle = STACK_STYLE;
    private boolean mPresentationView = false;
    /**
     * Callbacks added through this view, kept so that only these are taken out of the
     * coordinator's shared list.
     */
    private ArrayList<BroadcastMessageCallback> mBroadcastMessageCallbacks = new ArrayList<BroadcastMessageCallback>();
    public static int STACK_STYLE = 0;
    public static int SINGLE_VIEW_STYLE = 1;
    public interface BroadcastMessageCallback {
        public void broadcastMessageReceived(JSONObject message);
    }
    public ZingView(Context context) {
        super(context);
        init(context, false);
    }
    public ZingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, false);
    }
    ZingView(Context context, boolean headless) {
        super(context);
        init(context, headless);
    }

    /**
     * The next line reads mNativeHandle, so the handle must already be set once waitEvent returns;
     * the renderer is added last because its constructor and surface callbacks use the handle and
     * the translucency field.
     */
    private void init(Context context, boolean headless) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        mCoordinator = ZingCoordinator.instance(context);
        mCoordinator.waitEvent(() -> {mNativeHandle = initNative(headless);});
        initObjectNative(ZingView.class, mNativeHandle);
        addView(mRenderer = new SurfaceRenderer(context));
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // The four system window insets are sent to native as the safe area and then consumed, so
        // they are not passed on.
        int left = insets.getSystemWindowInsetLeft();
        int top = insets.getSystemWindowInsetTop();
        int right = insets.getSystemWindowInsetRight();
        int bottom = insets.getSystemWindowInsetBottom();
        mCoordinator.queueEvent(() -> setSafeAreaInsetsNative(mNativeHandle, left, top, right, bottom));
        return insets.consumeSystemWindowInsets();
    }

    public int viewStyle() {
        return mViewStyle;
    }

    /**
     * Values other than the two style constants are ignored, e.g. 2 leaves the style unchanged;
     * the native call is made directly, not through the coordinator.
     */
    public void setViewStyle(int viewStyle) {
        if(viewStyle != STACK_STYLE && viewStyle != SINGLE_VIEW_STYLE)
            return;
        mViewStyle = viewStyle;
        setViewStyleNative(mNativeHandle, viewStyle);
    }

    public boolean presentationView() {
        return mPresentationView;
    }

    public void setPresentationView(boolean presentationView) {
        // An unchanged value returns early, so native is called only on a real change.
        if(mPresentationView == presentationView)
            return;
        mPresentationView = presentationView;
        setPresentationViewNative(mNativeHandle, presentationView);
    }

    public boolean graphRendererEnabled() {
        return mIsGraphRenderer;
    }

    public void setGraphRendererEnabled(boolean enabled) {
        // Same early return as setPresentationView when the flag does not change.
        if(mIsGraphRenderer == enabled)
            return;
        mIsGraphRenderer = enabled;
        setGraphRendererEnabledNative(mNativeHandle, enabled);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // A new connection is built for each request, and the editor's input type is taken from
        // it.
        ZingInputConnection con = new ZingInputConnection(mCoordinator, mNativeHandle);
        editorInfo.inputType = con.inputType();
        return con;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            clearBroadcastMessageCallbacks();
            // The handle is copied before the field is zeroed, so the queued destroy still gets
            // the real handle.
            long handle = mNativeHandle;
            mNativeHandle = 0;
            mCoordinator.queueEvent(() -> destroyNative(handle));
        } finally {
            super.finalize();
        }
    }

    private void clearBroadcastMessageCallbacks() {
        for(BroadcastMessageCallback cb : mBroadcastMessageCallbacks) {
            mCoordinator.mBroadcastMessageCallbacks.remove(cb);
        }
        mBroadcastMessageCallbacks.clear();
    }

    public void addBroadcastMessageCallback(BroadcastMessageCallback cb) {
        mBroadcastMessageCallbacks.add(cb);
        mCoordinator.mBroadcastMessageCallbacks.add(cb);
    }

    public void removeBroadcastMessageCallback(BroadcastMessageCallback cb) {
        // The coordinator's list is touched only if the callback was registered through this view.
        if(mBroadcastMessageCallbacks.remove(cb))
            mCoordinator.mBroadcastMessageCallbacks.remove(cb);
    }

    public void broadcastMessage(String data) {
        mCoordinator.broadcastMessageNative(data);
    }

    public void broadcastMessage(JSONObject data) {
        // A null object is dropped rather than sent as text.
        if(data == null)
            return;
        broadcastMessage(data.toString());
    }

    public boolean isDrawStatsEnabled() {
        return mIsDrawStatsEnabled;
    }

    public void setDrawStatsEnabled(boolean enabled) {
        mIsDrawStatsEnabled = enabled;
        // The queued call reads the field when it runs, so after quick successive calls native
        // sees the latest value.
        mCoordinator.queueEvent(() -> setDrawStatsEnabledNative(mNativeHandle, mIsDrawStatsEnabled));
    }

    public void clear() {
        mCoordinator.queueEvent(() -> clearNative(mNativeHandle));
    }

    public boolean load(ZingObject obj) {
        // A null object or one whose handle is 0 returns false without any native call.
        long handle = obj == null ? 0 : obj.mNativeHandle;
        if(handle == 0) {
            return false;
        }
        return mCoordinator.waitEvent(() -> loadObjectNative(mNativeHandle, handle), false);
    }

    public boolean load(String data) {
        return mCoordinator.waitEvent(() -> loadNative(mNativeHandle, data), false);
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        // Stored so the renderer's setTranslucent can keep media-overlay ordering when
        // translucency changes later.
        mIsZOrderMediaOverlay = isMediaOverlay;
        if(mRenderer != null) {
            mRenderer.setZOrderMediaOverlay(isMediaOverlay);
        }
    }

    public boolean autoAdjustWindowFormat() {
        return mAutoAdjustWindowFormat;
    }

    public void setAutoAdjustWindowFormat(boolean autoAdjust) {
        mAutoAdjustWindowFormat = autoAdjust;
        mCoordinator.queueEvent(() -> setAutoAdjustWindowFormatNative(mNativeHandle, mAutoAdjustWindowFormat));
    }

    public boolean isTranslucent() {
        return mIsTranslucent;
    }

    public void setTranslucent(boolean isTranslucent) {
        mIsTranslucent = isTranslucent;
        if(mRenderer != null) {
            mRenderer.setTranslucent(isTranslucent);
        }
    }

    public Color backgroundColor() {
        // Color.valueOf splits the stored ARGB int into a Color object.
        return Color.valueOf(mBackgroundColor);
    }

    public int backgroundColorArgb() {
        return mBackgroundColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        // The int is captured here, so each queued call applies the color passed to it.
        mCoordinator.queueEvent(() -> setBackgroundColorNative(mNativeHandle, color));
    }

    public void setBackgroundColor(Color color) {
        if(color == null)
            return;
        setBackgroundColor(color.toArgb());
    }

    public void setMargins(final int left, final int top, final int right, final int bottom) {
        mCoordinator.queueEvent(() -> setMarginsNative(mNativeHandle, left, top, right, bottom));
    }

    public boolean updatesEnabled() {
        return mUpdatesEnabled;
    }

    public void setUpdatesEnabled(final boolean enabled) {
        // The field is written inside the coordinator call together with the native call.
        mCoordinator.waitEvent(() -> {
            mUpdatesEnabled = enabled;
            setUpdatesEnabledNative(mNativeHandle, mUpdatesEnabled);
        });
    }

    public void updateNow() {
        mCoordinator.waitEvent(() -> {
            // Skipped while no surface exists, since mSurfaceCreated is only true between
            // surfaceCreated and surfaceDestroyed.
            if(mSurfaceCreated) {
                surfaceRedrawNative(mNativeHandle);
            }
        });
        // Give the redraw time to reach the screen.
        try {
            // The calling thread is blocked for this whole wait.
            Thread.sleep(67);
        } catch (Exception e) {}
    }

    public void destroy() {
        // Loading null into the native view, then dropping this view's broadcast callbacks.
        mCoordinator.waitEvent(() -> { loadNative(mNativeHandle, null); });
        clearBroadcastMessageCallbacks();
    }

    static String keyStringFromEvent(KeyEvent event) {
        String str = null;
        // Keys with no Unicode character give null; otherwise a one-code-point string, e.g. 97
        // becomes "a".
        if(event.getUnicodeChar() != 0) {
            int[] codePoints = { event.getUnicodeChar() };
            str = new String(codePoints, 0, 1);
        }
        return str;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String keyStr = keyStringFromEvent(event);
        // Type 0 marks key down; the repeat flag is set when getRepeatCount is nonzero. If native
        // does not handle it, the default View handling runs.
        boolean handled = mCoordinator.waitEvent(() ->
                keyEventNative(mNativeHandle, 0, event.getKeyCode(), event.getRepeatCount() != 0, keyStr), false);
        return handled || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        String keyStr = keyStringFromEvent(event);
        // Type 1 marks key up, and repeat is always false here.
        boolean handled = mCoordinator.waitEvent(() ->
                keyEventNative(mNativeHandle, 1, event.getKeyCode(), false, keyStr), false);
        return handled || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        mCoordinator.waitEvent(() -> focusChangedNative(mNativeHandle, gainFocus));
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * SurfaceView child whose holder callbacks drive the native surface state; it reads the outer
     * view's fields directly.
     */
    class SurfaceRenderer extends SurfaceView implements SurfaceHolder.Callback2 {
        public SurfaceRenderer(Context context) {
            super(context);
            getHolder().addCallback(this);
            setTranslucent(mIsTranslucent);
        }

        void setTranslucent(boolean isTranslucent) {
            // Media-overlay ordering takes precedence over the on-top flag in both branches; only
            // the pixel format depends on translucency.
            if(isTranslucent) {
                getHolder().setFormat(PixelFormat.TRANSLUCENT);
                if(mIsZOrderMediaOverlay)
                    setZOrderMediaOverlay(true);
                else
                    setZOrderOnTop(true);
            } else {
                getHolder().setFormat(PixelFormat.OPAQUE);
                if(mIsZOrderMediaOverlay)
                    setZOrderMediaOverlay(true);
                else
                    setZOrderOnTop(false);
            }
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
            mCoordinator.queueEvent(() -> surfaceChangedNative(mNativeHandle));
        }

        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            // The surface is stored before the coordinator call, which passes it to native along
            // with the current translucency.
            mSurface = holder.getSurface();
            mCoordinator.waitEvent(() -> {
                mCoordinator.surfaceCreated();
                mSurfaceCreated = true;
                surfaceCreatedNative(mNativeHandle, mSurface, mIsTranslucent);
            });
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            // Teardown runs in reverse of creation order: native first, then the flag, then the
            // coordinator.
            mCoordinator.waitEvent(() -> {
                surfaceDestroyedNative(mNativeHandle);
                mSurfaceCreated = false;
                mCoordinator.surfaceDestroyed();
            });
        }

        @Override
        public void surfaceRedrawNeeded(SurfaceHolder holder) {
            // Called directly on the callback's thread, not through the coordinator.
            surfaceRedrawSyncNative(mNativeHandle);
        }
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        mCoordinator.queueEvent(() -> setSizeNative(mNativeHandle, newWidth, newHeight));
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    private int motionEventToType(MotionEvent event) {
        // Maps actions to native touch types: 0 for down, 2 for move, 1 for up or cancel, -1 for
        // anything else.
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                return 0;
            case MotionEvent.ACTION_MOVE:
                return 2;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                return 1;
            default:
                return -1;
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int type = motionEventToType(event);
        // Unmapped actions such as hover are not consumed.
        if(type == -1) {
            return false;
        }
        mCoordinator.waitEvent(() -> {
            // Event time in milliseconds becomes seconds, e.g. 1500 ms gives 1.5.
            double time = event.getEventTime() / 1000.0;
            // NOTE: MotionEvent.ACTION_POINTER_DOWN and ACTION_POINTER_UP only report the pointer that changed.
            if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN ||
                    event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                int index = event.getActionIndex();
                appendTouchDataNative(mNativeHandle, event.getX(index), event.getY(index),
                        event.getPointerId(index), time);
            } else {
                // Down, move, up and cancel report every active pointer, each with its own id.
                for(int i = 0; i < event.getPointerCount(); ++i) {
                    appendTouchDataNative(mNativeHandle, event.getX(i), event.getY(i),
                            event.getPointerId(i), time);
                }
            }
            // Touch points appended above are sent as one batch tagged with the action type.
            commitTouchDataNative(mNativeHandle, type);
        });
        // Returning true keeps later events of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(mRenderer != null) {
            // The renderer fills the whole view in local coordinates, e.g. left 10 and right 310
            // give a width of 300.
            mRenderer.layout(0, 0, right - left, bottom - top);
        }
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void showKeyboard() {
        InputMethodManager imm = getInputMethodManager();
        if(imm == null) {
            return;
        }
        // Focus is requested first so the soft keyboard attaches to this view; restartInput then
        // makes the IME ask again for a connection.
        requestFocus();
        imm.showSoftInput(this, 0);
        imm.restartInput(this);
    }

    private void restartInput() {
        InputMethodManager imm = getInputMethodManager();
        if(imm == null)
            return;
        imm.restartInput(this);
    }

    private void hideKeyboard() {
        InputMethodManager imm = getInputMethodManager();
        // Hiding is attempted only when the input method is active for this view.
        if(imm != null && imm.isActive(this))
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private native long initNative(boolean headless);
    private native void initObjectNative(Class zingViewClass, long handle);
    private native void destroyNative(long handle);
    private native void clearNative(long handle);
    private native boolean loadNative(long handle, String data);
    private native boolean loadObjectNative(long handle, long objectHandle);
    private native void setMarginsNative(long handle, int left, int top, int right, int bottom);
    private native void setAutoAdjustWindowFormatNative(long handle, boolean autoAdjust);
    private native void setBackgroundColorNative(long handle, int color);
    private native void setUpdatesEnabledNative(long handle, boolean enabled);
    private native void surfaceCreatedNative(long handle, Surface surface, boolean isTranslucent);
    private native void surfaceChangedNative(long handle);
    private native void surfaceDestroyedNative(long handle);
    private native void surfaceRedrawNative(long handle);
    private native boolean surfaceRedrawIfDirtyNative(long handle);
    private native void surfaceRedrawSyncNative(long handle);
    private native void setSizeNative(long handle, int width, int height);
    private native void appendTouchDataNative(long handle, float x, float y, long pointerId, double time);
    private native void commitTouchDataNative(long handle, int type);
    private native void focusChangedNative(long handle, boolean focused);
    private native void setDrawStatsEnabledNative(long handle, boolean enabled);
    private native boolean keyEventNative(long handle, int type, int keyCode, boolean isRepeat, String utf);
    private native void setSafeAreaInsetsNative(long handle, int left, int top, int right, int bottom);
    private native void setViewStyleNative(long handle, int viewStyle);
    private native void setPresentationViewNative(long handle, boolean presentationView);
    private native void setGraphRendererEnabledNative(long handle, boolean enabled);
}
