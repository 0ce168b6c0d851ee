/*
 * Shows every camera type in a searchable list and returns the one the user taps. The caller may
 * pass the current choice as a "position" extra, which puts a check icon on that row. Tapping a
 * row sends back the chosen type's ordinal under the same key with RESULT_OK and finishes. Typing
 * runs CameraTypeFilter over the full list, and its results replace cameraTypes, the list that the
 * adapter and the click handler index into. The title hides while the search view is open.
 */
package com.cybevel.ipcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.cybevel.ipcamera.domain.CameraProxyFactory.CameraType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchCameraTypes extends UsageTrackingActivity implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView titleView;
    private SearchView searchView;
    private ListView camList;
    private CameraTypeAdapter adapter;
    private Drawable checkIcon;
    /**
     * Starts as all enum values in declaration order, so indexes here equal ordinals until a
     * filter narrows the list.
     */
    private List<CameraType> cameraTypes = Arrays.asList(CameraType.values());
    /**
     * An index into the list as it was shown when set; -1 means no row is checked.
     */
    private int selectedPosition = -1;
    private CameraType selectedType = null;

    @Override
    public boolean onClose() {
        titleView.setVisibility(View.VISIBLE);
        // Returning false lets the search view perform its default close behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filtering runs asynchronously; the list changes when publishResults runs.
        adapter.getFilter().filter(query);
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.searchView:
            titleView.setVisibility(View.GONE);
            break;

        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setContentView(R.layout.search_camera_types);
        titleView = (TextView) findViewById(R.id.title);
        searchView = (SearchView) findViewById(R.id.searchView);
        camList = (ListView) findViewById(R.id.cam_list);

        adapter = new CameraTypeAdapter(this, cameraTypes);
        camList.setAdapter(adapter);
        if (intent != null) {
            // Read before any filtering, so the index maps straight to the enum constant;
            // setSelection scrolls that row into view.
            selectedPosition = intent.getIntExtra("position", -1);
            if (selectedPosition >= 0) {
                selectedType = cameraTypes.get(selectedPosition);
                camList.setSelection(selectedType.ordinal());
            }
        }

        camList.setOnItemClickListener(this);

        Drawable icon = getResources().getDrawable(R.drawable.right_check);
        // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set here to
        // its minimum size; without them the check would not appear.
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        checkIcon = icon;

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSearchClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        DebugLog.debug("position:" + pos);
        // pos indexes the current, possibly filtered list. The ordinal is returned, so the caller
        // gets the enum position regardless of filtering.
        selectedPosition = pos;
        CameraType type = cameraTypes.get(selectedPosition);
        selectedType = type;
        adapter.notifyDataSetChanged();
        Intent intent = new Intent();
        intent.putExtra("position", type.ordinal());
        setResult(RESULT_OK, intent);
        finish();
    }

    class CameraTypeAdapter extends BaseAdapter implements Filterable {

        Context context;
        private CameraTypeFilter filter;

        // unfiltered camera types
        private List<CameraType> items;

        /**
         * items is kept unfiltered and is what CameraTypeFilter searches, so each query covers the
         * whole set rather than the previous result.
         */
        public CameraTypeAdapter(Context context, List<CameraType> items) {
            this.context = context;
            this.items = items;
        }

        /**
         * Count and items come from the outer cameraTypes, which publishResults swaps, not from
         * items.
         */
        @Override
        public int getCount() {
            return cameraTypes.size();
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new CameraTypeFilter();
            }
            return filter;
        }

        @Override
        public Object getItem(int position) {
            return cameraTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                // The row layout's root is a TextView, which the cast below depends on.
                itemView = inflater.inflate(android.R.layout.simple_list_item_1, null);
            } else {
                itemView = convertView;
            }
            TextView typeName = (TextView) itemView;

            typeName.setText(getItem(position).toString());

            if (selectedPosition >= 0) {
                // Only the row whose position equals selectedPosition gets the icon. Every other
                // row clears it, since a recycled view may still carry one.
                typeName.setCompoundDrawables(null, null, position == selectedPosition ? checkIcon : null, null);
            } else {
                typeName.setCompoundDrawables(null, null, null, null);
            }
            return itemView;
        }

        private class CameraTypeFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null or empty query restores the full list.
                if ((constraint == null) || (constraint.length() <= 0)) {

                    results.count = items.size();
                    results.values = items;

                } else {

                    // We perform filtering operation
                    List<CameraType> foundItems = new ArrayList<CameraType>();
                    for (int i = 0; i < items.size(); i++) {

                        String camType = items.get(i).toString();
                        String query = constraint.toString();

                        // Both sides are upper-cased, which makes this a case-insensitive
                        // substring test: a query "cam" matches a name "FooCam" because "FOOCAM"
                        // contains "CAM".
                        String source = camType.toUpperCase();
                        String target = query.toUpperCase();
                        boolean isFound = source.contains(target);
                        DebugLog.debug("source: " + source + " contains: " + target + " :" + isFound);

                        if (isFound)
                            foundItems.add(items.get(i));
                    }
                    results.count = foundItems.size();
                    results.values = foundItems;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, final FilterResults results) {
                // Swapping cameraTypes here, on the UI thread, changes what getCount, getItem and
                // onItemClick see.
                cameraTypes = (List<CameraType>) results.values;
                adapter.notifyDataSetChanged();
            }
        }
    }
}
