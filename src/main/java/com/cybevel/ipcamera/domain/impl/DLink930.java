/*
 * Turns on audio and infrared switching for this camera: WAVE audio at 16 kHz from dgaudio.cgi.
 * The infrared switch is a dialog whose choice is sent with postAction.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.stream.AudioStreamFactory;

import java.text.MessageFormat;

public class DLink930 extends DLink {
    @Override
    public boolean supportAudio() {
        return true;
    }

    @Override
    public boolean supportInfraredSwitch() {
        return true;
    }

    @Override
    public AudioStreamFactory.AudioStreamType getAudioStreamType() {
        return AudioStreamFactory.AudioStreamType.WAVE;
    }

    @Override
    public String getAudioUrl() {
        return MessageFormat.format("http://{0}:{1}/dgaudio.cgi", config.host, config.port);
    }

    @Override
    public int getAudioSampleRate() {
        // Sample rate in Hz that the audio player uses for the WAVE stream.
        return 16000;
    }

    @Override
    public void infraredSwitch(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The list opens with "Off" checked (index 0) whatever the camera's current state, because
        // nothing is read back first.
        builder.setSingleChoiceItems(new String[]{"Off", "On"}, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // List position 0 ("Off") posts IRLed=0 and position 1 ("On") posts IRLed=1 as the
                // body to nightmodecontrol.cgi.
                if (which == 0) {
                    DLink930.this.postAction(MessageFormat.format("http://{0}:{1}/nightmodecontrol.cgi", config.host, config.port), "IRLed=0");
                } else {
                    DLink930.this.postAction(MessageFormat.format("http://{0}:{1}/nightmodecontrol.cgi", config.host, config.port), "IRLed=1");
                }
                dialog.dismiss();
            }
        });
        // Cancel has no listener, so it closes the dialog without sending anything.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.mnu_opt_infrared_switch);
        builder.show();
    }
}
