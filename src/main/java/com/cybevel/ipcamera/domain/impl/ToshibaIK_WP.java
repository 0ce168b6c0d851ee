/*
 * Controls a pan-tilt camera by sending numbered Type codes to one remote-control CGI, with G.726
 * audio fetched over HTTP and H.264 video over RTSP. Each move, zoom or diagonal tap sends its
 * Type code and then queues a Type=9 request through asyncCommand; Type=9 is also the code that
 * ends a scan. Both scan actions share one toggle held in IsHorizontalScaning, and
 * ReSetMovingIndicators clears both flags. Dialogs let the user pick an auto-patrol route or a
 * slot in which to save a preset, and onPreset recalls a slot; each of these is encoded as its own
 * Type number.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;

import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.AudioStreamFactory.AudioStreamType;
import com.cybevel.ipcamera.stream.StreamFactory.H264Transport;

import java.text.MessageFormat;
import java.util.UUID;

public class ToshibaIK_WP extends Toshiba {
    /**
     * Only IsHorizontalScaning is read, by the scan toggle; IsVeticalScaning is written only
     * through ReSetMovingIndicators.
     */
    protected boolean IsVeticalScaning, IsHorizontalScaning;

    /**
     * Sets both scan flags to the same value.
     */
    protected void ReSetMovingIndicators(boolean scanning) {
        IsVeticalScaning = IsHorizontalScaning = scanning;
    }

    @Override
    protected String urlPrefix() {
        return "";
    }

    @Override
    public boolean supportReboot() {
        return true;
    }

    @Override
    public boolean supportAutoPatrol() {
        return true;
    }

    @Override
    public void autoPatrol(Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        // The chosen index maps to Types 17 to 20: Auto Patrol 2 has which=1 and sends Type=18.
        // The dialog closes after the request is sent.
        dialog.setSingleChoiceItems(new String[]{
                "Auto Patrol 1", "Auto Patrol 2", "Auto Patrol 3", "Auto Patrol 4"},
                0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type={2}&rnd={3}",
                                config.host, config.port, which + 17, UUID.randomUUID().toString()));
                        dialog.dismiss();
                    }
                });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setTitle(R.string.mnu_opt_auto_pratrol);
        dialog.show();
    }

    @Override
    public boolean supportSetPreset() {
        return true;
    }

    @Override
    public void setPreset(android.content.Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setSingleChoiceItems(new String[]{"Preset1", "Preset2", "Preset3",
                "Preset4", "Preset5", "Preset6", "Preset7", "Preset8", "Preset9",
                "Preset10"}, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Save codes are multiples of 256: Preset1 sends 256 and Preset10 sends 2560.
                // String.valueOf stops MessageFormat from adding locale grouping, which would turn
                // 2560 into a string such as 2,560.
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type={2}&rnd={3}",
                        config.host, config.port, String.valueOf((which + 1) * 0x100), UUID.randomUUID().toString()));
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setTitle(R.string.mnu_opt_save_preset);
        dialog.show();
    }


    @Override
    public AudioStreamType getAudioStreamType() {
        return AudioStreamType.G726;
    }

    @Override
    public String getAudioUrl() {
        // The random parameter gives each audio request a distinct URL.
        return MessageFormat.format("http://{0}:{1}/cgi-bin/ipcam/getstreamaudio.cgi?rnd={2}",
                config.host, config.port, UUID.randomUUID().toString());
    }


    @Override
    public String getCameraProductDesc() {
        return "Toshiba";
    }

    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.toshiba";
    }


    @Override
    public String getH264StreamUrl() {
        return MessageFormat.format(
                "rtsp://{0}:{1}/live1.sdp", config.host, config.rtspPort);
    }

    @Override
    public H264Transport getH264Type() {
        return H264Transport.RTSP;
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    /**
     * Rebuilds a frame without bytes 2 to 35. The first two bytes are kept and everything from
     * index 36 onward follows them, so a 100-byte input gives 66 bytes. An input shorter than 36
     * bytes throws, because either the array size or a copy fails.
     */
    public byte[] filterImageData(byte[] data) {
        byte[] jpeg = new byte[data.length - 34];
        System.arraycopy(data, 0, jpeg, 0, 2);
        System.arraycopy(data, 36, jpeg, 2, jpeg.length - 2);
        return jpeg;
    }

    @Override
    public boolean supportAudio() {
        return true;
    }

    @Override
    public boolean supportH264() {
        return true;
    }

    @Override
    public void reboot() {
        callProxyUrl(MessageFormat.format(
                "http://{0}:{1}/cgi-bin/adm_rebootcam.cgi",
                config.host, config.port));
    }

    @Override
    public boolean requireRtspPort() {
        return true;
    }

    @Override
    public void init(CameraConfig config) {
        super.init(config);
    }

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) {
        // Moves use Type 1 for up, 2 for down, 3 for left and 4 for right, each at Pan=2 and
        // Tilt=2, and zoom uses Types 10 and 11. Any case that breaks rather than returns queues a
        // Type=9 request after the switch.
        switch (action) {
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type=3&Pan=2&Tilt=2&rnd={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type=4&Pan=2&Tilt=2&rnd={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type=2&Pan=2&Tilt=2&rnd={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type=1&Pan=2&Tilt=2&rnd={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            // Both scan actions share one toggle: the first call sends Type=14 and sets
            // IsHorizontalScaning, and the next sends Type=9 and clears both flags. Returning here
            // skips the trailing queued Type=9.
            case HORIZONTAL_SCAN:
            case VERTICAL_SCAN:
                if (IsHorizontalScaning) {
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type=9&rnd={2}",
                            config.host, config.port, UUID.randomUUID().toString()));
                    ReSetMovingIndicators(false);
                } else {
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type=14&rnd={2}",
                            config.host, config.port, UUID.randomUUID().toString()));
                    IsHorizontalScaning = true;
                }
                return;
            case MOVE_HOME:
                // Home sends nothing and queues nothing.
                return;
            case ZOOM_IN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type=10&rnd={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case ZOOM_OUT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type=11&rnd={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            // Other actions send nothing here but still reach the queued Type=9.
            default:
                break;
        }
        asyncCommand(new Runnable() {
            @Override
            public void run() {
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type=9&rnd={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
            }
        });
    }

    @Override
    public void onMoveTo(Point p, int width, int height) {
        // getMovetoCommand turns the tapped point within the width-by-height view into an action;
        // the diagonal moves use Types 5 to 8 here.
        ICameraProxy.CameraAction action = getMovetoCommand(p, width, height);
        switch (action) {
            case MOVE_UPLEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type=5&Pan=2&Tilt=2&rnd={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_UPRIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type=6&Pan=2&Tilt=2&rnd={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_DOWNLEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type=7&Pan=2&Tilt=2&rnd={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_DOWNRIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type=8&Pan=2&Tilt=2&rnd={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            // NULL sends Type=9 at once and returns without queuing another.
            case NULL:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type=9&rnd={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                return;
            default:
                // Straight moves go through onCameraAction, which queues its own Type=9, so
                // together with the one below two are queued.
                onCameraAction(action);
                break;
        }
        asyncCommand(new Runnable() {
            @Override
            public void run() {
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type=9&rnd={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
            }
        });
    }

    @Override
    public void onPreset(final int position) {
        // Recall codes are multiples of 65536: position 1 sends 65536 and position 3 sends 196608,
        // and String.valueOf keeps the digits ungrouped. Recall codes step by 65536 while save
        // codes step by 256, and position is not range-checked.
        callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/remotecon_ptz.cgi?Type={2}&rnd={3}",
                config.host, config.port, String.valueOf(position * 0x100 * 0x100), UUID.randomUUID().toString()));
    }

}
