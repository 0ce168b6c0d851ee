package com.cybevel.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;

import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.CameraProxyFactory;
import com.cybevel.ipcamera.domain.CameraProxyFactory.CameraType;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy.CameraAction;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import camerastub.CameraStandIn;

/** Every camera type: its proxy from the factory, a validated config and the URLs its video uses. */
@RunWith(RobolectricTestRunner.class)
public class CameraTypesTest {

	@Test
	public void everyTypeBuildsValidatesAndNamesItsStreamUrls() throws Exception {
		// Canned replies to the login and path requests let the types that need them finish setup;
		// every other path is answered by the server's default.
		CameraStandIn camera = new CameraStandIn(0).quiet(true)
				.serveText("/webcam_login", "<input id=\"IDKey\" value=\"key1\">") // GeoVisionDVR
				.serveText("/CommandData.cgi?method=user_login*", "{\"success\":true,\"key\":\"key2\"}") // GeoVisionMJPEG
				.serveText("/login.cgi?username=*", "GRANT&key3&1") // NuvicoEasyNet
				.serveText("/cgi-bin/virtualpath.cgi?sec=100", "virtualpath=vp4;") // LevelOne4101
				.start();
		String http = String.valueOf(camera.getPort());
		// Nothing listens on this RTSP port; it is only compared with the port found in URLs.
		String rtsp = "18554";
		// Collects one line per failing type so one run reports every broken type, not just the
		// first.
		List<String> faults = new ArrayList<>();
		try {
			for (CameraType type : CameraType.values()) {
				CameraConfig config = new CameraConfig();
				config.cameraType = type;
				config.name = type.name();
				// the Generic types' URL is "http://<host>" or "rtsp://<host>": the host carries port and path
				config.host = type.name().startsWith("Generic") ? "127.0.0.1:" + http + "/video" : "127.0.0.1";
				config.port = http;
				config.rtspPort = rtsp;
				config.cameraNo = "1";
				config.user = "admin";
				config.password = "pw";
				// Generic types take port and path from host, so their URL port is still http.
				ICameraProxy proxy = CameraProxyFactory.createCameraProxy(config);
				try {
					assertNotNull("no proxy", proxy);
					proxy.validateConfig();
					// the viewer's setup comes first (logins, LevelOne4101's virtual path), then the URLs
					assertTrue("setup", setUp(proxy));
					StreamFactory.StreamType streamType = proxy.getCameraStreamType();
					// Two stream types count as H.264 and take their URL from getH264StreamUrl
					// instead of getStreamUrl.
					boolean h264 = streamType == StreamFactory.StreamType.H264 || streamType == StreamFactory.StreamType.Foscam9820;
					if (!h264) { // the H264 types' getStreamUrl is unused (null for most, STREAMS.md §4)
						assertAt(proxy.getStreamUrl(), "http", http);
					}
					// Foscam9820 streams and non-RTSP transports must give an http URL, the rest
					// rtsp; either port is accepted.
					if (h264 || proxy.supportH264()) {
						boolean overHttp = streamType == StreamFactory.StreamType.Foscam9820
								|| proxy.getH264Type() != StreamFactory.H264Transport.RTSP;
						assertAt(proxy.getH264StreamUrl(), overHttp ? "http" : "rtsp", http, rtsp);
					}
					String snapshot = null;
					try {
						snapshot = proxy.getSnapshotUrl();
					} catch (Exception notOffered) {
						assertTrue(notOffered.toString(), notOffered instanceof NotImplementException);
					}
					if (snapshot != null) {
						assertAt(snapshot, "http", http);
					}
				} catch (Throwable fault) {
					faults.add(type.name() + ": " + fault);
				} finally {
					if (proxy != null) {
						// Closed in finally so a failed type does not leave the driver running
						// into the next one.
						proxy.closeCamera();
					}
				}
			}
		} finally {
			camera.stop();
		}
		assertEquals(String.join("\n", faults), 0, faults.size());
	}

