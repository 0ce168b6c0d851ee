/*
 * Mobotix variant whose MJPEG stream sits under cgi-bin with no random token appended and whose
 * snapshots come from record/current.jpg. All camera control is inherited from Mobotix.
 */
package com.cybevel.ipcamera.domain.impl;

import java.text.MessageFormat;

public class MobotixM extends Mobotix {
    @Override
    public String getStreamUrl() {

        return MessageFormat.format("http://{0}:{1}/cgi-bin/faststream.jpg?stream=full&fps={2}&size={3}", config.host, config.port, getCameraQualityStr(), getCameraSizeStr());
    }

    @Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/record/current.jpg", config.host, config.port);
    }


}
