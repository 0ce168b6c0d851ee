/*
 * Stand-in for com.cybevel.ipcamera.billing.Inventory (the in-app billing helper's inventory, not
 * in the first commit): the SKUs owned. With no store here it holds only what a test added through
 * IabHelper.addOwnedSkuForTest.
 */
package com.cybevel.ipcamera.billing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Inventory {
    private final List<String> ownedSkus;

    Inventory(Collection<String> ownedSkus) {
        this.ownedSkus = new ArrayList<String>(ownedSkus);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(ownedSkus);
    }
}
