/*
 * Drives a camera over HTTP CGI endpoints: MJPEG and JPEG video from an optional profile, ACAS
 * audio, a directly streamed H.264 profile, microphone volume, and pan, tilt, zoom and patrol
 * through camctrl.cgi. Control requests go through callProxyUrl with a random UUID appended to
 * each URL. Two flags record scan state: the scan actions read them to choose between starting and
 * stopping a patrol, and ReSetMovingIndicators sets both at once.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.SeekBar;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.http.ResponseCallback;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class DLink extends BaseCameraProxy {
    /**
     * Only ReSetMovingIndicators writes this flag in this class; the scan toggle reads
     * IsHorizontalScaning.
     */
    protected boolean IsVeticalScaning;
    protected boolean IsHorizontalScaning;

    /**
     * Gives both scan flags the same value; false marks the camera as not scanning in either
     * direction.
     */
    protected void ReSetMovingIndicators(boolean b) {
        IsVeticalScaning = b;
        IsHorizontalScaning = b;
    }

    /**
     * Shows a dialog with a 0 to 100 seek bar at once, then fetches the current volume from
     * mic.cgi and moves the bar to it when the reply arrives; OK writes the chosen value back with
     * enable=yes.
     */
    @Override
    public void adjustMicVolume(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final SeekBar seek = new SeekBar(context);
        seek.setMax(100);
        seek.setKeyProgressIncrement(10);
        builder.setView(seek);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.mnu_opt_adj_mic_volume);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rounds down to a multiple of 10, so a progress of 47 is sent as volume=40.
                int volume = (seek.getProgress() / 10) * 10;
                DebugLog.log("dlink set volume | " + volume);
                callProxyUrl(MessageFormat.format("http://{0}:{1}/config/mic.cgi?enable=yes&volume={2}",
                        config.host, config.port, volume));
                dialog.dismiss();
            }
        });
        builder.create().show();
        String url = MessageFormat.format("http://{0}:{1}/config/mic.cgi",
                config.host, config.port);
        client.get(url, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                DebugLog.log("dlink mic volume | " + response);
                // Reads the text between "volume=" and the next CRLF, skipping the 7 characters of
                // the key, so "volume=80\r\n" yields "80". If the key or the CRLF is missing, or
                // the value is not an integer, the bar keeps its position.
                int start = response.indexOf("volume=");
                if (start >= 0) {
                    int end = response.indexOf("\r\n", start);
                    if (end > start) {
                        String value = response.substring(start + 7, end);
                        DebugLog.log("dlink volume | " + value);
                        try {
                            seek.setProgress(Integer.parseInt(value));
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
    }

    @Override
    public AudioStreamFactory.AudioStreamType getAudioStreamType() {
        return AudioStreamFactory.AudioStreamType.ACAS;
    }

    @Override
    public String getAudioUrl() {
        return MessageFormat.format("http://{0}:{1}/audio/ACAS.cgi", config.host, config.port);
    }

    @Override
    public String getCameraProductDesc() {
        return "D-Link";
    }

    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.dlink";
    }

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getH264StreamUrl() {
        return MessageFormat.format("http://{0}:{1}/video/ACVS-H264.cgi?profileid=1", config.host, config.port);
    }

    @Override
    public StreamFactory.H264Transport getH264Type(){
        return StreamFactory.H264Transport.DirectStream;
    }
    @Override
    public String getSnapshotUrl() {
        // A null or empty cameraNo adds no query, while "2" adds ?profileid=2; getStreamUrl below
        // applies the same rule to the MJPEG URL.
        String parm = TextUtils.isEmpty(config.cameraNo) ? "" : MessageFormat.format("?profileid={0}", config.cameraNo);
        return MessageFormat.format("http://{0}:{1}/image/jpeg.cgi{2}", config.host, config.port, parm);
    }

    @Override
    public String getStreamUrl() {
        String parm = TextUtils.isEmpty(config.cameraNo) ? "" : MessageFormat.format("?profileid={0}", config.cameraNo);
        return MessageFormat.format("http://{0}:{1}/video/mjpg.cgi{2}", config.host, config.port, parm);
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
        // Each move or zoom sends one camctrl.cgi request; zoom in uses tele and zoom out uses
        // wide.
        switch (action) {
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=left&{2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=right&{2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=up&{2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=down&{2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_HOME:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=home&{2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case ZOOM_IN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?zoom=tele&{2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case ZOOM_OUT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?zoom=wide&{2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            // Both scan actions share one toggle on IsHorizontalScaning. The first call starts
            // auto=patrol, and the next sends auto=stop and clears both flags through
            // ReSetMovingIndicators.
            case VERTICAL_SCAN:
            case HORIZONTAL_SCAN:
                if (IsHorizontalScaning) {
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?auto=stop&{2}",
                            config.host, config.port,
                            UUID.randomUUID().toString()));
                    ReSetMovingIndicators(false);
                } else {
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?auto=patrol&{2}",
                            config.host, config.port,
                            UUID.randomUUID().toString()));
                    IsHorizontalScaning = true;
                }
                break;
            default:
                // All other actions go to the base class.
                super.onCameraAction(action);
                break;
        }
    }
@Override
    public boolean supportAudio(){
        return true;
    }
    @Override
    public boolean supportH264(){
        return true;
    }
    @Override
    public boolean supportMicVolume(){
        return true;
    }
}
