/*
 * Describes a Maygion camera as a MIPS variant that turns on H.264 video, G726 audio, talk-back
 * and sixteen presets. Every URL is built from config.host and config.port. Video comes from
 * getRTSPUrl, audio from audio.cgi over HTTP, and talk from a bare RTSP address on the same port.
 * Preset recall and preset saving both go out as HTTP requests through callProxyUrl. Saving
 * happens only after the user picks a slot in a single-choice dialog.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.stream.AudioStreamFactory;

import java.text.MessageFormat;

public class Maygion extends MIPS {
    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.maygion";
    }

    @Override
    public String getCameraProductDesc() {
        return "Maygion";
    }

    @Override
    public boolean supportH264() {
        return true;
    }

    @Override
    public boolean supportAudio() {
        return true;
    }

    @Override
    public boolean supportTalk() {
        return true;
    }

    @Override
    public boolean supportSetPreset() {
        return true;
    }


    @Override
    public String getH264StreamUrl() {
        // H.264 video passes config.port, not a separate RTSP port, to getRTSPUrl, so the HTTP and
        // RTSP addresses here share one port number.
        return getRTSPUrl(config.port);
    }

    @Override
    public AudioStreamFactory.AudioStreamType getAudioStreamType() {
        return AudioStreamFactory.AudioStreamType.G726;
    }

    @Override
    public String getAudioUrl() {
        return MessageFormat.format("http://{0}:{1}/audio.cgi", config.host, config.port);
    }

    @Override
    public AudioStreamFactory.CameraVendor getTalkStreamType() {
        return AudioStreamFactory.CameraVendor.Maygion;
    }

    @Override
    public String getTalkUrl() {
        return MessageFormat.format("rtsp://{0}:{1}", config.host, config.port);
    }

    @Override
    public void onPreset(int which) {
        // which is placed in idx unchanged, so the caller decides how its index lines up with the
        // camera's slots.
        callProxyUrl(MessageFormat.format("http://{0}:{1}/GotoPtzPreset.xml?idx={2}", config.host, config.port, which));
    }

    @Override
    public void setPreset(final Context context) {
        AlertDialog.Builder build = new AlertDialog.Builder(context);

        final String[] items = new String[]{"Preset1", "Preset2", "Preset3",
                "Preset4", "Preset5", "Preset6", "Preset7", "Preset8",
                "Preset9", "Preset10", "Preset11", "Preset12", "Preset13",
                "Preset14", "Preset15", "Preset16",};

        // The dialog opens with the first entry checked. Choosing "Preset3" gives which 2, so the
        // request carries presetIdx=3 and name=Preset3. The dialog closes only after callProxyUrl
        // has been called.
        build.setSingleChoiceItems(items, 0,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // camera preset slots are 1-based
                        callProxyUrl(MessageFormat.format("http://{0}:{1}/setptzpreset.xml?&presetIdx={2}&name={3}", config.host, config.port, which + 1, items[which]));
                        dialog.dismiss();
                    }
                });

        build.setNegativeButton(R.string.cancel, null);
        build.setTitle(R.string.mnu_opt_save_preset);
        build.show();
    }

    @Override
    public int getPresetNumber() {
        // Matches the sixteen entries offered by setPreset, so changing one means changing the
        // other.
        return 16;
    }

}
