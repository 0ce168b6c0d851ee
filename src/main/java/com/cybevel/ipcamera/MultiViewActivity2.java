/*
 * Shows a camera group with the first camera pinned in a large left view, when the layout has one,
 * and the rest in a vertical list. onCreate orders the saved cameras by the group's id list, takes
 * the first as leftConfig, and lets rebuildCameraViews create a stream view for each camera.
 * Long-pressing a stream opens showCameraMenu, which can pin a camera to the left, save a
 * snapshot, open the camera full screen or remove it from the group. Group changes are saved and
 * also written back into the intent's "group" extra. The options menu switches to the flat grid
 * view.
 */
package com.cybevel.ipcamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.CameraGroup;
import com.cybevel.ipcamera.domain.CameraProxyFactory;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.ui.AppUtils;
import com.cybevel.ipcamera.ui.MenuDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiViewActivity2 extends UsageTrackingActivity implements
		OnClickListener, OnLongClickListener, MenuDialog.MenuItemListener {

	FrameLayout multiWrapper;
	CameraGroup group;

	// camera pinned to the left
	MjpegView leftCamera;
	CameraConfig leftConfig;

	// the camera list
	LinearLayout cameraList;
	float density;

	List<CameraConfig> cameras = new ArrayList<CameraConfig>();

	View overlayHolder;
	boolean autoHideEnabled = false;

	private void showCameraMenu(final MjpegView camera) {
		// The left camera itself, or any camera when there is no left view, gets the menu without
		// the pin entry.
		boolean topCam = leftCamera == null || camera == leftCamera;
		final CameraConfig config = camera.cameraProxy.getConfig();
		int menuRes = topCam ? R.array.cam_option_menu2
				: R.array.cam_option_menu;
		final boolean shiftIndex = topCam;
		new AlertDialog.Builder(this)
				.setItems(menuRes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// the menu without "pin to left" starts at the snapshot entry
						if (shiftIndex)
							which++;

						// For example, picking the first entry of the shorter menu gives which 0,
						// which is shifted to 1, so the snapshot case runs.
						switch (which) {
						case 0: // pin to left
							IPCamApp
									.getTracker()
									.send(new HitBuilders.EventBuilder("LongClick",
											"pinToLeft").setLabel(
											config.cameraType.name()).build());

							// Pinning swaps proxies between the left view and the pressed view,
							// and swaps the pressed camera's id into position 0 of the group. The
							// reordered group is then saved and put back into the intent.
							ICameraProxy proxy = leftCamera.cameraProxy;
							leftCamera.setCameraProxy(camera.cameraProxy);
							Collections.swap(group.cameraIds, 0,
									group.cameraIds.indexOf(config.id));
							camera.setCameraProxy(proxy);

							getIntent().putExtra("group", group);
							CameraGroup.updateGroup(getBaseContext(), group);
							break;

						case 1: // snapshot
							IPCamApp
									.getTracker()
									.send(new HitBuilders.EventBuilder("LongClick",
											"groupView").setLabel("snapshot").build());
							camera.saveSnapshot();
							break;

						case 2: // maximize
							IPCamApp
									.getTracker()
									.send(new HitBuilders.EventBuilder("LongClick",
											"groupView").setLabel("maximize").build());
							Intent intent = new Intent(getBaseContext(),
									MjpegSample.class);
							intent.putExtra("camera", config);
							startActivity(intent);
							break;

						case 3: // remove from group
							IPCamApp
									.getTracker()
									.send(new HitBuilders.EventBuilder("LongClick",
											"groupView").setLabel("remove").build());
							// Removes the first matching id. A group left empty closes the screen.
							group.cameraIds.remove(config.id);
							getIntent().putExtra("group", group);
							CameraGroup.updateGroup(getBaseContext(), group);

							if (group.cameraIds.size() == 0) {
								finish();
							}
							else {
								// When the left camera is removed, the top list view's stream
								// moves into the left view and that list view is dropped. Either
								// way the list shrinks by one view.
								if (camera == leftCamera) {
									MjpegView nextLeft = (MjpegView) cameraList
											.getChildAt(0);
									cameraList.removeViewAt(0);
									leftCamera
											.setCameraProxy(nextLeft.cameraProxy);
								}
								else {
									cameraList.removeView(camera);
								}
							}
							break;
						}
					}

				})
				.setNegativeButton(R.string.cancel, null)
				.setTitle(
						config.name + " - " + config.cameraType.toString())
				.show();
	}

	/**
	 * Gives the left view a new proxy for leftConfig, then inflates one list view for each
	 * remaining camera, each with its own new proxy and a long-press menu.
	 */
	private void rebuildCameraViews() {
		if (leftCamera != null) {
			MjpegView camera = leftCamera;
			camera.setCameraProxy(CameraProxyFactory
					.createCameraProxy(leftConfig));
			camera.setDisplayMode(4);
			camera.setOverlayEnabled(true);
		}
		for (CameraConfig config : cameras) {
			MjpegView view = (MjpegView) getLayoutInflater().inflate(
					R.layout.mult_list_item, null);
			// Rows are 150dp tall beside a left view and 280dp without one; at density 2 that is
			// 300px or 560px. Each row has a 2dp gap below it.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					leftCamera != null ? (int) (150 * density)
							: (int) (280 * density));
			layoutParams.setMargins(0, 0, 0,
					(int) AppUtils.dpToPx(this, 2.0F));
			view.setLayoutParams(layoutParams);
			view.setOnLongClickListener(this);
			view.setCameraProxy(CameraProxyFactory.createCameraProxy(config));
			view.setDisplayMode(4);
			view.setOverlayEnabled(true);
			cameraList.addView(view);
		}
	}

	public void updateOverlayVisibility() {
		if (AppUtils.hasNoAdsProduct(getBaseContext())) {
			overlayHolder.setVisibility(View.GONE);
		}
		else {
			overlayHolder.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onMenuItemSelected(MenuItem i) {
		return onOptionsItemSelected(i);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		group = (CameraGroup) getIntent().getSerializableExtra("group");
		List<CameraConfig> all = CameraConfig.loadSavedCameras(this);

		Map<String, CameraConfig> camerasById = new HashMap<String, CameraConfig>();
		for (CameraConfig config : all) {
			camerasById.put(config.id, config);
		}

		// cameras follows the group's id order rather than the saved-list order, and that order
		// decides which camera is pinned left.
		for (String id : group.cameraIds) {
			cameras.add(camerasById.get(id));
		}

		if (cameras.size() <= 1) {
			if (cameras.size() == 1) {
				Intent intent = new Intent(this, MjpegSample.class);
				intent.putExtra("camera", cameras.get(0));
				startActivity(intent);
			}
			finish();
		}
		else {
			density = getResources().getDisplayMetrics().density;
			setContentView(R.layout.multi_wrap);

			multiWrapper = (FrameLayout) findViewById(R.id.multi_wrapper);
			FrameLayout adBar = (FrameLayout) findViewById(R.id.holder);
			overlayHolder = AppUtils.loadAdBanner(this, adBar);
			multiWrapper.addView(
					LayoutInflater.from(this).inflate(R.layout.mult_list, null),
					0);

			leftCamera = (MjpegView) multiWrapper.findViewById(R.id.cam_left);
			cameraList = (LinearLayout) multiWrapper
					.findViewById(R.id.cam_list);
			// not every layout has the left camera
			if (leftCamera != null) {
				leftCamera.setOnLongClickListener(this);
				// Removing the first config here leaves cameras holding only the list cameras that
				// rebuildCameraViews inflates.
				leftConfig = cameras.remove(0);
			}
			rebuildCameraViews();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onLongClick(View v) {
		if (v instanceof MjpegView) {
			showCameraMenu((MjpegView) v);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Item id 1 is the single entry added in onPrepareOptionsMenu. The flat view receives the
		// current group, including any pin or removal made on this screen.
		case 1: // switch to the flat multi view
			Intent intent = new Intent(getBaseContext(), MultiViewActivity.class);
			intent.putExtra("group", group);
			startActivity(intent);	
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared first because onPrepareOptionsMenu runs each time the menu opens;
		// without clearing, the entry would be added again each time.
		menu.clear();
		menu.add(0, 1, 0, R.string.flat_multi_view);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		// Logs the current orientation each time the screen resumes.
		IPCamApp
				.getTracker()
				.send(
						new HitBuilders.EventBuilder("Orientation", "groupView")
								.setLabel(AppUtils.orientationName(getResources()
										.getConfiguration().orientation)).build());

		updateOverlayVisibility();
		super.onResume();
	}

	public void onToggle(View view) {
		ToggleButton buttonView = (ToggleButton) view;

		// to hide the full screen toolbar
		View buttonRoot = multiWrapper.findViewById(R.id.button_row);
		// The button row simply follows the toggle. Both views are looked up in whichever layout
		// was inflated and may be absent, hence the null checks.
		if (buttonRoot != null) {
			buttonRoot
					.setVisibility(buttonView.isChecked() ? View.VISIBLE : View.GONE);
		}

		// to hide the full screen motion panel
		View motionPanel = multiWrapper.findViewById(R.id.h_motion_panel);
		if (motionPanel != null) {
			// The motion panel shows only when the toggle is on and the left camera has motion
			// enabled.
			motionPanel
					.setVisibility(buttonView.isChecked() && leftCamera.motionEnabled ? View.VISIBLE
							: View.GONE);
		}
	}

}
