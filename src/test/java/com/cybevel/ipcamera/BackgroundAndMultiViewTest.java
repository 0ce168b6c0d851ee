/*
 * Drives the app's viewer, background services and multi-camera activities under Robolectric,
 * against a CameraStandIn that serves MJPEG video and WAV audio on a local port. Each test saves
 * cameras with camera() or group() and opens activities through open() or viewer(). It then polls
 * with await(), which idles the main looper, lets the app's own threads run in real time and
 * re-attaches surfaces through Host so frames can be drawn. Services are not started by the
 * platform here: a test takes the intent the app queued and builds the service from it. Static
 * purchase state and the last-click time persist between tests, so @Before and @After reset them.
 */
package com.cybevel.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.cybevel.ipcamera.billing.IabHelper;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.CameraGroup;
import com.cybevel.ipcamera.domain.CameraProxyFactory.CameraType;

import camerastub.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Jobs 24-27: audio-only service, overlay window, group view and flat multi view, on the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Host.Speaker.class, Host.Window.class})
public class BackgroundAndMultiViewTest {

	// Robolectric's application, used both to save cameras and to read the services and activities
	// the app starts.
	private final Context app = RuntimeEnvironment.getApplication();
	// Every controller opened by a test; teardown pauses, stops and destroys each one in this
	// order.
	private final List<ActivityController<?>> activities = new ArrayList<>();
	// Started fresh for each test; its port goes into every saved camera config.
	private CameraStandIn cam;

	@Before
	public void startCamera() throws Exception {
		// Cleared before the camera starts, so purchases left by an earlier test cannot let a
		// refused feature through.
		forgetStatics();
		// Port 0 lets the server pick its port, which camera() reads back with getPort().
		cam = new CameraStandIn(0).serveMjpeg("/video/mjpg.cgi*").serveWav("/dgaudio.cgi").fps(25).quiet(true).start();
	}

	@After
	public void stopCamera() {
		// Surfaces are destroyed first, so each view's surfaceDestroyed callback runs while its
		// activity still exists.
		Host.detachAll();
		for (ActivityController<?> activity : activities) {
			activity.pause().stop().destroy();
		}
		cam.stop();
		// Cleared again so the next test starts from the same state whatever this one bought.
		forgetStatics();
	}

	/** The app's static state outlives a test in the shared sandbox: purchases, the rapid-click time. */
	private static void forgetStatics() {
		IabHelper.clearOwnedSkusForTest();
		((Set<?>) ReflectionHelpers.getStaticField(BillingManager.class, "purchasedSkus")).clear();
		ReflectionHelpers.setStaticField(com.cybevel.ipcamera.ui.AppUtils.class, "lastClickTime", 0L);
	}

	private CameraConfig camera(CameraType type, int no) {
		CameraConfig c = new CameraConfig();
		c.id = "cam" + no;
		c.name = "Cam " + no;
		c.cameraType = type;
		c.host = "127.0.0.1";
		c.port = String.valueOf(cam.getPort());
		c.cameraNo = String.valueOf(no);
		CameraConfig.addCamera(app, c);
		return c;
	}

	// Saves one group "g1" holding cameras 1..count in order, so group(3) stores [cam1, cam2,
	// cam3], replacing any saved groups.
	private CameraGroup group(int count) {
		CameraGroup g = new CameraGroup();
		g.id = "g1";
		g.name = "Group";
		for (int i = 1; i <= count; i++) {
			g.cameraIds.add(camera(CameraType.DLink, i).id);
		}
		CameraGroup.saveGroups(app, Arrays.asList(g));
		return g;
	}

	/** Idles the main looper while the app's threads run, making the window manager's surface callbacks. */
	private boolean await(BooleanSupplier done, View... roots) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (View root : roots) {
				Host.attach(root);
			}
			if (done.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/** Each view has drawn a few frames from its camera. */
	private static boolean streaming(List<MjpegView> views) {
		// A post is one unlockCanvasAndPost on the view's Screen, so each view needs at least
		// four.
		return views.stream().allMatch(v -> Host.screen(v).posts.get() > 3);
	}

	// setup() takes the activity through create, start and resume; the controller is kept for
	// teardown.
	private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		activities.add(controller);
		return controller.get();
	}

	/** Picks the item with this title in the latest list dialog. */
	private static void pick(String title) {
		// The asserted contains() makes a missing title fail with the whole item list in the
		// message, rather than clicking index -1.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
		assertTrue(title + " in " + items, items.contains(title));
		shadowOf(dialog).clickOnItem(items.indexOf(title));
	}

	private Intent nextService() throws InterruptedException {
		// A one-element array carries the result out of the lambda, which may only capture
		// effectively final locals; the shadow's queue yields each started intent once.
		Intent[] next = new Intent[1];
		// Gives null when no service start arrives within the 20 s of await().
		await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
		return next[0];
	}

