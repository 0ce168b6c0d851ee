/*
 * Base activity that adds up how long the app spends in the foreground and decides when to ask for
 * a rating. onResume stamps the time, and onPause adds the elapsed interval to the "usageTime"
 * total in the "statistic" preferences, so the two calls must stay paired. That total drives
 * isRatingDue and formatUsageTime, and openRatingPage records that a rating was offered.
 */
package com.cybevel.ipcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.cybevel.ipcamera.ui.AppUtils;

import java.util.List;

public class UsageTrackingActivity extends Activity {

    SharedPreferences prefs;
    long resumeTime;

    protected boolean isRatingDue() {
        // Due only when no rating is recorded, more than 45 minutes (2,700,000 ms) of use is
        // stored, and some installed app can open a market link.
        return !hasRated() && getUsageTime() > 45 * 60 * 1000 && isMarketAvailable();
    }

    protected long getUsageTime() {
        long msec = prefs.getLong("usageTime", 0);
        return msec;
    }

    protected String formatUsageTime() {
        long seconds = getUsageTime() / 1000;
        long sec = seconds % 60;
        long min = (seconds / 60) % 60;
        long hour = (seconds / 60 / 60) % 24;
        long days = (seconds / 60 / 60 / 24);
        // Example: 90,061 seconds gives days 1, hour 1, min 1 and sec 1, formatted as "1day
        // 01:01:01".
        return String.format("%dday %02d:%02d:%02d", days, hour, min, sec);
    }

    protected boolean hasRated() {
        return prefs.getBoolean("hasRated", false);
    }

    protected boolean isMarketAvailable() {
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager manager = getPackageManager();
        List<ResolveInfo> resolvers = manager.queryIntentActivities(goToMarket, 0);
        return resolvers.size() > 0;
    }

    protected void openRatingPage() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(intent);
            // Set only after startActivity returns without throwing, so a failed launch leaves the
            // prompt due.
            prefs.edit().putBoolean("hasRated", true).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate before using the other helpers or reaching onPause,
        // since all of them read prefs.
        prefs = getSharedPreferences("statistic", Context.MODE_PRIVATE);
        AppUtils.applySavedLanguage(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the
        // added interval stays non-negative.
        long usageTime = prefs.getLong("usageTime", 0) + (SystemClock.elapsedRealtime() - resumeTime);
        prefs.edit().putLong("usageTime", usageTime).commit();
        DebugLog.debug("Usage time:" + usageTime);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = SystemClock.elapsedRealtime();
    }
}
