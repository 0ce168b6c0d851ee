/*
 * Builds an AlertDialog from item titles and sets its window gravity and offsets before showing
 * it.
 */
package com.cybevel.ipcamera.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

/**
 * A popup list of menu item titles, placed near the view that opened it. A pick is handed to the
 * activity, which must implement MenuItemListener.
 */
public class MenuDialog {

	public interface MenuItemListener {
		boolean onMenuItemSelected(MenuItem item);
	}

	/**
	 * Shows the items at window position (x, y). An x of -1 means no horizontal anchor: the list
	 * sits at the right edge.
	 */
	public static void show(final Activity activity, final List<MenuItem> items, int y, int x) {
		CharSequence[] titles = new CharSequence[items.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = items.get(i).getTitle();
		}
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setItems(titles, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MenuItemListener) activity).onMenuItemSelected(items.get(which));
					}
				}).create();

		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// With RIGHT gravity, x counts from the right edge, so 0 sits flush right; with LEFT it
		// counts from the left. For example, y 120 and x 40 put the list 40 px from the left and
		// 120 px down.
		params.gravity = Gravity.TOP | (x == -1 ? Gravity.RIGHT : Gravity.LEFT);
		params.x = x == -1 ? 0 : x;
		params.y = y;
		window.setAttributes(params);
		dialog.show();
	}
}
