package com.cybevel.ipcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cybevel.ipcamera.billing.IabHelper;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.CameraProxyFactory;
import com.cybevel.ipcamera.domain.CameraProxyFactory.CameraType;
import com.cybevel.ipcamera.widget.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import camerastub.CameraStandIn;

/** Viewer jobs 17-23: MjpegSample opened (as IPCameraActivity opens it) on cameras played by the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Host.Speaker.class, Host.Window.class})
public class ViewerFeaturesTest {

	// The same application context that CameraConfig stores cameras in, so saved() reads back what
	// the viewer wrote.
	private final Context app = RuntimeEnvironment.getApplication();
	// Every controller opened is kept so teardown can run its lifecycle to destroy even when an
	// assertion failed midway.
	private final List<ActivityController<MjpegSample>> viewers = new ArrayList<>();
	private CameraStandIn cam;

	@Before
	public void startCamera() throws Exception {
		// camera() reads cam.getPort(), so configs can only be built after this has run.
		cam = new CameraStandIn(0).serveMjpeg("/axis-cgi/mjpg/video.cgi*").serveWav("/dgaudio.cgi")
				.serveG711Multipart("/axis-cgi/audio/receive.cgi*").serveTalk("/audio.cgi").quiet(true).start();
		// The speaker counters are static and would otherwise carry peaks and byte counts over
		// from an earlier test.
		Host.Speaker.peak.set(0);
		Host.Speaker.played.set(0);
	}

	@After
	public void stopCamera() {
		closeViewers();
		cam.stop();
		IabHelper.clearOwnedSkusForTest();
		((Set<?>) ReflectionHelpers.getStaticField(BillingManager.class, "purchasedSkus")).clear();
		ShadowAudioRecord.clearSource();
	}

	private void closeViewers() {
		for (ActivityController<MjpegSample> viewer : viewers) {
			// Tests that call this themselves leave the list empty, so the second call from
			// teardown does nothing.
			viewer.pause().stop().destroy();
		}
		viewers.clear();
	}

	private CameraConfig camera(CameraType type, String name, String cameraNo) {
		CameraConfig c = new CameraConfig();
		c.name = name;
		c.cameraType = type;
		c.host = "127.0.0.1";
		c.port = String.valueOf(cam.getPort());
		c.rtspPort = c.port;
		c.cameraNo = cameraNo;
		// The camera is saved at once, so a test that changes fields afterwards must call
		// updateCamera before opening the viewer.
		CameraConfig.addCamera(app, c);
		return c;
	}

	/** Opens the viewer as IPCameraActivity does; with video, waits for the first frame. */
	private MjpegSample open(Intent intent, boolean video) throws InterruptedException {
		ActivityController<MjpegSample> controller = Robolectric.buildActivity(MjpegSample.class, intent).setup();
		viewers.add(controller);
		MjpegSample viewer = controller.get();
		if (video) {
			MjpegView view = viewer.findViewById(R.id.camera_surface);
			// Host supplies the surface callbacks the viewer waits for; without it no frame
			// reaches frameBitmap and the 15 s wait fails.
			Host.attach(view);
			assertTrue("viewer streams", await(() -> view.frameBitmap != null));
		}
		return viewer;
	}

	private MjpegSample open(CameraConfig camera, boolean video) throws InterruptedException {
		return open(new Intent(app, MjpegSample.class).putExtra("camera", camera), video);
	}

	private static boolean await(BooleanSupplier done) throws InterruptedException {
		return await(done, 15000);
	}

	/** Runs the main looper in step with real time while the app's and the stand-in's threads run. */
	private static boolean await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		// Each pass advances the looper by exactly the real nanoseconds since the previous pass,
		// so a 20 ms sleep plus 3 ms of work moves it 23 ms and posted timers such as a 5 s
		// keep-alive fire at real pace. The condition is checked after idling, and false is
		// returned once timeoutMs has passed.
		for (long start = System.nanoTime(), last = start, now; (now = System.nanoTime()) - start < timeoutMs * 1e6; last = now) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Picks the item with this title in the latest list dialog (the action menu, the camera list). */
	private static void pick(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = new ArrayList<>();
		for (CharSequence item : shadowOf(dialog).getItems()) {
			// Items are turned into Strings because a spanned CharSequence would not be equal to
			// the String title in contains and indexOf.
			items.add(item.toString());
		}
		assertTrue(title + " in " + items, items.contains(title));
		// The first item with that title is clicked.
		shadowOf(dialog).clickOnItem(items.indexOf(title));
	}

	private static void menu(MjpegSample viewer, int title) {
		// Opens the action menu's list dialog, then picks the item whose text is the given string
		// resource.
		viewer.findViewById(R.id.action_menu).performClick();
		pick(viewer.getString(title));
	}

	/** A finger: down at the first point, moving through the others, up at the last. */
	private static void drag(View view, float... xy) {
		// Points come as x,y pairs, so at least one pair is needed. Event times step by 10 per
		// array index: with three points, moves fall at t+20 and t+40 and the up at t+60, at the
		// last point's coordinates.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * xy.length, MotionEvent.ACTION_UP,
				xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	private static int jpegWidth(File file) throws IOException {
		byte[] jpeg = Files.readAllBytes(file.toPath());
		// decodeByteArray returns null for bytes it cannot decode, so an unreadable file fails
		// here with a NullPointerException.
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
	}

	private CameraConfig saved(CameraConfig camera) {
		// Reloads by id from storage, so assertions check what the viewer persisted rather than
		// the object the test holds.
		return CameraConfig.loadCamera(app, camera.id);
	}

	@Test
	public void motionOverThresholdRaisesAlarmAndSlidersAreSaved() throws Exception { // job 17
		// the device's notification sound, at a volume it is heard
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// ShadowMediaPlayer needs media info for a data source before it will prepare it, so the
		// default notification sound is registered with a 60 s duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		CameraConfig axis = camera(CameraType.Axis, "Hall", null);
		// The high threshold is saved before opening, so the viewer starts with a level it cannot
		// reach.
		axis.motionThreshold = 500; // left at the top by the user
		CameraConfig.updateCamera(app, axis);
		MjpegSample viewer = open(axis, true);
		viewer.findViewById(R.id.v_motion).performClick();
		View panel = viewer.findViewById(R.id.motion_panel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		ProgressBar level = panel.findViewById(R.id.v_motion_level);
		Vibrator vibrator = (Vibrator) viewer.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue("motion level shown", await(() -> level.getProgress() > 0));
		// Negated, this await must run the full 3.5 s with no vibration.
		assertFalse("no alarm under the threshold", await(() -> shadowOf(vibrator).isVibrating(), 3500));

		SeekBar threshold = panel.findViewById(R.id.v_motion_threshold);
		SeekBar sensitivity = panel.findViewById(R.id.v_motion_sensitivity);
		// Each drag presses the centre, nudges 2 px, then lands at 15% of the width for the
		// threshold and 60% for the sensitivity. The threshold must end strictly between 0 and
		// 100, below the measured level, and both values must be saved.
		drag(threshold, threshold.getWidth() / 2f, 5, threshold.getWidth() / 2f + 2, 5, threshold.getWidth() * 0.15f, 5);
		drag(sensitivity, sensitivity.getWidth() / 2f, 5, sensitivity.getWidth() / 2f + 2, 5, sensitivity.getWidth() * 0.6f, 5);
		assertTrue(threshold.getProgress() > 0 && threshold.getProgress() < 100);
		assertEquals(threshold.getProgress(), saved(axis).motionThreshold);
		assertEquals(sensitivity.getProgress(), saved(axis).motionSensitivity);
		assertEquals(viewer.getString(R.string.sensitivity_higher), ShadowToast.getTextOfLatestToast());
		assertTrue("level over the threshold", await(() -> level.getProgress() > threshold.getProgress()));
		assertTrue("alarm", await(() -> shadowOf(vibrator).isVibrating()));
		// The vibration pattern is compared element for element.
		assertArrayEquals(new long[] {10, 100, 1000}, shadowOf(vibrator).getPattern());
		assertNotNull(viewer.alarmRingtone);
		assertTrue(viewer.alarmRingtone.isPlaying());
	}

	@Test
	public void snapshotIsWrittenToPicturesAndShared() throws Exception { // job 18
		MjpegSample viewer = open(camera(CameraType.Axis, "Yard", null), true);
		viewer.findViewById(R.id.snapshot).performClick();
		// The toast text is the snapshot's file name, polled until it ends in .jpg.
		assertTrue("toast names the snapshot", await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(".jpg")));
		File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getPackageName());
		File shot = new File(pictures, ShadowToast.getTextOfLatestToast());
		assertEquals(320, jpegWidth(shot));
		// The first insert recorded on the content resolver must be the gallery entry for the same
		// file name.
		ShadowContentResolver.InsertStatement gallery = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getUri());
		assertEquals(shot.getName(), gallery.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));

		viewer.findViewById(R.id.share).performClick();
		// A one-element array lets the lambda keep the intent, because getNextStartedActivity
		// removes it and a second call would return null.
		Intent[] chooser = new Intent[1];
		assertTrue("share chooser", await(() -> (chooser[0] = shadowOf(viewer).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		// The streamed URI's path must point into the same pictures folder, and its JPEG must
		// decode at the same width as the snapshot.
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(pictures, shared.getParentFile());
		assertEquals(320, jpegWidth(shared));
	}

	@Test
	public void digitalZoomAndRotationAreSavedAndTiltMovesTheCamera() throws Exception { // job 19
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is registered before the viewer opens, so the viewer can find it when
		// it looks the sensor up.
		shadowOf(sensors).addSensor(accelerometer);
		CameraConfig axis = camera(CameraType.Axis, "Gate", null);
		MjpegSample viewer = open(axis, true);
		viewer.findViewById(R.id.digit_zoom).performClick();
		// From (100,100) through (130,110) to (150,130) the finger moves 50 right and 30 down,
		// which must appear as the saved matrix's translation.
		drag(viewer.findViewById(R.id.camera_surface), 100, 100, 130, 110, 150, 130);
		assertTrue(saved(axis).digitZoomEnabled);
		assertEquals(50, saved(axis).matrix[Matrix.MTRANS_X], 0.01);
		assertEquals(30, saved(axis).matrix[Matrix.MTRANS_Y], 0.01);

		// One clockwise step from no rotation must be saved as 90.
		menu(viewer, R.string.rotate_clockwise);
		assertEquals(90, saved(axis).rotate);

		viewer.findViewById(R.id.sensor_h).performClick();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {5, 2, 8}).setTimestamp(1).build());
		// A single accelerometer event after enabling the tilt control must produce a PTZ request,
		// waited for up to 10 s.
		assertTrue("tilt moves the camera", cam.awaitRequest("/axis-cgi/com/ptz.cgi?imageheight=", 10000));
	}

	@Test
	public void audioPlaysUntilTheSessionLimitUnlessTheProductIsOwned() throws Exception { // job 20
		CameraConfig dlink = camera(CameraType.DLink930, "Porch", null);
		MjpegSample viewer = open(dlink, false);
		ToggleButton audio = viewer.findViewById(R.id.audio_v);
		audio.performClick();
		assertTrue("the camera's WAV tone is played", await(() -> Host.Speaker.peak.get() > 4000));
		// The peak must stay under 12000 as well as pass 4000, so both silence and a much louder
		// output fail.
		assertTrue(Host.Speaker.peak.get() < 12000);
		assertTrue(saved(dlink).audioOn);

		// 91 s pass: on the looper (the limit's message) and on the wall clock (the session's start).
		Field start = MjpegSample.class.getDeclaredField("trialStartTime");
		start.setAccessible(true);
		start.setLong(viewer, start.getLong(viewer) - 91000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
		assertFalse(audio.isChecked());
		assertNull(viewer.audioPlayer);
		// After the limit a press is refused: the toggle stays off and the latest dialog carries
		// the session_limit message.
		audio.performClick();
		assertFalse(audio.isChecked());
		assertEquals(viewer.getString(R.string.session_limit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The camera's product token becomes an owned SKU, and BillingManager.init plus an idle
		// delivers it before audio is tried again.
		IabHelper.addOwnedSkuForTest(CameraProxyFactory.createCameraProxy(dlink).getCameraProductToken());
		BillingManager.init(app);
		shadowOf(Looper.getMainLooper()).idle();
		// The peak is reset so the next wait proves new playback rather than the earlier tone.
		Host.Speaker.peak.set(0);
		audio.performClick();
		assertTrue(audio.isChecked());
		assertTrue("owned: plays again", await(() -> Host.Speaker.peak.get() > 4000));
	}

	@Test
	public void audioIsDecodedPerStreamTypeAndAFreeTrialHasNoLimit() throws Exception { // job 20 rules
		// VivoTek: PCMU over RTSP (StandardRTSP); Axis: G.711 multipart (G726 type), opened with the free-trial nonce
		for (CameraType type : new CameraType[] {CameraType.VivoTek, CameraType.Axis}) {
			Intent intent = new Intent(app, MjpegSample.class).putExtra("camera", camera(type, type.name(), null));
			if (type == CameraType.Axis) {
				// The session id passed as trialNonce opens the Axis viewer as a free trial.
				intent.putExtra("trialNonce", IPCamApp.getSessionId());
			}
			MjpegSample viewer = open(intent, false);
			Host.Speaker.peak.set(0);
			viewer.findViewById(R.id.audio_v).performClick();
			assertTrue(type + " tone played", await(() -> Host.Speaker.peak.get() > 4000));
			assertTrue(type + " decoded", Host.Speaker.peak.get() < 12000);
			if (type == CameraType.VivoTek) { // the RTSP session is kept alive every 5 s, with its URI
				assertTrue(await(() -> cam.requests().stream().anyMatch(r -> r.startsWith("OPTIONS rtsp://127.0.0.1:") && r.contains("Session: ")), 8000));
			}
			if (type == CameraType.Axis) {
				// 91 s of looper time passes the limit checked above, yet the toggle stays on and
				// at least 4000 more bytes are played.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
				assertTrue(((ToggleButton) viewer.findViewById(R.id.audio_v)).isChecked());
				long played = Host.Speaker.played.get();
				assertTrue("still playing", await(() -> Host.Speaker.played.get() > played + 4000));
			}
			// Each type's viewer is closed before the next opens, so only one stream feeds the
			// speaker counters.
			closeViewers();
		}
		// A timeout of 0 means the PLAY for the audio track must already be recorded from the
		// VivoTek pass.
		assertTrue(cam.awaitRequest("PLAY rtsp://127.0.0.1:" + cam.getPort() + "/live.sdp/trackID=1", 0));
	}

	@Test
	public void audioReconnectsOnceAfterTheConnectionDrops() throws Exception { // job 20
		cam.resetNextAudio();
		MjpegSample viewer = open(camera(CameraType.Axis, "Gate", null), false);
		viewer.findViewById(R.id.audio_v).performClick();
		assertTrue(await(() -> Host.Speaker.played.get() > 0));
		// Negated, this await just pumps the looper for 3 s while the reset and the reconnect
		// happen.
		await(() -> false, 3000); // the camera resets the first audio connection after a second
		long played = Host.Speaker.played.get();
		assertTrue("audio resumes", await(() -> Host.Speaker.played.get() > played + 4000));
		long connections = cam.requests().stream().filter(r -> r.contains("/axis-cgi/audio/receive.cgi")).count();
		// Exactly two receive requests: the first connection and one reconnect, with no further
		// retries.
		assertEquals("audio connections", 2, connections);
	}

	@Test
	public void talkSendsTheMicrophoneEncodedToTheCamera() throws Exception { // job 21
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Two bytes per sample, so size is taken to be even; a 320-byte read fills 160
				// samples and sleeps 20 ms, which is 160 samples at 8000 per second.
				for (int i = offset; i < offset + size; i += 2) {
					data[i] = (byte) 0xE8; // 1000, 16-bit LE
					data[i + 1] = 0x03;
				}
				try {
					Thread.sleep(size / 16); // a microphone's pace at 8000 samples/s
				} catch (InterruptedException e) {
					// An interrupted read reports no bytes.
					return 0;
				}
				return size;
			}
		});
		MjpegSample viewer = open(camera(CameraType.Maygion, "Door", null), false);
		ToggleButton talk = viewer.findViewById(R.id.talk_v);
		talk.performClick();
		// Talking starts with a startspeak command at the camera, waited for up to 10 s.
		assertTrue(cam.awaitRequest("cmd=startspeak", 10000));
		// one '$' packet: 12-byte RTP header, then 320 mu-law bytes (1000 -> 0xCE)
		assertTrue("talk audio at the camera", cam.awaitRequest("channel 0, 332 bytes: 00 00 00 00 00 00 00 00 00 00 00 00 ce ce ce ce", 10000));
		viewer.findViewById(R.id.audio_v).performClick(); // listening while talking: the talk session's stream is played
		assertTrue("camera audio while talking", await(() -> Host.Speaker.peak.get() > 4000));
		talk.performClick();
		// Turning talk off must send stopspeak.
		assertTrue(cam.awaitRequest("cmd=stopspeak", 10000));
	}

	@Test
	public void sharedLinkOpensTheSameCameraAndSaveCameraAddsIt() throws Exception { // job 22
		CameraConfig axis = camera(CameraType.Axis, "Shed", null);
		MjpegSample viewer = open(axis, false);
		menu(viewer, R.string.share_camera);
		// The chooser intent is taken off the queue; the link is the text of the send intent it
		// wraps.
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(link, link.startsWith("http://share.example/"));

		// An empty camera list is saved, so the viewer opened from the link knows the camera only
		// from the link.
		CameraConfig.saveCameras(app, new ArrayList<>()); // opened where the camera is not saved
		Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// The link must resolve through the manifest to the viewer.
		assertEquals(MjpegSample.class.getName(), open.resolveActivity(app.getPackageManager()).getClassName());
		MjpegSample shared = open(open, true);
		assertEquals("Shed", ((TextView) shared.findViewById(R.id.camera_title)).getText().toString());
		menu(shared, R.string.save_camera);
		List<CameraConfig> cameras = CameraConfig.loadSavedCameras(app);
		assertEquals(1, cameras.size());
		// id, host, port and type are joined into one string so a single assertion compares all
		// four.
		assertEquals(axis.id + axis.host + axis.port + axis.cameraType, cameras.get(0).id + cameras.get(0).host
				+ cameras.get(0).port + cameras.get(0).cameraType);
	}

	@Test
	public void switchCameraAndChannelReopenTheViewer() throws Exception { // job 23
		CameraConfig front = camera(CameraType.Axis, "Front", "1");
		camera(CameraType.Axis, "Back", "2");
		MjpegSample viewer = open(front, false);
		viewer.findViewById(R.id.camera_title).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the same camera: stays
		assertNull(shadowOf(viewer).getNextStartedActivity());
		viewer.findViewById(R.id.camera_title).performClick();
		// Item 1 is Back, the second camera added.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Choosing another camera finishes this viewer and starts a new one, whose intent opens
		// the next viewer.
		assertTrue(viewer.isFinishing());
		MjpegSample switched = open(shadowOf(viewer).getNextStartedActivity(), false);
		assertEquals("Back", ((TextView) switched.findViewById(R.id.camera_title)).getText().toString());

		TextView channel = switched.findViewById(R.id.camera_channel);
		assertEquals("CH 2", channel.getText().toString());
		for (int no : new int[] {2, 5}) { // the same channel: stays
			channel.performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The picker opens on the current channel, 2, both times, because picking 2 in the
			// first pass changed nothing.
			assertEquals(2, ((NumberPicker) shadowOf(dialog).getView()).getValue());
			((NumberPicker) shadowOf(dialog).getView()).setValue(no);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling runs the work the positive button posted before the finishing check.
			shadowOf(Looper.getMainLooper()).idle();
			// Only channel 5 differs from the current one, so only the second pass finishes the
			// viewer.
			assertEquals(no == 5, switched.isFinishing());
		}
		MjpegSample reopened = open(shadowOf(switched).getNextStartedActivity(), true);
		assertEquals("CH 5", ((TextView) reopened.findViewById(R.id.camera_channel)).getText().toString());
		// A timeout of 0 means the stream request for camera 5 must already have been made when
		// the reopened viewer showed its first frame.
		assertTrue(cam.awaitRequest("/axis-cgi/mjpg/video.cgi?duration=0&nbrofframes=0&camera=5&", 0));
	}
}
