/*
 * Takes all behavior from AirLink and adds or overrides nothing.
 */
package com.cybevel.ipcamera.domain.impl;

public class RoboCam extends AirLink {

}
