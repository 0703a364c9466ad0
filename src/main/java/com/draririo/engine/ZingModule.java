/*
 * Java front end for a native module. The constructor creates the native state through the shared
 * ZingCoordinator, and load runs a module file and wraps its module object in a ZingObject that
 * call forwards to. Broadcast callbacks are recorded both locally and in the coordinator's list,
 * so destroy and finalize can remove exactly the ones this module added. finalize releases the
 * native handle.
 */
package com.draririo.engine;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

public class ZingModule
{
	private ZingCoordinator mCoordinator = null;
	private ZingObject mModuleObject = null;

	long mNativeHandle = 0;
	
	private ArrayList<ZingView.BroadcastMessageCallback> mBroadcastMessageCallbacks = new ArrayList<ZingView.BroadcastMessageCallback>();

	static {
		System.loadLibrary("ZingEngine");
	}
	
    public ZingModule(Context context) {
		mCoordinator = ZingCoordinator.instance(context);

		// The handle stored here is passed to every later native call of this module.
		mCoordinator.waitEvent(() -> {
			mNativeHandle = initNative();
		});
    }

	public static boolean debugServerEnabled() {
		return ZingCoordinator.debugServerEnabled();
	}
	
	public static void setDebugServerEnabled(boolean enabled) {
		ZingCoordinator.setDebugServerEnabled(enabled);
	}
	
	/**
	 * mModuleObject is cleared before loading, so a failed load or a module without an object
	 * leaves it null. The method returns true only when the lambda yields Boolean.TRUE; an
	 * exception or any other result gives false.
	 */
	public boolean load(final String path) {
		try {
			Object loaded = mCoordinator.waitEvent(() -> {
				mModuleObject = null;
				
				boolean result = loadNative(mNativeHandle, path);
				
				long object = getModuleObjectNative(mNativeHandle);
				if (object != 0) {
					mModuleObject = new ZingObject(object);
				}
				
				return result;
			});
			
			return Boolean.TRUE.equals(loaded);
		}
		catch (Exception e) {
		}
		
		return false;
	}

	public Object call(String messageName, Object... arguments) {
		// Reads the field once, so a concurrent load or destroy cannot null it between the check
		// and the call.
		ZingObject moduleObject = mModuleObject;
		if (moduleObject == null) {
			return null;
		}
		
		return moduleObject.call(messageName, arguments);
	}

	public void destroy() {
		mCoordinator.waitEvent(() -> {
			mModuleObject = null;
			// The null path is passed while the handle is kept; the handle is released only in
			// finalize.
			loadNative(mNativeHandle, null);
		});
		
		clearBroadcastMessageCallbacks();
	}

	/**
	 * Removes from the coordinator's list only the callbacks this module added, then forgets them.
	 */
	private void clearBroadcastMessageCallbacks() {
		for (ZingView.BroadcastMessageCallback callback : mBroadcastMessageCallbacks)
			mCoordinator.mBroadcastMessageCallbacks.remove(callback);
		mBroadcastMessageCallbacks.clear();
	}
	
	public void addBroadcastMessageCallback(ZingView.BroadcastMessageCallback callback) {
		mBroadcastMessageCallbacks.add(callback);
		mCoordinator.mBroadcastMessageCallbacks.add(callback);
	}
	
	public void removeBroadcastMessageCallback(ZingView.BroadcastMessageCallback callback) {
		// The coordinator entry is removed only if this module had registered the callback.
		if (mBroadcastMessageCallbacks.remove(callback))
			mCoordinator.mBroadcastMessageCallbacks.remove(callback);
	}
	
	public void broadcastMessage(byte[] message) {
        mCoordinator.broadcastMessageUtf8Native(message);
    }

	public void broadcastMessage(String message) {
        mCoordinator.broadcastMessageNative(message);
    }
	
	public void broadcastMessage(JSONObject message) {
		// A null message is ignored.
		if (message == null) return;
		
		broadcastMessage(message.toString());
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			clearBroadcastMessageCallbacks();
			
			if (mNativeHandle != 0) {
				mCoordinator.waitEvent(() -> {
					destroyNative(mNativeHandle);
				});
			}
		} finally {
			super.finalize();
		}
	}
	
	private native long initNative();
	private native void destroyNative(long nativeHandle);
	private native boolean loadNative(long nativeHandle, String path);
	private native long getModuleObjectNative(long nativeHandle);
	private native long createObjectNative(long nativeHandle, String type);
}
