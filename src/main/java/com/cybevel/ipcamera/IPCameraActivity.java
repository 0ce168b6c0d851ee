/*
 * Shows the saved cameras and camera groups in a grid and lets the user add, edit, remove, share,
 * import and export them, and open a camera's live view. onResume calls loadSavedData, which reads
 * cameras and groups on a background thread and swaps them in on the UI thread; GridAdapter then
 * lists cameras first and groups after them, or only groups when showingGroups is set. AddCamera
 * and AddGroup are started with request codes 1 and 2, and onActivityResult saves what they
 * return; the next onResume reloads the grid. Tapping a camera stores it in pendingCamera; without
 * the no-ads purchase the user first chooses between a rewarded video and opening it directly, and
 * the ad callbacks or openPendingCamera start MjpegSample. The activity is registered on EventBus
 * only between onResume and onPause, which is when billing events reach it.
 */
package com.cybevel.ipcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.otto.Subscribe;
import com.cybevel.ipcamera.audio.AudioPlayer;
import com.cybevel.ipcamera.audio.AudioRecorder;
import com.cybevel.ipcamera.image.ImageLoader;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.CameraGroup;
import com.cybevel.ipcamera.ui.AppUtils;
import com.cybevel.ipcamera.ui.Base64Util;
import com.cybevel.ipcamera.ui.EventBus;
import com.cybevel.ipcamera.ui.MenuDialog;
import com.cybevel.ipcamera.ui.StubMenuItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Besides the activity lifecycle, this class is the listener for grid taps, grid long presses,
 * rewarded video ad events, finished image loads and MenuDialog selections.
 */
public class IPCameraActivity extends UsageTrackingActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, RewardedVideoAdListener, ImageLoader.ImageLoadListener, MenuDialog.MenuItemListener {

    private final String testAdUnitId = "ca-app-pub-3940256099942544/5224354917";
    /**
     * Ad unit that loadRewardedAd requests a rewarded video for.
     */
    private final String adUnitId = "ca-app-pub-0000000000000000/0000000000";

    private RewardedVideoAd rewardedAd;

    /**
     * Both lists are replaced as whole objects by loadSavedData rather than changed in place, and
     * GridAdapter reads them on every call.
     */
    List<CameraConfig> cameras = new ArrayList<CameraConfig>();
    List<CameraGroup> groups = new ArrayList<CameraGroup>();
    GridAdapter gridAdapter;
    ImageLoader imageLoader;
    GridView gridView;

    View adView;
    /**
     * Camera the user tapped, waiting until they choose to watch the video or skip it; it is cast
     * back to CameraConfig when the viewer is started and is cleared only by openPendingCamera.
     */
    Object pendingCamera;
    AudioPlayer audioPlayer;
    AudioRecorder audioRecorder;
    /**
     * Switched by menu ids 101 and 102: false lists cameras followed by groups, true lists only
     * groups.
     */
    boolean showingGroups = false;
    /**
     * Set while an import link or file waits for confirmation, so that an empty camera list does
     * not open AddCamera on top of the dialog; it is set back to false only after a successful
     * import.
     */
    boolean importing = false;
    /**
     * Set in onRewarded and read and reset in onRewardedVideoAdClosed, which decides whether the
     * viewer gets the trial extras.
     */
    private boolean rewardGranted = false;
    private ViewGroup progressLayout;
    /**
     * Lets only one loadSavedData thread read storage at a time, for example when onResume and a
     * finished import both start a reload.
     */
    private Object loadLock = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.log("onCreate");

        new CrashReportHandler(this);

