/*
 * Wraps one Otto Bus so that events posted from background threads reach subscribers on the main
 * thread.
 */
package com.cybevel.ipcamera.ui;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app-wide Otto bus. Activities register on it; events posted from any thread are delivered
 * on the main thread.
 */
public class EventBus {
	/**
	 * ANY allows register and post on any thread. Main-thread delivery comes only from post()
	 * below, so calling bus.post directly from a worker delivers on that worker.
	 */
	public static final Bus bus = new Bus(ThreadEnforcer.ANY);

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void post(final Object event) {
		// On the main thread, the event is delivered before post returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			bus.post(event);
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				bus.post(event);
			}
		});
	}
}
