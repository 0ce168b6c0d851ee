/*
 * This Abus model uses the VivoTekJpeg2 behaviour unchanged.
 */
package com.cybevel.ipcamera.domain.impl;

public class AbusTV7230 extends VivoTekJpeg2{

}
