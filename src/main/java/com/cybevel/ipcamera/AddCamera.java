/*
 * Edits one camera's connection settings, either a new one or the CameraConfig passed in the
 * "camera" extra, and returns it with the caller's "position" extra. The type is picked in
 * SearchCameraTypes and comes back through onActivityResult; the chosen enum ordinal, or -1, is
 * kept as the tag of cameraTypeView, which saveCamera reads to decide the type. Whether the RTSP
 * port field appears depends on the proxy built for the current type. Saving copies the form into
 * cameraConfig and lets that proxy validate it before the screen finishes.
 */
package com.cybevel.ipcamera;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.CameraProxyFactory;
import com.cybevel.ipcamera.domain.CameraProxyFactory.CameraType;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy.CameraQuality;
import com.cybevel.ipcamera.domain.ICameraProxy.CameraSize;

public class AddCamera extends UsageTrackingActivity {
	EditText nameEdit;
	EditText portEdit;
	EditText rtspPortEdit;
	EditText hostEdit;
	EditText userEdit;
	EditText passwordEdit;
	EditText cameraNoEdit;
	TextView cameraTypeView;
	Spinner qualitySpinner;
	Spinner sizeSpinner;
	CheckBox useSslBox;
	CheckBox invertXBox;
	CheckBox invertYBox;
	
	/**
	 * The config being edited; saveCamera writes into this same object before returning it.
	 */
	CameraConfig cameraConfig;
	/**
	 * The caller's position, echoed back unchanged with the result.
	 */
	int  cameraPosition;

	private void openCameraTypePicker() {
		Intent camTypePicker = new Intent(this, SearchCameraTypes.class);
		// Passes the current type's ordinal so the picker can start at it; a new camera sends no
		// position.
		if (cameraConfig != null && cameraConfig.cameraType != null) {
			camTypePicker.putExtra("position", cameraConfig.cameraType.ordinal());
		}
		startActivityForResult(camTypePicker, 1);
	}

