/*
 * Shows one camera stream in a floating system window over other apps and lets the user drag or
 * resize it. onStartCommand builds the camera proxy from the "camera" extra, calls showOverlay
 * with the optional "matrix" extra, and puts the service in the foreground with a notification.
 * showOverlay inflates the window and sends clicks on the snapshot and close buttons to onClick
 * and touches on the stream view to onTouch. It also starts or stops audio as the stream's running
 * state changes. onTouch picks a drag mode through resolveDragMode when the finger goes down,
 * keeps the last raw touch point in touchX/touchY between events, and then either moves the window
 * or resizes the stream view.
 */
package com.cybevel.ipcamera;

import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.Service;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;

import com.cybevel.ipcamera.audio.AudioPlayer;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.CameraProxyFactory;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.ui.AppUtils;

public class CameraOverlayService extends Service implements OnClickListener,
		OnTouchListener {

	/**
	 * MOVE shifts the whole window, while X, Y and XY resize the stream view's width, height or
	 * both.
	 */
	enum DragMode {
		MOVE, X, Y, XY
	}

	View overlayView;
	WindowManager windowManager;
	LayoutParams layoutParams;

	private ICameraProxy cameraProxy;
	private AudioPlayer audioStreamer;
	MjpegView cameraView;

	DragMode dragMode = DragMode.MOVE;
	/**
	 * The last raw screen point of the current gesture. It is updated after every move step, so
	 * each step applies only the distance since the previous event.
	 */
	int touchX = 0, touchY = 0;

	/**
	 * Picks the gesture by how close the touch is to the window's right and bottom edges, within
	 * 30dp. At density 2 the threshold is 60px: for a window at x=100 that is 400px wide, the
	 * right edge is 500, so a touch at x=470 (30px away) counts as the right side. A touch near
	 * both edges gives XY, and a touch near neither gives MOVE.
	 */
	private DragMode resolveDragMode(int x, int y) {
		if (overlayView == null) {
			return DragMode.MOVE;
		}

		// layoutParams.x/y hold the window's top-left offset because showOverlay sets LEFT|TOP
		// gravity. The touch values passed in are raw screen coordinates, so both sides of the
		// comparison are in screen pixels.
		int right = layoutParams.x + overlayView.getWidth();
		int buttom = layoutParams.y + overlayView.getHeight();

		float threshold = 30 * getResources().getDisplayMetrics().density;
		boolean isRightSide = Math.abs(x - right) < threshold;
		boolean isButtomSize = Math.abs(y - buttom) < threshold;

		if (isRightSide && isButtomSize) {
			return DragMode.XY;
		}

		if (isRightSide) {
			return DragMode.X;
		}

		if (isButtomSize) {
			return DragMode.Y;
		}

		return DragMode.MOVE;
	}

	/**
	 * Does nothing when no window is shown, so onClick, showOverlay and onDestroy can all call it
	 * without harm.
	 */
	public void removeOverlay() {
		if (overlayView != null) {
			windowManager.removeView(overlayView);
			cameraView.stopDrawing();

			windowManager = null;
			overlayView = null;
			cameraView = null;
		}
	}

	public void showOverlay(float[] matrixValues) {
		// Drops any window already shown, so only one overlay exists at a time.
		removeOverlay();

		// FLAG_NOT_TOUCH_MODAL lets touches outside the window reach whatever lies beneath it, and
		// FLAG_NOT_FOCUSABLE keeps key input away from the window.
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_SYSTEM_ALERT,
				LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

		overlayView = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.overlay_cam, null);

		overlayView.findViewById(R.id.snapshot).setOnClickListener(this);
		overlayView.findViewById(R.id.close).setOnClickListener(this);

		cameraView = (MjpegView) overlayView
				.findViewById(R.id.overlay_surface);
		
		// Audio plays only while the stream is running, the camera supports audio, the config has
		// audioOn and the camera's product is purchased. Any other state stops the current player
		// and drops it.
		cameraView.stateListener = new MjpegView.StateListener() {
            @Override
            public void onStateChanged(boolean isRunning) {
                if (isRunning && cameraProxy.supportAudio()
                        && cameraProxy.getConfig().audioOn
                        && AppUtils.isProductPurchased(getApplicationContext(),
                                cameraProxy.getCameraProductToken())) {
                    audioStreamer = new AudioPlayer(cameraProxy.getAudioSampleRate());
                    audioStreamer.play(cameraProxy);
                }
                else {
                    if (audioStreamer != null) {
                        audioStreamer.stop();
                    }
                    audioStreamer = null;
                }
            }
        };
		cameraView.setOnTouchListener(this);
		
		// Saved matrix values restore the view's zoom and pan, and the touch controller is
		// switched on.
		if (matrixValues != null) {
			cameraView.touchController.enabled = true;
			Matrix m = new Matrix();
			m.setValues(matrixValues);
			cameraView.touchController.matrix = m;
		}
		cameraView.setCameraProxy(cameraProxy);
		cameraView.setDisplayMode(4);
		cameraView.setOverlayEnabled(true);

		// Without overlay permission addView throws SecurityException. The error is only logged,
		// no window appears and there is no overlay to remove.
		try {
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			windowManager.addView(overlayView, layoutParams);
		}
		catch (SecurityException e) {
			DebugLog.log(e.getMessage());
			overlayView = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.snapshot:
			if (cameraView != null) {
				cameraView.saveSnapshot();
			}
			break;

		case R.id.close:
			// The window is removed here before stopSelf, so the removeOverlay call in onDestroy
			// finds nothing left to remove.
			removeOverlay();

			// Bring the main activity back
			Intent intent = new Intent(getBaseContext(), IPCameraActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// SINGLE_TOP reuses the activity if it is already on top instead of stacking a new
			// copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pending = PendingIntent.getActivity(getBaseContext(),
					0, intent, 0);
			try {
				pending.send();
			}
			catch (CanceledException e) {
				e.printStackTrace();
			}

			stopSelf();
			break;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		removeOverlay();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or a missing "camera" extra leaves the service with no window and no
		// foreground notification.
		if (intent != null) {
			CameraConfig cameraConfig = (CameraConfig) intent
					.getSerializableExtra("camera");

			if (cameraConfig != null) {
				cameraProxy = CameraProxyFactory
						.createCameraProxy(cameraConfig);
				showOverlay(intent.getFloatArrayExtra("matrix"));

				Intent i = new Intent(getBaseContext(), IPCameraActivity.class);
				i.setAction(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				PendingIntent pending = PendingIntent.getActivity(
						getBaseContext(), 0, i, 0);
				// Notification id 1 keeps the service in the foreground. Its text is the camera's
				// name, and tapping it opens the main activity.
				startForeground(
						1,
						new NotificationCompat.Builder(getBaseContext())
								.setAutoCancel(true)
								.setOngoing(true)
								.setSmallIcon(R.drawable.ic_launcher)
								.setContentTitle(
										getString(R.string.app_name))
								.setContentText(
										cameraProxy.getConfig().name)
								.setContentIntent(pending).build());
			}
		}

		// With START_NOT_STICKY, a service the system kills is not restarted, so the window does
		// not come back on its own.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The smallest width or height a resize can reach is 70dp, which is 140px at density 2.
		int minSize = (int) (70 * getResources().getDisplayMetrics().density);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			cameraView.setBackgroundResource(R.drawable.overlay_scaling_frame);
			// Raw screen coordinates are used because the window itself moves under the finger,
			// which would shift coordinates measured relative to the view.
			touchX = (int) event.getRawX();
			touchY = (int) event.getRawY();
			dragMode = resolveDragMode(touchX, touchY);
			break;

		case MotionEvent.ACTION_MOVE:
			int dx = (int) event.getRawX() - touchX;
			int dy = (int) event.getRawY() - touchY;

			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cameraView
					.getLayoutParams();

			switch (dragMode) {
			case MOVE:
				this.layoutParams.x += dx;
				this.layoutParams.y += dy;
				windowManager.updateViewLayout(overlayView, this.layoutParams);
				break;

			case X:
				// v is the stream view, since this listener is set only on it. The new width is
				// its current width plus the finger's horizontal step, clamped to minSize: at
				// density 2, a 300px view dragged by -200 would get 100 and is held at 140.
				layoutParams.width = Math.max(minSize, dx + v.getWidth());
				cameraView.setLayoutParams(layoutParams);
				break;

			case XY:
				layoutParams.width = Math.max(minSize, dx + v.getWidth());
				layoutParams.height = Math.max(minSize, v.getHeight() + dy);
				cameraView.setLayoutParams(layoutParams);
				break;

			case Y:
				layoutParams.height = Math.max(minSize, v.getHeight() + dy);
				cameraView.setLayoutParams(layoutParams);
				break;
			}

			touchX = (int) event.getRawX();
			touchY = (int) event.getRawY();
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			cameraView.setBackgroundResource(R.drawable.overlay_frame);
			break;
		}
		// Returning true consumes every event, so the whole gesture up to finger-up keeps coming
		// to this listener.
		return true;
	}

}
