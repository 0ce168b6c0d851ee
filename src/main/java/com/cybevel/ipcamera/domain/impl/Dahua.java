/*
 * Drives a Dahua camera exactly as Amcrest does, with only its product token and display name
 * changed.
 */
package com.cybevel.ipcamera.domain.impl;

public class Dahua extends Amcrest {
    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.dahua";
    }

    @Override
    public String getCameraProductDesc() {
        return "Dahua";
    }
}
