/*
 * Java handle to a native object. call runs callNative through the coordinator and returns null
 * for a zero handle or when an exception is thrown. destroy zeroes the handle and queues native
 * destruction, and finalize calls destroy.
 */
package com.draririo.engine;

public class ZingObject
{
	long mNativeHandle = 0;
	
	public ZingObject() {
	}
	
	ZingObject(long handle) {
		mNativeHandle = handle;
	}
	
	public boolean isNull() {
		return mNativeHandle == 0;
	}
	
	public Object call(String messageName, Object... arguments) {
		if (isNull()) {
			return null;
		}
		
		try {
			return ZingCoordinator.getInstance().waitEvent(() -> {
				return callNative(mNativeHandle, messageName, arguments);
			});
		}
		catch (Exception e) {
		}
		
		return null;
	}
	
	public void destroy() {
		// The handle is copied and zeroed before queuing, so a second destroy, such as from
		// finalize, sees 0 and queues nothing.
		long handle = mNativeHandle;
		
		mNativeHandle = 0;
		
		if (handle != 0) {
			ZingCoordinator.getInstance().queueEvent(() -> {
				destroyNative(handle);
			});
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		destroy();
		
		super.finalize();
	}
	
	private native Object callNative(long objectHandle, String messageName, Object[] arguments);
	private native void destroyNative(long nativeHandle);
}
