package com.cybevel.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cybevel.ipcamera.billing.IabHelper;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.CameraProxyFactory.CameraType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import camerastub.CameraStandIn;

/** Viewer jobs 11-16: MjpegSample opened on a camera played by the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.Window.class)
public class ViewerVideoTest {

	/**
	 * Set only by standIn(); helpers such as assertLive, command and sent read its request log, so
	 * a test must call standIn() before using them.
	 */
	private CameraStandIn camera;
	private ActivityController<MjpegSample> viewer;

	@After
	public void close() {
		// open() calls this too, so at most one viewer is alive; nulling the field makes the
		// @After call a no-op when the test already closed it.
		if (viewer != null) {
			viewer.pause().stop().destroy();
			viewer = null;
		}
	}

	@After
	public void stopCamera() {
		// Closes the listener and every open connection, so streaming threads of the viewer see
		// their sockets end.
		if (camera != null) {
			camera.stop();
		}
	}

	private CameraStandIn standIn() throws Exception {
		// Port 0 lets the OS pick a free port, read back through getPort(); quiet only stops
		// printing, and requests are still logged.
		camera = new CameraStandIn(0).quiet(true);
		return camera;
	}

	/** Opens the viewer as IPCameraActivity does, then makes the window manager's surface calls. */
	private MjpegSample open(CameraType type, int port, String user, String password, boolean hd) {
		// Ends the previous viewer first so its stream threads stop before a second viewer
		// connects to the same camera.
		close();
		CameraConfig config = new CameraConfig();
		config.cameraNo = "1";
		config.name = type.name();
		config.cameraType = type;
		config.host = "127.0.0.1";
		config.port = String.valueOf(port);
		config.rtspPort = String.valueOf(port);
		config.user = user;
		config.password = password;
		config.hdOn = hd;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MjpegSample.class).putExtra("camera", config);
		// setup() takes the activity through create, start, resume and visible before its surface
		// view is looked up.
		viewer = Robolectric.buildActivity(MjpegSample.class, intent).setup();
		MjpegSample activity = viewer.get();
		MjpegView view = activity.findViewById(R.id.camera_surface);
		Host.attach(view);
		return activity;
	}

	static Host.Screen screen(MjpegSample activity) {
		return Host.screen(activity.findViewById(R.id.camera_surface));
	}

	static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		// The deadline is wall-clock time, because the work being awaited runs on real socket
		// threads and not on the looper's paused clock.
		long end = System.nanoTime() + timeoutMs * 1_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				return false;
			}
			// Each round moves the looper's clock by 100 ms but sleeps only 20 ms of real time. A
			// 10000 ms timeout is therefore about 500 rounds, which can advance the looper by up
			// to about 50 s.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return true;
	}

	/** Waits for the request, then for a decoded 320x240 frame drawn into the video rect. */
	private void assertLive(MjpegSample activity, String request) throws Exception {
		MjpegView view = activity.findViewById(R.id.camera_surface);
		Host.Screen screen = screen(activity);
		// The request must be logged before any pixel is checked; otherwise a frame timeout would
		// hide a wrong URL.
		assertTrue(request, camera.awaitRequest(request, 10000));
		// the stand-in's frames end in a green stripe (70, 110, 70) at their bottom left
		assertTrue("frame drawn", idleUntil(() -> {
			// videoRect and frameBitmap stay null until the first frame is decoded, so the poll
			// keeps waiting instead of failing.
			Rect r = view.videoRect;
			if (r == null || view.frameBitmap == null) {
				return false;
			}
			// The point sits 5% in from the left and 95% down. On a 320x240 frame that is x = 16,
			// inside the first 32-pixel tile of the bottom-sixth stripe, which is the (70, 110,
			// 70) one. Math.min keeps y inside the screen bitmap when the rect reaches its bottom
			// edge.
			int pixel = screen.pixels.getPixel(r.left + r.width() / 20, Math.min(screen.pixels.getHeight() - 1, r.top + r.height() * 95 / 100));
			// A tolerance of 20 per channel covers JPEG loss and the scaling into the video rect.
			return Math.abs(Color.red(pixel) - 70) < 20 && Math.abs(Color.green(pixel) - 110) < 20 && Math.abs(Color.blue(pixel) - 70) < 20;
		}, 20000));
		assertEquals(320, view.frameBitmap.getWidth());
		assertEquals(240, view.frameBitmap.getHeight());
	}

	@Test
	public void liveMjpegFramesAreDecodedAndDrawnWithFpsLabel() throws Exception {
		standIn().serveMjpeg("/axis-cgi/mjpg/video.cgi*").start();
		MjpegSample activity = open(CameraType.Axis, camera.getPort(), "", "", false);
		assertLive(activity, "GET /axis-cgi/mjpg/video.cgi");
		Host.Screen screen = screen(activity);
		// The test takes a non-empty stamps list as the fps label having been drawn over the
		// video.
		assertTrue("fps label", idleUntil(() -> !screen.stamps.isEmpty(), 10000));
	}

	@Test
	public void liveJpegIsPolled() throws Exception {
		standIn().serveJpeg("/jpg/image.jpg*").start();
		MjpegSample activity = open(CameraType.TPLinkJpeg, camera.getPort(), "", "", false);
		assertLive(activity, "GET /jpg/image.jpg");
		// More than three GETs of the same still shows the viewer keeps polling, instead of
		// stopping after the first image.
		assertTrue(idleUntil(() -> camera.requests().stream().filter(r -> r.startsWith("GET /jpg/image.jpg")).count() > 3, 10000));
	}

	@Test
	public void liveH264ThroughRtspWithDigestAndRawHttp() throws Exception {
		standIn().requireDigest("admin", "secret").start();
		assertLive(open(CameraType.Hikvision, camera.getPort(), "admin", "secret", false), "PLAY rtsp://127.0.0.1:" + camera.getPort());
		assertTrue(camera.requests().stream().anyMatch(r -> r.startsWith("DESCRIBE") && r.contains("Authorization: Digest")));
		camera.stop();
		standIn().serveH264("/video/ACVS-H264.cgi?profileid=1").start();
		// With hd on, the DLink camera is expected to ask for the H.264 stream at profileid=1 over
		// plain HTTP.
		assertLive(open(CameraType.DLink, camera.getPort(), "", "", true), "GET /video/ACVS-H264.cgi?profileid=1");
		camera.stop();
		standIn().start(); // without credentials the session is kept alive every 5 s, with its URI
		String url = "rtsp://127.0.0.1:" + camera.getPort();
		assertLive(open(CameraType.Hikvision, camera.getPort(), "", "", false), "PLAY " + url);
		// 8000 ms leaves room for one 5 s keep-alive. Only an OPTIONS that carries both the URL
		// and a Session header counts.
		assertTrue(idleUntil(() -> camera.requests().stream().anyMatch(r -> r.startsWith("OPTIONS " + url) && r.contains("Session: ")), 8000));
	}

	@Test
	public void unreachableCameraShowsErrorAndRetriesEvery5s() throws Exception {
		int port;
		// The probe socket is closed at the end of this block, so nothing listens on the port and
		// the connection is refused.
		try (java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		MjpegSample activity = open(CameraType.Axis, port, "", "", false);
		Host.Screen screen = screen(activity);
		// The text the viewer is expected to draw: the localized connection error, a space, then
		// the exception's message.
		String expected = activity.getString(R.string.error_connection) + " " + "Connection refused";
		assertTrue(idleUntil(() -> screen.messages.size() == 1, 10000));
		assertEquals(expected, screen.messages.get(0));
		// The retry interval is measured in real milliseconds from the first message to the
		// second; 4000 to 7000 ms brackets the 5 s retry.
		long first = System.nanoTime();
		assertTrue(idleUntil(() -> screen.messages.size() == 2, 10000));
		long waited = (System.nanoTime() - first) / 1_000_000L;
		assertEquals(expected, screen.messages.get(1));
		assertTrue("retried after " + waited + " ms", waited > 4000 && waited < 7000);
	}

	@Test
	public void refusedCredentialsAndNonImageAnswersAreDrawnAsTheirErrors() throws Exception {
		standIn().requireBasic("admin", "secret").start();
		Host.Screen screen = screen(open(CameraType.Axis, camera.getPort(), "admin", "wrong", false));
		assertTrue(idleUntil(() -> !screen.messages.isEmpty(), 10000));
		assertEquals(viewer.get().getString(R.string.error_authetication) + " 401 - Unauthorized", screen.messages.get(0));
		camera.noAuth(); // the MJPEG path now answers a plain text "OK"
		// open() closes the first viewer, so this reads a fresh Screen for the second viewer on
		// the same port.
		Host.Screen next = screen(open(CameraType.Axis, camera.getPort(), "", "", false));
		assertTrue(idleUntil(() -> !next.messages.isEmpty(), 10000));
		assertTrue(next.messages.get(0), next.messages.get(0).startsWith(viewer.get().getString(R.string.error_content)));
	}

	/** Waits for a request with the query text that carried Digest credentials, then forgets the log. */
	private void command(String query) throws Exception {
		// Only a request that both contains the query and carries Digest credentials counts, so a
		// first try that was refused and challenged is skipped.
		assertTrue(query, idleUntil(() -> camera.requests().stream()
				.anyMatch(r -> r.contains(query) && r.contains("Authorization: Digest")), 5000));
		// The log is cleared so the next call cannot match an older request; command=4& is awaited
		// twice in one test.
		camera.clearRequests();
	}

	/** One touch event at time at (uptime ms) of a gesture that began at down; xy: x, y per pointer. */
	private static void touch(View view, long down, long at, int action, float... xy) {
		// Pointers come in x, y pairs, so an odd trailing value is dropped; pointer ids are 0..n-1
		// in argument order.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// After the pointer arrays: meta state 0, button state 0, x and y precision 1, device id
		// 0, edge flags 0, the touchscreen source and flags 0.
		MotionEvent event = MotionEvent.obtain(down, at, action, n, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the pool once dispatched, which is why each call obtains a new
		// one.
		event.recycle();
	}

	private static void fling(View view, float x0, float y0, float x1, float y1) {
		// Four events 10 ms apart, so the whole gesture takes 30 ms, a fast move that the detector
		// can read as a fling.
		long t = SystemClock.uptimeMillis();
		touch(view, t, t, MotionEvent.ACTION_DOWN, x0, y0);
		touch(view, t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(view, t, t + 20, MotionEvent.ACTION_MOVE, x1, y1);
		touch(view, t, t + 30, MotionEvent.ACTION_UP, x1, y1);
	}

	private static void tap(View view, long t, float x, float y) {
		touch(view, t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(view, t, t + 10, MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void ptzGesturesButtonsAndPresetsReachTheCameraWithDigest() throws Exception {
		standIn().requireDigest("admin", "secret").serveMjpeg("/videostream.cgi*").start();
		MjpegSample activity = open(CameraType.FosCam, camera.getPort(), "admin", "secret", false);
		assertLive(activity, "GET /videostream.cgi");
		MjpegView view = activity.findViewById(R.id.camera_surface);
		Rect r = view.videoRect;
		// A left-to-right fling across the video, inset by 20 px so both ends stay inside the
		// rect.
		fling(view, r.left + 20, r.centerY(), r.right - 20, r.centerY());
		command("command=6&"); // right, then its stop a second later
		command("command=7&");
		// A tap 10 px in from the left edge, vertically centred, falls in the left third of the
		// video.
		tap(view, SystemClock.uptimeMillis(), r.left + 10, r.centerY());
		command("command=4&"); // tap to center: left third
		long t = SystemClock.uptimeMillis();
		tap(view, t, r.centerX(), r.centerY());
		// Two taps 100 ms apart at the same point form a double tap, not two single taps.
		tap(view, t + 100, r.centerX(), r.centerY());
		command("command=25&"); // double tap: home
		t = SystemClock.uptimeMillis();
		// Shifting 1 by this amount puts pointer index 1 into the action, marking the second
		// finger for POINTER_DOWN and POINTER_UP.
		int p1 = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(view, t, t, MotionEvent.ACTION_DOWN, 60, r.centerY());
		// The fingers start 200 px apart (60 and 260) and end 300 px apart (10 and 310), so the
		// span grows: a pinch out.
		touch(view, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << p1), 60, r.centerY(), 260, r.centerY());
		touch(view, t, t + 20, MotionEvent.ACTION_MOVE, 40, r.centerY(), 280, r.centerY());
		touch(view, t, t + 30, MotionEvent.ACTION_MOVE, 10, r.centerY(), 310, r.centerY());
		touch(view, t, t + 40, MotionEvent.ACTION_POINTER_UP | (1 << p1), 10, r.centerY(), 310, r.centerY());
		touch(view, t, t + 50, MotionEvent.ACTION_UP, 10, r.centerY());
		command("command=18&"); // pinch out: zoom in
		activity.findViewById(R.id.zoom_out).performClick();
		command("command=16&");
		activity.findViewById(R.id.h_scan).performClick();
		command("command=28&");
		activity.findViewById(R.id.v_scan).performClick();
		command("command=26&");
		((ViewGroup) activity.findViewById(R.id.presetPanel)).getChildAt(2).performClick();
		command("command=35&"); // preset 3
		// getConfig() gives the config the proxy is using, so setting these flags changes the
		// directions of the following flings.
		view.cameraProxy.getConfig().invertX = true;
		view.cameraProxy.getConfig().invertY = true;
		fling(view, r.left + 20, r.centerY(), r.right - 20, r.centerY());
		command("command=4&"); // right becomes left
		// A top-to-bottom fling, which with invertY set is expected to send the up command.
		fling(view, r.centerX(), r.top + 10, r.centerX(), r.bottom - 10);
		command("command=0&"); // down becomes up
	}

	private boolean sent(String request) throws Exception {
		// Unlike command(), this neither asks for Digest nor clears the log.
		return idleUntil(() -> camera.requests().stream().anyMatch(r -> r.contains(request)), 5000);
	}

	/** Picks the item with this title from the viewer's action menu; returns the dialog then showing. */
	private static AlertDialog pick(MjpegSample activity, int title) throws Exception {
		activity.findViewById(R.id.action_menu).performClick();
		// Robolectric keeps the last shown dialog, so before the click this is the action menu.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		int item = Arrays.asList(shadowOf(menu).getItems()).indexOf(activity.getString(title));
		assertTrue(activity.getString(title), item >= 0);
		shadowOf(menu).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when clicking the item opened no new dialog, as for reboot, which acts at once.
		return dialog != menu && dialog.isShowing() ? dialog : null;
	}

	/** The driver's dialog for the item opens titled as the item; choosing in it sends the command. */
	private void setting(MjpegSample activity, int title, int choice, String request) throws Exception {
		AlertDialog dialog = pick(activity, title);
		assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
		// A negative choice presses the positive button instead of clicking a list item.
		if (choice < 0) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		} else {
			shadowOf(dialog).clickOnItem(choice);
		}
		assertTrue(request, sent(request));
	}

	@Test
	public void settingsMenuReachesTheCameraWithinTheSessionLimitUnlessPurchased() throws Exception {
		standIn().serveMjpeg("/videostream.cgi*").start();
		MjpegSample activity = open(CameraType.EasyN, camera.getPort(), "admin", "", false);
		// The trailing space requires the request target to end right there, before the protocol
		// version, so a longer query will not match.
		setting(activity, R.string.mnu_opt_save_preset, 2, "GET /PTZ+SetPos3 ");
		setting(activity, R.string.mnu_opt_LED_switch, 1, "GET /cgi-bin/almevent.cgi?channel=0&outleveltime=1 ");
		setting(activity, R.string.mnu_opt_alarm_switch, 1, "GET /cgi-bin/almevent.cgi?channel=0&detection=0 ");
		setting(activity, R.string.mnu_opt_adj_mic_volume, -1, "GET /cgi-bin/audio.cgi?channel=0&volume=0 ");
		assertEquals(activity.getString(R.string.mnu_opt_view_log), shadowOf(pick(activity, R.string.mnu_opt_view_log)).getTitle().toString());
		// The log request carries the user and an empty password as query parameters.
		assertTrue(sent("GET /get_log.cgi?user=admin&pwd= "));

		// 90 s of session: the looper's clock runs them; the viewer reads the wall clock, which
		// Robolectric does not move for app classes, so the session start is moved back by as much
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		java.lang.reflect.Field start = MjpegSample.class.getDeclaredField("trialStartTime");
		start.setAccessible(true);
		// Takes 90 000 ms off the stored start time, matching the 90 s the looper was just
		// advanced.
		start.setLong(activity, start.getLong(activity) - 90_000);
		// Cleared so the check below sees only requests made after the session limit was reached.
		camera.clearRequests();
		AlertDialog unlock = pick(activity, R.string.mnu_opt_LED_switch);
		assertEquals(activity.getString(R.string.session_limit), shadowOf(unlock).getMessage().toString());
		assertTrue(camera.requests().stream().noneMatch(r -> r.contains("almevent"))); // no LED dialog
		String product = "com.cybevel.ipcamera.product.easyn";
		try {
			// Marks the EasyN product as owned; BillingManager.init then picks it up once the
			// looper runs.
			IabHelper.addOwnedSkuForTest(product);
			BillingManager.init(activity.getApplication());
			shadowOf(Looper.getMainLooper()).idle();
			setting(activity, R.string.mnu_opt_LED_switch, 0, "outleveltime=0 ");
		} finally {
			// Undoes the purchase both in IabHelper and in BillingManager's static set, so later
			// tests see no purchase.
			IabHelper.clearOwnedSkusForTest();
			java.lang.reflect.Field owned = BillingManager.class.getDeclaredField("purchasedSkus");
			owned.setAccessible(true);
			((java.util.Set<?>) owned.get(null)).remove(product);
		}

		activity = open(CameraType.FosCam9820, camera.getPort(), "admin", "", false);
		setting(activity, R.string.mnu_opt_del_preset, 0, "GET /web/cgi-bin/hi3510/preset.cgi?-act=set&-status=0&-number=0 ");
		setting(activity, R.string.mnu_opt_infrared_switch, 2, "GET /web/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat=close ");
		activity = open(CameraType.ToshibaIK_WP, camera.getPort(), "admin", "", false);
		setting(activity, R.string.mnu_opt_auto_pratrol, 0, "GET /cgi-bin/remotecon_ptz.cgi?Type=17&");
		setting(activity, R.string.mnu_opt_save_preset, 3, "GET /cgi-bin/remotecon_ptz.cgi?Type=1024&");
		// Reboot opens no dialog; it sends the reboot request and finishes the activity.
		assertEquals(null, pick(activity, R.string.reboot_camera));
		assertTrue(sent("GET /cgi-bin/adm_rebootcam.cgi "));
		assertTrue(activity.isFinishing());
	}
}
