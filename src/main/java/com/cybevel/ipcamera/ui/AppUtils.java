/*
 * Static helpers for the UI: gzip of text, share and gallery intents, a home-screen shortcut,
 * purchase and ad calls, a double-tap guard, locale switching, dp conversion and a
 * signing-certificate check. The only mutable state is lastClickTime, which isRapidClick reads and
 * updates.
 */
package com.cybevel.ipcamera.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.cybevel.ipcamera.BillingManager;
import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.MjpegSample;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class AppUtils {
	/**
	 * SKU that hasNoAdsProduct passes to BillingManager.isPurchased.
	 */
	static final String NO_AD_PRODUCT = "com.cybevel.ipcamera.product.noad";

	/**
	 * SHA-1 of the release signing certificate, as lowercase hex. This is a placeholder that no
	 * certificate hashes to, so until the real value is put here every signature fails the check.
	 */
	static final String RELEASE_CERT_SHA1 = "0000000000000000000000000000000000000000";

	/**
	 * Window for isRapidClick, in elapsedRealtime milliseconds.
	 */
	static final long RAPID_CLICK_MS = 500;
	// 0 means no click yet, so the first click is never rapid.
	static long lastClickTime = 0;

	public static byte[] compress(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(text.getBytes("UTF-8"));
		// close() finishes the gzip stream and writes its trailer, so toByteArray must come after
		// it.
		gzip.close();
		return bytes.toByteArray();
	}

	/**
	 * Inverse of compress; input that is not gzip fails with an IOException.
	 */
	public static String decompress(byte[] data) throws IOException {
		return new String(readAllBytes(new GZIPInputStream(new ByteArrayInputStream(data))), "UTF-8");
	}

	/**
	 * Reads to end of stream in 8 KB steps and leaves the stream open.
	 */
	public static byte[] readAllBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * The codec for share links. The seed is the package name, so only this app reads its links.
	 */
	public static StringCodec createStringCodec(Context context, String seed) {
		return new StringCodec(seed);
	}

	public static void shareCameraAccess(Context context, String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, link);
		context.startActivity(Intent.createChooser(intent, null));
	}

	public static void shareSnapshot(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		context.startActivity(Intent.createChooser(intent, null));
	}

	public static void insertImageToGallery(Context context, File file) {
		try {
			// A missing file is only logged; nothing reaches the caller.
			MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(),
					file.getName(), null);
		} catch (FileNotFoundException e) {
			DebugLog.error(e.getMessage(), e);
		}
	}

	/**
	 * Asks the launcher for a home screen icon that opens the viewer on this camera by id.
	 */
	public static void addHomeScreenShortcut(Context context, CameraConfig camera) {
		Intent open = new Intent(context, MjpegSample.class);
		open.setAction(Intent.ACTION_MAIN);
		// The shortcut's launch intent carries camera.id as the "cameraId" extra.
		open.putExtra("cameraId", camera.id);

		Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, open);
		install.putExtra(Intent.EXTRA_SHORTCUT_NAME, camera.name);
		install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, context.getApplicationInfo().icon));
		// The broadcast returns nothing, so success is never checked.
		context.sendBroadcast(install);
	}

	public static boolean hasNoAdsProduct(Context context) {
		return isProductPurchased(context, NO_AD_PRODUCT);
	}

	public static boolean isProductPurchased(Context context, String sku) {
		return BillingManager.isPurchased(sku);
	}

	/**
	 * Puts a banner into the holder and starts loading it. The banner is returned so callers can
	 * show or hide it.
	 */
	public static View loadAdBanner(Activity activity, FrameLayout holder) {
		AdView adView = new AdView(activity);
		// The banner is added to holder before loading, so it appears in place once an ad arrives.
		holder.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
		return adView;
	}

	/**
	 * True when the previous accepted click was less than RAPID_CLICK_MS ago, so a double tap
	 * acts once.
	 */
	public static boolean isRapidClick() {
		// elapsedRealtime does not jump with wall-clock changes. For example, with clicks at 1000
		// and 1300 ms, the second is rapid and does not move lastClickTime. A third at 1600 ms is
		// 600 ms after 1000, so it is accepted.
		long now = SystemClock.elapsedRealtime();
		if (lastClickTime != 0 && now - lastClickTime < RAPID_CLICK_MS) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	/**
	 * Gives a readable name for logs; any value other than portrait or landscape maps to
	 * "undefined".
	 */
	public static String orientationName(int orientation) {
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			return "portrait";
		case Configuration.ORIENTATION_LANDSCAPE:
			return "landscape";
		default:
			return "undefined";
		}
	}

	/**
	 * Applies the language saved by AboutScreen (prefs "settings", key "lang"), or the system
	 * language when none is saved. Codes are a language with an optional country after '_' or
	 * '-', e.g. "ja", "zh_TW", "it-IT". Returns true only if the locale changed.
	 */
	@SuppressWarnings("deprecation")
	public static boolean applySavedLanguage(Activity activity) {
		String lang = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("lang", null);
		Locale locale;
		if (TextUtils.isEmpty(lang)) {
			locale = Resources.getSystem().getConfiguration().locale;
		} else {
			// "zh_TW" splits into "zh" and "TW", while "ja" gives one part. Anything past the
			// second part, as in "a_b_c", is dropped.
			String[] parts = lang.split("[_-]");
			locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		}

		Resources res = activity.getResources();
		// Locale.equals compares language, country and variant, so "it" and "it_IT" count as
		// different.
		if (locale.equals(res.getConfiguration().locale)) {
			return false;
		}
		// Works on a copy of the current configuration, so only the locale changes.
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
		return true;
	}

	public static float dpToPx(Context context, float dp) {
		// Multiplies dp by the display density; for example, 16 dp at density 2.0 gives 32 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * True only if a signing certificate's SHA-1 equals RELEASE_CERT_SHA1.
	 */
	@SuppressWarnings("deprecation")
	public static boolean hasValidSignature(PackageInfo info) {
		// signatures is null when the PackageInfo was fetched without GET_SIGNATURES.
		if (info.signatures == null) {
			return false;
		}
		try {
			for (Signature signature : info.signatures) {
				// Hashes each certificate's encoded bytes; one match is enough.
				byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
				StringBuilder hex = new StringBuilder();
				for (byte b : digest) {
					// %02x keeps leading zeros, so byte 0x0a becomes "0a". That keeps the hex at
					// 40 characters for the compare.
					hex.append(String.format("%02x", b & 0xff));
				}
				if (RELEASE_CERT_SHA1.equals(hex.toString())) {
					return true;
				}
			}
		} catch (NoSuchAlgorithmException e) {
			DebugLog.error(e.getMessage(), e);
		}
		return false;
	}
}
