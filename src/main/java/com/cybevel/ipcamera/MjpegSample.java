/*
 * Full-screen viewer for a single camera. onCreate finds a CameraConfig in one of three places: an
 * intent extra, a saved id, or a shared link. It wraps that config in an ICameraProxy, and
 * onResume attaches the proxy to the MjpegView and rebuilds the layout for the current
 * orientation. Button handlers (onClick, onAction) and menu items (onOptionsItemSelected, also
 * reached from MenuDialog) drive camera commands, audio, two-way talk, digital zoom, tilt steering
 * and snapshots, and save changed settings with CameraConfig.updateCamera. uiHandler is shared
 * with the proxy and handles three message codes: 1 ends an unpurchased session after its
 * 90-second allowance, 2 decides whether a burst of motion sounds the alarm, and 3 rebuilds the
 * preset buttons. onPause undoes everything onResume and the toggles start, so the two must stay
 * paired.
 */
package com.cybevel.ipcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.otto.Subscribe;
import com.cybevel.ipcamera.audio.AudioPlayer;
import com.cybevel.ipcamera.audio.AudioRecorder;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.CameraProxyFactory;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.motion.MotionDetector;
import com.cybevel.ipcamera.stream.AudioStream;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.ui.AppUtils;
import com.cybevel.ipcamera.ui.Base64Util;
import com.cybevel.ipcamera.ui.EventBus;
import com.cybevel.ipcamera.ui.MenuDialog;
import com.cybevel.ipcamera.ui.StringCodec;
import com.cybevel.ipcamera.ui.StubMenuItem;
import com.cybevel.ipcamera.widget.NumberPicker;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A sample class for embedding MjpegView in an activity.
 */
public class MjpegSample extends UsageTrackingActivity implements SensorEventListener, AdapterView.OnItemClickListener, MatrixTouchListener.OnTransformEndListener, MenuDialog.MenuItemListener {
	/**
	 * updateLayout hides this title's parent in landscape and resizes its grandparent.
	 */
	TextView titleView;
	/**
	 * Assigned only in onResume, so it is null until the first resume; some paths check for null
	 * before using it.
	 */
	private MjpegView mjpegView ;
	/**
	 * Created in onCreate. If no camera is found, onCreate finishes the activity before this is
	 * set.
	 */
	private ICameraProxy cameraProxy;
	/**
	 * gravityX and gravityY hold the latest raw accelerometer x and y from onSensorChanged, and
	 * are passed unnormalized to moveToNormalized.
	 */
	double gravityY;
	double gravityX;
	/**
	 * Set in onCreate when the intent's trialNonce equals IPCamApp.getSessionId(). When true, the
	 * session time limit and purchase checks are bypassed.
	 */
	private boolean isFreeTrial = false;
	/**
	 * Time of the last tilt-driven move, used to allow at most one move every 500 ms.
	 */
	long lastMotionTime = 0;
	/**
	 * True when the config came from a shared link. It switches the menu entry from Share (id 1)
	 * to Save (id 2).
	 */
	private boolean isSharedCamera = false;
	/**
	 * Built in onCreate. It encodes the config JSON for outgoing share links and decodes incoming
	 * ones.
	 */
	StringCodec appHelper;
	/**
	 * Zero means the session clock has not started. The first checkTrialTime call sets it and
	 * schedules message 1.
	 */
	private long trialStartTime = 0;
	/**
	 * View returned by AppUtils.loadAdBanner. updateTrialBanner shows or hides it.
	 */
	View trialBanner;
	/**
	 * Number of motion readings above motionThreshold in the current 3-second window. It is reset
	 * by message 2 and by onPause.
	 */
	private int motionHitCount = 0;
	private SensorManager sensorManager;
	/**
	 * Non-null only while tilt steering is on, so it also records whether this activity is
	 * registered as a sensor listener.
	 */
	Sensor accelerometer;
	/**
	 * Non-null exactly while audio plays. updateLayout sets the audio toggles' checked state from
	 * this.
	 */
	AudioPlayer audioPlayer;
	/**
	 * Non-null exactly while talk runs. When audio also plays, both share one AudioStream.
	 */
	AudioRecorder talkSession;

