package com.cybevel.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.CameraProxyFactory;
import com.cybevel.ipcamera.domain.CameraProxyFactory.CameraType;
import com.cybevel.ipcamera.domain.ICameraProxy;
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
import java.util.concurrent.atomic.AtomicBoolean;

import camerastub.CameraStandIn;

/** Every camera type: its proxy from the factory, a validated config and the URLs its video uses. */
@RunWith(RobolectricTestRunner.class)
public class CameraTypesTest {

	@Test
	public void everyTypeBuildsValidatesAndNamesItsStreamUrls() throws Exception {
		CameraStandIn camera = new CameraStandIn(0).quiet(true)
				.serveText("/webcam_login", "<input id=\"IDKey\" value=\"key1\">") // GeoVisionDVR
				.serveText("/CommandData.cgi?method=user_login*", "{\"success\":true,\"key\":\"key2\"}") // GeoVisionMJPEG
				.serveText("/login.cgi?username=*", "GRANT&key3&1") // NuvicoEasyNet
				.serveText("/cgi-bin/virtualpath.cgi?sec=100", "virtualpath=vp4;") // LevelOne4101
				.start();
		String http = String.valueOf(camera.getPort());
		String rtsp = "18554";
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
				ICameraProxy proxy = CameraProxyFactory.createCameraProxy(config);
				try {
					assertNotNull("no proxy", proxy);
					proxy.validateConfig();
					// the viewer's setup comes first (logins, LevelOne4101's virtual path), then the URLs
					AtomicBoolean ready = new AtomicBoolean();
					proxy.initCamera(new ICameraProxy.OnCameraSetupListener() {
						@Override
						public void onSuccess() {
							ready.set(true);
						}

						@Override
						public void onFailed() {
						}
					});
					for (int i = 0; i < 100 && !ready.get(); i++) {
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
						Thread.sleep(10);
					}
					assertTrue("setup", ready.get());
					StreamFactory.StreamType streamType = proxy.getCameraStreamType();
					boolean h264 = streamType == StreamFactory.StreamType.H264 || streamType == StreamFactory.StreamType.Foscam9820;
					if (!h264) { // the H264 types' getStreamUrl is unused (null for most, STREAMS.md §4)
						assertAt(proxy.getStreamUrl(), "http", http);
					}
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
						proxy.closeCamera();
					}
				}
			}
		} finally {
			camera.stop();
		}
		assertEquals(String.join("\n", faults), 0, faults.size());
	}

	/** A URL of the camera: scheme, host 127.0.0.1 and one of its ports. */
	private static void assertAt(String url, String scheme, String... ports) {
		assertNotNull("url", url);
		assertFalse(url, url.contains("null"));
		URI uri = URI.create(url);
		assertEquals(url, scheme, uri.getScheme());
		assertEquals(url, "127.0.0.1", uri.getHost());
		assertTrue(url, Arrays.asList(ports).contains(String.valueOf(uri.getPort())));
	}
}
