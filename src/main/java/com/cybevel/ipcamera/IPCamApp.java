package com.cybevel.ipcamera;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.c;
import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.g;
import com.cybevel.ipcamera.ui.AppUtils;

import java.util.UUID;

/**
 * Use an application class to keep the default tracker
 */
public class IPCamApp extends Application {

	/**
	 * Static so activities can reach the tracker through getTracker(). Everything is null until
	 * onCreate runs.
	 */
	private static c analytics;
	private static g tracker;
	private static String sessionId;

	public static String getSessionId() {
		return sessionId;
	}

	public static g getTracker() {
		return tracker;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// A new random id is made on every process start.
		sessionId = UUID.randomUUID().toString();

		analytics = c.a(this);
		analytics.b(1800);

		MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

		// default tracker
		tracker = analytics.a(R.xml.analytics_global_config);
		tracker.a(true);
		tracker.c(true);
		tracker.b(true);

		// Version and device details are reported here. If the package lookup fails it is ignored
		// and startup continues without them.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES);
			tracker.c(pInfo.versionName + "|" + pInfo.versionCode);

			DisplayMetrics metric = getResources().getDisplayMetrics();
			tracker.b("IPCamApp");
			tracker.a("Device Info", Build.MANUFACTURER + "|" + Build.MODEL
					+ "|" + Build.VERSION.RELEASE + "|" + metric.widthPixels
					+ "x" + metric.heightPixels + "-" + metric.density);
			tracker.a("Ad Removed",
					String.valueOf(AppUtils.hasNoAdsProduct(this)));
			if (!AppUtils.hasValidSignature(pInfo)) {
				tracker.a(new d.b()
						.a("signatureError").a(true).a());
			}
		}
		catch (PackageManager.NameNotFoundException e) {
		}

		// Billing is set up last, after the tracker exists.
		BillingManager.init(this);
	}

}