	/** Set up as the viewer does; true when onSuccess came, false when onFailed came; fails on both or neither. */
	private static boolean setUp(ICameraProxy proxy) throws Exception {
		// Thread-safe because the callbacks may arrive from the driver's own threads while the
		// test thread reads the list.
		List<String> outcomes = new java.util.concurrent.CopyOnWriteArrayList<>();
		proxy.initCamera(new ICameraProxy.OnCameraSetupListener() {
			@Override
			public void onSuccess() {
				outcomes.add("success");
			}

			@Override
			public void onFailed() {
				outcomes.add("failed");
			}
		});
		// Up to 100 rounds of 50 ms looper time and 10 ms real sleep, ending as soon as any
		// callback arrives.
		for (int i = 0; i < 100 && outcomes.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		Thread.sleep(50); // a second outcome would follow the first at once
		// Exactly one callback is allowed: none means setup never finished, two means both success
		// and failure were reported.
		assertEquals(outcomes.toString(), 1, outcomes.size());
		return outcomes.get(0).equals("success");
	}

	@Test
	public void setupThatFailsReportsOnlyTheFailure() throws Exception {
		int refused;
		// Binding port 0 then closing the socket leaves a port with nothing listening, so
		// connections to it are refused.
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			refused = closed.getLocalPort();
		}
		for (CameraType type : new CameraType[] {CameraType.Acti, CameraType.Canon, CameraType.FosCam9821, CameraType.LevelOne4101,
				CameraType.TPLink, CameraType.ToshibaIK_WB, CameraType.VivoTekJpeg2}) {
			assertFalse(type.name(), setUp(RulesTest.proxy(type, refused, "admin", "pw")));
		}
		CameraStandIn camera = new CameraStandIn(0).quiet(true).start(); // answers without a virtual path
		try {
			assertFalse(setUp(RulesTest.proxy(CameraType.LevelOne4101, camera.getPort(), "admin", "pw")));
		} finally {
			camera.stop();
		}
		// a DDNS name that redirects to the camera on the default port
		try (java.net.ServerSocket ddns = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (java.net.Socket answer = ddns.accept()) {
					answer.getOutputStream().write("HTTP/1.1 302 Found\r\nLocation: http://127.0.0.1/\r\nContent-Length: 0\r\n\r\n".getBytes());
				} catch (java.io.IOException e) {
					// the test fails on its own
				}
			}).start();
			ICameraProxy wansView = RulesTest.proxy(CameraType.WansViewDDNS, ddns.getLocalPort(), "admin", "pw");
			assertTrue(setUp(wansView));
			// After following the redirect the config's port becomes "80", the default for http
			// with no port given.
			assertEquals("80", wansView.getConfig().port);
		}
		// no login yet: no URL, and no NullPointerException
		assertEquals(null, RulesTest.proxy(CameraType.GeoVisionDVR, refused, "admin", "pw").getStreamUrl());
	}

	interface Action {
		/**
		 * Unlike Runnable, lets an action lambda throw checked exceptions.
		 */
		void run(ICameraProxy proxy) throws Exception;
	}

	/** Runs a driver's action as the viewer does; waits until the camera's request log holds what is wanted. */
	private static void assertSends(CameraStandIn camera, ICameraProxy proxy, Action action,
			java.util.function.Predicate<String> wanted) throws Exception {
		// The log is cleared first so requests from setup or earlier checks cannot satisfy this
		// one.
		camera.clearRequests();
		action.run(proxy);
		String log = "";
		// Up to 60 rounds of 50 ms looper time plus 20 ms sleep, rebuilding the log as all
		// requests joined by newlines.
		for (int i = 0; i < 60 && !wanted.test(log); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // queued follow-ups run 1 s later
			Thread.sleep(20);
			log = String.join("\n", camera.requests());
		}
		assertTrue(log, wanted.test(log));
	}

	private static void assertSends(CameraStandIn camera, ICameraProxy proxy, Action action,
			String... parts) throws Exception {
		// Every part must appear somewhere in the log, not necessarily in the same request.
		assertSends(camera, proxy, action, log -> Arrays.stream(parts).allMatch(log::contains));
	}

	private static long count(String log, String part) {
		// Pattern.quote makes the part literal, and limit -1 keeps trailing empty pieces; for
		// "a&b&" and "&" the split gives ["a", "b", ""], so the count is 2.
		return log.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void driversSendWhatTheirCamerasRead() throws Exception {
		CameraStandIn camera = new CameraStandIn(0).quiet(true)
				.serveText("/cgi-bin/pubinfo.cgi", "x=1\ncamctrl_presetname_0=\"Front gate\"\n") // VivoTekJpeg2
				.serveText("/rev.cgi?Cmd=nav&action=6", "response = Home|Front gate\n") // Rovio
				.serveText("/cgi-bin/get_preposi?command=list", "PRESET_POSITION_REGISTRATION=0011\n") // PanasoniciPro
				.start();
		int port = camera.getPort();
		try {
			// tap to center, on views and at points of 1000 pixels or more
			assertSends(camera, RulesTest.proxy(CameraType.Axis, port, "", ""), p -> p.onMoveTo(new Point(1200, 300), 1280, 720),
					"imageheight=720&imagewidth=1280&center=1200,300&rnd=");
			assertSends(camera, RulesTest.proxy(CameraType.TPLink, port, "", ""), p -> p.onMoveTo(new Point(1100, 200), 1280, 720),
					"center=1100,200&imagewidth=1280&imageheight=720&");
			assertSends(camera, RulesTest.proxy(CameraType.Mobotix, port, "", ""), p -> p.onMoveTo(new Point(1200, 50), 1280, 720),
					"x=1200&y=50&");
			for (CameraType type : new CameraType[] {CameraType.VivoTek, CameraType.VivoTek7000V2, CameraType.VivoTekJpeg2}) {
				assertSends(camera, RulesTest.proxy(type, port, "", ""), p -> p.onMoveTo(new Point(1100, 50), 1280, 720),
						"&x=1100&y=50&", "&videosize=1280x720&");
			}
			// The expected parameters are compared as they are; the 352x288 frame and point are
			// not echoed back.
			assertSends(camera, RulesTest.proxy(CameraType.Panasonic, port, "", ""), p -> p.onMoveTo(new Point(176, 144), 352, 288),
					"Width=160&Height=130&NewPosition.x=80&NewPosition.y=65&");
			assertSends(camera, RulesTest.proxy(CameraType.MIPS, port, "", ""), p -> p.onMoveTo(new Point(99, 50), 100, 100),
					"dir=right&", "dir=stop&");
			assertSends(camera, RulesTest.proxy(CameraType.Vstarcam6837, port, "", ""), p -> p.onMoveTo(new Point(50, 5), 100, 100),
					"command=1&", "command=0&");

			// zoom directions and the stop each move is followed by, also when another action comes first
			assertSends(camera, RulesTest.proxy(CameraType.DLinkDVS, port, "", ""), p -> p.onCameraAction(CameraAction.ZOOM_IN), "zoom=tele&");
			assertSends(camera, RulesTest.proxy(CameraType.FosCam, port, "", ""), p -> p.onCameraAction(CameraAction.ZOOM_IN),
					"command=18&", "command=19&");
			// The home command comes after a move, and the log must still hold all three commands.
			assertSends(camera, RulesTest.proxy(CameraType.FosCam, port, "", ""), p -> {
				p.onCameraAction(CameraAction.MOVE_RIGHT);
				p.onCameraAction(CameraAction.MOVE_HOME);
			}, "command=6&", "command=25&", "command=7&");
			assertSends(camera, RulesTest.proxy(CameraType.PTZOptics, port, "", ""), p -> p.onCameraAction(CameraAction.MOVE_HOME),
					"ptzcmd&home&10&10");

			// a scan button starts, stops, then starts the scan again
			assertSends(camera, RulesTest.proxy(CameraType.X10, port, "", ""), p -> {
				for (int i = 0; i < 3; i++) {
					p.onCameraAction(CameraAction.HORIZONTAL_SCAN);
					p.onCameraAction(CameraAction.VERTICAL_SCAN);
				}
			}, log -> count(log, "cmd=17&") == 2 && count(log, "cmd=19&") == 1 && count(log, "cmd=18&") == 2 && count(log, "cmd=20&") == 1);
			assertSends(camera, RulesTest.proxy(CameraType.Vstarcam6836, port, "", ""), p -> {
				for (int i = 0; i < 3; i++) {
					p.onCameraAction(CameraAction.HORIZONTAL_SCAN);
					p.onCameraAction(CameraAction.VERTICAL_SCAN);
				}
			}, log -> count(log, "command=28&") == 2 && count(log, "command=29&") == 1 && count(log, "command=26&") == 2 && count(log, "command=27&") == 1);

			// presets: recall by number or by name, and the slots the camera registered
			assertSends(camera, RulesTest.proxy(CameraType.ToshibaIK_WP, port, "", ""), p -> p.onPreset(1), "Type=65536&");
			// Presets are recalled by name only after setup has read the names from the camera's
			// canned reply.
			ICameraProxy vivotek = RulesTest.proxy(CameraType.VivoTekJpeg2, port, "", "");
			assertTrue(setUp(vivotek));
			assertSends(camera, vivotek, p -> p.onPreset(1), "recall=Front+gate ");
			ICameraProxy rovio = RulesTest.proxy(CameraType.Rovio, port, "", "");
			assertTrue(setUp(rovio));
			assertSends(camera, rovio, p -> p.onPreset(2), "name=Front+gate ");
			ICameraProxy ipro = RulesTest.proxy(CameraType.PanasoniciPro, port, "", "");
			assertTrue(setUp(ipro));
			// The preset count comes from the registration reply read during setup.
			assertEquals(4, ipro.getPresetNumber());
		} finally {
			camera.stop();
		}
		// URL-reserved characters in the credentials of the query, and the RTSP port for RTSP audio
		for (CameraType type : new CameraType[] {CameraType.FosCam9821, CameraType.FosCam9821Jpeg}) {
			// Reserved characters are percent-encoded, so '&' becomes %26 and '=' becomes %3D;
			// only the URL is built, so the stopped server does not matter.
			assertTrue(RulesTest.proxy(type, port, "ad&min", "p&w=1").getStreamUrl().contains("&usr=ad%26min&pwd=p%26w%3D1"));
		}
		CameraConfig ptzOptics = RulesTest.camera(CameraType.PTZOptics, port, "", "");
		ptzOptics.rtspPort = "18554";
		// RTSP audio uses rtspPort, not the http port, and camera number 1 forms the path.
		assertEquals("rtsp://127.0.0.1:18554/1", CameraProxyFactory.createCameraProxy(ptzOptics).getAudioUrl());
	}

	/** A URL of the camera: scheme, host 127.0.0.1 and one of its ports. */
	private static void assertAt(String url, String scheme, String... ports) {
		assertNotNull("url", url);
		// A "null" inside the URL means an unset field was concatenated in.
		assertFalse(url, url.contains("null"));
		URI uri = URI.create(url);
		assertEquals(url, scheme, uri.getScheme());
		assertEquals(url, "127.0.0.1", uri.getHost());
		// URI.getPort() is -1 when no port is written, so such URLs fail, since "-1" is never
		// among the ports.
		assertTrue(url, Arrays.asList(ports).contains(String.valueOf(uri.getPort())));
	}
}
