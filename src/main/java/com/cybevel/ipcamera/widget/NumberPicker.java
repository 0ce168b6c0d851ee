/*
 * Subclasses the platform number picker, adding only the two-argument constructor that layout
 * inflation calls.
 */
package com.cybevel.ipcamera.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's number picker, the root of the channel_picker layout. It is the platform picker as is.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
