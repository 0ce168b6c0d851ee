/*
 * Stand-in for com.cybevel.ipcamera.billing.IabHelper (the in-app billing helper, not in the first
 * commit; it would talk to the store's billing service): the members BillingManager calls.
 * There is no store here: setup succeeds, the inventory owns nothing, and a purchase flow fails
 * (billing unavailable), so nothing is ever paid for. Only a test may add an owned SKU, through
 * addOwnedSkuForTest; no app code calls it. Listeners are answered on the main looper, as the
 * real helper answers after its service calls.
 */
package com.cybevel.ipcamera.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final String TAG = "IabHelper";

    /** SKUs a test declared owned. Test-only: app code never writes it. */
    private static final Set<String> ownedForTest = new LinkedHashSet<String>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** BillingManager keeps one of these with an empty body; nothing consumes here. */
    public interface OnConsumeFinishedListener {
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** TEST ONLY: make later inventory queries report sku as owned. Never call from app code. */
    public static void addOwnedSkuForTest(String sku) {
        synchronized (ownedForTest) {
            ownedForTest.add(sku);
        }
    }

    /** TEST ONLY: forget the SKUs added by addOwnedSkuForTest. */
    public static void clearOwnedSkusForTest() {
        synchronized (ownedForTest) {
            ownedForTest.clear();
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        log("startSetup");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful (stand-in)."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory;
        synchronized (ownedForTest) {
            inventory = new Inventory(ownedForTest);
        }
        log("queryInventoryAsync: owned " + inventory.getAllOwnedSkus());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        log("launchPurchaseFlow " + sku + ": no store here, the purchase fails");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing unavailable: no store here, " + sku + " was not bought"), null);
    }

    /** No purchase activity is ever started, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void log(String msg) {
        if (debugLogging) {
            Log.d(TAG, msg);
        }
    }
}
