/*
 * Declares the contract each camera vendor wrapper meets, so the rest of the app can drive any
 * camera the same way. A caller checks the settings with validateConfig, opens a session with
 * initCamera and later ends it with closeCamera. In between, the caller reads snapshot, stream,
 * audio, talk and H264 URLs and sends pan, tilt, zoom and preset commands. The supportX and allowX
 * queries tell the UI which optional operations to offer. Operations a vendor lacks throw
 * NotImplementException rather than doing nothing, so callers must be ready to catch it.
 */
package com.cybevel.ipcamera.domain;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;

import com.cybevel.ipcamera.http.CameraHttpClient;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

/**
 * Interface for the different camera vendor API wrappers.
 */
public interface ICameraProxy {

	/**
	 * Size options the user can pick for the picture; each wrapper turns the chosen size into its
	 * own resolution token.
	 */
	public static enum CameraSize {
		Small, Medium, Large
	}
	public static enum CameraQuality {
		Motion, Standard, Clarity
	}

	/**
	 * Audio encodings a camera can report through getAudioFormat; NULL is a separate member from a
	 * Java null.
	 */
	public static enum SupportedCodec {
		NULL, G726_32BIT, G726_16BIT, G726_24BIT, G726_40BIT, G711_ALAW, G711_ULAW, PCM, ADPCM, MS_ADPCM, AAC
	}

	/**
	 * Receives the result of initCamera; Acti calls it from a background thread, so UI work in it
	 * must be posted to the main thread.
	 */
	public static interface OnCameraSetupListener {
		public void onSuccess();

		public void onFailed();
	}

	/**
	 * Direction, zoom, home and scan commands passed to onCameraAction; a wrapper may ignore
	 * members it cannot map, as Acti does with the scan actions.
	 */
	public static enum CameraAction {
		MOVE_LEFT, MOVE_RIGHT, MOVE_UP, MOVE_DOWN, MOVE_UPLEFT, MOVE_UPRIGHT, MOVE_DOWNLEFT, MOVE_DOWNRIGHT, MOVE_HOME, ZOOM_IN, ZOOM_OUT, HORIZONTAL_SCAN, VERTICAL_SCAN, NULL
	}

	/**
	 * Selects which switch enableToggle, disableToggle and the allow queries act on.
	 */
	public static enum ToggleType {
		ALARM, INFRATE, LIGHT
	}

	/**
	 * for validate the user's input in the camera settings panel
	 * 
	 * @throws CameraConfigValidateException
	 *             throw exception if any of the config item is invalid.
	 */
	public void validateConfig() throws CameraConfigValidateException;

	/**
	 * create the new session for this camera.
	 * <p>
	 * before calling this you should already have the camera's name, host, port
	 * and password
	 * 
	 * @param listener
	 */
	public void initCamera(OnCameraSetupListener listener);
	
	/**
	 * message to close this camera. for gracefully shutdown. <br>
	 * for example, if you're creating a http request, you should be able to
	 * abort the request
	 */
	public void closeCamera();

	public String getHost();

	public boolean requireRtspPort();

	public String getPort();

	public CameraConfig getConfig();

	/**
	 * The shared HTTP client; Acti runs its setup request through its getHttpClient() so that
	 * setup uses the same connection settings as other requests.
	 */
	public CameraHttpClient getClient();

	public String getBasicAuthStr();

	public String getSnapshotUrl();

	/**
	 * Returns a URL for live video, to be read as the kind of stream that getCameraStreamType
	 * reports.
	 */
	public String getStreamUrl();

	public String SmallResolution();

	public String MediumResolution();

	public String LargeResolution();

	public String ClarityQuality();

	public String StandardQuality();

	public String MotionQuality();

	public String getCameraSizeStr();

	public String getCameraQualityStr();

	public String getTapToCenterDesc();

	/**
	 * Flags that tell the caller to mirror the horizontal or vertical direction for this camera.
	 */
	public boolean SwapHorizontal();

	public boolean SwapVertical();

	/**
	 * Lets a wrapper change raw image bytes before they are decoded.
	 */
	public byte[] filterImageData(byte[] data);

	public StreamFactory.StreamType getCameraStreamType();
	public String getCameraProductDesc();
	public String getCameraProductToken();

	public boolean supportTalk();

	public boolean supportAudio();

	public int getAudioSampleRate();

	public SupportedCodec getAudioFormat();

	/**
	 * Throws when the camera has no talk-back channel; check supportTalk first.
	 */
	public String getTalkUrl() throws NotImplementException;

	public AudioStreamFactory.AudioStreamType getAudioStreamType();

	public AudioStreamFactory.CameraVendor getTalkStreamType();

	public String getAudioUrl() throws NotImplementException;

	/**
	 * Sends one movement command; for continuous moves a wrapper may also queue its own stop, as
	 * Acti does.
	 */
	public void onCameraAction(CameraAction action) throws NotImplementException;

	/**
	 * toWhere is a point inside a view of width by height pixels; Acti splits that view into a 3
	 * by 3 grid to choose a direction.
	 */
	public void onMoveTo(Point toWhere, int width, int height)
			throws NotImplementException;

	// Returns preset number
	public int getPresetNumber();

	// Returns preset button description
	public String getPrsetCaption(int index) throws NotImplementException;

	// Tells if preset entry is configured (corresponding button should be
	// enabled). Also can serve other purpose.
	public boolean isPresetEnabled(int index) throws NotImplementException;

	// Go to referenced preset position.
	public void onPreset(int index) throws NotImplementException;

	// Supported features
	public boolean supportSetPreset();

	public boolean supportAutoPatrol();

	public boolean supportReboot();

	public boolean supportViewLog();

	public boolean supportInfraredSwitch();

	public boolean supportAlarmSwitch();

	public boolean supportLEDSwitch();

	public boolean supportDeletePreset();

	public boolean supportMicVolume();

	public boolean supportVideoSettings();

	/**
	 * Turns the chosen switch on; throws NotImplementException when the camera has no such switch.
	 */
	public boolean enableToggle(ToggleType toggle) throws NotImplementException;

	public boolean disableToggle(ToggleType toggle) throws NotImplementException;

	// Tells if toggle can be turned ON. Just a way to disable toggle switch
	// button in the menu.
	public boolean allowEnableToggle(ToggleType toggle)
			throws NotImplementException;

	// Tells if toggle can be turned OFF. Just a way to disable toggle switch
	// button in the menu.
	public boolean allowDisableToggle(ToggleType toggle)
			throws NotImplementException;

	/**
	 * Gives the wrapper a Handler on which to post results back to the UI thread.
	 */
	public void setUIHandler(Handler handler);
	
	public void setPreset(Context context) throws NotImplementException;

	public void deletePreset(Context context) throws NotImplementException;

	public void autoPatrol(Context context) throws NotImplementException;

	public void reboot() throws NotImplementException;

	public void viewLog(Context context) throws NotImplementException;

	public void infraredSwitch(Context context) throws NotImplementException;

	public void alarmSwitch(Context context) throws NotImplementException;

	public void LEDSwitch(Context context) throws NotImplementException;

	public void adjustMicVolume(Context context) throws NotImplementException;

	public void adjustVideoSettings(Context context)
			throws NotImplementException;
	/**
	 * When this returns true, getH264Type tells the caller how getH264StreamUrl is carried.
	 */
	public boolean supportH264();
	public StreamFactory.H264Transport getH264Type();
	public String getH264StreamUrl() throws NotImplementException;
}
