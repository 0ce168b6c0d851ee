/*
 * Builds the MJPEG stream URL and adds a profileid parameter only when a camera number is
 * configured.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import java.text.MessageFormat;
import java.util.UUID;

public class DLink910 extends DLink {

    @Override
    public String getStreamUrl() {
        // With cameraNo "2" the prefix is "profileid=2&". With an empty cameraNo it is "", and the
        // UUID directly follows the "?".
        String cameraNoStr = TextUtils.isEmpty(config.cameraNo) ? "" : MessageFormat.format("profileid={0}&", config.cameraNo);
        return MessageFormat.format("http://{0}:{1}/mjpeg.cgi?{2}{3}", config.host, config.port, cameraNoStr, UUID.randomUUID().toString());
    }
}
