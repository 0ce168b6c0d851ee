/*
 * Adds nothing to VitekDVR, so every behaviour and URL comes from that parent class unchanged.
 */
package com.cybevel.ipcamera.domain.impl;

public class ViconDVR extends VitekDVR {

}
