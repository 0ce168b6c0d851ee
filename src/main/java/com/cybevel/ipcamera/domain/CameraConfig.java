/*
 * Holds the connection and display settings for one camera, and keeps the whole camera list as a
 * single JSON array string in private SharedPreferences. Each store operation follows the same
 * cycle: loadSavedCameras parses every entry with fromJSON, the list is changed in memory, and
 * saveCameras writes all of it back through toJSONObject. toJSONObject gives an id to any camera
 * that lacks one, and loading re-saves the list when it meets such a camera, so ids stay fixed
 * after the first load. The prefs file is named after this class and also holds group data under
 * another key.
 */
package com.cybevel.ipcamera.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.cybevel.ipcamera.domain.CameraProxyFactory.CameraType;
import com.cybevel.ipcamera.domain.ICameraProxy.CameraQuality;
import com.cybevel.ipcamera.domain.ICameraProxy.CameraSize;
import com.cybevel.ipcamera.ui.VersionUtil;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java serialization covers every field, including checked, which the JSON form leaves out.
 */
public class CameraConfig implements Serializable {

	private static final long serialVersionUID = 1688253639684347038L;
	/**
	 * Key of the JSON array string; changing this key or the file name would hide all previously
	 * saved cameras.
	 */
	private static final String PREFS_KEY = "camera_v2";

	/**
	 * Removes every stored entry whose id equals the given camera's id, then appends the camera,
	 * so a re-added camera moves to the end of the list instead of keeping its place as in
	 * updateCamera. A camera with a null id matches nothing and is appended, and saveCameras then
	 * gives it an id.
	 */
	public static void addCamera(Context context, CameraConfig camera) {
		List<CameraConfig> cameras = loadSavedCameras(context);
		for (Iterator<CameraConfig> it = cameras.iterator(); it.hasNext();) {
			CameraConfig savedCamera = it.next();
			if (savedCamera.id.equals(camera.id)) {
				it.remove();
			}
		}
		cameras.add(camera);
		saveCameras(context, cameras);
	}