	private Intent nextActivity() throws InterruptedException {
		Intent[] next = new Intent[1];
		// Same polling as nextService, on the queue of started activities.
		await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The grid as the launcher opens it, scrolled to its (last) group item. */
	private View groupItem(IPCameraActivity grid) throws InterruptedException {
		// Each round scrolls to the last adapter position so the grid lays that item out, then
		// keeps the last visible child whose tag is a CameraGroup; the test fails if none shows
		// within the timeout.
		GridView g = grid.gridView;
		View[] item = new View[1];
		assertTrue(await(() -> {
			g.setSelection(g.getAdapter().getCount() - 1);
			for (int i = 0; i < g.getChildCount(); i++) {
				item[0] = g.getChildAt(i).getTag() instanceof CameraGroup ? g.getChildAt(i) : item[0];
			}
			return item[0] != null;
		}));
		return item[0];
	}

	private static MotionEvent touch(int action, float x, float y) {
		// Down time and event time are both now; the final 0 is the meta state.
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/** The viewer as IPCameraActivity opens it, streaming. */
	private ActivityController<MjpegSample> viewer(CameraConfig config) throws InterruptedException {
		// Built directly with the same "camera" extra the grid passes, then driven to resumed by
		// setup().
		ActivityController<MjpegSample> controller = Robolectric.buildActivity(MjpegSample.class,
				new Intent(app, MjpegSample.class).putExtra("camera", config)).setup();
		activities.add(controller);
		MjpegView view = controller.get().findViewById(R.id.camera_surface);
		// The decor view is passed as root so its camera_surface gets a surface to draw into.
		assertTrue("viewer streams", await(() -> streaming(Arrays.asList(view)), controller.get().getWindow().getDecorView()));
		return controller;
	}

	/** Android's part when the app moves its task back: the viewer pauses and stops. */
	private void toBack(ActivityController<MjpegSample> controller) {
		// The app must have called moveTaskToBack before the lifecycle is advanced by hand.
		assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
		// Removed from the teardown list so @After does not pause and stop it a second time.
		activities.remove(controller);
		controller.pause().stop();
	}

	@Test
	public void audioOnlyServicePlaysAudioAndRaisesMotionAlarm() throws Exception {
		// Owning this product is the precondition for audio only; without it the dialog in
		// audioOnlyIsRefusedWithoutTheCamerasProduct appears instead.
		IabHelper.addOwnedSkuForTest("com.cybevel.ipcamera.product.dlink");
		// the phone: a notification sound, ring volume up
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(60000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		CameraConfig config = camera(CameraType.DLink930, 1);
		config.motionThreshold = 30;
		config.motionSensitivity = 20;
		ActivityController<MjpegSample> controller = viewer(config);
		MjpegSample viewer = controller.get();
		viewer.findViewById(R.id.v_motion).performClick();
		viewer.findViewById(R.id.action_menu).performClick();
		pick(viewer.getString(R.string.audio_only));
		toBack(controller);
		ShadowVibrator.reset(); // forget any alarm of the viewer's own motion detection

		// The service is not running yet: its intent is taken from the queue and used to build it
		// by hand.
		Intent started = nextService();
		assertEquals(CameraAudioService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes flags 0 and start id 1.
		ServiceController<CameraAudioService> service = Robolectric.buildService(CameraAudioService.class, started).create().startCommand(0, 1);
		assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(viewer.getString(R.string.audio_only) + " - Cam 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(IPCameraActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// Reset so only samples written by this service count toward the 16000.
		Host.Speaker.played.set(0);
		assertTrue("audio plays", await(() -> Host.Speaker.played.get() > 16000));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern is compared as a whole array and must match exactly.
		assertTrue("motion alarm", await(() -> Arrays.equals(new long[] {10, 100, 1000}, shadowOf(vibrator).getPattern())));
		assertTrue("alarm rings", service.get().ringtone.isPlaying());
		// Kept to check that a second start releases the lock taken by the first monitoring.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		service.startCommand(0, 2); // started again: the first monitoring ends
		// A new wake lock must appear, showing the restarted monitoring acquired its own.
		assertTrue(await(() -> ShadowPowerManager.getLatestWakeLock() != first));
		assertFalse(first.isHeld());
		service.destroy();
		// After destroy even the newest lock must be released.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void overlayWindowMovesResizesSnapshotsAndCloses() throws Exception {
		ActivityController<MjpegSample> controller = viewer(camera(CameraType.DLink, 1));
		// No product is owned in this test, unlike audio only.
		controller.get().findViewById(R.id.overlay).performClick();
		toBack(controller);

		Intent started = nextService();
		assertEquals(CameraOverlayService.class.getName(), started.getComponent().getClassName());
		CameraOverlayService service = Robolectric.buildService(CameraOverlayService.class, started).create().startCommand(0, 1).get();
		View overlay = service.overlayView;
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// The overlay is shown by adding its view to the window manager, not by an activity.
		assertTrue(windows.getViews().contains(overlay));
		MjpegView view = service.cameraView;
		// overlay is the root whose SurfaceViews get attached on each polling round.
		assertTrue("overlay streams", await(() -> streaming(Arrays.asList(view)), overlay));

		// dragging the body moves the window
		WindowManager.LayoutParams params = service.layoutParams;
		// A drag of (30, 15) from the view body ends with the window at [30, 15], so it must have
		// started at the origin.
		drag(view, 10, 10, 30, 15);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int[] location = new int[2];
		overlay.getLocationOnScreen(location);
		assertEquals("[30, 15]", Arrays.toString(location));
		// dragging the bottom-right corner resizes the camera view, not below 70dp
		int w = view.getWidth(), h = view.getHeight();
		// Touch points are given as the window position plus an offset into the view; five pixels
		// inside the bottom-right corner grabs the resize handle, and the width and height grow by
		// exactly the drag, 20 and 30.
		drag(view, params.x + w - 5, params.y + h - 5, 20, 30);
		assertEquals(w + 20, view.getLayoutParams().width);
		assertEquals(h + 30, view.getLayoutParams().height);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Dragging the right edge 1000 px left would make the width negative; it is clamped at 70
		// dp in pixels, for example 140 at density 2.0.
		drag(view, params.x + view.getWidth() - 5, params.y + 10, -1000, 0);
		assertEquals((int) (70 * app.getResources().getDisplayMetrics().density), view.getLayoutParams().width);

		overlay.findViewById(R.id.snapshot).performClick();
		// The toast text is the snapshot's file name, read back on the next line.
		assertTrue("snapshot toast", await(() -> ShadowToast.getTextOfLatestToast() != null));
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getPackageName());
		// The file must exist under Pictures/<package name> and hold data; a missing file has
		// length 0.
		assertTrue(new File(dir, ShadowToast.getTextOfLatestToast()).length() > 0);

		overlay.findViewById(R.id.close).performClick();
		assertFalse(windows.getViews().contains(overlay));
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Closing removes the window, stops the service and brings the grid activity back.
		assertEquals(IPCameraActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	private static void drag(View view, float x, float y, float dx, float dy) {
		// Down, a single move carrying the whole delta, then up at the end point.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + dx, y + dy));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + dx, y + dy));
	}

	@Test
	public void groupViewStreamsAndLongPressMenuWorks() throws Exception {
		// Three cameras: the first becomes the left main view and the other two fill the side
		// list.
		group(3);
		IPCameraActivity grid = open(IPCameraActivity.class, new Intent(Intent.ACTION_MAIN));
		View item = groupItem(grid);
		grid.gridView.performItemClick(item, grid.gridView.getPositionForView(item), 0);
		Intent intent = nextActivity();
		assertEquals(MultiViewActivity2.class.getName(), intent.getComponent().getClassName());
		MultiViewActivity2 multi = open(MultiViewActivity2.class, intent);
		LinearLayout list = multi.cameraList;
		// cam2 and cam3 are read from list children 0 and 1 before any edits move them.
		MjpegView left = multi.leftCamera, second = (MjpegView) list.getChildAt(0), third = (MjpegView) list.getChildAt(1);
		assertEquals(2, list.getChildCount());
		assertTrue("group streams", await(() -> streaming(Arrays.asList(left, second, third)), multi.getWindow().getDecorView()));

		longPress(third);
		pick("Pin as main view");
		// Pinning swaps the main and chosen cameras: left now shows cam3 and the third view cam1.
		assertEquals("cam3", left.cameraProxy.getConfig().id);
		assertEquals("cam1", third.cameraProxy.getConfig().id);
		// The saved group follows the swap, so [cam1, cam2, cam3] becomes [cam3, cam2, cam1].
		assertEquals(Arrays.asList("cam3", "cam2", "cam1"), CameraGroup.loadSavedGroups(app).get(0).cameraIds);
		longPress(left);
		pick("Snapshot");
		assertTrue("snapshot toast", await(() -> ShadowToast.getTextOfLatestToast() != null));
		// The file name starts with "cam_" and the pinned camera's name, since the left view now
		// shows Cam 3.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("cam_Cam 3_"));
		longPress(second);
		pick("Maximize");
		// Maximize hands the chosen camera's config to the single viewer.
		assertEquals("cam2", ((CameraConfig) nextActivity().getSerializableExtra("camera")).id);
		longPress(second);
		pick("Remove from group");
		// Removing the second view leaves only the third in the list, and the saved ids drop cam2.
		assertEquals(Arrays.asList(third), Arrays.asList(list.getChildAt(0)));
		assertEquals(1, list.getChildCount());
		assertEquals(Arrays.asList("cam3", "cam1"), CameraGroup.loadSavedGroups(app).get(0).cameraIds);

		multi.openOptionsMenu();
		// The flat view option is found by its menu item id, 1, and checked by title.
		MenuItem flat = shadowOf(multi).getOptionsMenu().findItem(1);
		assertEquals(multi.getString(R.string.flat_multi_view), flat.getTitle().toString());
		multi.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, flat);
		assertEquals(MultiViewActivity.class.getName(), nextActivity().getComponent().getClassName());
		// Switching to the flat view finishes the current activity.
		assertTrue(multi.isFinishing());
	}

	/** A finger held down on the view until the long-press timeout. */
	private static void longPress(View view) {
		// The looper advances 1 s between down and up, past the long-press timeout, so the long
		// click fires before the finger lifts.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
	}

	@Test
	public void flatMultiViewStreamsUpToEightCameras() throws Exception {
		// Nine cameras, one more than the flat view's eight slots.
		group(9);
		IPCameraActivity grid = open(IPCameraActivity.class, new Intent(Intent.ACTION_MAIN));
		View item = groupItem(grid);
		// The long-click listener is called directly with the item's position, opening the group's
		// menu.
		grid.gridView.getOnItemLongClickListener().onItemLongClick(grid.gridView, item, grid.gridView.getPositionForView(item), 0);
		pick("View as grid");
		Intent intent = nextActivity();
		assertEquals(MultiViewActivity.class.getName(), intent.getComponent().getClassName());
		MultiViewActivity multi = open(MultiViewActivity.class, intent);
		List<MjpegView> views = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			// The first eight slots show cam1..cam8 in group order; the ninth camera is not looked
			// for.
			views.add(multi.findViewById(MultiViewActivity.cameraViewIds[i]));
			assertEquals("cam" + (i + 1), views.get(i).cameraProxy.getConfig().id);
		}
		assertTrue("eight cameras stream", await(() -> streaming(views), multi.getWindow().getDecorView()));
	}

	@Test
	public void audioOnlyIsRefusedWithoutTheCamerasProduct() throws Exception {
		// No product is owned, since forgetStatics cleared the purchases in @Before.
		MjpegSample viewer = open(MjpegSample.class, new Intent(app, MjpegSample.class).putExtra("camera", camera(CameraType.DLink930, 1)));
		viewer.findViewById(R.id.action_menu).performClick();
		pick(viewer.getString(R.string.audio_only));
		// Refusal shows the session_limit message, keeps the app in front and starts no service.
		assertEquals(viewer.getString(R.string.session_limit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(shadowOf(viewer).isTaskMovedToBack());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void groupViewsRemovePinnedCameraAndHandOneCameraToTheViewer() throws Exception {
		CameraGroup group = group(2);
		MultiViewActivity2 multi = open(MultiViewActivity2.class, new Intent(app, MultiViewActivity2.class).putExtra("group", group));
		longPress(multi.leftCamera);
		pick("Remove from group");
		// Removing the pinned camera promotes cam2 into the main view, leaving the side list
		// empty.
		assertEquals("cam2", multi.leftCamera.cameraProxy.getConfig().id);
		assertEquals(0, multi.cameraList.getChildCount());
		longPress(multi.leftCamera);
		pick("Remove from group");
		// Removing the last camera finishes the activity and saves the group empty.
		assertTrue(multi.isFinishing());
		assertTrue(CameraGroup.loadSavedGroups(app).get(0).cameraIds.isEmpty());

		// a group of one camera opens that camera in the viewer instead (finishing in onCreate, it is not resumed)
		CameraGroup single = new CameraGroup();
		// The group holds only the id; cam1's config was stored by group(2) above.
		single.cameraIds.add("cam1");
		for (Class<? extends android.app.Activity> type : Arrays.asList(MultiViewActivity2.class, MultiViewActivity.class)) {
			// Only create() runs, since the activity finishes there and would not be resumed.
			android.app.Activity one = Robolectric.buildActivity(type, new Intent(app, type).putExtra("group", single)).create().get();
			Intent viewer = shadowOf(one).getNextStartedActivity();
			assertEquals(MjpegSample.class.getName(), viewer.getComponent().getClassName());
			assertEquals("cam1", ((CameraConfig) viewer.getSerializableExtra("camera")).id);
			assertTrue(one.isFinishing());
		}
	}
}
