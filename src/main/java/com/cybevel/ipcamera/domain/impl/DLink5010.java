/*
 * Keeps DLink5020's audio type and sample rate but uses its own audio and raw H.264 URLs, and
 * moves to presets by posting a form value to PANTILTCONTROL.CGI.
 */
package com.cybevel.ipcamera.domain.impl;

import java.text.MessageFormat;

public class DLink5010 extends DLink5020 {
    @Override
    public String getH264StreamUrl() {
        return MessageFormat.format("http://{0}:{1}/dgh264.raw", config.host, config.port);
    }
    @Override
    public String getAudioUrl() {
        return MessageFormat.format("http://{0}:{1}/audio.cgi", config.host, config.port);
    }

    @Override
    public void onPreset(int position) {
        // The position is sent as given, without the minus one that DLink5222 applies.
        sendControl("PanTiltPresetPositionMove=" + position);
    }

    protected void sendControl(String order) {
        String url = MessageFormat.format("http://{0}:{1}/PANTILTCONTROL.CGI",
                config.host, config.port);
        postAction(url, order);
    }
}
