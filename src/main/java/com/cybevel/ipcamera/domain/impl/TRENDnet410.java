/*
 * Sends each pan move, the home move and the horizontal scan as one HTTP GET to the camera's admin
 * pan-tilt CGI, built from the configured host and port and passed to callProxyUrl. Any other
 * action goes to the parent class's handler, which may throw NotImplementException.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;

import java.text.MessageFormat;

public class TRENDnet410 extends TRENDnet312 {
    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
        // Each handled case sends a single request that names the move itself. Nothing is queued
        // afterwards, unlike the code/value classes that follow a start with a stop.
        switch (action){
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format(
                        "http://{0}:{1}/admin/ptctl.cgi?move=left",
                        this.config.host,
                        this.config.port));
                break;
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format(
                        "http://{0}:{1}/admin/ptctl.cgi?move=right",
                        this.config.host,
                        this.config.port));
                break;
            case MOVE_UP:
                callProxyUrl(MessageFormat.format(
                        "http://{0}:{1}/admin/ptctl.cgi?move=up",
                        this.config.host,
                        this.config.port));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format(
                        "http://{0}:{1}/admin/ptctl.cgi?move=down",
                        this.config.host,
                        this.config.port));
                break;
            case MOVE_HOME:
                callProxyUrl(MessageFormat.format(
                        "http://{0}:{1}/admin/ptctl.cgi?move=h",
                        this.config.host,
                        this.config.port));
                break;
            // This class keeps no scanning flag, so every press sends move=patrol again rather
            // than a stop.
            case HORIZONTAL_SCAN:
                callProxyUrl(MessageFormat.format(
                                "http://{0}:{1}/admin/ptctl.cgi?move=patrol",
                                this.config.host,
                                this.config.port));
                break;
            default:
                super.onCameraAction(action);
        }
    }
}
