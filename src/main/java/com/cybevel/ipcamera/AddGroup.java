/*
 * Edits a camera group: every saved camera is listed with a checkbox marking membership, and the
 * list can be reordered by dragging. Membership lives in each CameraConfig's checked field, set
 * from the group's ids in onCreate and toggled by row clicks. Saving collects the checked ids in
 * the current list order and returns the group with the caller's position.
 */
package com.cybevel.ipcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cybevel.ipcamera.DragSortListView.DropListener;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.CameraGroup;

import java.util.ArrayList;
import java.util.List;

public class AddGroup extends Activity implements DropListener {
	EditText nameEdit;
	CameraListAdapter adapter;
	
	CameraGroup group;
	List<CameraConfig> cameras = new ArrayList<CameraConfig>();
	List<CameraGroup> groups = new ArrayList<CameraGroup>();
	int position;


	private void saveGroup() {
		group.name = nameEdit.getText().toString();
	    ArrayList<String> cameraIds = new ArrayList<String>();
		for (CameraConfig camera : cameras) {
	    	if (camera.checked) {
	    		cameraIds.add(camera.id);
	    	}
	    }
	    // Ids follow the on-screen order, so a drag also changes the order stored in the group.
	    group.cameraIds = cameraIds;
	    
		Intent data = new Intent();
		data.putExtra("group", group);
		data.putExtra("position", position);
		setResult(RESULT_OK, data);
		finish();
	}


	class CameraListAdapter extends BaseAdapter implements View.OnClickListener {

		public CameraListAdapter() {
		}
		@Override
		public int getCount() {
			return cameras.size();
		}

		@Override
		public Object getItem(int position) {
			return cameras.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.group_edit_item, null);
				v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			}
			
			// The whole row toggles membership; the camera is kept in the tag so onClick finds it
			// even in recycled views.
			v.setOnClickListener(this);
			TextView name = (TextView) v.findViewById(R.id.group_item_name);
			CheckBox cb = (CheckBox) v.findViewById(R.id.group_item_cb);
			CameraConfig camera = cameras.get(position);
			name.setText(camera.name);
			cb.setChecked(camera.checked);
			v.setTag(camera);
			return v;
		}

		@Override
		public void onClick(View v) {
			CameraConfig camera = (CameraConfig) v.getTag();
			camera.checked = !camera.checked;
			// Redrawing the list brings the checkbox in line with the flipped flag.
			adapter.notifyDataSetChanged();
		}
		
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_save:
			saveGroup();
			return;
		}
	}

	@Override
	public void drop(int from, int to) {
		// Moves one camera: with [A, B, C], drop(0, 2) removes A to give [B, C], then inserts it
		// at index 2 for [B, C, A].
		CameraConfig item = cameras.get(from);
		cameras.remove(item);
		cameras.add(to, item);
		adapter.notifyDataSetChanged();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cameras = CameraConfig.loadSavedCameras(this);
		groups = CameraGroup.loadSavedGroups(this);
		
		group = (CameraGroup) getIntent().getSerializableExtra("group");
		position = getIntent().getIntExtra("position", -1);
		
		setContentView(R.layout.add_group);
		nameEdit = (EditText) findViewById(R.id.group_name);
		// No group extra means a new empty group, and position then stays -1.
		if (group == null) {
			group = new CameraGroup();
		} else {
			nameEdit.setText(group.name);
		}
		for (CameraConfig camera : cameras) {
			// Each camera's checked flag is overwritten from group membership before the list is
			// shown.
			camera.checked = group.cameraIds.contains(camera.id);
		}

		DragSortListView lv = (DragSortListView) findViewById(R.id.camera_list);
		lv.setDropListener(this);
		
		adapter = new CameraListAdapter();
		lv.setAdapter(adapter);
	}
}
