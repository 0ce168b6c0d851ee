/*
 * Runs as a foreground service that plays a camera's audio and can watch its snapshots for motion,
 * raising a sound and vibration alarm. onStartCommand builds the camera proxy and starts
 * monitoring; once the camera reports successful setup, the service holds a partial wake lock,
 * starts the audio player and, if asked, a MotionThread. The thread and the handler share
 * motionCount: the thread counts motion frames, and message 2 decides whether to alarm.
 */
package com.cybevel.ipcamera;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.cybevel.ipcamera.audio.AudioPlayer;
import com.cybevel.ipcamera.motion.MotionDetector;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.CameraProxyFactory;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy.OnCameraSetupListener;
import com.cybevel.ipcamera.stream.FrameSource;
import com.cybevel.ipcamera.stream.StreamFactory;

public class CameraAudioService extends Service 
{
	private ICameraProxy camera;
	private AudioPlayer audioPlayer;
	private WakeLock wakeLock;
	private MotionThread motionThread;
	Ringtone ringtone;
	Vibrator vibrator;
	int motionCount;

	/**
	 * Message 2 arrives 3000 ms after the first motion frame, or at once on the fifth; only 5 or
	 * more frames alarm, and the count restarts at 0 either way. Example: three motion frames in
	 * the window reach the handler with motionCount 3, so nothing sounds.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) { 
			switch (msg.what) { 
    			case 2:
    				if (motionCount >= 5) {
    					//begin to alarm
    					playAlarm();
    				}
    				motionCount = 0;
    				break; 
    		} 
		};	
	};
	
	class MotionThread extends Thread {
		boolean stopRequested = false;
		int threshold;

		/**
		 * Reads the threshold and sets detector sensitivity from the camera config, so camera must
		 * be set before the thread is built.
		 */
		public MotionThread() {
			threshold = camera.getConfig().motionThreshold;
			MotionDetector.setSensitivity(camera.getConfig().motionSensitivity);
		}
		
		public void requestStop() {
			stopRequested = true;
			interrupt();
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			FrameSource source = null;
			try {
				source = StreamFactory.create(camera, false, null);
				while (!stopRequested) {
					
					Bitmap frame = source.getSnapshot();
					MotionDetector.detectMotion(frame, frame.getWidth(), frame.getHeight());
					// The motion ratio is scaled to ten-thousandths before comparing with
					// threshold: a ratio of 0.0125 gives 125.
					int ratio = (int) (MotionDetector.getMotionRatio() * 10000);
					DebugLog.log("motion level: " + ratio);

					if (ratio > threshold) {
						// The first motion frame arms the delayed check; the fifth replaces that
						// pending message with an immediate one.
						if (motionCount == 0) {
							handler.sendEmptyMessageDelayed(2, 3000);
						}
						
						motionCount++;
						if (motionCount >= 5) {
							handler.removeMessages(2);
							handler.sendEmptyMessage(2);
						}
					}
				}
			} catch (Exception e) {
				// Any error ends the loop; the finally block still releases the frame source.
				e.printStackTrace();
			} finally {
				if (source != null) {
					source.release();
				}
			}
		}
	}

	private void startMonitoring(final boolean enableMotion) {
		// Setup completes through the listener, so the wake lock, player and thread start only
		// once the camera reports success.
		camera.initCamera(new OnCameraSetupListener() {
			
			@Override
			public void onSuccess() {
				PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"Camera Audio");
				wakeLock.acquire();
				audioPlayer = new AudioPlayer(camera.getAudioSampleRate());
				audioPlayer.play(camera);
				
				if (enableMotion) {
					motionThread = new MotionThread();
					motionThread.start();
				}
			}
			
			@Override
			public void onFailed() {
				// On failure only the foreground state and its notification are dropped; the
				// service itself keeps running.
				stopForeground(true);
			}
		});
	}
	
	/**
	 * Each resource is checked for null, so this may run before monitoring started or after a
	 * failed setup.
	 */
	private void stopMonitoring() {
		if (audioPlayer != null) {
			audioPlayer.stop();
		}
		if (motionThread != null) {
			motionThread.requestStop();
		}
		if (wakeLock != null) {
			wakeLock.release();
		}
		MotionDetector.reset();
		audioPlayer = null;
		wakeLock = null;
	}

	/**
	 * Vibration pattern: wait 10 ms, vibrate 100 ms, then pause 1000 ms; playAlarm passes -1 so it
	 * plays once.
	 */
	long [] vibratePattern = new long[]{10, 100, 1000};
	
	public void playAlarm() {
		try {
			if(ringtone == null){
				Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				ringtone = RingtoneManager.getRingtone(getApplicationContext(), notificationUri);
			}
			
			if(vibrator == null){
				vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			}
			// Cancelling first restarts the pattern when alarms come close together; the ringtone
			// is not restarted while still playing.
			vibrator.cancel();
			vibrator.vibrate(vibratePattern, -1);
			
			if(!ringtone.isPlaying() ){
				ringtone.play();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returns null, so the service can only be started, not bound.
		return null;
	}

	@Override
	public void onDestroy()
	{
		stopMonitoring();
		stopForeground(true);
		super.onDestroy();
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent, or one without a camera extra, leaves any current monitoring as it is.
		if (intent != null)
		{
			CameraConfig config = (CameraConfig)intent.getSerializableExtra("camera");
			if (config != null)
			{
				// A new start replaces the camera being monitored.
				stopMonitoring();
				camera = CameraProxyFactory.createCameraProxy(config);
				startMonitoring(intent.getBooleanExtra("enableMotion", false));
				// Lauch app as activity when user touch the notification message
				Intent targetIntent = new Intent(getBaseContext(), IPCameraActivity.class);
				targetIntent.setAction(Intent.ACTION_MAIN);
				targetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, targetIntent, 0);
		
				// Build the notification shown while the service runs in the foreground
				Notification notification = new NotificationCompat.Builder(getBaseContext())
				.setAutoCancel(true)
				.setOngoing(true)
				.setContentTitle(getString(R.string.app_name))
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentText(getString(R.string.audio_only) + " - " + camera.getConfig().name)
				.setContentIntent(contentIntent).build();
				
				DebugLog.log("start audio service");
				startForeground(2, notification);
			}						
		}
		
		// The system is not asked to recreate the service if it is killed.
		return START_NOT_STICKY;
	}
}
