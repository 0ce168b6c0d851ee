/*
 * Keeps all of the parent class's behaviour and changes only the product description and token it
 * reports.
 */
package com.cybevel.ipcamera.domain.impl;

public class TRENDnet862 extends DLink5222 {
    @Override
    public String getCameraProductDesc() {
        return "TRENDnet";
    }

    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.trendnet";
    }
}