	/**
	 * Static, so the typeface asset is loaded once per process and reused by every instance.
	 */
	static Typeface iconTypeface;
	/**
	 * Created on the thread that builds the activity, so every message runs there. onCreate hands
	 * it to the proxy through setUIHandler. Codes 1 and 2 are sent from this class; code 3 never
	 * is.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Fires MAX_FREE_SESSION_DURATION after the session clock starts. Purchase is checked
			// again here because the user may have bought during the session.
			case 1:
				boolean isUnlocked = AppUtils.isProductPurchased(MjpegSample.this, cameraProxy.getCameraProductToken());
				// Once the allowance is used up, audio and talk are stopped and their fields
				// nulled. updateLayout then unchecks their toggles, because it reads the checked
				// state from those fields.
				if (!isFreeTrial && !isUnlocked) {//reach free trial limit
					//disconnect audio
					if (audioPlayer != null) {
						audioPlayer.stop();
						audioPlayer = null;
					}
					if (talkSession != null) {
						talkSession.stopRecording();
						talkSession = null;
					}
					updateLayout(getResources().getConfiguration());
				}
				break;
			// Posted 3 seconds after the first reading above threshold, or at once on the fifth.
			// Only 5 or more hits sound the alarm; for example, 4 hits within the window just
			// reset the count.
			case 2:
				if (motionHitCount >= 5) {
					playAlarm();
				}
				motionHitCount = 0;
				break;
			// Fills the preset and control panels with one button per preset, numbered from 1 and
			// capped at 50. Both buttons for an index call gotoPreset with that same index.
			case 3:
				LinearLayout presetPanel = (LinearLayout)findViewById(R.id.presetPanel);
				LinearLayout controlPanel = (LinearLayout)findViewById(R.id.controlPanel);
				presetPanel.removeAllViews();
				// Turns 50 dp into pixels for square buttons; at a display density of 2.0 that is
				// 100 px.
				float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						(int) width,
						(int) width);
				int presetNumber = cameraProxy.getPresetNumber();
				if (presetNumber > 50)
					presetNumber = 50;
				for (int i = 1; i <= presetNumber; i++) {
					Button button = new Button(getBaseContext());
					button.setText(String.valueOf(i));
					button.setLayoutParams(params);
					// Final copy for both listeners, because the loop variable i cannot be
					// captured by the anonymous classes.
					final int presetIndex = i;
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							gotoPreset(presetIndex);								
						}
					});
					presetPanel.addView(button);
					
					Button controlButton = new Button(getBaseContext());
					controlButton.setText(String.valueOf(i));
					controlButton.setLayoutParams(params);
					controlButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							gotoPreset(presetIndex);								
						}
					});
					controlPanel.addView(controlButton);
				}
				break;
			}
		}
	};
	/**
	 * Hides the status bar; used by onCreate when starting in landscape.
	 */
	private void setFullscreen() {
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	/**
	 * Forces the status bar on; used by onCreate when starting in portrait.
	 */
	private void clearFullscreen() {
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	/**
	 * Returns an ActivityInfo.SCREEN_ORIENTATION_* constant from the display rotation and whether
	 * the display is taller than wide, so devices whose natural orientation is landscape also map
	 * correctly. For example, rotation 0 on a 1280x800 display takes the else branch and gives
	 * LANDSCAPE.
	 */
	private int getScreenOrientation()
	{
	    Display display = getWindowManager().getDefaultDisplay();
	    int orientation = Configuration.ORIENTATION_PORTRAIT;

	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int width = dm.widthPixels;
	    int height = dm.heightPixels;

	    // Natural-portrait device: rotation 0 or 180 with a tall display, or 90 or 270 with a wide
	    // one.
	    if ((display.getRotation() == Surface.ROTATION_0
	            || display.getRotation() == Surface.ROTATION_180) && height > width ||
	        (display.getRotation() == Surface.ROTATION_90
	            || display.getRotation() == Surface.ROTATION_270) && width > height) {
	        switch(display.getRotation()) {
	            case Surface.ROTATION_0:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	                break;                
	            case Surface.ROTATION_90:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;                
	                break;             
	            case Surface.ROTATION_180:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	                break;                
	            case Surface.ROTATION_270:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	                break;                
	        }
	    } else{
	        // Natural-landscape device: each rotation maps to the orientation a quarter turn away.
	        switch(display.getRotation()) {
	            case Surface.ROTATION_0:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;                
	                break;                
	            case Surface.ROTATION_90:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	                break;             
	            case Surface.ROTATION_180:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	                break;                
	            case Surface.ROTATION_270:
	                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	                break;                
	        }
	    }
	    return orientation;
	}
	/**
	 * Must run after setContentView. It looks up glyph buttons in both action panels and casts
	 * them without null checks.
	 */
	private void applyIconFont() {
		if (iconTypeface == null)
			iconTypeface = Typeface.createFromAsset(getAssets(), "FontAwesome.otf");

		View actionPanel = findViewById(R.id.action_panel);
		((TextView)actionPanel.findViewById(R.id.zoom_in)).setTypeface(iconTypeface);
		((TextView)actionPanel.findViewById(R.id.zoom_out)).setTypeface(iconTypeface);
		((TextView)actionPanel.findViewById(R.id.h_scan)).setTypeface(iconTypeface);
		((TextView)actionPanel.findViewById(R.id.v_scan)).setTypeface(iconTypeface);

		((TextView)actionPanel.findViewById(R.id.home)).setTypeface(iconTypeface);
		((TextView)actionPanel.findViewById(R.id.v_motion)).setTypeface(iconTypeface);
		
		actionPanel = findViewById(R.id.action_panel_hor);
		((TextView)actionPanel.findViewById(R.id.zoom_in)).setTypeface(iconTypeface);
		((TextView)actionPanel.findViewById(R.id.zoom_out)).setTypeface(iconTypeface);
		((TextView)actionPanel.findViewById(R.id.h_scan)).setTypeface(iconTypeface);
		((TextView)actionPanel.findViewById(R.id.v_scan)).setTypeface(iconTypeface);
		
		((TextView)actionPanel.findViewById(R.id.home)).setTypeface(iconTypeface);
		((TextView)actionPanel.findViewById(R.id.btn_toggle)).setTypeface(iconTypeface);
		((TextView)actionPanel.findViewById(R.id.h_motion)).setTypeface(iconTypeface);
	}
	/**
	 * The positive button opens the purchase confirmation dialog rather than buying directly.
	 */
	private void showUnlockDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.session_limit)
				.setPositiveButton(
						MessageFormat.format(
								getString(R.string.unlock_advanced),
								cameraProxy.getCameraProductDesc()),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
								showRemoveAudioDialog();
							}
						}).setNegativeButton(R.string.cancel, null).show();
	}
	/**
	 * Confirmation step before BillingManager.purchase for this camera's product token.
	 * setCancelable(false) means only the two buttons can close it.
	 */
	private void showRemoveAudioDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Captured for the listener, because inside the anonymous class `this` is the listener.
		final Activity activity = this;
		builder.setMessage(MessageFormat.format(getString(R.string.remove_audio_confirm), cameraProxy.getCameraProductDesc()))
		       .setCancelable(false)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   BillingManager.getInstance().purchase(activity, cameraProxy.getCameraProductToken());
		           }
		       })
		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		builder.create().show();
	}
	/**
	 * Moves the camera to a preset. If the proxy throws NotImplementException, it is logged and no
	 * analytics event is sent, because the send comes after the call inside the try.
	 */
	void gotoPreset(int presetIndex) {
		try {
			cameraProxy.onPreset(presetIndex);
			IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "PresetButton")
			        .setLabel(String.valueOf(presetIndex))
			        .build());
		} catch (NotImplementException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reapplies every orientation-dependent setting and syncs the toggles from the current fields.
	 * It must be called again after changing audioPlayer, talkSession or motion state. Callers are
	 * onResume, onConfigurationChanged and handler message 1.
	 */
	public void updateLayout(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow()
					.setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow()
					.setFlags(
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		// In landscape vRelatedVis is GONE and hRelatedVis is VISIBLE; in portrait they swap.
		int vRelatedVis = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE;
		int hRelatedVis = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE;

		TextView channelView = (TextView)findViewById(R.id.camera_channel);
		// The channel label appears only for a non-empty, all-digit cameraNo: "3" shows "CH 3",
		// while "" or "a1" hides it.
		if (TextUtils.isEmpty(cameraProxy.getConfig().cameraNo) 
				|| !TextUtils.isDigitsOnly(cameraProxy.getConfig().cameraNo)) {
			channelView.setVisibility(View.GONE);
		} else {
			channelView.setText("CH " + cameraProxy.getConfig().cameraNo);
			channelView.setVisibility(vRelatedVis);
		}
		((View)titleView.getParent()).setVisibility(vRelatedVis);
		// The title's grandparent shrinks to its content in landscape and fills the width in
		// portrait.
		View parent = (View)titleView.getParent().getParent();
		ViewGroup.LayoutParams params = parent.getLayoutParams();
		params.width = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? ViewGroup.LayoutParams.WRAP_CONTENT:ViewGroup.LayoutParams.MATCH_PARENT;
		parent.setLayoutParams(params);

		findViewById(R.id.action_panel_hor).setVisibility(hRelatedVis);
		findViewById(R.id.action_panel).setVisibility(vRelatedVis);

		// The toolbox ids swap the other way from the action panels: toolbox_hor uses vRelatedVis
		// and toolbox_ver uses hRelatedVis.
		findViewById(R.id.toolbox_hor).setVisibility(vRelatedVis);
		findViewById(R.id.toolbox_ver).setVisibility(hRelatedVis);
		
		// Motion panels show only when mjpegView exists and motion is enabled. In onResume this
		// runs before mjpegView is looked up, so the first pass after onCreate hides them.
		findViewById(R.id.h_motion_panel).setVisibility((mjpegView == null || !mjpegView.motionEnabled) ? View.GONE : hRelatedVis);
		findViewById(R.id.motion_panel).setVisibility((mjpegView == null || !mjpegView.motionEnabled) ? View.GONE : vRelatedVis);
		
		((ToggleButton)findViewById(R.id.v_motion)).setChecked(mjpegView != null && mjpegView.motionEnabled);
		((ToggleButton)findViewById(R.id.h_motion)).setChecked(mjpegView != null && mjpegView.motionEnabled);
		// The audio, talk and HD branches only ever make their buttons visible; they never hide
		// them.
		if (cameraProxy.supportAudio()) {
			ToggleButton btnAudio = ((ToggleButton)findViewById(R.id.audio_h));
			btnAudio.setChecked(audioPlayer != null);
			btnAudio.setVisibility(View.VISIBLE);
			btnAudio = ((ToggleButton)findViewById(R.id.audio_v));
			btnAudio.setChecked(audioPlayer != null);
			btnAudio.setVisibility(View.VISIBLE);
		}
		
		if (cameraProxy.supportTalk()) {
			ToggleButton btnTalk = ((ToggleButton)findViewById(R.id.talk_h));
			btnTalk.setChecked(talkSession != null);
			btnTalk.setVisibility(View.VISIBLE);
			btnTalk = ((ToggleButton)findViewById(R.id.talk_v));
			btnTalk.setChecked(talkSession != null);
			btnTalk.setVisibility(View.VISIBLE);
		}
		
		
		if (cameraProxy.supportH264()) {
			ToggleButton btnHd = ((ToggleButton)findViewById(R.id.hd_h));
			btnHd.setChecked(cameraProxy.getConfig().hdOn);
			btnHd.setVisibility(View.VISIBLE);
			btnHd = ((ToggleButton)findViewById(R.id.hd_v));
			btnHd.setChecked(cameraProxy.getConfig().hdOn);
			btnHd.setVisibility(View.VISIBLE);					
		}
		// Fallback for when onCreate has not set sensorManager.
		if (sensorManager == null)
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);			

		// Without an accelerometer the tilt toggle is hidden; otherwise it is shown and reset to
		// unchecked on every call.
		if (sensorManager.getDefaultSensor(
				Sensor.TYPE_ACCELEROMETER) == null) {
			findViewById(R.id.sensor_h).setVisibility(View.GONE);
		} else {
			ToggleButton btnSensor = ((ToggleButton)findViewById(R.id.sensor_h));
			btnSensor.setVisibility(View.VISIBLE);
			btnSensor.setChecked(false);			
		}
	}
	/**
	 * Called by the touch controller when a gesture ends. The matrix argument is ignored; the
	 * controller's own 3x3 matrix is copied into the config's nine floats and saved, so pan and
	 * zoom survive. onStop does the same.
	 */
	@Override
	public void onTransformEnd(Matrix matrix) {
		if (mjpegView.touchController.matrix != null) {
			mjpegView.touchController.matrix.getValues(cameraProxy.getConfig().matrix);
			cameraProxy.getConfig().digitZoomEnabled = mjpegView.touchController.enabled;
			CameraConfig.updateCamera(getBaseContext(), cameraProxy.getConfig());
			DebugLog.log("matrix saved");
		}
	}
	/**
	 * Compared with each motion level in the listener set up in onResume. It stays 0 until
	 * bindMotionSliders first loads it from the config.
	 */
	int motionThreshold;
	/**
	 * Loads threshold and sensitivity from the config, passes sensitivity to MotionDetector, and
	 * wires the sliders inside the given panel. If a slider is missing from that panel, it is
	 * skipped.
	 */
	void bindMotionSliders(View container) {
		motionThreshold = cameraProxy.getConfig().motionThreshold;
		int motionSensitivity = cameraProxy.getConfig().motionSensitivity;
		
		MotionDetector.setSensitivity(motionSensitivity);
		SeekBar motionThresholdBar = ((SeekBar)container.findViewById(R.id.v_motion_threshold));
		if (motionThresholdBar != null) {
			motionThresholdBar.setProgress(motionThreshold);
			motionThresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Progress recorded when a drag starts, so the toast at the end can say whether
				// the value went up or down. An unchanged value is reported as lower.
				int lastProgress;
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					Toast.makeText(MjpegSample.this, seekBar.getProgress() > lastProgress ? R.string.threshold_higher : R.string.threshold_lower, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					this.lastProgress = seekBar.getProgress();
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags are saved, so calling setProgress from code does not write
					// the config.
					if (fromUser) {
						motionThreshold = progress;
						cameraProxy.getConfig().motionThreshold = motionThreshold;
						CameraConfig.updateCamera(getBaseContext(), cameraProxy.getConfig());						
					}
				}
			});
		}
		
		SeekBar motionSensitivityBar = ((SeekBar)container.findViewById(R.id.v_motion_sensitivity));
		if (motionSensitivityBar != null) {
			motionSensitivityBar.setProgress(motionSensitivity);
			motionSensitivityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				int lastProgress;
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					Toast.makeText(MjpegSample.this, seekBar.getProgress() > lastProgress ? R.string.sensitivity_higher : R.string.sensitivity_lower, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					this.lastProgress = seekBar.getProgress();
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Unlike the threshold bar, every progress change is saved and applied,
					// whether or not the user made it.
					cameraProxy.getConfig().motionSensitivity = progress;
					CameraConfig.updateCamera(getBaseContext(), cameraProxy.getConfig());
					MotionDetector.setSensitivity(progress);
				}
			});
		}
	}
	/**
	 * Same as checkTrialTime, but shows the unlock dialog when access is refused.
	 */
	public boolean checkUnlocked() {
		return checkTrialTime(true);
	}
	/**
	 * MenuDialog callback. It sends StubMenuItem selections into onOptionsItemSelected, so the
	 * numbers built in onClick must match that method's cases.
	 */
	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		return onOptionsItemSelected(item);
	}
	/**
	 * Gate for premium features. The first call starts the 90-second clock and schedules message
	 * 1. It returns true while time remains, when the product is purchased, or when isFreeTrial is
	 * set. An unpurchased session within its allowance also gets a toast with the seconds left;
	 * for example, 30000 ms elapsed gives 60.
	 */
	public boolean checkTrialTime(boolean showDialog) {
		if (trialStartTime == 0) {
			trialStartTime = System.currentTimeMillis();
			uiHandler.sendEmptyMessageDelayed(1, MAX_FREE_SESSION_DURATION);
		}
		
		long now = System.currentTimeMillis();
		long elapse = now - trialStartTime;
		boolean isUnlocked = AppUtils.isProductPurchased(this, cameraProxy.getCameraProductToken());
		if (elapse < MAX_FREE_SESSION_DURATION || isUnlocked || isFreeTrial) {
			if (!isFreeTrial && !isUnlocked) {
				long remainingTime = MAX_FREE_SESSION_DURATION - elapse;
				// Integer division truncates, so 59500 ms left shows as 59.
				int remaining = (int) (remainingTime / 1000);
		        Toast.makeText(getBaseContext(), MessageFormat.format(getString(R.string.toast_msg_b4_unlock), cameraProxy.getCameraProductDesc(), remaining), Toast.LENGTH_LONG).show();
			}
			return true;
		} else if (showDialog)
			showUnlockDialog();
		return false;
	}
	private static final int MAX_FREE_SESSION_DURATION = 90 * 1000;
	/**
	 * Also runs on billing status changes, through onIAPChange.
	 */
	public void updateTrialBanner() {
		if (isFreeTrial || AppUtils.hasNoAdsProduct(getBaseContext())) {
			trialBanner.setVisibility(View.GONE);
		} else {
			trialBanner.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Steps the stored rotation clockwise by 90 and wraps past 360: 0 becomes 90, and 270 becomes
	 * 0. It also calls mjpegView.onTransform(null) before returning; the caller stores the result.
	 */
	int computeRotation() {
		int start = cameraProxy.getConfig().rotate;
		int rotate = start + 90;
		while (rotate >= 360)
			rotate -= 360;
		mjpegView.onTransform(null);
		return rotate;
	}
	Ringtone alarmRingtone;
	Vibrator vibrator;
	/**
	 * Vibrator pattern: wait 10 ms, vibrate 100 ms, pause 1000 ms. The repeat index of -1 plays it
	 * once.
	 */
	long[] vibratePattern = new long[] { 10, 100, 1000 };
	/**
	 * Looks up the default notification sound and the vibrator on first use. Each call restarts
	 * the vibration, but the sound is not restarted while it is still playing. Any exception,
	 * including one from a null ringtone, is only logged.
	 */
	public void playAlarm() {
		try {
		if (alarmRingtone == null) {
			Uri alarmSound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			alarmRingtone = RingtoneManager.getRingtone(
					getApplicationContext(), alarmSound);
		}
		
		if (vibrator == null)
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		vibrator.cancel();
		vibrator.vibrate(vibratePattern, -1);
		if (!alarmRingtone.isPlaying()) {
			alarmRingtone.play();
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {	
	}
	/**
	 * Click handler for the action panel buttons. Motion toggles affect both panels so the state
	 * carries across orientation, but the sliders are bound only in the pressed button's panel.
	 * Zoom and home go through mjpegView; scans go straight to the proxy.
	 */
	public void onAction(View b) {
		switch (b.getId()) {
		case R.id.h_motion:
		case R.id.v_motion:
			ToggleButton btn = (ToggleButton)b;
			mjpegView.motionEnabled = btn.isChecked();
			int vis = btn.isChecked() ? View.VISIBLE:View.GONE;
			findViewById(R.id.motion_panel).setVisibility(vis);
			findViewById(R.id.h_motion_panel).setVisibility(vis);
			if (btn.isChecked()) {
				bindMotionSliders(findViewById(b.getId() == R.id.v_motion ? R.id.motion_panel : R.id.h_motion_panel));
				IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "Button")
		        .setLabel("motion detect")
		        .setValue(1)
		        .build());
			}
			break;
		case R.id.zoom_in:
			mjpegView.performAction(ICameraProxy.CameraAction.ZOOM_IN);
			break;
		case R.id.zoom_out:
			mjpegView.performAction(ICameraProxy.CameraAction.ZOOM_OUT);
			break;
		case R.id.h_scan:
			try {
				cameraProxy.onCameraAction(ICameraProxy.CameraAction.HORIZONTAL_SCAN);
			} catch (NotImplementException e) {
				e.printStackTrace();
			}
			break;
		case R.id.v_scan:
			try {
				cameraProxy.onCameraAction(ICameraProxy.CameraAction.VERTICAL_SCAN);
			} catch (NotImplementException e) {
				e.printStackTrace();
			}
			break;			
		case R.id.home:
			mjpegView.moveHome();
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10001 goes to BillingManager; every other code gets the default handling.
		if (requestCode == 10001) {
			BillingManager.getInstance().handleActivityResult(requestCode, resultCode, data);
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Click handler for the toolbar and overlay buttons.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_menu:
			// The menu is rebuilt on each open, in display order. The numbers 4, 30, 18, 20, 1–3
			// and 5–13 used here match the case labels in onOptionsItemSelected.
			List<MenuItem> menuItems = new ArrayList<MenuItem>();
			// The unlock entry appears only when the camera has a product token that has not been
			// bought.
			if (cameraProxy.getCameraProductToken() != null 
					&& !AppUtils.isProductPurchased(this, cameraProxy.getCameraProductToken()))
				menuItems.add(new StubMenuItem(getResources(),
						0, 4, 0, MessageFormat.format(
								getString(R.string.unlock_advanced),
								cameraProxy.getCameraProductDesc())));
			
			menuItems.add(new StubMenuItem(getResources(), 0, 30, 0, R.string.add_shortcut));
			menuItems.add(new StubMenuItem(getResources(), 0, 18, 0, R.string.rotate_clockwise));
			if (cameraProxy.supportAudio()) 
				menuItems.add(new StubMenuItem(getResources(), 0, 20,
						0, R.string.audio_only));
			if (isSharedCamera) 
				menuItems.add(new StubMenuItem(getResources(), 0, 2, 0, R.string.save_camera));
			else
				menuItems.add(new StubMenuItem(getResources(), 0, 1, 0, R.string.share_camera));
			if (cameraProxy.supportMicVolume()) {
				menuItems.add(new StubMenuItem(getResources(), 0, 11, 0, R.string.mnu_opt_adj_mic_volume));
			}
			if (cameraProxy.supportSetPreset()) {
				menuItems.add(new StubMenuItem(getResources(), 0, 6, 0, R.string.mnu_opt_save_preset));
			}
			if (cameraProxy.supportDeletePreset()) {
				menuItems.add(new StubMenuItem(getResources(), 0, 5, 0, R.string.mnu_opt_del_preset));
			}
			if (cameraProxy.supportAutoPatrol()) {
				menuItems.add(new StubMenuItem(getResources(), 0, 7, 0, R.string.mnu_opt_auto_pratrol));
			}
			if (cameraProxy.supportInfraredSwitch()) {
				menuItems.add(new StubMenuItem(getResources(), 0, 8, 0, R.string.mnu_opt_infrared_switch));
			}
			if (cameraProxy.supportLEDSwitch()) {
				menuItems.add(new StubMenuItem(getResources(), 0, 9, 0, R.string.mnu_opt_LED_switch));
			}
			if (cameraProxy.supportAlarmSwitch()) {
				menuItems.add(new StubMenuItem(getResources(), 0, 10, 0, R.string.mnu_opt_alarm_switch));
			}
			if (cameraProxy.supportVideoSettings()) {
				menuItems.add(new StubMenuItem(getResources(), 0, 12, 0, R.string.mnu_opt_adj_video_settings));
			}
			if (cameraProxy.supportReboot()) {
				menuItems.add(new StubMenuItem(getResources(), 0, 3, 0, R.string.reboot_camera));
			}
			if (cameraProxy.supportViewLog()) {
				menuItems.add(new StubMenuItem(getResources(), 0, 13, 0, R.string.mnu_opt_view_log));
			}
			// Bottom of the button plus its parent's top, which puts the menu just below the
			// button in the grandparent's coordinates.
			int y = v.getBottom() + ((View)v.getParent()).getTop();
			MenuDialog.show(this, menuItems, y, -1);
			break;
		// Turns the pinch controller on or off and saves the choice. The transform listener is
		// attached only when enabling.
		case R.id.digit_zoom:
			mjpegView.touchController.setEnabled(((ToggleButton)v).isChecked());
			if (mjpegView.touchController.enabled)
				mjpegView.touchController.setOnTransformEndListener(this);
			cameraProxy.getConfig().digitZoomEnabled = ((ToggleButton)v).isChecked();
			CameraConfig.updateCamera(getBaseContext(), cameraProxy.getConfig());
			break;
		case R.id.hd_h:
		case R.id.hd_v:
			ToggleButton tgl = (ToggleButton)v;
			cameraProxy.getConfig().hdOn = tgl.isChecked();
			// Reattaching makes the view switch to the new stream quality.
			mjpegView.attachCamera(cameraProxy, cameraProxy.getConfig().hdOn);
			CameraConfig.updateCamera(getBaseContext(), cameraProxy.getConfig());
			// Puts the updated config back into the intent, so a recreated activity reads the new
			// setting in onCreate.
			getIntent().putExtra("camera", cameraProxy.getConfig());
			break;
		case R.id.audio_h:
		case R.id.audio_v: 
			tgl = (ToggleButton)v;
			// A player is created only if none exists, and only if checkUnlocked allows it; if
			// not, the toggle is unchecked again. If talk is already running, the player reuses
			// its stream source.
			if (tgl.isChecked()) {
				if (audioPlayer == null) {
					if (checkUnlocked()) {
						audioPlayer = new AudioPlayer(cameraProxy.getAudioSampleRate());
						if (talkSession != null)
							audioPlayer.setSource(talkSession.getSource());
						audioPlayer.play(cameraProxy);
						cameraProxy.getConfig().audioOn = true;
						CameraConfig.updateCamera(getBaseContext(), cameraProxy.getConfig());
						getIntent().putExtra("camera", cameraProxy.getConfig());
					} else {
						tgl.setChecked(false);
					}
				}
			} else {
				// Turning audio off always saves audioOn as false, even when no player existed.
				if (audioPlayer != null) {
					audioPlayer.stop();
					audioPlayer = null;
				}
				cameraProxy.getConfig().audioOn = false;
				CameraConfig.updateCamera(getBaseContext(), cameraProxy.getConfig());
				getIntent().putExtra("camera", cameraProxy.getConfig());
			}
			break;
		case R.id.talk_h:
		case R.id.talk_v:
			tgl = (ToggleButton)v;
			// Talk reuses the player's source when audio is on, and otherwise opens a new stream
			// from AudioStreamFactory. Talk state is not saved, so onResume never restarts it.
			if (tgl.isChecked()) {
				if (talkSession == null) {
					if (checkUnlocked()) {
						AudioStream audioStream = audioPlayer != null 
								? audioPlayer.getSource() 
								: AudioStreamFactory
								.create(cameraProxy);
						talkSession = new AudioRecorder(
								audioStream);
						talkSession.startStreaming();
					} else {
						tgl.setChecked(false);
					}
				}
			} else {
				if (talkSession != null) {
					talkSession.stopRecording();
					talkSession = null;
				}
			} 
			break;
		case R.id.sensor_h:
			// Turning on registers the accelerometer at normal rate and locks portrait. Turning
			// off unregisters it and releases the lock.
			if (((ToggleButton)v).isChecked()) {
			accelerometer = sensorManager.getDefaultSensor(
					Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(this, accelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				if (accelerometer != null) {
					sensorManager.unregisterListener(this);
					accelerometer = null;
				}
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			break;
		case R.id.share:
			if (mjpegView != null) {
				mjpegView.shareSnapshot();
				IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "Button")
		        .setLabel("share")
		        .setValue(1)
		        .build());
			}
			break;
		case R.id.snapshot:
			if (mjpegView != null) {
				mjpegView.saveSnapshot();
				IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "Button")
		        .setLabel("snapshot")
		        .setValue(1)
		        .build());
			}
			break;
		case R.id.info:
			showDialog(1);
			IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "Button")
	        .setLabel("info")
	        .setValue(1)
	        .build());
			break;
		case R.id.overlay:
			IPCamApp.getTracker().setScreenName("/cameraoverlay");
			IPCamApp.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
			// Starts the overlay service with the current config; onResume stops it when the
			// viewer returns.
			Intent i = new Intent(this, CameraOverlayService.class);
			i.putExtra("camera", cameraProxy.getConfig());
			// With digital zoom on, a copy of the view's matrix is adjusted for the overlay. scale
			// is overlay width divided by view width; for example, 320 / 1280 gives 0.25.
			if (mjpegView.touchController.enabled) {//digital zoom saved
				float[] array = new float[9];
				Matrix mx = new Matrix(mjpegView.touchController.matrix);
				float scale = (getResources().getDimension(
						R.dimen.overlay_w) / mjpegView.getWidth());
				
				DebugLog.log("sx : " + scale);
				DebugLog.log("mx orig: " + mx.toShortString());				
				mx.getValues(array);
				// In Matrix value order, index 0 is the x scale and index 3 is the y skew. Their
				// hypotenuse gives the zoom factor even when rotated; for example, scale 2 with no
				// rotation gives 2.
				float sx = array[0];
				float sy = array[3];

				float rScale = (float) Math.sqrt(sx * sx + sy * sy);
				DebugLog.log(
						"rScale " + rScale + " Angle: "
								+ (float) Math.round(Math.atan2(array[1], array[0])
										* (180 / Math.PI)));

				// When rScale isn't 1, the copy is scaled again by rScale around the point (80,
				// 60).
				if (rScale != 1) {
					mx.postScale(rScale, rScale, 80, 60);
				}
				// The translation is negated and scaled, with an extra 2.5 factor on x. With
				// transX -200 and scale 0.5, x moves by 250.
				mx.postTranslate(-array[2] * scale * 2.5f, -array[5]
						* scale * 1.0f);
				DebugLog.log("mx after: " + mx.toShortString());
				mx.getValues(array);
				// The final nine values go to the service as the "matrix" extra.
				i.putExtra("matrix", array);
			}
			startService(i);
			// Sends the whole task to the background without finishing the activity.
			moveTaskToBack(true);
			break;
		}
	}
	/**
	 * When this callback runs, the activity is not recreated, so only the layout switches and the
	 * stream and audio keep running.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLayout(newConfig);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the window mode from the starting orientation before any content is set.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			DebugLog.log("landscape");
			setFullscreen();
		} else if (getResources().getConfiguration().orientation 
				== Configuration.ORIENTATION_PORTRAIT) {
			DebugLog.log("portrait");
			clearFullscreen();
		}
		isFreeTrial = false;

		// A free session needs the intent's trialNonce to equal the current
		// IPCamApp.getSessionId().
		String nonceString = getIntent().getStringExtra("trialNonce");
		IPCamApp application = (IPCamApp) getApplication();
		if (nonceString != null && nonceString.equals(IPCamApp.getSessionId())) {
			Log.d("IPCAMControl", "you have got freeTrial chance");
			isFreeTrial = true;
		}
		
		CameraConfig camera = (CameraConfig) getIntent().getSerializableExtra(
				"camera");
		appHelper = AppUtils.createStringCodec(this, this.getPackageName());

		// Second source: a saved camera id. Third source: an http share link whose last path
		// segment is Base64 of the codec-encoded config JSON.
		if (camera == null) {
			String cameraId = getIntent().getStringExtra("cameraId");
			if (cameraId != null) {
				camera = CameraConfig.loadCamera(this, cameraId);
			}
		}
		if (camera == null) {
			Uri data = this.getIntent().getData();
			if (data != null && "http".equalsIgnoreCase(data.getScheme())
					&& "share.example".equalsIgnoreCase(data
							.getHost())) {

				try {
					Log.d("IPCAMControl", data.getLastPathSegment());
					// Reverses the encoding in option 1: Base64 decode, bytes to string,
					// appHelper.decode, then JSON to CameraConfig. Both directions use the
					// platform default charset.
					byte[] encryptedBytes = Base64Util.decode(data
							.getLastPathSegment());
					String camInClearText = new String(encryptedBytes);
					String originalJson = appHelper.decode(camInClearText,
							"CameraConfig");
					camera = CameraConfig.fromJSON(new JSONObject(originalJson));
					this.isSharedCamera = true;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (camera == null) {
				// Finishing inside onCreate skips onStart and onResume, so the code that assumes a
				// proxy never runs.
				finish();
				return;
			}
		}

		// The proxy and its handler are set up before setContentView and every view lookup after
		// it.
		cameraProxy = CameraProxyFactory.createCameraProxy(camera);
		cameraProxy.setUIHandler(uiHandler);
		setContentView(R.layout.camera);
		trialBanner = AppUtils.loadAdBanner(this, (FrameLayout)findViewById(R.id.holder));
		applyIconFont();
		titleView = (TextView) findViewById(R.id.camera_title);
		titleView.setText(camera.name);
		if (isSharedCamera) {
			IPCamApp.getTracker().setScreenName("/sharedSingleView");			
		}
		IPCamApp.getTracker().send(new HitBuilders.EventBuilder("View", "Open")
	        .setLabel(camera.cameraType.name())
	        .build());
		// Later used by updateLayout and the tilt toggle.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

	}
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Help dialog opened by the info button through showDialog(1). The framework builds it
		// once and reuses it.
		case 1:
			return new AlertDialog.Builder(this).setView(LayoutInflater.from(this).inflate(R.layout.app_help, null))
					.setNeutralButton("OK", null).create();

		default:
			break;
		}
		return super.onCreateDialog(id);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Event bus callbacks only arrive between onResume's register and onPause's unregister.
	 */
	@Subscribe
	public void onIAPAlert(BillingManager.ErrorEvent e) {
		new AlertDialog.Builder(this).setMessage(e.message).setNeutralButton(R.string.ok, null).show();
	}
	@Subscribe
	public void onIAPChange(BillingManager.StatusChangedEvent e) {
		updateTrialBanner();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}
	/**
	 * Handles the system options menu (ids 1 and 2 from onPrepareOptionsMenu) and the MenuDialog
	 * items. Gated actions need both proxy support and checkUnlocked. Their exceptions are
	 * swallowed, and the analytics event is sent whether or not the action ran. The result is
	 * always super's.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		

		switch (item.getItemId()) {
		case 1: {

			// Share link: config JSON, then appHelper.encode, then Base64 of the bytes, appended
			// to a fixed http prefix; onCreate reverses this.
			String cameraObject = cameraProxy.getConfig().toJSONObject().toString();
			String encryptedString = appHelper.encode(
					cameraObject, "CameraConfig");
			String shareURL = "http://share.example/"
					+ Base64Util.encode(encryptedString.getBytes(), false);
			AppUtils.shareCameraAccess(this, shareURL);
			IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "Menu")
			.setLabel("Share Camera")
			.setValue(0).build());
		}
		break;
		case 2: {
			// Saves a camera received through a shared link into the saved list.
			CameraConfig.addCamera(this, cameraProxy.getConfig());
			IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "Menu")
			.setLabel("Save Camera")
			.setValue(0)
			.build());
		}
		break;
		case 3:
			// The viewer closes only if reboot returns normally; if it throws, the activity stays
			// open.
			if (cameraProxy.supportReboot() && checkUnlocked()) {
				try {
					cameraProxy.reboot();
					finish();
				} catch (Exception ex) {
				}
			}
			IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "Menu")
			.setLabel("Reboot")
			.setValue(0)
			.build());
			break;
		// Unlock skips the session-limit dialog and goes straight to the purchase confirmation.
		case 4:
			showRemoveAudioDialog();
			break;
		case 5:
			if (cameraProxy.supportDeletePreset() && checkUnlocked()) {
				try {
					cameraProxy.deletePreset(this);
				} catch (Exception ex) {
				}
			}
			IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "Menu")
			.setLabel("Delete Preset")
			.setValue(0)
			.build());
			break;
		case 6:
			if (cameraProxy.supportSetPreset() && checkUnlocked()) {
				try {
					cameraProxy.setPreset(this);
				} catch (Exception ex) {
				}
			}
			IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "Menu")
			.setLabel("Save Preset")
			.setValue(0)
			.build());
			break;
		case 7:
			if (cameraProxy.supportAutoPatrol()&& checkUnlocked()) {
				try {
					cameraProxy.autoPatrol(this);
				} catch (Exception ex) {
				}
			}
			IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "Menu")
			.setLabel("Auto Patrol")
			.setValue(0)
			.build());
			break;
		case 8:
			if (cameraProxy.supportInfraredSwitch() && checkUnlocked()) {
				try {
					cameraProxy.infraredSwitch(this);
				} catch (Exception ex) {
				}
			}
			IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "Menu")
			.setLabel("Infrared Switch")
			.setValue(0)
			.build());
			break;
		case 9:
			if (cameraProxy.supportLEDSwitch() && checkUnlocked()) {
				try {
					cameraProxy.LEDSwitch(this);
				} catch (Exception ex) {
				}
			}
			IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "Menu")
			.setLabel("LED Switch")
			.setValue(0)
			.build());
			break;
		case 10:
			if (cameraProxy.supportAlarmSwitch() && checkUnlocked()) {
				try {
					cameraProxy.alarmSwitch(this);
				} catch (Exception ex) {
				}
			}
			IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "Menu")
			.setLabel("Alarm Switch")
			.setValue(0)
			.build());
			break;
		case 11:
			if (cameraProxy.supportMicVolume() && checkUnlocked()) {
				try {
					cameraProxy.adjustMicVolume(this);
				} catch (Exception ex) {
				}
			}
			IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "Menu")
			.setLabel("Adj Mic. Volume")
			.setValue(0)
			.build());
			break;
		case 12:
			if (cameraProxy.supportVideoSettings() && checkUnlocked()) {
				try {
					cameraProxy.adjustVideoSettings(this);
				} catch (Exception ex) {
				}
			}
			IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "Menu")
			.setLabel("Video Settings")
			.setValue(0)
			.build());
			break;
		case 13:
			if (cameraProxy.supportViewLog() && checkUnlocked()) {
					try {
						cameraProxy.viewLog(this);
					} catch (Exception ex) {
				 }
			}
			IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Click", "Menu")
			.setLabel("View Log")
			.setValue(0)
			.build());
		break;
		case 18:
			// The new angle is stored and saved, then the view is invalidated so it redraws
			// rotated.
			int rotate = computeRotation();
			DebugLog.log("rotate: " + rotate);
			cameraProxy.getConfig().rotate = rotate;
			CameraConfig.updateCamera(getBaseContext(), cameraProxy.getConfig());
			this.mjpegView.invalidate();
			break;
		case 20:
			// Unlike the other gated items, audio-only checks only purchase or isFreeTrial, so it
			// is refused even while the 90 seconds remain.
			boolean isUnlocked = AppUtils.isProductPurchased(this, cameraProxy.getCameraProductToken());
			if (isFreeTrial || isUnlocked) {
				// Hands the config and the current motion flag to CameraAudioService, then moves
				// the task back.
				Intent audioMode = new Intent(this, CameraAudioService.class);
				audioMode.putExtra("camera", cameraProxy.getConfig());
				audioMode.putExtra("enableMotion", mjpegView.motionEnabled);
				startService(audioMode);
				moveTaskToBack(true);
				IPCamApp.getTracker().setScreenName("AudioOnly");	
				IPCamApp.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
			} else
				showUnlockDialog();
			break;
		case 30:
			// Creates a home-screen shortcut for the current config.
			AppUtils.addHomeScreenShortcut(this, cameraProxy.getConfig());
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Stops the drawing, audio, talk and tilt listener, and removes the limit and alarm messages
	 * so they don't fire while paused. onResume reschedules message 1 for the time left. audioOn
	 * stays saved, so audio returns on resume.
	 */
	@Override
	protected void onPause() {
		if (mjpegView != null)
			mjpegView.stopDrawing();

		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer = null;
		}
		if (talkSession != null) {
			talkSession.stopRecording();
			talkSession = null;
		}		
		uiHandler.removeMessages(1);
		uiHandler.removeMessages(2);
		motionHitCount = 0;

		if (this.accelerometer != null) {
			sensorManager.unregisterListener(this);
			accelerometer = null;
			// Releases the portrait lock that the tilt toggle set.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		EventBus.bus.unregister(this);
		super.onPause();
	}
	
	/**
	 * Rebuilt on every open, with only Share or Save depending on isSharedCamera.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (isSharedCamera) 
			menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.save_camera));
		else
			menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.share_camera));

		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		DebugLog.log("onRestoreInstanceState");
	}
	/**
	 * Registers with the event bus, restarts saved audio if a stream type exists and time remains
	 * (without a dialog), then rebuilds layout, view listeners and zoom state.
	 */
	@Override
	protected void onResume() {
		EventBus.bus.register(this);
		super.onResume();
		if (cameraProxy.getConfig().audioOn && cameraProxy.getAudioStreamType() != null 
				&& checkTrialTime(false)) {
			audioPlayer = new AudioPlayer(cameraProxy.getAudioSampleRate());
			audioPlayer.play(cameraProxy);
		}

		updateTrialBanner();
		updateLayout(getResources().getConfiguration());
		mjpegView = (MjpegView) findViewById(R.id.camera_surface);
		// The level is shown on both motion bars if they exist.
		mjpegView.motionListener = new MjpegView.MotionListener() {
			@Override
			public void onMotionLevel(int level) {
				DebugLog.log("motion level " + level);
				ProgressBar mvl = ((ProgressBar)findViewById(R.id.v_motion_level));
				if (mvl != null) mvl.setProgress(level);
				mvl = ((ProgressBar)findViewById(R.id.h_motion_level));
				if (mvl != null)  mvl.setProgress(level);
				// The first hit over threshold schedules a check 3 s later, and the fifth triggers
				// it at once. For example, hits at 0, 0.5, 1.0, 1.5 and 2.0 s sound the alarm at
				// 2.0 s.
				if (level > motionThreshold) {
					if (motionHitCount == 0) {
						uiHandler.sendEmptyMessageDelayed(2, 3000);
					}
					motionHitCount++;
					if (motionHitCount >= 5) {
						uiHandler.removeMessages(2);
						uiHandler.sendEmptyMessage(2);						
					}
				}
			}
		};
		mjpegView.attachCamera(cameraProxy, cameraProxy.getConfig().hdOn);
		mjpegView.setDisplayMode(4);
		mjpegView.setOverlayEnabled(true);
		DebugLog.log("restore matrix");

		// Restores zoom by rebuilding the controller's matrix from the nine saved values.
		if (cameraProxy.getConfig().digitZoomEnabled) {
			((ToggleButton)findViewById(R.id.digit_zoom)).setChecked(true);
			mjpegView.touchController.setEnabled(true);
			mjpegView.touchController.setOnTransformEndListener(this);
			mjpegView.touchController.matrix = new Matrix();
			mjpegView.touchController.matrix.setValues(cameraProxy.getConfig().matrix);
		}
		IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Orientation", "singleView")
	        .setLabel(AppUtils.orientationName(
	        		getResources().getConfiguration().orientation))
	        .build());
		// Stops the overlay and audio-only services, since the full viewer is back in front.
		stopService(new Intent(this, CameraOverlayService.class));
		stopService(new Intent(this, CameraAudioService.class));
		// Reschedules message 1 for the time left. If the allowance already ran out, nothing is
		// scheduled and later checkTrialTime calls refuse.
		if (trialStartTime != 0) {
			long elapse = System.currentTimeMillis() - trialStartTime; 
			if (elapse < MAX_FREE_SESSION_DURATION) {
				uiHandler.removeMessages(1);
				uiHandler.sendEmptyMessageDelayed(1, MAX_FREE_SESSION_DURATION - elapse);
			}
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		DebugLog.log("onSaveInstanceState");
	}
	/**
	 * Steers the camera by tilting the device: x and y are passed on, and the z axis only filters
	 * the input.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			gravityX = event.values[0];
			gravityY = event.values[1];
			float[] g = event.values.clone();
			double norm_Of_g = Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);

			// Normalize the accelerometer vector
			g[0] = (float) (g[0] / norm_Of_g);
			g[1] = (float) (g[1] / norm_Of_g);
			g[2] = (float) (g[2] / norm_Of_g);

			// Angle between gravity and the screen normal: 0 is flat face up, 90 is upright. For g
			// = (0, 6.93, 6.93) the normalized z is 0.707, which gives 45.
			int inclination = (int) Math.round(Math.toDegrees(Math.acos(g[2])));

			// Readings within 30 degrees of flat are ignored. An all-zero vector gives NaN, which
			// Math.round turns into 0, so it is ignored too.
			if (inclination < 30 || inclination > 150) {
				return;
			}
	
			long t = System.currentTimeMillis();
			// Throttles moves to at most one per 500 ms.
			if (t - lastMotionTime < 500) {
				return;
			}
			lastMotionTime = t;
			mjpegView.moveToNormalized(gravityX, gravityY, getScreenOrientation());
				
		}
	}	
	@Override
	protected void onStart() {
		super.onStart();	
	}
	/**
	 * Saves the zoom matrix when leaving, the same way onTransformEnd does.
	 */
	@Override
	protected void onStop() {
		if (mjpegView.touchController.matrix != null) {
			mjpegView.touchController.matrix.getValues(cameraProxy.getConfig().matrix);
			cameraProxy.getConfig().digitZoomEnabled = mjpegView.touchController.enabled;
			CameraConfig.updateCamera(getBaseContext(), cameraProxy.getConfig());
			DebugLog.log("matrix saved");
		}
		DebugLog.log("MjpegSample onStop");
		super.onStop();
	}
	/**
	 * Shows or hides the button row. The motion panel appears only when the row is shown and
	 * motion is on.
	 */
	public void onToggle(View anchor) {
		ToggleButton btnToggle = (ToggleButton)anchor;
		findViewById(R.id.button_row).setVisibility(btnToggle.isChecked() ? View.VISIBLE : View.GONE);
		findViewById(R.id.h_motion_panel).setVisibility(
				btnToggle.isChecked() && mjpegView.motionEnabled ? View.VISIBLE : View.GONE);
	}
	/**
	 * Lists the saved cameras. Picking the current id does nothing; otherwise this activity
	 * restarts with the chosen config and finishes, so Back does not return to the old camera.
	 */
	public void switchCamera(View anchor) {
		final ArrayAdapter<CameraConfig> adapter = new ArrayAdapter<CameraConfig>(this, 
				android.R.layout.simple_dropdown_item_1line, CameraConfig.loadSavedCameras(this));
		new AlertDialog.Builder(this)
				.setAdapter(adapter, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int position) {
						dialog.dismiss();
						CameraConfig camera = adapter.getItem(position);
						if (camera.id.equals(cameraProxy.getConfig().id)) {
							return;
						}
	
						Intent i = new Intent(MjpegSample.this, MjpegSample.class);
						i.putExtra("camera", camera);
						startActivity(i);
						finish();
					}
					
				}).show();
	}
	/**
	 * Picker from 0 to 320, starting at the current cameraNo, or 0 if that isn't a number. A new
	 * value is written into the live config (not saved here) and the activity relaunches; an
	 * unchanged value does nothing.
	 */
	public void switchChannel(View anchor) {
		int initialCameraNo = 0;
		try {
			initialCameraNo = Integer.parseInt(cameraProxy.getConfig().cameraNo);
		} catch (Exception ex) {}
		final NumberPicker picker = (NumberPicker)getLayoutInflater().inflate(R.layout.channel_picker, null);
		picker.setMinValue(0);
		picker.setMaxValue(320);
		picker.setValue(initialCameraNo);
		final int originalCameraNo = initialCameraNo;
		new AlertDialog.Builder(this).setView(picker)
		.setTitle(R.string.camera_no)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (picker.getValue() != originalCameraNo) {
					CameraConfig camera = cameraProxy.getConfig();
					camera.cameraNo = String.valueOf(picker.getValue());
					Intent i = new Intent(MjpegSample.this, MjpegSample.class);
					i.putExtra("camera", camera);
					startActivity(i);
					finish();
				}
			}
		}).show();
	}
}
