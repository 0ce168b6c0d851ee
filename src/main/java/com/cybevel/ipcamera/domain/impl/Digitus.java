/*
 * Adds nothing to AVTechJpeg, so these cameras are driven exactly as AVTechJpeg ones.
 */
package com.cybevel.ipcamera.domain.impl;

public class Digitus extends AVTechJpeg {
}
