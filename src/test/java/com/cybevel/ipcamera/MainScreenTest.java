/*
 * Drives the launcher screen, IPCameraActivity, under Robolectric against one CameraStandIn server
 * that all tests share. Each test first saves its own cameras and groups through CameraConfig and
 * CameraGroup, because Robolectric gives every test a fresh application. Work on other threads
 * (network, thumbnails, filtering) reaches the grid through the main looper. For that reason the
 * helpers step the looper in short slices with real sleeps in between, and tests wait for an
 * adapter count or a started intent rather than for a fixed delay. Child screens are built from
 * the intents the grid starts, and their results go back to the grid through back().
 */
package com.cybevel.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.CameraGroup;
import com.cybevel.ipcamera.domain.CameraProxyFactory.CameraType;
import com.cybevel.ipcamera.ui.AppUtils;

import camerastub.CameraStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Main-screen jobs 1-10, 28 and 29, through IPCameraActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Shared by every test: started once before the first test and stopped after the last, so
	 * tests only read its port and its request log.
	 */
	static CameraStandIn cam;

	@BeforeClass
	public static void startCamera() throws Exception {
		// The MJPEG path is the one the thumbnail test expects for the first seeded camera, which
		// is of type Axis.
		cam = new CameraStandIn(0).serveMjpeg("/axis-cgi/mjpg/video.cgi*").serveJpeg("/snap.jpg*").quiet(true).start();
	}

	@AfterClass
	public static void stopCamera() {
		cam.stop();
	}

	static Application app() {
		// CameraConfig, CameraGroup and the preference checks all save to and load from this
		// application, so what one helper writes the next one reads.
		return RuntimeEnvironment.getApplication();
	}

	static void idle(long ms) {
		// Runs main-looper tasks that fall due within ms of simulated time and moves the clock
		// forward; real threads are not advanced, which is why callers also sleep.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each round gives 100 ms of looper time and 20 ms of real time to background threads, for
		// up to 100 rounds.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			idle(100);
			Thread.sleep(20);
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Polls the same way for up to 50 rounds; getNextStartedActivity removes the intent it
	 * returns, so each call yields the next started screen, or null if none came.
	 */
	static Intent nextStarted(Activity activity) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			idle(100);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(20);
		}
		return null;
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Checks that the intent really targets the expected screen before building it, so a wrong
		// navigation fails here rather than later.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() runs the child through create, start and resume, so its views exist before the
		// test types into them.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Saves two cameras of different types on the stand-in and, if asked, a group of both. */
	static List<CameraConfig> seed(boolean group) {
		List<CameraConfig> cameras = new ArrayList<>();
		// Two types so that the grid shows two different drivers; the names become "Axis cam" and
		// "Bosch cam", which later tests look for by title.
		for (CameraType type : Arrays.asList(CameraType.Axis, CameraType.Bosch)) {
			CameraConfig c = new CameraConfig();
			c.cameraType = type;
			c.name = type.name() + " cam";
			c.host = "127.0.0.1";
			// Every camera points at the shared server, so thumbnails and viewers reach it.
			c.port = String.valueOf(cam.getPort());
			cameras.add(c);
		}
		CameraConfig.saveCameras(app(), cameras);
		if (group) {
			CameraGroup g = new CameraGroup();
			g.name = "All";
			// The group stores camera ids in this order (Axis, then Bosch); the drag test expects
			// the reverse.
			g.cameraIds.addAll(Arrays.asList(cameras.get(0).id, cameras.get(1).id));
			CameraGroup.saveGroups(app(), Arrays.asList(g));
		}
		return cameras;
	}

	static ActivityController<IPCameraActivity> launch(Intent intent, int items) throws InterruptedException {
		// The grid counts cameras and groups together, for example 3 for two cameras and one
		// group.
		ActivityController<IPCameraActivity> c = Robolectric.buildActivity(IPCameraActivity.class, intent).setup();
		// Entries appear only after posted work runs, so the launch is complete only once the
		// count matches exactly.
		waitFor(() -> c.get().gridAdapter.getCount() == items);
		return c;
	}

	static ActivityController<IPCameraActivity> launch(int items) throws InterruptedException {
		// ACTION_MAIN matches how the launcher starts the app.
		return launch(new Intent(Intent.ACTION_MAIN), items);
	}

	static View item(IPCameraActivity main, int pos) {
		// Builds a fresh row from the adapter with no recycled view, so it shows the adapter's
		// current data rather than what the GridView last drew.
		return main.gridAdapter.getView(pos, null, main.gridView);
	}

	static String title(IPCameraActivity main, int pos) {
		return ((TextView) item(main, pos).findViewById(R.id.grid_title)).getText().toString();
	}

	/** Picks the item with this title in the latest list dialog (MenuDialog or an items alert). */
	static void pick(String title) {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Items are matched by their exact shown text, so titles must match the current language.
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(title));
	}

	static void pick(int stringId) {
		pick(app().getString(stringId));
	}

	static void options(IPCameraActivity main, int pos, String title) {
		// Each row has its own options button; its dialog is the latest alert, which pick() then
		// reads.
		item(main, pos).findViewById(R.id.grid_item_opts).performClick();
		pick(title);
	}

	static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void confirm() {
		// After the positive button, 100 ms of looper time lets the work it posts take effect
		// before the next assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	/** Hands a finished child's result to the grid, which then comes back to the front. */
	static void back(ActivityController<IPCameraActivity> c, Intent request, Activity child) {
		assertTrue(child.isFinishing());
		// Pausing first and resuming after, as Android does when the child closes, makes the
		// result arrive before the grid's resume code runs.
		c.pause();
		shadowOf(c.get()).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		c.resume();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void job1_gridListsCamerasThenGroupsAndEmptyOpensAddCamera() throws Exception {
		// With nothing saved, the grid opens AddCamera on its own.
		IPCameraActivity empty = Robolectric.buildActivity(IPCameraActivity.class).setup().get();
		assertEquals(AddCamera.class.getName(), nextStarted(empty).getComponent().getClassName());
		seed(true);
		IPCameraActivity main = launch(3).get();
		// Cameras come before groups, each in saved order.
		assertEquals(Arrays.asList("Axis cam", "Bosch cam", "All"), Arrays.asList(title(main, 0), title(main, 1), title(main, 2)));
		// Once something is saved, launching opens no other screen.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void job2_addCameraThroughTypePicker() throws Exception {
		seed(false);
		ActivityController<IPCameraActivity> c = launch(2);
		c.get().findViewById(R.id.action_add).performClick();
		Intent request = nextStarted(c.get());
		AddCamera add = open(AddCamera.class, request);
		type(add, R.id.camera_name, "Door");
		type(add, R.id.camera_port, String.valueOf(cam.getPort()));
		add.findViewById(R.id.camera_save).performClick();
		// Saving without a camera type is refused first, before any other field is checked.
		assertEquals(add.getString(R.string.choose_cam_type), alertMessage());

		add.findViewById(R.id.camera_types).performClick();
		Intent pickRequest = nextStarted(add);
		SearchCameraTypes picker = open(SearchCameraTypes.class, pickRequest);
		((SearchView) picker.findViewById(R.id.searchView)).setQuery("axi", false);
		ListView list = picker.findViewById(R.id.cam_list);
		// The list gets shorter only once the filter has run, so waiting for a count below the
		// full type count waits for the filter.
		waitFor(() -> list.getAdapter().getCount() < CameraType.values().length);
		List<Object> found = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			found.add(list.getAdapter().getItem(i));
			assertTrue(found.get(i).toString().toUpperCase().contains("AXI"));
		}
		int axis = found.indexOf(CameraType.Axis);
		list.performItemClick(list.getAdapter().getView(axis, null, list), axis, axis);
		// open() built the picker on its own, so its result has to be handed to AddCamera by hand.
		shadowOf(add).receiveResult(pickRequest, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("Axis", ((TextView) add.findViewById(R.id.camera_types)).getText().toString());

		add.findViewById(R.id.camera_save).performClick();
		// With a type and a port but no host, the host check is what fails next.
		assertEquals("Invalid host", alertMessage());
		// The surrounding spaces are trimmed before saving, as the last assertion shows.
		type(add, R.id.camera_host, " 127.0.0.1 ");
		add.findViewById(R.id.camera_save).performClick();
		back(c, request, add);
		// The new camera is appended after the two seeded ones, before nothing else, giving three
		// entries.
		waitFor(() -> c.get().gridAdapter.getCount() == 3);
		assertEquals("Door", title(c.get(), 2));
		CameraConfig saved = CameraConfig.loadSavedCameras(app()).get(2);
		assertEquals(CameraType.Axis, saved.cameraType);
		assertEquals("127.0.0.1", saved.host);
	}

	@Test
	public void job3_cameraMenuEditCloneShareShortcutRemove() throws Exception {
		seed(true);
		ActivityController<IPCameraActivity> c = launch(3);
		IPCameraActivity main = c.get();

		options(main, 0, "Edit");
		Intent request = nextStarted(main);
		AddCamera edit = open(AddCamera.class, request);
		type(edit, R.id.camera_name, "Front");
		edit.findViewById(R.id.camera_save).performClick();
		back(c, request, edit);
		// The rename shows in row 0 only after the result has gone back to the grid.
		waitFor(() -> title(main, 0).equals("Front"));

		options(main, 0, "Clone");
		request = nextStarted(main);
		AddCamera clone = open(AddCamera.class, request);
		// The clone is saved unchanged. It becomes the third camera, so it sits at index 2 ahead
		// of the group, and it gets an id of its own.
		clone.findViewById(R.id.camera_save).performClick();
		back(c, request, clone);
		waitFor(() -> main.gridAdapter.getCount() == 4);
		assertEquals("Front", title(main, 2));
		assertNotEquals(main.cameras.get(0).id, main.cameras.get(2).id);

		options(main, 0, "Share camera");
		// Sharing sends a chooser. Its inner intent's text is a link that, opened as ACTION_VIEW
		// in MjpegSample, brings back at least the camera's name.
		Intent shared = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
		Uri link = Uri.parse(shared.getStringExtra(Intent.EXTRA_TEXT));
		MjpegSample viewer = Robolectric.buildActivity(MjpegSample.class, new Intent(Intent.ACTION_VIEW, link)).create().get();
		assertEquals("Front", ((TextView) viewer.findViewById(R.id.camera_title)).getText().toString());

		options(main, 0, "Add home-screen icon");
		List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
		// The home-screen icon goes out as a broadcast; the last one's EXTRA_SHORTCUT_INTENT opens
		// the same viewer.
		Intent shortcut = broadcasts.get(broadcasts.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		viewer = Robolectric.buildActivity(MjpegSample.class, shortcut).create().get();
		assertEquals("Front", ((TextView) viewer.findViewById(R.id.camera_title)).getText().toString());

		// Row 0 is removed three times, and the saved list shrinks 2, 1, 0 while the clone and the
		// remaining camera move up.
		for (int left = 2; left >= 0; left--) {
			options(main, 0, "Remove");
			assertEquals(left, CameraConfig.loadSavedCameras(app()).size());
		}
		// Removing cameras also takes their ids out of the group, which stays saved but empty.
		assertEquals(Arrays.asList(), CameraGroup.loadSavedGroups(app()).get(0).cameraIds);
		// When the last camera is gone, the grid opens AddCamera again, as it does on an empty
		// first launch.
		assertEquals(AddCamera.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void job4_thumbnailFromCameraAndRefresh() throws Exception {
		seed(false);
		IPCameraActivity main = launch(2).get();
		// Reads the icon from the GridView's drawn child and not from item(), because the loader
		// sets its bitmap on the view it was given.
		Supplier<Drawable> icon = () -> ((ImageView) main.gridView.getChildAt(0).findViewById(R.id.grid_icon)).getDrawable();
		// Waits for both rows to be laid out and for a decoded bitmap to replace the placeholder.
		waitFor(() -> main.gridView.getChildCount() == 2 && icon.get() instanceof BitmapDrawable);
		Drawable first = icon.get();
		assertTrue(cam.requests().toString().contains("/axis-cgi/mjpg/video.cgi"));

		// Clearing the log means awaitRequest below sees only the request the refresh makes.
		cam.clearRequests();
		options(main, 0, "Refresh thumbnail");
		assertTrue(cam.awaitRequest("/axis-cgi/mjpg/video.cgi", 5000));
		// A refreshed thumbnail must be a new drawable object, not the one shown before.
		waitFor(() -> icon.get() instanceof BitmapDrawable && icon.get() != first);
	}

	@Test
	public void job5_groupKeepsDraggedOrderAndSecondOneOffersPurchase() throws Exception {
		List<CameraConfig> seeded = seed(false);
		ActivityController<IPCameraActivity> c = launch(2);
		IPCameraActivity main = c.get();
		// With no group yet, the add-group button is offered.
		assertEquals(View.VISIBLE, main.findViewById(R.id.action_add_group).getVisibility());
		main.findViewById(R.id.action_add_group).performClick();
		Intent request = nextStarted(main);
		AddGroup add = open(AddGroup.class, request);
		type(add, R.id.group_name, "Yard");
		ListView list = add.findViewById(R.id.camera_list);
		// Clicking each row selects both cameras for the group.
		list.getChildAt(0).performClick();
		list.getChildAt(1).performClick();
		View from = list.getChildAt(0), to = list.getChildAt(1);
		// Drag at mid-width, from the centre of the first row to the centre of the second.
		float x = from.getWidth() / 2f, y0 = from.getTop() + from.getHeight() / 2f, y1 = to.getTop() + to.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		// The press must be held past the long-press timeout before a move counts as a drag.
		idle(ViewConfiguration.getLongPressTimeout() + 100);
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y1, 0));
		add.findViewById(R.id.group_save).performClick();
		back(c, request, add);
		waitFor(() -> main.gridAdapter.getCount() == 3);
		assertEquals("Yard", title(main, 2));
		// The drag swapped the two rows, so the group holds the Bosch camera's id before the Axis
		// camera's.
		assertEquals(Arrays.asList(seeded.get(1).id, seeded.get(0).id), CameraGroup.loadSavedGroups(app()).get(0).cameraIds);

		main.findViewById(R.id.action_add_group).performClick();
		// A second group is refused with the limit message, and confirming leads to the remove-ads
		// purchase prompt instead of AddGroup.
		assertEquals(main.getString(R.string.group_limit), alertMessage());
		confirm();
		assertEquals(main.getString(R.string.remove_ad_confirm), alertMessage());
		assertNull(shadowOf(main).getNextStartedActivity());

		options(main, 2, "Edit");
		Intent edit = nextStarted(main);
		assertEquals(AddGroup.class.getName(), edit.getComponent().getClassName());
		// Edit passes the group's index among groups (0), not its grid position (2).
		assertEquals(0, edit.getIntExtra("position", -1));
		options(main, 2, "View as grid");
		assertEquals(MultiViewActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		options(main, 2, "Remove");
		// Remove takes effect at once, with no confirmation, both in the grid and in storage.
		assertEquals(2, main.gridAdapter.getCount());
		assertEquals(0, CameraGroup.loadSavedGroups(app()).size());
	}

	@Test
	public void job6_titleSelectorSwitchesCamerasAndGroups() throws Exception {
		seed(true);
		IPCameraActivity main = launch(3).get();
		TextView selector = main.findViewById(R.id.title_sel);
		selector.performClick();
		pick(R.string.my_groups);
		// Choosing groups leaves only the one group in the grid.
		assertEquals(1, main.gridAdapter.getCount());
		assertEquals("All", title(main, 0));
		assertEquals(main.getString(R.string.my_groups), selector.getText().toString());
		selector.performClick();
		pick(R.string.my_cameras);
		// Choosing cameras shows cameras and groups again, as at launch.
		assertEquals(3, main.gridAdapter.getCount());
		assertEquals(main.getString(R.string.my_cameras), selector.getText().toString());
	}

	@Test
	public void job7_exportThenImportLinkAndFileAndRejectBadFile() throws Exception {
		List<CameraConfig> seeded = seed(false);
		IPCameraActivity main = launch(2).get();
		main.findViewById(R.id.action_menu).performClick();
		pick(R.string.export_camera);
		assertEquals(main.getString(R.string.export_confirm), alertMessage());
		confirm();
		// Export, once confirmed, sends a chooser whose inner intent carries the link in its text
		// and a .camera file as its stream.
		Intent mail = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The link runs from its known prefix to the end of the text.
		Uri link = Uri.parse(text.substring(text.indexOf("http://camimport.example/")));
		Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(file.getPath().endsWith(".camera"));

		for (Uri uri : Arrays.asList(link, file)) {
			// Before each import only the Bosch camera is saved, so the grid opens with one entry
			// and gains the Axis camera after confirming.
			CameraConfig.saveCameras(app(), seeded.subList(1, 2));
			IPCameraActivity imported = launch(new Intent(Intent.ACTION_VIEW, uri), 1).get();
			assertEquals(main.getString(R.string.import_confirm), alertMessage());
			confirm();
			waitFor(() -> imported.gridAdapter.getCount() == 2);
			assertEquals("Axis cam", title(imported, 0));
		}

		File bad = new File(app().getCacheDir(), "bad.camera");
		// One entry whose camera type names no CameraType value.
		Files.write(bad.toPath(), "[{\"cameraType\": \"NoSuchType\"}]".getBytes());
		// The two cameras left from the loop are still saved, hence the count of 2.
		launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(bad)), 2);
		confirm();
		assertEquals("Cannot import camera file", ShadowToast.getTextOfLatestToast());
		// The failed import shows a toast and leaves the saved cameras as they were.
		assertEquals(2, CameraConfig.loadSavedCameras(app()).size());
	}

	@Test
	public void job8_aboutShowsVersionUsageAppliesLanguageAndOpensLinks() throws Exception {
		seed(false);
		IPCameraActivity main = launch(2).get();
		main.findViewById(R.id.action_menu).performClick();
		pick(R.string.about);
		AboutScreen about = open(AboutScreen.class, nextStarted(main));
		assertEquals("v 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		// Usage time is shown as days then hh:mm:ss; a fresh test starts at zero days and zero
		// hours.
		assertTrue(((TextView) about.findViewById(R.id.usage)).getText().toString().startsWith("Usage Time: 0day 00:00:"));
		about.findViewById(R.id.lang_sel).performClick();
		pick("Deutsch");
		// Choosing a language saves its locale tag under "lang" in the "settings" preferences. It
		// also changes the About screen's locale and texts at once.
		assertEquals("de_DE", app().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("lang", null));
		assertEquals(Locale.GERMANY, about.getResources().getConfiguration().locale);
		assertEquals("Deutsch", ((TextView) about.findViewById(R.id.lang_sel)).getText().toString());
		assertEquals("App bewerten", ((TextView) about.findViewById(R.id.about_rate)).getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
		// A grid launched afterwards uses the saved language.
		assertEquals("Meine Kameras", ((TextView) launch(2).get().findViewById(R.id.title_sel)).getText().toString());
		about.findViewById(R.id.lang_sel).performClick();
		pick("Standard (Systemsprache)");
		// The default entry removes the key, so the texts fall back to the system language,
		// English here.
		assertNull(app().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("lang", null));
		assertEquals("Rate this app", ((TextView) about.findViewById(R.id.about_rate)).getText().toString());
		about.findViewById(R.id.about_rate).performClick();
		// Rating opens the store page for the app's own package; support opens a web page.
		assertEquals("market://details?id=com.cybevel.ipcamera", nextStarted(about).getDataString());
		about.findViewById(R.id.about_contact_support).performClick();
		assertTrue(nextStarted(about).getDataString().endsWith("/Contact-Support.aspx"));
	}

	@Test
	public void job9_removeAdsPurchaseFailsUnpaidAndAdsStay() throws Exception {
		seed(false);
		IPCameraActivity main = launch(2).get();
		main.findViewById(R.id.action_menu).performClick();
		pick(R.string.remove_ad);
		assertEquals(main.getString(R.string.remove_ad_confirm), alertMessage());
		confirm();
		// Here confirming the purchase ends in an alert whose message begins with "Error".
		waitFor(() -> alertMessage().startsWith("Error"));
		assertEquals(View.VISIBLE, main.adView.getVisibility());
		// The ads stay visible, and the no-ads product is not recorded as owned.
		assertFalse(AppUtils.hasNoAdsProduct(main));
	}

	@Test
	public void job10_tapCameraOffersVideoWhichHasNoAdThenOpens() throws Exception {
		seed(false);
		IPCameraActivity main = launch(2).get();
		// Tapping a camera first offers a choice between watching the video and opening the camera
		// directly.
		main.gridView.performItemClick(item(main, 0), 0, 0);
		pick("Watch the video");
		// When no video ad is available, a toast says so, the progress overlay is hidden and no
		// viewer opens.
		waitFor(() -> main.getString(R.string.no_video_ad).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, main.findViewById(R.id.progressLayout).getVisibility());
		assertNull(shadowOf(main).getNextStartedActivity());

		idle(1000);
		main.gridView.performItemClick(item(main, 0), 0, 0);
		pick("Open the camera without the video");
		// Opening directly starts MjpegSample with the camera passed as a serialized "camera"
		// extra and no "freeTrial" extra.
		Intent viewer = nextStarted(main);
		assertEquals(MjpegSample.class.getName(), viewer.getComponent().getClassName());
		assertEquals("Axis cam", ((CameraConfig) viewer.getSerializableExtra("camera")).name);
		assertFalse(viewer.hasExtra("freeTrial"));
	}

	@Test
	public void job28_uncaughtExceptionOffersCrashLogThenDefaultHandler() throws Exception {
		// The current default handler is kept so that finally can restore it for the tests that
		// follow.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> seen = new ArrayList<>();
		// Installed before the grid launches, so it is the handler already in place when the app
		// sets its own.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen.add(e));
		try {
			seed(false);
			IPCameraActivity main = launch(2).get();
			// A plain thread that dies from an uncaught exception, so the default handler gets it.
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			crashing.start();
			crashing.join(5000);
			// The app offers the crash log as a chooser whose send intent text contains the
			// exception line.
			Intent chooser = nextStarted(main);
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
			// The recording handler also got the exception, so the app passes it on after offering
			// the log.
			assertEquals("boom", seen.get(0).getMessage());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void job29_usageTimeAccumulatesAndRateShowsAfter45MinutesWithMarket() throws Exception {
		seed(false);
		ActivityController<IPCameraActivity> c = launch(2);
		IPCameraActivity main = c.get();
		SharedPreferences stats = app().getSharedPreferences("statistic", Context.MODE_PRIVATE);
		// 10 s of simulated use; pause records it, and resume starts counting again.
		idle(10_000);
		c.pause().resume();
		assertTrue(stats.getLong("usageTime", 0) >= 10_000);
		String rate = main.getString(R.string.rate_app);
		// Opens the main menu and checks whether the rate item is among its entries.
		BooleanSupplier rateOffered = () -> {
			main.findViewById(R.id.action_menu).performClick();
			return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains(rate);
		};
		// 46 minutes is past the 45-minute mark, yet rating is not offered while no app can open
		// the store URI.
		stats.edit().putLong("usageTime", 46 * 60 * 1000).commit();
		assertFalse(rateOffered.getAsBoolean());
		ComponentName market = new ComponentName("com.android.vending", "com.android.vending.Details");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("market");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(market);
		// Registers an activity for ACTION_VIEW on the market scheme, so the store URI now
		// resolves.
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(market, filter);
		stats.edit().putLong("usageTime", 44 * 60 * 1000).commit();
		// At 44 minutes rating is still not offered, even with a store present; at 46 it is.
		assertFalse(rateOffered.getAsBoolean());
		stats.edit().putLong("usageTime", 46 * 60 * 1000).commit();
		assertTrue(rateOffered.getAsBoolean());
		pick(rate);
		assertEquals("market://details?id=com.cybevel.ipcamera", nextStarted(main).getDataString());
		// Picking the item opens the store page and stores "hasRated".
		assertTrue(stats.getBoolean("hasRated", false));
	}
}
