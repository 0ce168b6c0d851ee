/*
 * Shows up to eight cameras of a saved group at once, in a grid layout chosen by the number of
 * cameras. onCreate keeps the saved cameras whose ids are in the "group" extra, in saved-list
 * order, and hands off to the single-camera screen when one or none match. onResume gives each
 * view a fresh proxy and onPause stops every view, so streams run only while the activity is
 * visible.
 */
package com.cybevel.ipcamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.CameraGroup;
import com.cybevel.ipcamera.domain.CameraProxyFactory;
import com.cybevel.ipcamera.ui.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class MultiViewActivity extends UsageTrackingActivity {

	/**
	 * Indexed by camera count minus one. Entry 0 is never read, because this layout is only loaded
	 * with two or more cameras.
	 */
	final static int[] layoutIds = { -1, R.layout.multi_2, R.layout.multi_3,
			R.layout.multi_4, R.layout.multi_5, R.layout.multi_6,
			R.layout.multi_7, R.layout.multi_8 };
	final static int[] cameraViewIds = { R.id.camera_0, R.id.camera_1,
			R.id.camera_2, R.id.camera_3, R.id.camera_4, R.id.camera_5,
			R.id.camera_6, R.id.camera_7 };

	List<CameraConfig> cameras = new ArrayList<CameraConfig>();

	/**
	 * Starts at 8, the number of layouts, and onCreate lowers it to the number of matching
	 * cameras. With 11 cameras, only the first 8 are shown.
	 */
	int cameraCount = layoutIds.length;

	FrameLayout multiWrapper;
	View overlayHolder;

	private void releaseCameras() {
		// View i shows cameras.get(i), so the inflated layout must hold at least cameraCount of
		// these ids, in this order.
		for (int i = 0; i < cameraCount; i++) {
			MjpegView view = (MjpegView) findViewById(cameraViewIds[i]);
			view.stopDrawing();
		}
	}

	private void startCameras() {
		for (int i = 0; i < cameraCount; i++) {
			MjpegView view = (MjpegView) findViewById(cameraViewIds[i]);
			view.setCameraProxy(CameraProxyFactory.createCameraProxy(cameras
					.get(i)));
			view.setDisplayMode(8);
			view.setOverlayEnabled(true);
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CameraGroup group = (CameraGroup) getIntent().getSerializableExtra(
				"group");
		List<CameraConfig> all = CameraConfig.loadSavedCameras(this);
		for (CameraConfig config : all) {
			if (group.cameraIds.contains(config.id)) {
				cameras.add(config);
			}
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
			cameraCount = Math.min(cameras.size(), cameraCount);

			setContentView(R.layout.multi_wrap);

			overlayHolder = AppUtils.loadAdBanner(this,
					(FrameLayout) findViewById(R.id.holder));
			multiWrapper = (FrameLayout) findViewById(R.id.multi_wrapper);
			multiWrapper.addView(
					LayoutInflater.from(this).inflate(
							layoutIds[cameraCount - 1], null), 0);

			// tablet group view tracking
			IPCamApp.getTracker().setScreenName("/tabletGroupView");
			IPCamApp.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	protected void onPause() {
		releaseCameras();
		super.onPause();
	}

	@Override
	protected void onResume() {
		updateOverlayVisibility();
		startCameras();
		super.onResume();
	}

}