	/**
	 * Missing keys fall back to defaults: optString gives an empty string, booleans become false,
	 * motionThreshold 30, motionSensitivity 20, rotate 0, and the enums Canon, Motion and Small.
	 * Stored enum strings must be exact constant names, since valueOf throws on any other text.
	 */
	public static CameraConfig fromJSON(JSONObject jsonObject) {
		CameraConfig config = new CameraConfig();
		config.id = jsonObject.optString("id");
		config.host = jsonObject.optString("host");
		config.port = jsonObject.optString("port");
		config.rtspPort = jsonObject.optString("rtspPort");
		config.user = jsonObject.optString("user");
		config.password = jsonObject.optString("password");
		config.cameraType = CameraType.valueOf(jsonObject.optString("cameraType", CameraType.Canon.name()));
		config.name = jsonObject.optString("name");
		config.cameraNo = jsonObject.optString("cameraNo");
		config.cameraQuality = CameraQuality.valueOf(jsonObject.optString("cameraQuality", CameraQuality.Motion
				.name()));
		config.cameraSize = CameraSize.valueOf(jsonObject.optString("cameraSize", CameraSize.Small.name()));
		config.audioOn = jsonObject.optBoolean("audioOn");
		config.invertX = jsonObject.optBoolean("invertX");
		config.invertY = jsonObject.optBoolean("invertY");
		config.hdOn = jsonObject.optBoolean("hdOn");
		config.motionThreshold = jsonObject.optInt("motionThreshold", 30);
		config.motionSensitivity = jsonObject.optInt("motionSensitivity", 20);
		config.useSSL = jsonObject.optBoolean("useSSL");
		config.rotate = jsonObject.optInt("rotate", 0);
		config.digitZoomEnabled = jsonObject.optBoolean("digitZoomEnabled");
		// Matrix values are copied in order into the nine-slot array; without the key the array
		// keeps its initial zeros.
		JSONArray jsonArray = jsonObject.optJSONArray("matrix");
		if (jsonArray != null) {
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				config.matrix[i] = (float) jsonArray.optDouble(i);
			}
		}
		return config;
	}

	/**
	 * Returns the raw stored JSON array text, or null when nothing has been saved;
	 * saveCameraFromString writes to the same key.
	 */
	public static String getCamerasInString(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(CameraConfig.class.getCanonicalName(),
				Context.MODE_PRIVATE);
		return prefs.getString(PREFS_KEY, null);
	}

	/**
	 * An empty string counts as no cameras, but an empty array "[]" is non-empty text, so it
	 * returns true.
	 */
	public static boolean hasSavedCameras(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(CameraConfig.class.getCanonicalName(),
				Context.MODE_PRIVATE);
		String json = prefs.getString(PREFS_KEY, null);
		return !TextUtils.isEmpty(json);
	}

	/**
	 * Parses the whole stored array and returns the first entry with a matching id, or null when
	 * none matches; any exception during parsing is printed and also ends in null. Unlike
	 * loadSavedCameras, it never re-saves entries that lack ids.
	 */
	public static CameraConfig loadCamera(Context context, String id) {
		SharedPreferences prefs = context.getSharedPreferences(CameraConfig.class.getCanonicalName(),
				Context.MODE_PRIVATE);

		String json = prefs.getString(PREFS_KEY, null);
		try {
			JSONArray jsonArr = new JSONArray(json);
			for (int i = 0; i < jsonArr.length(); i++) {
				CameraConfig cam = fromJSON(jsonArr.getJSONObject(i));
				if (id.equals(cam.id)) {
					return cam;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns an empty list when nothing is stored or the text does not parse as a JSON array.
	 */
	public static List<CameraConfig> loadSavedCameras(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(CameraConfig.class.getCanonicalName(),
				Context.MODE_PRIVATE);

		String json = prefs.getString(PREFS_KEY, null);
		List<CameraConfig> cameras = new ArrayList<CameraConfig>();
		boolean needSave = false;
		try {
			JSONArray jsonArr = new JSONArray(json);
			for (int i = 0; i < jsonArr.length(); i++) {
				CameraConfig cam = fromJSON(jsonArr.getJSONObject(i));
				cameras.add(cam);
				// One entry with an empty id is enough to trigger a save; saveCameras then assigns
				// UUIDs through toJSONObject to these same objects, so the returned list already
				// carries the new ids.
				if (!needSave && TextUtils.isEmpty(cam.id)) {
					needSave = true;
				}
			}
			if (needSave) {
				saveCameras(context, cameras);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cameras;
	}

	/**
	 * Stores the given text as it is, without parsing it, and replaces the whole camera list;
	 * later loads parse it as a JSON array.
	 */
	@SuppressLint("NewApi")
	public static void saveCameraFromString(Context context, String json) {
		SharedPreferences prefs = context.getSharedPreferences(CameraConfig.class.getCanonicalName(),
				Context.MODE_PRIVATE);
		// apply writes asynchronously and only exists from Gingerbread on, so older versions fall
		// back to the synchronous commit.
		if (VersionUtil.isAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
			prefs.edit().putString(PREFS_KEY, json).apply();
		} else {
			prefs.edit().putString(PREFS_KEY, json).commit();
		}
	}

	/**
	 * Replaces the whole stored list with the given one, so a camera left out of the list is
	 * deleted. Serializing may set ids on the passed cameras.
	 */
	@SuppressLint("NewApi")
	public static void saveCameras(Context context, List<CameraConfig> cameras) {
		SharedPreferences prefs = context.getSharedPreferences(CameraConfig.class.getCanonicalName(),
				Context.MODE_PRIVATE);
		JSONArray array = new JSONArray();
		for (CameraConfig camera : cameras) {
			array.put(camera.toJSONObject());
		}
		if (VersionUtil.isAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
			prefs.edit().putString(PREFS_KEY, array.toString()).apply();
		} else {
			prefs.edit().putString(PREFS_KEY, array.toString()).commit();
		}
	}

	/**
	 * Replaces the first camera with the same id in place, keeping its position, or appends the
	 * config when no id matches.
	 */
	public static void updateCamera(Context context, CameraConfig newConfig) {
		List<CameraConfig> cameras = loadSavedCameras(context);
		int updateIndex = -1;
		for (int i = 0; i < cameras.size(); i++) {
			if (cameras.get(i).id.equals(newConfig.id)) {
				updateIndex = i;
				break;
			}
		}
		if (updateIndex == -1) {
			cameras.add(newConfig);
		} else {
			cameras.set(updateIndex, newConfig);// replace
		}
		saveCameras(context, cameras);
	}

	/**
	 * Identifier used to match stored entries; it becomes a random UUID on first save or on clone.
	 */
	public String id;

	public String host;

	public String port = "80";

	public String rtspPort = "";

	public String user;

	public String password;

	public CameraType cameraType;

	public CameraQuality cameraQuality = CameraQuality.Motion;

	public CameraSize cameraSize = CameraSize.Small;

	public String name = "";

	/**
	 * Neither written by toJSONObject nor copied by clone, so its value lives only in this object.
	 */
	public boolean checked = false;

	public String cameraNo;

	public boolean audioOn = false;

	public boolean hdOn = false;

	public boolean invertX = false;

	public boolean invertY = false;

	/**
	 * A new object starts at 0 for both, while fromJSON uses 30 and 20 when the keys are missing.
	 */
	public int motionThreshold;
	public int motionSensitivity;

	public boolean useSSL = false;

	public int rotate = 0;// rotate degree of camera view

	public boolean digitZoomEnabled = false;

	/**
	 * Nine values; clone and toJSONObject copy exactly nine, so the array must keep that length.
	 */
	public float[] matrix = new float[9];

	/**
	 * The copy gets a fresh random id, so saving it adds a second camera rather than replacing
	 * this one. The matrix is copied element by element so the two configs do not share it, and
	 * checked stays false.
	 */
	@Override
	public CameraConfig clone() {
		CameraConfig clone = new CameraConfig();
		clone.id = UUID.randomUUID().toString();
		clone.host = host;
		clone.port = port;
		clone.rtspPort = rtspPort;
		clone.user = user;
		clone.password = password;
		clone.cameraType = cameraType;
		clone.name = name;
		clone.cameraNo = cameraNo;
		clone.cameraQuality = cameraQuality;
		clone.cameraSize = cameraSize;
		clone.audioOn = audioOn;
		clone.invertX = invertX;
		clone.invertY = invertY;
		clone.hdOn = hdOn;
		clone.motionThreshold = motionThreshold;
		clone.motionSensitivity = motionSensitivity;
		clone.useSSL = useSSL;
		clone.rotate = rotate;
		clone.digitZoomEnabled = digitZoomEnabled;
		System.arraycopy(matrix, 0, clone.matrix, 0, 9);
		return clone;
	}

	/**
	 * Returns null only when both user and password are empty. Otherwise it joins them as
	 * user:password (user admin and password pw give admin:pw) and Base64-encodes the bytes with
	 * NO_WRAP, so no line break ends the header value.
	 */
	public String getBasicAuthStr() {
		String result = null;
		if (!TextUtils.isEmpty(user) || !TextUtils.isEmpty(password)) {
			String auth = user + ":" + password;
			result = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
		}
		return result;
	}

	/**
	 * URL-form encoding: a space becomes + and @ becomes %40, for example.
	 */
	public String getEncPassword() {
		return URLEncoder.encode(password);
	}

	public String getEncUser() {
		return URLEncoder.encode(user);
	}

	public String getPassword() {
		return password;
	}

	public String getUser() {
		return user;
	}

	public void setHttpAuth(DefaultHttpClient httpClient, String host) {
		if (user != null) {
			try {
				Integer.parseInt(port);
			} catch (NumberFormatException nfe) {
			}
			// Only the camera's host is offered these credentials, on any of its ports.
			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(Uri.parse("http://" + host).getHost(), AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(user, password));
		}
	}

	/**
	 * serialize config to json object. since this object is persisted, the field names should not be
	 * changed.
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		try {
			// The id is set on the object itself, which lets loadSavedCameras and addCamera match
			// cameras by id after a save.
			if (TextUtils.isEmpty(this.id)) {
				this.id = UUID.randomUUID().toString();
			}
			jsonObj.put("id", this.id);
			jsonObj.put("host", host);
			jsonObj.put("port", port);
			jsonObj.put("rtspPort", rtspPort);
			jsonObj.put("user", user);
			jsonObj.put("password", password);
			jsonObj.put("name", name);
			jsonObj.put("cameraNo", cameraNo);
			// Enums are stored by name(), not by CameraType.toString(), which returns the value
			// string; fromJSON reads them back with valueOf, which expects the name.
			jsonObj.put("cameraType", cameraType.name());
			jsonObj.put("cameraQuality", cameraQuality.name());
			jsonObj.put("cameraSize", cameraSize.name());
			jsonObj.put("audioOn", audioOn);
			jsonObj.put("invertX", invertX);
			jsonObj.put("invertY", invertY);
			jsonObj.put("hdOn", hdOn);
			jsonObj.put("motionThreshold", motionThreshold);
			jsonObj.put("motionSensitivity", motionSensitivity);
			jsonObj.put("useSSL", useSSL);
			jsonObj.put("rotate", rotate);
			jsonObj.put("digitZoomEnabled", digitZoomEnabled);
			JSONArray jsonArray = new JSONArray();
			// All nine matrix entries are written in the same index order that fromJSON reads them
			// back.
			for (int i = 0; i < 9; i++) {
				jsonArray.put(matrix[i]);
			}
			jsonObj.put("matrix", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * Joins the name with the constant name: name Garage and type FosCam give Garage-FosCam, not
	 * the type's value string.
	 */
	@Override
	public String toString() {
		return this.name + "-" + this.cameraType.name();
	}

}