	private void saveCamera() {
		try {
			// A missing tag (a new camera whose type was never picked) or a tag of -1 (the picker
			// returned no type) stops the save with the choose-type message.
			Object tag = cameraTypeView.getTag();
			if (tag != null && tag instanceof Integer) {
				int pos = (Integer)tag;
				if (pos != -1) {
					cameraConfig.cameraType = CameraType.values()[pos];
				} else {
					throw new Exception(getString(R.string.choose_cam_type));
				}
			} else {
				throw new Exception(getString(R.string.choose_cam_type));
			}

			cameraConfig.name		= nameEdit.getText().toString();
			// Host, user and password are trimmed; name, ports and camera number are kept as
			// typed.
			cameraConfig.host		= hostEdit.getText().toString().trim();
			cameraConfig.port		= portEdit.getText().toString();
			cameraConfig.rtspPort		= rtspPortEdit.getText().toString();
			cameraConfig.cameraNo	= cameraNoEdit.getText().toString();
			cameraConfig.user		= userEdit.getText().toString().trim();
			cameraConfig.password	= passwordEdit.getText().toString().trim();
			// Spinner positions index straight into the enum values, so the spinner entries must
			// follow the enum order; position 1 picks the second constant.
			cameraConfig.cameraQuality = CameraQuality.values()[qualitySpinner.getSelectedItemPosition()];
			cameraConfig.cameraSize = CameraSize.values()[sizeSpinner.getSelectedItemPosition()];
			cameraConfig.useSSL = useSslBox.isChecked();
			cameraConfig.invertX = invertXBox.isChecked();
			cameraConfig.invertY = invertYBox.isChecked();

			// Validation is left to the proxy for the chosen type; any exception it throws lands
			// in the catch below.
			ICameraProxy cameraProxy = CameraProxyFactory.createCameraProxy(cameraConfig);
			if (cameraProxy != null) {
				cameraProxy.validateConfig();
			} else {
				throw new Exception(getString(R.string.choose_cam_type));
			}
			
			Intent data = new Intent();
			data.putExtra("camera", cameraConfig);
			data.putExtra("position", cameraPosition);
			setResult(RESULT_OK, data);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			new AlertDialog.Builder(this)
	        .setMessage(e.getMessage())
	        .setNeutralButton(R.string.ok, null)
		    .show();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, since the type picker is the only activity this screen
		// starts for a result; a cancel leaves the form untouched.
		if (resultCode == RESULT_OK && data != null) {
			int position = data.getIntExtra("position", -1);
			DebugLog.log("position:" + position);
			if (position >= 0) {
				cameraConfig.cameraType = CameraType.values()[position];
				cameraTypeView.setText(cameraConfig.cameraType.toString());
				cameraTypeView.setTag(Integer.valueOf(position));
				
				ICameraProxy cameraProxy = CameraProxyFactory.createCameraProxy(cameraConfig);
				// Types needing RTSP show the extra port field and let the host field wrap onto
				// several lines; others hide that field.
				if (cameraProxy != null && cameraProxy.requireRtspPort()) {
					rtspPortEdit.setVisibility(View.VISIBLE);
					hostEdit.setSingleLine(false);
				} else {
					rtspPortEdit.setVisibility(View.GONE);
					hostEdit.setSingleLine(true);
				}
			} else {
				// A negative position resets the label and stores -1 in the tag, so saveCamera
				// refuses until a type is picked again.
				cameraTypeView.setText(R.string.choose_cam_type);
				cameraTypeView.setTag(Integer.valueOf(position));
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera_types:
			openCameraTypePicker();
			return;
		case R.id.camera_save:
			saveCamera();
			return;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_camera);

		// make the links in these texts clickable
		TextView tutorialLink = (TextView) findViewById(R.id.link_tutorial_setup);
		tutorialLink.setMovementMethod(LinkMovementMethod.getInstance());
		
		TextView cameraTypeLink = (TextView) findViewById(R.id.link_camera_type);
		cameraTypeLink.setMovementMethod(LinkMovementMethod.getInstance());
		
		nameEdit			= (EditText) findViewById(R.id.camera_name);
		hostEdit			= (EditText) findViewById(R.id.camera_host);
		portEdit			= (EditText) findViewById(R.id.camera_port);
		rtspPortEdit		= (EditText) findViewById(R.id.camera_port_rtsp);
		userEdit			= (EditText) findViewById(R.id.camera_user);
		passwordEdit		= (EditText) findViewById(R.id.camera_password);
		cameraNoEdit		= (EditText) findViewById(R.id.camera_no);
		cameraTypeView		= (TextView) findViewById(R.id.camera_types);
		qualitySpinner		= (Spinner) findViewById(R.id.camera_quality);
		sizeSpinner			= (Spinner) findViewById(R.id.camera_size);
		useSslBox			= (CheckBox) findViewById(R.id.use_ssl);
		invertXBox			= (CheckBox) findViewById(R.id.invert_x);
		invertYBox			= (CheckBox) findViewById(R.id.invert_y);
		
		cameraConfig = (CameraConfig) getIntent().getSerializableExtra("camera");
		// Defaults to -1 when the caller sent no position.
		cameraPosition = getIntent().getIntExtra("position", -1);
		if (cameraConfig == null) {
			cameraConfig = new CameraConfig();
			// New cameras start both spinners at their second entry.
			qualitySpinner.setSelection(1);
			sizeSpinner.setSelection(1);
		} else {
			ICameraProxy cameraProxy = CameraProxyFactory.createCameraProxy(cameraConfig);
			if (cameraProxy != null && cameraProxy.requireRtspPort()) {
				rtspPortEdit.setVisibility(View.VISIBLE);
				hostEdit.setSingleLine(false);
			} else {
				rtspPortEdit.setVisibility(View.GONE);
				hostEdit.setSingleLine(true);
			}
			
			nameEdit.setText(cameraConfig.name);
			hostEdit.setText(cameraConfig.host);
			portEdit.setText(cameraConfig.port);
			rtspPortEdit.setText(cameraConfig.rtspPort);
			userEdit.setText(cameraConfig.user);
			passwordEdit.setText(cameraConfig.password);
			cameraNoEdit.setText(cameraConfig.cameraNo);
			// An existing config is expected to carry a type; its ordinal in the tag lets
			// saveCamera keep it unless another is picked.
			cameraTypeView.setText(cameraConfig.cameraType.toString());
			cameraTypeView.setTag(Integer.valueOf(cameraConfig.cameraType.ordinal()));
			qualitySpinner.setSelection(cameraConfig.cameraQuality.ordinal());
			sizeSpinner.setSelection(cameraConfig.cameraSize.ordinal());
			useSslBox.setChecked(cameraConfig.useSSL);
			invertXBox.setChecked(cameraConfig.invertX);
			invertYBox.setChecked(cameraConfig.invertY);
		}
	}
}
