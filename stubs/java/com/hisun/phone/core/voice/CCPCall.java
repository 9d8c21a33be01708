/* Stand-in for the cloud VoIP SDK's CCPCall (SDK entry point: init, device creation, shutdown): a local fake device, no network. */
package com.hisun.phone.core.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Results are reported on the main looper, never inside the call that asked for them.
 */
public final class CCPCall {

	public interface InitListener {

		void onInitialized();

		void onError(Exception exception);
	}

	private static boolean sInitialized;
	private static Handler sHandler;
	private static Device sDevice;

	private CCPCall() {
	}

	/**
	 * Reports onInitialized, or onError when no context is given.
	 */
	public static void init(Context context, final InitListener listener) {
		synchronized (CCPCall.class) {
			if (sHandler == null) {
				sHandler = new Handler(Looper.getMainLooper());
			}
		}
		if (listener == null) {
			return;
		}
		if (context == null) {
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(new IllegalArgumentException("context is null"));
				}
			});
			return;
		}
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (CCPCall.class) {
					sInitialized = true;
				}
				listener.onInitialized();
			}
		});
	}

	/**
	 * Creates the device (replacing any earlier one), which then reports onConnected to the
	 * listener. Only allowed once init has reported onInitialized.
	 */
	public static Device createDevice(DeviceListener listener, Map<String, String> info) {
		Device old;
		Device device;
		synchronized (CCPCall.class) {
			if (!sInitialized) {
				throw new IllegalStateException("CCPCall is not initialized");
			}
			old = sDevice;
			device = new Device(listener, info);
			sDevice = device;
		}
		if (old != null) {
			old.release();
		}
		return device;
	}

	public static synchronized boolean isInitialized() {
		return sInitialized;
	}

	/**
	 * Drops pending init results and releases the device, which then reports nothing more.
	 */
	public static void shutdown() {
		Device device;
		synchronized (CCPCall.class) {
			if (sHandler != null) {
				sHandler.removeCallbacksAndMessages(null);
			}
			sInitialized = false;
			device = sDevice;
			sDevice = null;
		}
		if (device != null) {
			device.release();
		}
	}
}
