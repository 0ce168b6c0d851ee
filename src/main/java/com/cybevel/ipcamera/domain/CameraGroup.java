/*
 * Keeps named groups of camera ids as one JSON array string under the camera_group key, in the
 * same SharedPreferences file that CameraConfig uses. Loading parses each group with fromJSON, and
 * every change writes the whole list back through saveGroups, where toJSONObject gives a UUID to
 * any group without an id. A group refers to cameras only by their id strings, so a camera id
 * stays in each group until removeCamera takes it out.
 */
package com.cybevel.ipcamera.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraGroup implements Serializable {

	private static final long serialVersionUID = 3187723882377360587L;

	private static final String PREFS_KEY = "camera_group";

	/**
	 * A missing cameraIds array leaves the list empty; a missing id or name becomes an empty
	 * string.
	 */
	private static CameraGroup fromJSON(JSONObject jsonObject) {
		CameraGroup group = new CameraGroup();
		group.id = jsonObject.optString("id");
		group.name = jsonObject.optString("name");
		JSONArray array = jsonObject.optJSONArray("cameraIds");
		for (int i = 0; array != null && i < array.length(); i++) {
			group.cameraIds.add(array.optString(i));
		}
		return group;
	}

	/**
	 * Unlike CameraConfig.loadSavedCameras, it skips parsing when nothing is stored and returns an
	 * empty list. A group found without an id triggers one save, which also gives the loaded
	 * objects their ids.
	 */
	public static List<CameraGroup> loadSavedGroups(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(CameraConfig.class.getCanonicalName(),
				Context.MODE_PRIVATE);

		String json = prefs.getString(PREFS_KEY, null);
		List<CameraGroup> groups = new ArrayList<CameraGroup>();
		boolean needSave = false;
		try {
			if (!TextUtils.isEmpty(json)) {
				JSONArray jsonArr = new JSONArray(json);
				for (int i = 0; i < jsonArr.length(); i++) {
					CameraGroup group = fromJSON(jsonArr.getJSONObject(i));
					groups.add(group);
					if (!needSave && TextUtils.isEmpty(group.id)) {
						needSave = true;
					}
				}
				if (needSave) {
					saveGroups(context, groups);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return groups;
	}

	/**
	 * Takes the first occurrence of the id out of each group's list, then saves the passed list,
	 * replacing whatever is stored, so the groups should be the full list from loadSavedGroups.
	 */
	public static void removeCamera(Context context, String id, List<CameraGroup> groups) {
		for (CameraGroup group : groups) {
			group.cameraIds.remove(id);
		}
		saveGroups(context, groups);
	}

	/**
	 * Uses commit, so the write finishes before the method returns, unlike the version-dependent
	 * apply in CameraConfig.
	 */
	public static void saveGroups(Context context, List<CameraGroup> groups) {
		SharedPreferences prefs = context.getSharedPreferences(CameraConfig.class.getCanonicalName(),
				Context.MODE_PRIVATE);
		JSONArray array = new JSONArray();
		for (CameraGroup group : groups) {
			array.put(group.toJSONObject());
		}
		prefs.edit().putString(PREFS_KEY, array.toString()).commit();
	}

	/**
	 * An existing group keeps its position, and after the update it shares newGroup's cameraIds
	 * list rather than a copy. An unmatched group is appended and receives an id on save.
	 */
	public static void updateGroup(Context context, CameraGroup newGroup) {
		List<CameraGroup> groups = loadSavedGroups(context);
		boolean replaced = false;
		for (CameraGroup group : groups) {
			if (group.id.equals(newGroup.id)) {
				group.name = newGroup.name;
				group.cameraIds = newGroup.cameraIds;
				replaced = true;
				break;
			}
		}
		if (!replaced) {
			groups.add(newGroup);
		}
		saveGroups(context, groups);
	}

	/**
	 * Ids of member cameras in insertion order; updateGroup can leave this list shared with the
	 * group object passed to it.
	 */
	public ArrayList<String> cameraIds = new ArrayList<String>();

	public String id;

	public String name;

	public CameraGroup() {
	}

	/**
	 * Sets an id on this group when it lacks one, so serializing also changes the object.
	 */
	private JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		try {
			if (TextUtils.isEmpty(this.id)) {
				this.id = UUID.randomUUID().toString();
			}
			jsonObj.put("id", this.id);
			jsonObj.put("name", name);
			JSONArray array = new JSONArray();
			for (String cameraId : this.cameraIds) {
				array.put(cameraId);
			}
			jsonObj.put("cameraIds", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

}
