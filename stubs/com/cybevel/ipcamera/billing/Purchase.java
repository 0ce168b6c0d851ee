/*
 * Stand-in for com.cybevel.ipcamera.billing.Purchase (the in-app billing helper's purchase, not in
 * the first commit): the two members BillingManager reads. The stand-in IabHelper never completes
 * a purchase, so app code never receives one.
 */
package com.cybevel.ipcamera.billing;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(sku=" + sku + ")";
    }
}
