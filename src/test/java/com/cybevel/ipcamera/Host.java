/*
 * Fills in what Robolectric lacks for surfaces and audio. Window makes each SurfaceView's holder a
 * Screen, which has no valid surface until attach() gives it a bitmap of the view's size and runs
 * the holder callbacks as a window manager would. Screen counts the frames posted and records
 * drawn text and bitmaps. compose() paints attached surfaces back into a view tree's canvas, and
 * detachAll() destroys them all. Speaker takes the place of AudioTrack's native short write,
 * keeping the peak sample and the running sample count that tests read.
 */
package com.cybevel.ipcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.AudioTrack;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The host's part that Robolectric leaves out, for the start and the tests: a window surface for
 * each SurfaceView, made as Android's window manager would, and a speaker that hears what the app
 * plays.
 */
public final class Host {

	/**
	 * Views whose surface has been created; copy-on-write so test and app threads can iterate it
	 * while others add.
	 */
	private static final Set<SurfaceView> attached = new CopyOnWriteArraySet<>();

	/** Each SurfaceView's holder is a Screen. */
	@Implements(SurfaceView.class)
	public static class Window extends ShadowSurfaceView {
		/**
		 * One Screen per shadowed SurfaceView, handed out by every getHolder call.
		 */
		final Screen screen = new Screen();

		@Implementation
		protected SurfaceHolder getHolder() {
			return screen;
		}
	}

	/** A surface, valid once attached, whose canvas draws into a bitmap of the view's size; keeps the frames posted, the text lines and the labels drawn. */
	public static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Volatile because the test thread replaces it while the app's drawing threads read it;
		 * null means not attached, so isValid() is false.
		 */
		volatile Bitmap pixels;
		final AtomicInteger posts = new AtomicInteger();
		final List<String> messages = new CopyOnWriteArrayList<>();
		final List<Bitmap> stamps = new CopyOnWriteArrayList<>();
		private final Surface surface = new Surface() {
			@Override
			public boolean isValid() {
				return pixels != null;
			}
		};

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Canvas lockCanvas() {
			// Each lock draws onto the current bitmap, so frames after a resize use the new size.
			return new Drawing(pixels);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// Every post is counted; text is kept only when some was drawn.
			posts.incrementAndGet();
			if (((Drawing) canvas).text.length() > 0) {
				messages.add(((Drawing) canvas).text.toString().trim());
			}
		}

		class Drawing extends Canvas {
			final StringBuilder text = new StringBuilder();

			Drawing(Bitmap bitmap) {
				super(bitmap);
			}

			@Override
			public void drawText(CharSequence line, int start, int end, float x, float y, Paint paint) {
				// Each piece is followed by a space, and the trailing one is trimmed on post.
				text.append(line.subSequence(start, end)).append(' ');
				super.drawText(line, start, end, x, y, paint);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				stamps.add(bitmap); // the fps label
				super.drawBitmap(bitmap, left, top, paint);
			}
		}
	}

	/** The speaker: keeps the loudest 16-bit sample and the count of samples played. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		static final AtomicInteger peak = new AtomicInteger();
		static final AtomicLong played = new AtomicLong();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Each short is promoted to int before Math.abs, so -32768 counts as 32768 without
			// overflow.
			for (int i = offset; i < offset + size; i++) {
				peak.accumulateAndGet(Math.abs(data[i]), Math::max);
			}
			played.addAndGet(size);
			// Reports every sample as written, so the app never sees a short write.
			return size;
		}
	}

	static Screen screen(View surfaceView) {
		// Holds only for SurfaceViews, whose holder the Window shadow makes a Screen.
		return (Screen) ((SurfaceView) surfaceView).getHolder();
	}

	/** For each SurfaceView laid out under view: created once, then a new surface of its size whenever that changes. */
	static void attach(View view) {
		// Views not yet laid out, of width 0, are skipped until a later call.
		if (view instanceof SurfaceView && view.getWidth() > 0) {
			Screen screen = screen(view);
			// add() is true only the first time, so surfaceCreated fires once per view while
			// surfaceChanged fires for every new bitmap.
			boolean created = attached.add((SurfaceView) view);
			if (created || screen.pixels.getWidth() != view.getWidth() || screen.pixels.getHeight() != view.getHeight()) {
				screen.pixels = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
					if (created) {
						callback.surfaceCreated(screen);
					}
					callback.surfaceChanged(screen, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
				}
			}
		}
		// Recurses through every child, so one root attaches all SurfaceViews beneath it.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			attach(((ViewGroup) view).getChildAt(i));
		}
	}

	/** The windows go: every attached surface is destroyed. */
	static void detachAll() {
		for (SurfaceView view : attached) {
			Screen screen = screen(view);
			screen.getCallbacks().forEach(callback -> callback.surfaceDestroyed(screen));
		}
		// Cleared so a later attach creates the surfaces again.
		attached.clear();
	}

	/** Draws each attached surface under root onto canvas, where the window shows it, beneath the views its parent draws after it. */
	static void compose(View root, Canvas canvas) {
		int[] rootAt = new int[2];
		int[] at = new int[2];
		root.getLocationInWindow(rootAt);
		for (SurfaceView view : attached) {
			// Only surfaces in root's window that are shown are drawn.
			if (view.getRootView() == root.getRootView() && view.isShown()) {
				view.getLocationInWindow(at);
				// Drawn at its window position relative to root, before anything layered above it.
				canvas.drawBitmap(screen(view).pixels, at[0] - rootAt[0], at[1] - rootAt[1], null);
				ViewGroup parent = (ViewGroup) view.getParent();
				// Siblings after the surface in its parent draw above it, so they are drawn again
				// at their own offsets.
				for (int i = parent.indexOfChild(view) + 1; i < parent.getChildCount(); i++) {
					View above = parent.getChildAt(i);
					if (above.getVisibility() == View.VISIBLE) {
						above.getLocationInWindow(at);
						canvas.save();
						canvas.translate(at[0] - rootAt[0], at[1] - rootAt[1]);
						above.draw(canvas);
						canvas.restore();
					}
				}
			}
		}
	}
}
