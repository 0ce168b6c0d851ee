/*
 * Adds nothing to FosCam8918 and inherits all of its behaviour unchanged.
 */
package com.cybevel.ipcamera.domain.impl;

public class SmartHome extends FosCam8918 {

}
