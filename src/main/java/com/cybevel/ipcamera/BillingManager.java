/*
 * Wraps the in-app billing helper as one shared instance that tracks which SKUs the user owns and
 * reports changes through EventBus. The constructor starts setup asynchronously. A successful
 * setup queries the inventory, and queryListener copies owned SKUs into the static purchasedSkus
 * set. purchase launches the purchase flow, and the host activity must hand its activity results
 * to handleActivityResult so the helper can finish the flow and call purchaseListener. Either path
 * posts a StatusChangedEvent on success or an ErrorEvent with a message on failure.
 */
package com.cybevel.ipcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cybevel.ipcamera.billing.IabHelper;
import com.cybevel.ipcamera.billing.IabResult;
import com.cybevel.ipcamera.billing.Inventory;
import com.cybevel.ipcamera.billing.Purchase;
import com.cybevel.ipcamera.ui.EventBus;

import java.util.HashSet;
import java.util.Set;

public class BillingManager {
    private static BillingManager instance;

    /**
     * Returns null until init has been called.
     */
    public static BillingManager getInstance() {
        return instance;
    }

    /**
     * Each call builds a new instance with its own helper and restarts setup and the inventory
     * query. purchasedSkus is static, so its contents survive these calls.
     */
    public static void init(Context context) {
        BillingManager.instance = new BillingManager(context);
    }

    /**
     * Only grows: the inventory query and verified purchases add SKUs, and no code here removes
     * them. Writers lock on the set itself.
     */
    private static Set<String> purchasedSkus = new HashSet<String>();

    public static boolean isPurchased(String sku) {
        return purchasedSkus.contains(sku);
    }

    /**
     * Runs after a successful setup. On success it merges every owned SKU into purchasedSkus and
     * posts a StatusChangedEvent so listeners can refresh.
     */
    IabHelper.QueryInventoryFinishedListener queryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DebugLog.debug("Query inventory finished.");

            // Quit if the helper is gone.
            if (helper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                logAndReportError("Failed to query inventory: " + result);
                return;
            }

            DebugLog.debug("Query inventory was successful.");

            // Remember all items we own.
            synchronized (purchasedSkus) {
                purchasedSkus.addAll(inventory.getAllOwnedSkus());
            }

            notifyStatusChange();

            DebugLog.debug("Initial inventory query finished; enabling main UI.");
        }
    };
    String payload = "";
    /**
     * Called when the purchase flow completes. A SKU is recorded only if the result succeeded and
     * verifyPurchase accepts its payload.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            DebugLog.debug("Purchase finished: " + result + ", purchase: " + purchase);

            // Quit if the helper is gone.
            if (helper == null)
                return;

            if (result.isFailure()) {
                // A failure with response code -1005 returns quietly without an ErrorEvent; every
                // other failure is reported.
                if (result.getResponse() != -1005)
                    logAndReportError("Error purchasing: " + result);
                return;
            }
            if (!verifyPurchase(purchase)) {
                logAndReportError("Error purchasing. Authenticity verification failed.");
                return;
            }

            DebugLog.debug("Purchase successful.");

            synchronized (purchasedSkus) {
                purchasedSkus.add(purchase.getSku());
            }

            notifyStatusChange();
        }
    };
    IabHelper helper;

    IabHelper.OnConsumeFinishedListener dummyListener = new IabHelper.OnConsumeFinishedListener() {

    };

    private BillingManager(Context context) {
        String base64EncodedPublicKey = getPublicKey();

        DebugLog.debug("Creating IAB helper.");
        helper = new IabHelper(context, base64EncodedPublicKey);

        // enable debug logging
        helper.enableDebugLogging(true);
        DebugLog.debug("Starting setup.");
        // Setup is asynchronous, so the inventory query is chained inside its callback and starts
        // only after setup succeeds.
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                DebugLog.debug("Setup finished.");

                if (!result.isSuccess()) {
                    logAndReportError("Problem setting up in-app billing: " + result);
                    return;
                }

                // Quit if the helper is gone.
                if (helper == null)
                    return;

                // IAB is fully set up. Now, let's get an inventory of stuff we
                // own.
                DebugLog.debug("Setup successful. Querying inventory.");
                helper.queryInventoryAsync(queryListener);
            }
        });
    }

    private String getPublicKey() {
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        return base64EncodedPublicKey;
    }

    private String getPayload() {
        return payload;
    }

    public void purchase(Activity activity, final String sku) {
        try {
            // the developer payload is an empty string
            String payload = getPayload();

            // Request code 10001 tags the flow. The result arrives in the activity's
            // onActivityResult, which must call handleActivityResult before purchaseListener can
            // fire.
            helper.launchPurchaseFlow(activity, sku, 10001, purchaseListener, payload);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while launching the flow is posted as an ErrorEvent holding the
            // exception's message, which may be null.
            notifyError(e.getMessage());
        }
    }

    /**
     * Returns false when the helper is absent or does not recognise the result, so the caller
     * knows to handle it itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.debug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            return false;
        } else {
            DebugLog.debug("onActivityResult handled by IABUtil.");
            return true;
        }
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyPurchase(Purchase purchase) {
        // Accepts a purchase only when its developer payload equals the payload field's initial
        // value, which is what purchase sends, so any other payload fails verification.
        return "".equals(purchase.getDeveloperPayload());
    }

    protected void notifyStatusChange() {
        DebugLog.debug("notifyStatusChange");
        EventBus.post(new StatusChangedEvent());
    }

    /**
     * Logs the message and also posts it, prefixed with "Error: ", as an ErrorEvent.
     */
    void logAndReportError(String errorMessage) {
        DebugLog.error("**** TrivialDrive Error: " + errorMessage);
        notifyError("Error: " + errorMessage);
    }

    void notifyError(String errorMessage) {
        ErrorEvent event = new ErrorEvent();
        event.message = errorMessage;
        EventBus.post(event);
    }

    public static class ErrorEvent {
        public String message;
    }

    public static class StatusChangedEvent {

    }
}
