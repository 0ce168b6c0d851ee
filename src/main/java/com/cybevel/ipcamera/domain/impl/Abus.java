/*
 * Abus cameras use the TPLinkJpeg behaviour unchanged.
 */
package com.cybevel.ipcamera.domain.impl;

public class Abus extends TPLinkJpeg {

}