        // A launch URI means the user opened an import link or a .camera file; it is taken off the
        // intent after it is read, and importing is set before onResume's load runs.
        final Uri data = getIntent().getData();
        if (data != null) {
            getIntent().setData(null);
            importing = true;
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.import_confirm)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The import starts only after the user confirms; cancelling
                                // leaves importing true.
                                importCameras(data);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception e) {

            }
        }

        // The image loader must exist before initLayout, because the adapter that initLayout
        // attaches calls imageLoader in getView.
        imageLoader = ImageLoader.get(getApplicationContext());
        imageLoader.setListener(this);
        initLayout();
        DebugLog.log("onCreate end");
    }

    /**
     * Accepts two sources: the link that exportCameras puts in the email body, and a .camera file
     * such as the one it attaches. Either way the text must be a JSON array of cameras, and the
     * array is saved as a whole.
     */
    private void importCameras(Uri data) {
        // The lowercased URI text is used only for the file-extension check.
        String filename = data.toString().toLowerCase();
        DebugLog.log("import filename:" + filename);
        // The link form has an http scheme, the host camimport.example and the payload as its last
        // path segment.
        if (data != null && "http".equalsIgnoreCase(data.getScheme()) && "camimport.example".equalsIgnoreCase(data.getHost())) {

            try {
                Log.d("IPCAMControl", data.getLastPathSegment());
                // Undoes exportCameras: Base64 decode first, then decompress back to the JSON
                // text.
                byte[] decoded = Base64Util.decode(data.getLastPathSegment());
                String str = AppUtils.decompress(decoded);
                // Text shorter than ten characters counts as nothing to import, so the method
                // returns quietly.
                if (TextUtils.isEmpty(str) || str.length() < 10)
                    return;

                JSONArray array = new JSONArray(str);
                // Each entry is parsed only to check it, and the result is thrown away; any entry
                // that throws stops the import before anything is saved.
                for (int i = 0; i < array.length(); i++) {

                    CameraConfig.fromJSON(array.getJSONObject(i));
                }
                // The checked text is stored unchanged, and loadSavedData then brings the grid up
                // to date.
                CameraConfig.saveCameraFromString(getBaseContext(), str);

                loadSavedData();
                importing = false;
            } catch (Exception e) {
                // silent ignore
            }
        } else if (filename.endsWith(".camera")) {

            try {
                ContentResolver resolver = getBaseContext().getContentResolver();
                InputStream is = resolver.openInputStream(data);
                if (is != null) {
                    StringBuffer buffer = new StringBuffer();
                    BufferedReader bIn = new BufferedReader(new InputStreamReader(is));
                    if (is != null) {
                        String l;
                        while ((l = bIn.readLine()) != null) {
                            // Line breaks are rebuilt as CRLF; the JSON parser skips that
                            // whitespace.
                            buffer.append(l + "\r\n");
                        }
                    }
                    is.close();
                    String str = buffer.toString();
                    if (TextUtils.isEmpty(str) || str.length() < 10)
                        return;

                    JSONArray array = new JSONArray(str);
                    for (int i = 0; i < array.length(); i++) {

                        CameraConfig.fromJSON(array.getJSONObject(i));
                    }
                    CameraConfig.saveCameraFromString(getBaseContext(), str);
                    loadSavedData();
                    importing = false;
                }
            } catch (Exception e) {
                Toast.makeText(this, "Cannot import camera file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * position is the adapter position, so in the mixed view the cameras come before it.
     */
    private void showGroupMenu(final CameraGroup group, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.group_edit_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // The group is dropped from the in-memory list, the grid is redrawn and the
                    // remaining groups are saved straight away.
                    case 0: // remove
                        IPCamApp.getTracker().send(new HitBuilders.EventBuilder("LongClick", "RemoveGroup").build());
                        groups.remove(group);
                        gridAdapter.notifyDataSetChanged();
                        CameraGroup.saveGroups(getBaseContext(), groups);
                        break;
                    case 1: // edit
                        IPCamApp.getTracker().send(new HitBuilders.EventBuilder("LongClick", "EditGroup").build());
                        Intent intent = new Intent(getBaseContext(), AddGroup.class);
                        intent.putExtra("group", group);
                        // Turns the grid position into a group index in the mixed view: with 3
                        // cameras, the item at position 4 becomes group 1.
                        intent.putExtra("position", position - cameras.size());
                        startActivityForResult(intent, 2);
                        break;
                    case 2: // view
                        // The menu's view action opens MultiViewActivity, while a plain tap on a
                        // group opens MultiViewActivity2.
                        intent = new Intent(getBaseContext(), MultiViewActivity.class);
                        intent.putExtra("group", group);
                        startActivity(intent);
                        break;
                }
            }
        }).setNegativeButton(R.string.cancel, null).setTitle(group.name);
        builder.show();
    }

    /**
     * Storage is read off the UI thread; only the assignment of the lists and the grid refresh are
     * posted back to it.
     */
    private void loadSavedData() {
        new Thread() {
            public void run() {
                synchronized (loadLock) {
                    final List<CameraConfig> loadedCameras = CameraConfig.loadSavedCameras(getApplicationContext());
                    // With no saved cameras, and no import waiting for confirmation, the user is
                    // sent straight to AddCamera under request code 1.
                    if (loadedCameras.size() == 0 && !importing) {
                        startActivityForResult(new Intent(IPCameraActivity.this, AddCamera.class), 1);
                    }
                    final List<CameraGroup> loadedGroups = CameraGroup.loadSavedGroups(getApplicationContext());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The lists are swapped on the UI thread, so the adapter never sees
                            // them change while the grid is being laid out.
                            cameras = loadedCameras;
                            groups = loadedGroups;
                            gridAdapter.notifyDataSetChanged();
                            updateAddGroupButton();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * The cases follow the order of the camera_edit_menu array: remove, edit, refresh, share, home
     * screen icon, clone.
     */
    void showCameraMenu(final CameraConfig camera, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.camera_edit_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // remove
                        // Removal updates three things in order: the list, the group membership of
                        // this camera id, and the saved camera list.
                        cameras.remove(camera);
                        IPCamApp.getTracker().send(new HitBuilders.EventBuilder("LongClick", "RemoveCamera").setLabel(camera.cameraType.name()).setValue(1l).build());
                        CameraGroup.removeCamera(getBaseContext(), camera.id, groups);
                        CameraConfig.saveCameras(getBaseContext(), cameras);
                        gridAdapter.notifyDataSetChanged();
                        updateAddGroupButton();
                        // Removing the last camera opens AddCamera again; if that is cancelled
                        // while nothing is saved, onActivityResult finishes the activity.
                        if (cameras.size() == 0)
                            startActivityForResult(new Intent(getBaseContext(), AddCamera.class), 1);
                        break;
                    case 1: // edit
                        Intent intent = new Intent(getBaseContext(), AddCamera.class);
                        intent.putExtra("camera", camera);
                        intent.putExtra("position", position);
                        startActivityForResult(intent, 1);
                        IPCamApp.getTracker().send(new HitBuilders.EventBuilder("LongClick", "EditCamera").setLabel(camera.cameraType.name()).setValue(0l).build());
                        break;
                    case 2: // refresh
                        // Reloads at 200 by 200, the same size getView asks for, and redraws the
                        // grid.
                        imageLoader.reload(camera, 200, 200);
                        gridAdapter.notifyDataSetChanged();
                        IPCamApp.getTracker().send(new HitBuilders.EventBuilder("LongClick", "RefreshCamera").setLabel(camera.cameraType.name()).setValue(1l).build());
                        break;

                    case 3: // share
                        // The share link is the camera's JSON run through the app's string codec,
                        // then Base64, then placed after the share host; the menu dialog is
                        // dismissed before the share sheet opens.
                        String str = AppUtils.createStringCodec(IPCameraActivity.this, getPackageName())
                                .encode(camera.toJSONObject().toString(), "CameraConfig");
                        byte[] bytes = str.getBytes();

                        str = Base64Util.encode(bytes, false);
                        str = "http://share.example/" + str;
                        dialog.dismiss();
                        AppUtils.shareCameraAccess(IPCameraActivity.this, str);
                        IPCamApp.getTracker().send(new HitBuilders.EventBuilder("LongClick", "Share Camera").setLabel(camera.cameraType.name()).setValue(0l).build());
                        break;
                    case 4: // add homescreen icon
                        AppUtils.addHomeScreenShortcut(IPCameraActivity.this.getBaseContext(), camera);
                        break;
                    case 5: // clone camera
                        intent = new Intent(getBaseContext(), AddCamera.class);
                        // The clone is sent without a position, so onActivityResult reads position
                        // -1 and records it as an add.
                        intent.putExtra("camera", camera.clone());
                        startActivityForResult(intent, 1);
                        break;
                }
            }
        }).setNegativeButton(R.string.cancel, null).setTitle(camera.name + " - " + camera.cameraType.toString());
        builder.show();
    }

    /**
     * Any finished image load redraws the whole grid, so cells pick up newly loaded thumbnails.
     */
    @Override
    public void onImageLoaded(long token, CameraConfig camera, Drawable drawable) {
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Item ids: 1 add camera, 3 multi view (shown only with two or more cameras), 4 rate, 2 remove
     * ads (only without the purchase), 5 export.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(0, 1, 0, R.string.add_camera).setIcon(R.drawable.ic_menu_add);
        if (cameras.size() > 1) {
            menu.add(0, 3, 0, R.string.multi_view).setIcon(R.drawable.ic_menu_slideshow);
        }
        if (isRatingDue()) {
            menu.add(0, 4, 0, R.string.rate_app);
        }
        if (!AppUtils.hasNoAdsProduct(getBaseContext())) {
            menu.add(0, 2, 0, R.string.remove_ad);
        }
        menu.add(0, 5, 0, R.string.export_camera);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles items from the options menu and the MenuDialog stub items; ids 9, 101 and 102 come
     * only from the stubs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                startActivityForResult(new Intent(this, AddCamera.class), 1);
                break;
            case 2:
                showRemoveAdDialog();
                break;
            case 3:
                // The multi-view item creates a group through addGroup, so the free-tier group
                // limit applies here too.
                addGroup();
                break;
            case 4: // rating
                openRatingPage();
                IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Menu", "Click").setLabel("Rate App").setValue(1l).build());
                break;
            // Returns to the mixed camera-and-group list and sets the title to match; nothing
            // happens if that list is already shown.
            case 101:
                if (showingGroups) {
                    showingGroups = false;
                    gridAdapter.notifyDataSetChanged();
                    ((TextView) findViewById(R.id.title_sel)).setText(R.string.my_cameras);
                }
                break;

            case 102:
                if (!showingGroups) {
                    showingGroups = true;
                    gridAdapter.notifyDataSetChanged();
                    ((TextView) findViewById(R.id.title_sel)).setText(R.string.my_groups);
                }
                break;

            case 5:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.export_confirm)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                exportCameras();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

                break;
            case 9:
                // The About screen uses request code 99, and on RESULT_OK the layout is rebuilt.
                startActivityForResult(new Intent(this, AboutScreen.class), 99);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    void updateAddGroupButton() {
        // Groups are offered only when there are at least two cameras to put in one.
        findViewById(R.id.action_add_group).setVisibility(cameras.size() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * The banner is created at most once and then only shown or hidden, so a purchase made during
     * the session hides the existing view.
     */
    public void updateAdVisibility() {
        DebugLog.log("ipcamera toggle ad");
        if (AppUtils.hasNoAdsProduct(getBaseContext())) {
            if (adView != null)
                adView.setVisibility(View.GONE);

        } else {
            if (adView == null) {
                FrameLayout holder = (FrameLayout) findViewById(R.id.holder);
                adView = AppUtils.loadAdBanner(this, holder);
            }
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilt every time the menu opens, so the camera count and purchase state are current each
     * time.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(0, 1, 0, R.string.add_camera).setIcon(R.drawable.ic_menu_add);
        if (cameras.size() > 1) {
            menu.add(0, 3, 0, R.string.multi_view).setIcon(R.drawable.ic_menu_slideshow);
        }
        if (isRatingDue()) {
            menu.add(0, 4, 0, R.string.rate_app);
        }
        if (!AppUtils.hasNoAdsProduct(getBaseContext())) {
            menu.add(0, 2, 0, R.string.remove_ad);
        }
        menu.add(0, 5, 0, R.string.export_camera);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        // MenuDialog selections go through the same switch as the options menu.
        return onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every request code: any cancelled result while no camera is saved closes the
        // app, for example backing out of the first AddCamera.
        if (resultCode == RESULT_CANCELED && !CameraConfig.hasSavedCameras(getBaseContext())) {
            finish();
        }

        // Request code 10001 is passed on to BillingManager.
        if (requestCode == 10001) {
            BillingManager.getInstance().handleActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            CameraConfig camera = (CameraConfig) data.getSerializableExtra("camera");
            // A position of -1 marks a new camera; any other value marks an edit, and only the
            // analytics event differs.
            int position = data.getIntExtra("position", -1);
            // A camera without an id gets a random UUID before it is saved.
            if (TextUtils.isEmpty(camera.id))
                camera.id = UUID.randomUUID().toString();
            if (position == -1) {
                // add
                IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Edit", "AddCamera").setLabel(camera.cameraType.name()).build());
            } else {
                // edit
                IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Edit", "EditCamera").setLabel(camera.cameraType.name()).build());
            }
            Log.d("IPCAM", camera.toJSONObject().toString());
            // Only storage is changed here; the grid picks up the change when onResume reloads
            // after this result.
            CameraConfig.updateCamera(getBaseContext(), camera);

        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            CameraGroup group  = (CameraGroup) data.getSerializableExtra("group");
            int position = data.getIntExtra("position", -1);
            // Groups get an id the same way, and the event value is the number of cameras in the
            // group.
            if (TextUtils.isEmpty(group.id))
                group.id = UUID.randomUUID().toString();
            if (position == -1) {
                // add
                IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Edit", "AddCamera").setValue(group.cameraIds.size()).build());
            } else {
                // edit
                IPCamApp.getTracker().send(new HitBuilders.EventBuilder("Edit", "EditGroup").setValue(group.cameraIds.size()).build());
            }

            CameraGroup.updateGroup(getBaseContext(), group);

        } else if (requestCode == 99 && resultCode == RESULT_OK) {// about screen
            initLayout();
        }
    }

    /**
     * Called from onCreate and again when the About screen returns OK. Each call replaces the
     * content view, gets a rewarded ad instance and attaches a new GridAdapter.
     */
    public void initLayout() {
        DebugLog.log("init");
        setContentView(R.layout.main);
        progressLayout = (ViewGroup) findViewById(R.id.progressLayout);


        DebugLog.log("init ad");
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);

        DebugLog.log("init content");

        // The banner is loaded here only without the no-ads purchase; otherwise updateAdVisibility
        // creates it later if needed.
        if(!AppUtils.hasNoAdsProduct(getBaseContext())){
            FrameLayout holder = (FrameLayout) findViewById(R.id.holder);
            adView = AppUtils.loadAdBanner(this, holder);
        }
        DebugLog.log("init ad");

        gridView = (GridView) findViewById(R.id.main_grid);
        gridView.setAdapter(gridAdapter = new GridAdapter());
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);


        DebugLog.log("init end");
    }

    /**
     * Click handler for the toolbar buttons and the options button in each grid cell.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_add_group:
                addGroup();
                break;

            case R.id.action_add:
                startActivityForResult(new Intent(this, AddCamera.class), 1);
                break;

            // Builds the overflow menu from stub items with the same ids as the options menu, so
            // onMenuItemSelected can handle them.
            case R.id.action_menu:
                List<MenuItem> menu = new ArrayList<MenuItem>();
                if(isRatingDue()){
                    menu.add(new StubMenuItem(getResources(), 0, 4, 0, R.string.rate_app));
                }
                if(!AppUtils.hasNoAdsProduct(getBaseContext())) {
                    menu.add(new StubMenuItem(getResources(), 0, 2, 0, R.string.remove_ad));
                }
                menu.add(new StubMenuItem(getResources(), 0, 9, 0, R.string.about));
                menu.add(new StubMenuItem(getResources(), 0, 5, 0, R.string.export_camera));
                MenuDialog.show(this, menu, v.getBottom(), -1);
                break;
            // The groups view is offered only when at least one group exists.
            case R.id.title_sel:
                menu = new ArrayList<MenuItem>();
                menu.add(new StubMenuItem(getResources(), 0, 101, 0, R.string.my_cameras));
                if (groups.size() > 0) {
                    menu.add(new StubMenuItem(getResources(), 0, 102, 0, R.string.my_groups));
                }
                MenuDialog.show(this, menu, v.getBottom(), v.getLeft());
                break;
            case R.id.grid_item_opts:

                // getView stores the adapter position in the options button's tag, and getItem
                // turns it back into a camera or group.
                int pos = (Integer) v.getTag();
                Object sel = gridAdapter.getItem(pos);
                if (sel instanceof CameraConfig) {
                    showCameraMenu((CameraConfig) sel, pos);
                } else if (sel instanceof CameraGroup)
                    showGroupMenu((CameraGroup) sel, pos);
                break;
        }
    }

    /**
     * After the user confirms, starts the purchase of the no-ads product; the result comes back
     * through request code 10001 and the billing events.
     */
    private void showRemoveAdDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Activity act = this;
        builder.setMessage(R.string.remove_ad_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BillingManager.getInstance().purchase(act, "com.cybevel.ipcamera.product.noad");
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Exports in two forms: a link in the email body holding the compressed, Base64-encoded camera
     * list that importCameras reads, and the raw JSON saved as a .camera file and attached.
     */
    private void exportCameras() {
        // The recipient is left empty for the user to fill in.
        String email = "";
        String subject = getResources().getString(R.string.backup_email_title);
        String message = getResources().getString(R.string.backup_email_message);
        String cam = CameraConfig.getCamerasInString(getBaseContext());

        try {
            byte[] bytes = AppUtils.compress(cam);
            String encoded = Base64Util.encode(bytes, false);
            // If compression fails, the message is sent without the import link.
            message += "\n\nhttp://camimport.example/" + encoded;
        } catch (IOException e) {
            e.printStackTrace();
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        File file = new File(getExternalCacheDir(), "IpCamController.camera");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(cam.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Cannot creating camera file", Toast.LENGTH_SHORT).show();
        }

        // The file is attached, and the chooser shown, only if it was written and can be read.
        if (file.exists() && file.canRead()) {
            Uri uri = Uri.parse("file://" + file.getAbsolutePath());
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.export_camera_using)));
        } else {
            Toast.makeText(this, "Problem creating camera file", Toast.LENGTH_SHORT).show();
        }
    }

    public void addGroup() {
        // Without the no-ads purchase only one group may exist; trying to add a second offers the
        // purchase instead.
        if (groups.size() > 0 && !AppUtils.hasNoAdsProduct(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.group_limit)
                    .setPositiveButton(R.string.remove_ad, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showRemoveAdDialog();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            builder.show();
        } else
            startActivityForResult(new Intent(this, AddGroup.class), 2);
    }


    @Override
    protected void onStart() {
        DebugLog.log("onStart");
        super.onStart();
        DebugLog.log("onStart end");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Stops any camera audio this screen started and unregisters from the bus, which pairs with
     * the register call in onResume.
     */
    @Override
    protected void onPause() {
        rewardedAd.pause(this);
        super.onPause();
        if (audioRecorder != null) {
            audioRecorder.stopRecording();
            audioRecorder = null;
        }

        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer = null;
        }

        EventBus.bus.unregister(this);
    }

    @Override
    protected void onDestroy() {
        rewardedAd.destroy(this);
        super.onDestroy();
        // The image loader is shut down only once the activity is being destroyed.
        imageLoader.shutdown();
    }

    @Override
    protected void onResume() {
        DebugLog.log("onResume");
        // Registered first, so billing events posted during the rest of onResume reach this
        // activity.
        EventBus.bus.register(this);

        // Returning to the list stops any background camera audio.
        stopService(new Intent(IPCameraActivity.this, CameraAudioService.class));

        loadSavedData();
        updateAdVisibility();

        rewardedAd.resume(this);

        // This uses the lists as they stand; loadSavedData calls it again once the new data is in
        // place.
        updateAddGroupButton();
        super.onResume();
        DebugLog.log("onResume end");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        // Taps that come too soon after the previous one are ignored.
        if (AppUtils.isRapidClick())
            return;

        // getView tags each cell with its camera or group, and that decides the branch.
        Object tag = view.getTag();
        if (tag instanceof CameraConfig) {
            pendingCamera = tag;
            // Users with the purchase go straight to the viewer; others choose between watching a
            // video ad and opening the camera without it.
            if(AppUtils.hasNoAdsProduct(getBaseContext())){
                openPendingCamera();
            }else {
                showWatchVideoDialog();
            }
        } else if (tag instanceof CameraGroup) {
            CameraGroup group = (CameraGroup) tag;
            Intent intent = null;
            // A group with no cameras opens for editing instead of an empty multi view.
            if (group.cameraIds.size() == 0) {
                intent = new Intent(getBaseContext(), AddGroup.class);
                intent.putExtra("group", group);
                intent.putExtra("position", pos - cameras.size());
                startActivityForResult(intent, 2);
            } else {
                intent = new Intent(this, MultiViewActivity2.class);
                intent.putExtra("group", (CameraGroup) tag);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {
        boolean handled = false;
        Object tag = view.getTag();
        // Returns true only for tagged cells, so the press is used up only when a menu is shown.
        if (tag instanceof CameraConfig) {
            showCameraMenu((CameraConfig) tag, pos);
            handled = true;
        } else if (tag instanceof CameraGroup) {
            showGroupMenu((CameraGroup) tag, pos);
            handled = true;
        }
        return handled;
    }


    /**
     * Otto calls this only while the activity is registered, between onResume and onPause.
     */
    @Subscribe
    public void onIAPChange(BillingManager.StatusChangedEvent evt) {
        updateAdVisibility();
    }


    @Subscribe
    public void onIAPAlert(BillingManager.ErrorEvent evt) {
        new AlertDialog.Builder(this)
                .setMessage(evt.message)
                .setNeutralButton(R.string.ok, null)
                .show();
    }


    // the model
    class GridAdapter extends BaseAdapter {

        /**
         * Mixed view: 3 cameras and 2 groups give 5 cells; groups view: 2 cells.
         */
        @Override
        public int getCount() {
            int count = groups.size();
            if (!showingGroups) {
                count += cameras.size();
            }
            return count;
        }

        @Override
        public Object getItem(int i) {

            // In the mixed view with 3 cameras, position 3 maps to groups.get(0) and position 4 to
            // groups.get(1).
            return showingGroups ? groups.get(i) : (i < cameras.size() ? cameras.get(i) : groups.get(i - cameras.size()));
        }

        @Override
        public long getItemId(int i) {
            // Every item returns id 0; items are found through getItem and the view tags, not by
            // id.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled cells are reused, so every field set below is set on each call.
            if (view == null) {
                view = LayoutInflater.from(getBaseContext()).inflate(R.layout.grid_item, null);
            }
            TextView title = (TextView) view.findViewById(R.id.grid_title);
            ImageView icon = (ImageView) view.findViewById(R.id.grid_icon);
            if (!showingGroups && i < cameras.size()) {
                icon.setImageResource(R.drawable.web_camera);
                // The cache tag is reset before display, because a recycled view still carries the
                // tag it had for an earlier position.
                icon.setTag(R.id.image_cache_id, null);
                try {
                    imageLoader.display(icon, imageLoader.getPlaceholder(), cameras.get(i), 200, 200);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                title.setText(cameras.get(i).name);
                view.setTag(cameras.get(i));
            } else {
                icon.setImageResource(R.drawable.web_cameras);
                CameraGroup g = (CameraGroup) getItem(i);
                title.setText(g.name);
                view.setTag(g);
            }
            // The options button records this cell's position for onClick.
            view.findViewById(R.id.grid_item_opts).setTag(i);
            return view;
        }
    }

    /**
     * The ad is shown as soon as it loads, and the spinner shown when the load started is hidden.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        hideProgress();
        if (rewardedAd.isLoaded()) {
            rewardedAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    /**
     * Closing the ad opens the pending camera. The trial extras, including the session id as a
     * nonce, are added only when a reward was granted, and the flag is reset so the next view
     * without a reward does not get them.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        if(pendingCamera != null){
            Intent intent = new Intent(getApplicationContext(), MjpegSample.class);
            intent.putExtra("camera", (CameraConfig)pendingCamera);
            if(rewardGranted){
                intent.putExtra("freeTrial", true);
                IPCamApp app = (IPCamApp)getApplication();
                intent.putExtra("trialNonce", IPCamApp.getSessionId());
                rewardGranted = false;
            }
            startActivity(intent);
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // A reward counts only with an amount of at least 1.
        if(rewardItem.getAmount() >= 1){
            Log.d("got reward:", rewardItem.getType());
            rewardedAd.show();
            rewardGranted = true;
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        hideProgress();
    }

    /**
     * On failure the user sees a message and the spinner is hidden; pendingCamera stays set.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        Toast.makeText(this, R.string.no_video_ad, Toast.LENGTH_SHORT).show();
        hideProgress();
    }

    private void showProgress(){
        if(progressLayout != null)progressLayout.setVisibility(View.VISIBLE);
    }

    private void hideProgress(){
        if(progressLayout != null)progressLayout.setVisibility(View.GONE);
    }

    /**
     * Starts the load; onRewardedVideoAdLoaded shows the ad when it is ready.
     */
    private void loadRewardedAd() {
        rewardedAd.loadAd(adUnitId, new AdRequest.Builder().build());
    }

    void showWatchVideoDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed, so the user has to pick either option 0 (watch the
        // video) or option 1 (open without it).
        builder.setCancelable(false).setItems(R.array.watch_video_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case 0:
                        loadRewardedAd();
                        showProgress();
                        break;

                    case 1:
                        openPendingCamera();
                        break;
                }
            }
        }).setTitle(R.string.watch_video_ad_title);
        builder.show();
    }

    /**
     * Opens the viewer without trial extras and clears pendingCamera, so a second call does
     * nothing.
     */
    private void openPendingCamera() {
        if(pendingCamera != null){
            Intent intent = new Intent(getApplicationContext(), MjpegSample.class);
            intent.putExtra("camera", (CameraConfig)pendingCamera);
            startActivity(intent);
            pendingCamera = null;
        }
    }
}
