/*
 * Keeps the parent camera's behaviour but reports its own product token and description, turns
 * audio on over the ACAS CGI, and goes to presets through the ptdc CGI.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.AudioStreamFactory.AudioStreamType;

import java.text.MessageFormat;

public class TRENDnet672 extends DLink5605 {
    @Override
    public String getCameraProductDesc() {
        return "TRENDnet";
    }

    @Override
    public AudioStreamType getAudioStreamType() {
        return AudioStreamType.ACAS;
    }

    @Override
    public String getAudioUrl() {
        return MessageFormat.format("http://{0}:{1}/audio/ACAS.cgi", this.config.host, this.config.port);
    }

    @Override
    public void onPreset(int index) {
        // The pre-decrement shifts the index down by one before formatting. For example,
        // onPreset(2) sends index=1, and only the local parameter changes.
        callProxyUrl(MessageFormat.format(
                "http://{0}:{1}/cgi/ptdc.cgi?command=goto_preset_position&index={2}", this.config.host, this.config.port, --index));
    }

    @Override
    public boolean supportAudio() {
        return true;
    }

    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.trendnet";
    }
}
