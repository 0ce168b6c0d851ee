/*
 * Runs itself through JUnitCore from main, so the Robolectric runner named in @RunWith builds the
 * Android environment before run starts. run reads the options and launches the first activity. It
 * then polls the paused main looper in 100 ms steps, handing the current window to Host and
 * following each explicit activity start. At the end it draws the final window and any open dialog
 * to PNG files and writes their visible texts to texts.txt. The activity variable is the only
 * state carried across steps, and launch replaces it on each start.
 */
package com.cybevel.ipcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

/**
 * The start: does the host's part under Robolectric. It creates the app from the manifest, starts
 * the activity that the intent resolves to (the launcher IPCameraActivity unless a URI is given),
 * runs the main looper for the given time while following the activities the app starts, makes
 * the SurfaceHolder callbacks Android's window manager would (Host), and writes a PNG of the window,
 * with what its surfaces show, and of any open dialog, with the texts on screen.
 *
 * Options (system properties): start.uri (an intent URI, e.g. file:///tmp/x.camera or a share
 * link), start.seconds (default 5), start.out (output folder, default target/start),
 * start.confirm=true (press the positive button of each dialog that opens).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.Window.class)
public class Start {

	/**
	 * The exit status is 0 only when the single test passed; every failure's stack trace goes to
	 * standard error first.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String uri = System.getProperty("start.uri", "");
		// A value that is not a whole number throws NumberFormatException here and fails the run
		// before anything launches.
		long seconds = Long.parseLong(System.getProperty("start.seconds", "5"));
		// Boolean.getBoolean is true only when the property equals "true", ignoring case; any
		// other value leaves dialogs alone.
		boolean confirm = Boolean.getBoolean("start.confirm");
		File out = new File(System.getProperty("start.out", "target/start"));
		// The result of mkdirs is ignored, so a folder that cannot be created only shows up later
		// when the PNG or text files fail to open.
		out.mkdirs();

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (!uri.isEmpty()) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		}
		Activity activity = launch(intent);
		// The deadline is wall-clock time; each round advances the looper 100 ms and sleeps 100 ms
		// of real time so the app's own threads move too, so the default 5 seconds gives at most
		// about 50 rounds.
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			// Repeated every round with the current activity, so after a switch the new activity's
			// decor view is the one handed to Host.
			Host.attach(activity.getWindow().getDecorView());
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only the most recent dialog is checked, and only if it is an AlertDialog still
			// showing, so one that stays open has its positive button pressed again on every
			// round.
			if (confirm && dialog instanceof AlertDialog && dialog.isShowing()) {
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			// getNextStartedActivity removes the intent from the queue; intents without a
			// component, such as a chooser, are dropped and the current activity is kept, and the
			// replaced activity is never paused or destroyed.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				activity = launch(next);
			}
		}
		StringBuilder texts = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
		snapshot(activity.getWindow().getDecorView(), new File(out, "window.png"), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			texts.append("== dialog\n");
			snapshot(dialog.getWindow().getDecorView(), new File(out, "dialog.png"), texts);
		}
		try (PrintWriter writer = new PrintWriter(new File(out, "texts.txt"), "UTF-8")) {
			writer.print(texts);
		}
		System.out.print(texts);
		System.out.println("written to " + out.getAbsolutePath());
	}

	private Activity launch(Intent intent) throws Exception {
		// An explicit component wins; otherwise the package manager resolves the intent from the
		// manifest, and when nothing matches the launcher IPCameraActivity is used.
		ComponentName component = intent.getComponent() != null ? intent.getComponent()
				: intent.resolveActivity(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
		Class<? extends Activity> type = component == null ? IPCameraActivity.class
				: Class.forName(component.getClassName()).asSubclass(Activity.class);
		System.out.println("starting " + type.getSimpleName() + " " + intent);
		// setup drives create, start, resume and visible, so the returned activity already has its
		// window.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void snapshot(View root, File file, StringBuilder texts) throws Exception {
		// Bitmap.createBitmap rejects a zero size, so a view never laid out still gives a 1x1
		// image instead of an exception.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		// Host.compose paints onto the same canvas after the view tree, so what it draws for the
		// surfaces lands over the hierarchy's own drawing.
		Host.compose(root, canvas);
		try (FileOutputStream stream = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		collectTexts(root, texts);
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A view that is not VISIBLE hides its whole subtree, so texts under an INVISIBLE or GONE
		// parent are never listed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews too, so their labels appear; texts are listed depth first in child
		// order, and empty ones are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
