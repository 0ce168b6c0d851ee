/*
 * Compares the running device's SDK level against a required minimum.
 */
package com.cybevel.ipcamera.ui;

import android.os.Build;

public class VersionUtil {

	/**
	 * True when the device runs the given SDK level or newer.
	 */
	public static boolean isAtLeast(int sdk) {
		return Build.VERSION.SDK_INT >= sdk;
	}
}
