/*
 * Checks the behaviour under the screens by calling the app's classes directly, as their callers
 * do. It covers proxies and their HTTP client against CameraStandIn servers, the RTSP auth header,
 * MotionDetector's static frame state, ImageLoader's view binding and cache, and audio streams in
 * several encodings. Callbacks arrive through the main looper, so helpers idle it while polling
 * real time, and blocking audio reads run on executor threads with timeouts. Expected audio is a
 * tone shaped by IirFilter, so comparisons allow a tolerance and skip the first samples. Native
 * graphics mode gives Bitmaps real pixels for the motion and thumbnail checks.
 */
package com.cybevel.ipcamera;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.cybevel.ipcamera.audio.G726Codec;
import com.cybevel.ipcamera.audio.IirFilter;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.CameraProxyFactory;
import com.cybevel.ipcamera.domain.CameraProxyFactory.CameraType;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.http.ResponseCallback;
import com.cybevel.ipcamera.image.ImageLoader;
import com.cybevel.ipcamera.motion.MotionDetector;
import com.cybevel.ipcamera.stream.AudioStream;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.ProtocolUtils;
import com.cybevel.ipcamera.ui.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import camerastub.CameraStandIn;

/**
 * The rules the jobs rest on, through the app's own classes as its callers use them: the camera
 * HTTP client's auth and callbacks (jobs 14-16), the thumbnail tag check (job 4) and audio
 * decoding with the native stand-ins (jobs 20, 24).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

	private final Context app = RuntimeEnvironment.getApplication();

	static CameraConfig camera(CameraType type, int port, String user, String password) {
		CameraConfig config = new CameraConfig();
		// A random id keeps configs of the same type apart; the thumbnail test tells its two
		// cameras apart by id.
		config.id = UUID.randomUUID().toString();
		config.name = type.name();
		config.cameraType = type;
		config.host = "127.0.0.1";
		config.port = String.valueOf(port);
		config.user = user;
		config.password = password;
		return config;
	}

	static ICameraProxy proxy(CameraType type, int port, String user, String password) {
		// The factory picks the driver from the config's type, so the same server can be reached
		// through different drivers.
		return CameraProxyFactory.createCameraProxy(camera(type, port, user, password));
	}

	static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		// Runs the looper's due tasks without moving the clock, every 10 ms of real time, and
		// fails with "timed out" once timeoutMs has passed.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** An async GET as the drivers make it; onSuccess must run on the main looper, never on the client's worker. */
	static String asyncGet(ICameraProxy proxy, String path) throws InterruptedException {
		AtomicReference<String> body = new AtomicReference<>();
		AtomicReference<Thread> thread = new AtomicReference<>();
		proxy.getClient().get("http://127.0.0.1:" + proxy.getConfig().port + path, new ResponseCallback() {
			@Override
			public void onSuccess(String response) {
				thread.set(Thread.currentThread());
				body.set(response);
			}
		});
		idleUntil(() -> body.get() != null, 10000);
		// The test thread that idles the looper is the looper's thread, so a callback run from the
		// client's worker would fail here.
		assertSame(Looper.getMainLooper().getThread(), thread.get());
		return body.get();
	}

	@Test
	public void cameraHttpClientAnswersBasicAndDigestAndCallsBackOnMainThread() throws Exception {
		// A password with a colon and a space checks that the Basic value is not split or escaped.
		CameraStandIn basic = new CameraStandIn(0).quiet(true).requireBasic("admin", "pa:ss w").serveText("/get_params.cgi", "basic ok").start();
		CameraStandIn digest = new CameraStandIn(0).quiet(true).requireDigest("admin", "s3cret").serveText("/get_params.cgi", "digest ok").start();
		try {
			// Basic is sent with the first request: one request, no 401 round
			assertEquals("basic ok", asyncGet(proxy(CameraType.FosCam, basic.getPort(), "admin", "pa:ss w"), "/get_params.cgi"));
			assertEquals(1, basic.requests().size());
			// The header is base64 of user and password joined by a colon, so the password's own
			// colon goes through as it is.
			assertTrue(basic.requests().get(0).contains("Authorization: Basic "
					+ java.util.Base64.getEncoder().encodeToString("admin:pa:ss w".getBytes())));

			// Digest: the challenge is answered (with qop, and without it for the rtspDigest drivers),
			// then kept, so the next command goes through with one request
			for (CameraType type : new CameraType[] {CameraType.FosCam, CameraType.TRENDnet311}) {
				// A fresh proxy for each type, so the first call has to answer the challenge from
				// scratch.
				ICameraProxy proxy = proxy(type, digest.getPort(), "admin", "s3cret");
				assertEquals("digest ok", asyncGet(proxy, "/get_params.cgi"));
				int before = digest.requests().size();
				assertEquals("digest ok", asyncGet(proxy, "/get_params.cgi"));
				List<String> sent = digest.requests();
				// The second call adds exactly one request, so the digest state from the first
				// call was reused.
				assertEquals(type + " " + sent, before + 1, sent.size());
				assertTrue(sent.get(before).contains("Authorization: Digest "));
				// Only TRENDnet311 answers without qop.
				assertEquals(type != CameraType.TRENDnet311, sent.get(before).contains("qop="));
			}

			// the camera's credentials go to its own host only: another host asking gets none
			ICameraProxy camera = proxy(CameraType.FosCam, digest.getPort(), "admin", "pa:ss w");
			// "localhost" and a different port count as another host, so the client sends no
			// Authorization and gets the server's 401.
			assertEquals(401, camera.getClient().execute("http://localhost:" + basic.getPort() + "/get_params.cgi", null, null)
					.getStatusLine().getStatusCode());
			List<String> asked = basic.requests();
			assertFalse(asked.get(asked.size() - 1), asked.get(asked.size() - 1).contains("Authorization"));
		} finally {
			basic.stop();
			digest.stop();
		}
	}

	@Test
	public void rtspDigestAnswersTheDigestChallengeWhereverItStands() {
		// Basic is offered first and Digest second, so the builder must find the Digest line and
		// not just take the first challenge.
		String challenge = "RTSP/1.0 401 Unauthorized\r\nCSeq: 2\r\nWWW-Authenticate: Basic realm=\"cam\"\r\n"
				+ "WWW-Authenticate: Digest realm=\"cam\", nonce=\"n1\"\r\n\r\n";
		String auth = ProtocolUtils.buildAuthHeader(challenge.getBytes(ISO_8859_1), "DESCRIBE", "rtsp://127.0.0.1/1", "admin", "pw");
		// No field may come out as "null", even though this challenge carries no qop or opaque.
		assertTrue(auth, auth.startsWith("Digest username=\"admin\", realm=\"cam\", nonce=\"n1\"") && !auth.contains("null"));
	}

	@Test
	public void motionIsComparedOnFramesOfAnyWidth() {
		// reset clears the frame kept from earlier calls, so the first detectMotion only sets the
		// baseline.
		MotionDetector.reset();
		// Odd sizes (321 × 241) check frames whose width is not a round number; a new ARGB_8888
		// bitmap starts with all pixels zero.
		Bitmap frame = Bitmap.createBitmap(321, 241, Bitmap.Config.ARGB_8888);
		MotionDetector.detectMotion(frame, 321, 241);
		frame.eraseColor(android.graphics.Color.WHITE);
		MotionDetector.detectMotion(frame, 321, 241);
		// Going from all-zero pixels to all white must count as motion over more than 40% of the
		// frame.
		assertTrue(String.valueOf(MotionDetector.getMotionRatio()), MotionDetector.getMotionRatio() > 0.4);
	}

	@Test
	public void thumbnailIsNotShownInAViewRetaggedToAnotherCamera() throws Exception {
		CameraStandIn cam = new CameraStandIn(0).quiet(true).serveMjpeg("/ipcam/stream.cgi?nowprofileid=2").start();
		int refused;
		try (ServerSocket closed = new ServerSocket(0)) {
			// The socket closes when the try ends, leaving a port with no listener, so camera b's
			// load cannot succeed.
			refused = closed.getLocalPort();
		}
		ImageLoader loader = ImageLoader.get(app);
		List<CameraConfig> loaded = new ArrayList<>();
		// Records which camera each finished load belonged to, whichever view asked for it.
		loader.setListener((token, camera, drawable) -> loaded.add(camera));
		try {
			CameraConfig a = camera(CameraType.DLink2310, cam.getPort(), "", "");
			CameraConfig b = camera(CameraType.DLink2310, refused, "", "");
			ImageView row = new ImageView(app);
			loader.display(row, loader.getPlaceholder(), a, 200, 200);
			// the grid recycles the row for camera b before a's frame is in
			loader.display(row, loader.getPlaceholder(), b, 200, 200);
			idleUntil(() -> !loaded.isEmpty(), 15000);
			// Only a's load completes, and it is reported for a even though its view is now bound
			// to b.
			assertEquals(a.id, loaded.get(0).id);

			ImageView other = new ImageView(app); // a view bound to a gets the thumbnail from the cache
			loader.display(other, loader.getPlaceholder(), a, 200, 200);
			// The result is read right after display, so a cached thumbnail is shown straight
			// away, scaled to fit 200 × 200.
			Bitmap thumbnail = ((BitmapDrawable) other.getDrawable()).getBitmap();
			assertTrue(thumbnail.getWidth() <= 200 && thumbnail.getHeight() <= 200);
			Drawable shown = row.getDrawable();
			// The recycled row must not show a's bitmap.
			assertFalse(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == thumbnail);
		} finally {
			loader.shutdown();
			cam.stop();
		}
	}

	/** A camera answer the stand-in does not play (G.726 parts, raw IMA ADPCM): head and body, then the connection stays open. */
	static int serveOnce(String contentType, byte[] body) throws IOException {
		return serveOnce(contentType, body, false);
	}

	/** The same; with end, the camera closes the connection a second after the body. */
	static int serveOnce(String contentType, byte[] body, boolean end) throws IOException {
		// A backlog of 1 on loopback: the server takes exactly one client and then closes.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			try (ServerSocket s = server; Socket socket = s.accept()) {
				OutputStream out = socket.getOutputStream();
				// The head has no Content-Length, so the body runs until the connection ends.
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(ISO_8859_1));
				out.write(body);
				out.flush();
				if (end) {
					// After a second the try-with-resources closes both sockets, which ends the
					// stream.
					Thread.sleep(1000);
					return;
				}
				// Otherwise it keeps the connection open until the client closes its side.
				while (socket.getInputStream().read() >= 0) {
					// until the client goes
				}
			} catch (IOException | InterruptedException e) {
				// client gone
			}
		});
		// As a daemon the thread cannot keep the JVM alive if a client never connects.
		thread.setDaemon(true);
		thread.start();
		// The socket is already listening, so a client that connects after this returns is queued
		// until accept runs.
		return server.getLocalPort();
	}

	/** The first 2000 samples the camera's audio stream (AudioStreamFactory, as AudioPlayer uses it) decodes. */
	static short[] firstChunk(ICameraProxy proxy) throws Exception {
		AudioStream stream = AudioStreamFactory.create(proxy);
		stream.start();
		try {
			// read blocks on the network, so it runs on another thread with a 15 s limit.
			return Executors.newSingleThreadExecutor().submit(() -> {
				short[] first = stream.read();
				short[] kept = first.clone();
				// A second read must return a new array and leave the first unchanged, so callers
				// may keep chunks without copying them.
				assertNotSame("the next chunk is a new array", first, stream.read());
				assertArrayEquals(kept, first);
				return first;
			}).get(15, TimeUnit.SECONDS);
		} finally {
			stream.stop();
		}
	}

	/** The only chunk of a stream the camera ends: the read after it fails (AudioPlayer then reconnects). */
	static short[] onlyChunk(ICameraProxy proxy) throws Exception {
		AudioStream stream = AudioStreamFactory.create(proxy);
		stream.start();
		ExecutorService reader = Executors.newSingleThreadExecutor();
		try {
			// Cloned because later reads may reuse the array.
			short[] chunk = reader.submit(() -> stream.read().clone()).get(15, TimeUnit.SECONDS);
			try {
				reader.submit(stream::read).get(15, TimeUnit.SECONDS);
				fail("read after the end");
			} catch (ExecutionException end) {
				// After the server closes, the next read fails with an IOException instead of
				// returning an empty chunk.
				assertTrue(end.toString(), end.getCause() instanceof IOException);
			}
			return chunk;
		} finally {
			stream.stop();
			reader.shutdownNow();
		}
	}

	/** 8000 sin(2 pi f n / 8000) as the app's output filter shapes it. */
	static short[] filteredTone(int hz, int samples) {
		short[] tone = new short[samples];
		for (int i = 0; i < samples; i++) {
			// Amplitude 8000 at an 8000 Hz rate; for hz = 500 one period is 16 samples.
			tone[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000.0));
		}
		new IirFilter().filter(tone);
		return tone;
	}

	static void assertClose(short[] want, short[] got, int from, int tolerance) {
		assertEquals(want.length, got.length);
		// Samples before from are skipped while the codec and filter settle; after that each
		// sample may differ by at most tolerance.
		for (int i = from; i < want.length; i++) {
			assertTrue("sample " + i + ": " + got[i] + " vs " + want[i], Math.abs(got[i] - want[i]) <= tolerance);
		}
	}

	@Test
	public void audioStreamsDecodeG711G726AndImaAdpcmThroughTheNativeCodec() throws Exception {
		CameraStandIn cam = new CameraStandIn(0).quiet(true)
				.serveAudioMultipart("/axis-cgi/audio/receive.cgi?httptype=multipart", "alaw")
				.serveAudioMultipart("/cgi/audio/audio.cgi?type=uLaw", "ulaw")
				.serveAudioMultipart("/cgi/audio/audio.cgi?type=PCM", "pcm").serveWav("/dgaudio.cgi", 8000).start();
		try {
			// the same tone as 16-bit PCM (pure Java), as A-law (law from the part's Content-Type) and
			// as u-law (law fixed by the driver): G.711 decoding differs only by its quantisation
			short[] pcm = firstChunk(proxy(CameraType.AirLink, cam.getPort(), "", ""));
			short[] alaw = firstChunk(proxy(CameraType.Axis, cam.getPort(), "", ""));
			short[] ulaw = firstChunk(proxy(CameraType.LogilinkWC0008, cam.getPort(), "", ""));
			// Makes sure the reference is not silent before the other streams are checked against
			// it.
			assertTrue(pcm[500] != 0 || pcm[501] != 0);
			assertClose(pcm, alaw, 100, 400);
			assertClose(pcm, ulaw, 100, 400);
			// For WAV, only a successful first chunk is checked.
			firstChunk(proxy(CameraType.DLink930, cam.getPort(), "", "")); // WAV
		} finally {
			cam.stop();
		}

		// G.726-32 (Content-Type "726", 1000-byte chunks, no skip): tone500.g726 is libspandsp's
		// g726_encode (32000, linear, left packing) of 8000 sin(2 pi 500 n / 8000), n < 2000
		byte[] g726;
		try (InputStream in = getClass().getResourceAsStream("tone500.g726")) {
			g726 = AppUtils.readAllBytes(in);
		}
		// A single multipart part whose boundary matches the one named in serveOnce's
		// Content-Type.
		byte[] part = ("--b\r\nContent-Type: audio/G726-32\r\nContent-Length: " + g726.length + "\r\n\r\n").getBytes(ISO_8859_1);
		byte[] body = new byte[part.length + g726.length];
		System.arraycopy(part, 0, body, 0, part.length);
		System.arraycopy(g726, 0, body, part.length, g726.length);
		int port = serveOnce("multipart/x-mixed-replace; boundary=b", body, true);
		// Compared only from sample 1000, with a tolerance of 1500.
		assertClose(filteredTone(500, 2000), onlyChunk(proxy(CameraType.Axis, port, "", "")), 1000, 1500);

		// IMA ADPCM (AudioCgiStream: 32 bytes skipped before each 512): made by the talk path's encoder
		short[] tone = filteredTone(500, 2048);
		byte[] le = new byte[tone.length * 2];
		for (int i = 0; i < tone.length; i++) {
			le[2 * i] = (byte) tone[i];
			le[2 * i + 1] = (byte) (tone[i] >> 8);
		}
		byte[] adpcm = new byte[tone.length / 2];
		// Resets the encoder state so that encoding starts from zero.
		G726Codec.getCodec().adpcm2EncodeInit((short) 0, (short) 0);
		assertEquals(adpcm.length, G726Codec.getCodec().encodeAdpcm2(le, adpcm));
		// Each 512-byte block is preceded by 32 bytes that the stream skips, so the framed body is
		// 1088 bytes, with the skipped bytes left zero.
		byte[] framed = new byte[2 * (32 + 512)];
		System.arraycopy(adpcm, 0, framed, 32, 512);
		System.arraycopy(adpcm, 512, framed, 32 + 512 + 32, 512);
		port = serveOnce("audio/x-adpcm", framed, true);
		// Only 2000 samples are compared, one chunk's worth. The copy is filtered a second time
		// because the decoded output goes through the output filter too.
		short[] sent = java.util.Arrays.copyOf(tone, 2000);
		new IirFilter().filter(sent);
		assertClose(sent, onlyChunk(proxy(CameraType.Vstarcam6836, port, "", "")), 200, 1000);
	}
}
