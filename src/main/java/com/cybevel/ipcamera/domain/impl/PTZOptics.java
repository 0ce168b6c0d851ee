/*
 * Controls a PTZOptics camera. Video and audio are pulled over RTSP on config.rtspPort, while pan,
 * tilt, zoom and presets are sent as ptzctrl.cgi requests over HTTP through callProxyUrl. Pan and
 * tilt are issued as a start command followed by a stop command queued through asyncCommand. Zoom
 * queues its own zoomstop instead. Presets 1 to 32 are saved through a single-choice dialog and
 * recalled by number.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class PTZOptics extends BaseCameraProxy {
    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.H264;
    }

    @Override
    public boolean supportH264() {
        return false;
    }

    @Override
    public boolean supportAudio() {
        return true;
    }

    @Override
    public boolean supportSetPreset() {
        return true;
    }

    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.ptzoptics";
    }

    @Override
    public String getCameraProductDesc() {
        return "PTZOptics";
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    @Override
    public String getStreamUrl() {
        // There is no HTTP stream URL, so video comes only from getH264StreamUrl.
        return null;
    }


    @Override
    public String getH264StreamUrl() {
        return config.cameraNo.isEmpty() ?
                MessageFormat.format("rtsp://{0}:{1}/1", getHost(), config.rtspPort) :
                MessageFormat.format("rtsp://{0}:{1}/{2}", getHost(), config.rtspPort, config.cameraNo);
    }

    @Override
    public boolean requireRtspPort() {
        return true;
    }

    @Override
    public AudioStreamFactory.AudioStreamType getAudioStreamType() {
        return AudioStreamFactory.AudioStreamType.RTSP;
    }

    @Override
    public String getAudioUrl() {
        // Audio always uses path /1, whatever cameraNo holds.
        return MessageFormat.format("rtsp://{0}:{1}/1", getHost(), config.rtspPort);
    }

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) {
        // Set to true for commands that finish on their own or carry their own stop. Pan and tilt
        // leave it false so the shared ptzstop follows them.
        boolean isSingleCmd = false;

        switch (action) {
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/ptzctrl.cgi?ptzcmd&right&10&10", getHost(), getPort()));
                break;
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/ptzctrl.cgi?ptzcmd&left&10&10", getHost(), getPort()));
                break;
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/ptzctrl.cgi?ptzcmd&up&10&10", getHost(), getPort()));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/ptzctrl.cgi?ptzcmd&down&10&10", getHost(), getPort()));
                break;
            case MOVE_HOME:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/ptzctrl.cgi?ptzcmd&home&10&10", getHost(), getPort()));
                isSingleCmd = true;
                break;
            case ZOOM_IN:
                // Zoom starts with zoomin and queues its own zoomstop through asyncCommand rather
                // than the shared ptzstop.
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/ptzctrl.cgi?ptzcmd&zoomin&5", getHost(), getPort()));
                asyncCommand(new Runnable() {
                    @Override
                    public void run() {
                        callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/ptzctrl.cgi?ptzcmd&zoomstop&5", getHost(), getPort()));
                    }
                });
                isSingleCmd = true;
                break;
            case ZOOM_OUT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/ptzctrl.cgi?ptzcmd&zoomout&5", getHost(), getPort()));
                asyncCommand(new Runnable() {
                    @Override
                    public void run() {
                        callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/ptzctrl.cgi?ptzcmd&zoomstop&5", getHost(), getPort()));
                    }
                });
                isSingleCmd = true;
                break;
        }
        // continuous pan/tilt moves are followed by a stop command
        if (!isSingleCmd)
            asyncCommand(new Runnable() {
                @Override
                public void run() {
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/ptzctrl.cgi?ptzcmd&ptzstop&10&10", getHost(), getPort()));
                }
            });
    }


    @Override
    public void setPreset(Context context) {

        AlertDialog.Builder build = new AlertDialog.Builder(context);

        // The dialog offers thirty-two entries with the first checked. Tapping "Preset5" gives
        // which 4, sends posset&5 and then closes the dialog.
        build.setSingleChoiceItems(new String[]{"Preset1", "Preset2", "Preset3",
                "Preset4", "Preset5", "Preset6", "Preset7", "Preset8",
                "Preset9", "Preset10", "Preset11", "Preset12", "Preset13",
                "Preset14", "Preset15", "Preset16", "Preset17", "Preset18",
                "Preset19", "Preset20", "Preset21", "Preset22", "Preset23",
                "Preset24", "Preset25", "Preset26", "Preset27", "Preset28",
                "Preset29", "Preset30", "Preset31", "Preset32",}, 0,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        final int which) {

                        callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/ptzctrl.cgi?ptzcmd&posset&{2}", config.host, config.port, which + 1));
                        dialog.dismiss();
                    }

                });

        build.setNegativeButton(R.string.cancel, null);
        build.setTitle(R.string.mnu_opt_save_preset);
        build.show();
    }

    @Override
    public void onPreset(int which) {
        // which is sent unchanged as the poscall number.
        callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/ptzctrl.cgi?ptzcmd&poscall&{2}", getHost(), getPort(), which));
    }

    @Override
    public int getPresetNumber() {
        // Equals the thirty-two entries offered in setPreset, so the two must change together.
        return 32;
    }
}
