/*
 * Sets up analytics, ads and billing once when the process starts. The static getters return the
 * tracker and a per-launch session id, which only hold values after onCreate has run. The tracker
 * is tagged with the app version, device details and ad-removal state, and a fatal exception hit
 * is sent when the package signature check fails.
 */
package com.cybevel.ipcamera;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cybevel.ipcamera.ui.AppUtils;

import java.util.UUID;

/**
 * Use an application class to keep the default tracker
 */
public class IPCamApp extends Application {

	private static GoogleAnalytics analytics;
	private static Tracker tracker;
	private static String sessionId;

	public static String getSessionId() {
		return sessionId;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// A new random id is made each time the process starts.
		sessionId = UUID.randomUUID().toString();

		analytics = GoogleAnalytics.getInstance(this);
		// Hits are batched and dispatched every 1800 seconds.
		analytics.setLocalDispatchPeriod(1800);

		MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

		// default tracker
		tracker = analytics.newTracker(R.xml.analytics_global_config);
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES);
			tracker.setAppVersion(pInfo.versionName + "|" + pInfo.versionCode);

			DisplayMetrics metric = getResources().getDisplayMetrics();
			tracker.setAppName("IPCamApp");
			// This gives a value such as maker|model|release|1080x1920-3.0, with width x height in
			// pixels followed by the display density.
			tracker.set("Device Info", Build.MANUFACTURER + "|" + Build.MODEL
					+ "|" + Build.VERSION.RELEASE + "|" + metric.widthPixels
					+ "x" + metric.heightPixels + "-" + metric.density);
			tracker.set("Ad Removed",
					String.valueOf(AppUtils.hasNoAdsProduct(this)));
			if (!AppUtils.hasValidSignature(pInfo)) {
				tracker.send(new HitBuilders.ExceptionBuilder()
						.setDescription("signatureError").setFatal(true).build());
			}
		}
		catch (PackageManager.NameNotFoundException e) {
		}

		BillingManager.init(this);
	}

}
