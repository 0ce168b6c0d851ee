/*
 * Drives a camera that serves single JPEG frames and takes hi3510 ptzctrl.cgi and preset.cgi
 * requests. Video and snapshots share one frame URL, audio comes from a livestream URL, and each
 * URL carries a random UUID so repeated requests differ. Each movement, home and scan action sends
 * one request through callProxyUrl, and other actions go to the base class. There is a single
 * preset slot: setPreset shows a one-item dialog that saves it, and onPreset recalls it, both
 * using number 0.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class AstakMole extends BaseCameraProxy {

    @Override
    public boolean supportSetPreset() {
        return true;
    }

    @Override
    public boolean supportAudio() {
        return true;
    }

    @Override
    public AudioStreamFactory.AudioStreamType getAudioStreamType() {
        return AudioStreamFactory.AudioStreamType.AstakMole;
    }

    @Override
    public String getAudioUrl() {
        String AUDIO_URL = "http://{0}:{1}/livestream/11?action=play&media=audio&rnd={2}";
        // A fresh UUID in rnd makes every audio request URL unique.
        return MessageFormat.format(AUDIO_URL, config.host, config.port, UUID.randomUUID().toString());
    }

    @Override
    public String getCameraProductDesc() {
        return "Astak Mole";
    }

    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.astakmole";
    }

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        // JPEG rather than MJPEG, matching the single-frame URL that getStreamUrl returns.
        return StreamFactory.StreamType.JPEG;
    }

    @Override
    public int getPresetNumber() {
        // One preset, matching the single entry setPreset offers and the number 0 that onPreset
        // uses.
        return 1;
    }

    @Override
    public String getSnapshotUrl() {
        // Snapshot and stream share one URL, so each snapshot also gets a new random query.
        return getStreamUrl();
    }

    @Override
    public String getStreamUrl() {
        // The random query makes each frame request a distinct URL, so a cached image is not
        // returned in place of a fresh one.
        String STREAM_URL = "http://{0}:{1}/tmpfs/auto.jpg?{2}";
        return MessageFormat.format(STREAM_URL, config.host, config.port, UUID.randomUUID().toString());
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
        String MOVE_URL ;
        switch (action) {
            case MOVE_LEFT:
                // The UUID with its dashes removed fills the value after d in the first -step
                // parameter, and a second -step=1 follows. The cases below differ only in -act.
                MOVE_URL = "http://{0}:{1}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=d{2}&-step=1&-act=left";
                callProxyUrl(MessageFormat.format(MOVE_URL, config.host, config.port, UUID.randomUUID().toString().replace("-", "")));
                break;

            case MOVE_RIGHT:
                MOVE_URL = "http://{0}:{1}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=d{2}&-step=1&-act=right";
                callProxyUrl(MessageFormat.format(MOVE_URL, config.host, config.port, UUID.randomUUID().toString().replace("-", "")));
                break;

            case MOVE_UP:
                MOVE_URL = "http://{0}:{1}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=d{2}&-step=1&-act=up";
                callProxyUrl(MessageFormat.format(MOVE_URL, config.host, config.port, UUID.randomUUID().toString().replace("-", "")));
                break;

            case MOVE_DOWN:
                MOVE_URL = "http://{0}:{1}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=d{2}&-step=1&-act=down";
                callProxyUrl(MessageFormat.format(MOVE_URL, config.host, config.port, UUID.randomUUID().toString().replace("-", "")));
                break;

            case MOVE_HOME:
                MOVE_URL = "http://{0}:{1}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=d{2}&-step=1&-act=home";
                callProxyUrl(MessageFormat.format(MOVE_URL, config.host, config.port, UUID.randomUUID().toString().replace("-", "")));
                break;

            case HORIZONTAL_SCAN:
                MOVE_URL = "http://{0}:{1}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=d{2}&-step=1&-act=hscan";
                callProxyUrl(MessageFormat.format(MOVE_URL, config.host, config.port, UUID.randomUUID().toString().replace("-", "")));
                break;

            case VERTICAL_SCAN:
                MOVE_URL = "http://{0}:{1}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=d{2}&-step=1&-act=vscan";
                callProxyUrl(MessageFormat.format(MOVE_URL, config.host, config.port, UUID.randomUUID().toString().replace("-", "")));
                break;

            // Zoom and diagonal moves reach the base implementation, and this method's signature
            // lets a NotImplementException from it propagate to the caller.
            default:
                super.onCameraAction(action);
                break;
        }
    }

    @Override
    public void onPreset(int presetNo) {
        // The request names preset number 0, the single slot that setPreset stores.
        String MOVETO_PRESET_URL = "http://{0}:{1}/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=0";
        callProxyUrl(MessageFormat.format(MOVETO_PRESET_URL, config.host, config.port));
    }

    /**
     * Shows a single-choice dialog with its one entry preselected. Tapping the entry sends the
     * save request and closes the dialog, while Cancel only dismisses it. The Context must be able
     * to host a dialog, such as an Activity.
     */
    @Override
    public void setPreset(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String[] preset = {"Preset1"};
        builder.setSingleChoiceItems(preset, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses -act=set with the same -number=0 that onPreset recalls.
                String MOVETO_PRESET_URL = "http://{0}:{1}/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number=0";
                callProxyUrl(MessageFormat.format(MOVETO_PRESET_URL, config.host, config.port));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.mnu_opt_save_preset);
        builder.show();
    }
}
