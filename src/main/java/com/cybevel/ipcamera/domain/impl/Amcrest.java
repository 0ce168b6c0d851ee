/*
 * Adapts a networked camera that is reached through CGI requests. It gets MJPEG video over HTTP,
 * G726 audio over a multipart HTTP request, an RTSP URL for H.264, and pan/tilt/zoom start and
 * stop requests. setupCamera probes the camera once on a background thread. It first reads the
 * Encode config to pick the H.264 subtype, then reads the encode capabilities to pick the stream
 * that serves MJPEG, and only then refreshes presets and reports success. getH264StreamUrl and
 * getStreamUrl read the two subtype fields that this probe fills, so URLs built before setup
 * finishes use the defaults. Each movement or zoom sends a start request and then hands the
 * matching stop request to asyncCommand.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class Amcrest extends BaseCameraProxy {
    /**
     * Stays -1 until getH264Subtype gets a reply. After that, 0 selects the main stream and 1 the
     * extra stream in the RTSP URL.
     */
    int h264Subtype=-1;
    /**
     * Starts at 0 and becomes -1 when the main stream lists MJPG. It becomes 1 only when just the
     * extra stream lists it, and only that value makes getStreamUrl add subtype=1.
     */
    int mjpegSubtype=0;
    /**
     * Fetches the Encode config and sets h264Subtype to 0 when the main format's compression line
     * reads H.264, otherwise to 1. Any exception is printed and leaves the field at -1.
     */
    private void getH264Subtype() {
        String getH264SubtypeUrl = MessageFormat.format("http://{0}:{1}/cgi-bin/configManager.cgi?action=getConfig&name=Encode", config.host, config.port);

        DebugLog.log("Amcrest h264Subtype | "+getH264SubtypeUrl);
        try {
            HttpGet httpRequest = new HttpGet(URI.create(getH264SubtypeUrl));
            HttpResponse response = client.getHttpClient().execute(httpRequest);
            InputStream in=response.getEntity().getContent();
            // Reads the whole reply body into one string with the platform default charset before
            // any text matching.
            String reply=new String(Canon.IS2ByteArray(in));
            if (reply.contains("table.Encode[0].MainFormat[0].Video.Compression=H.264")) {
                h264Subtype=0;
            } else {
                h264Subtype=1;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Logged in finally, so the chosen value, or -1 after a failure, is recorded on every
            // path.
            DebugLog.log("Amcrest h264Subtype = " + h264Subtype);
        }
    }

    @Override
    public AudioStreamFactory.AudioStreamType getAudioStreamType() {
        return AudioStreamFactory.AudioStreamType.G726;
    }

    @Override
    public String getAudioUrl() {
        String AUDIO_URL = "http://{0}:{1}/cgi-bin/audio.cgi?action=getAudio&httptype=multipart&channel={2}";
        return MessageFormat.format(AUDIO_URL, config.host, config.port, 1);
    }

    @Override
    public String getCameraProductDesc() {
        return "Amcrest";
    }

    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.amcrest";
    }

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getH264StreamUrl() {
        // A probe that failed or has not yet run falls back to subtype 0, the main stream. This
        // also stores 0 in the field, so later calls skip the check.
        if(h264Subtype==-1) h264Subtype=0;
        // Video uses channel 1 here, while the PTZ requests below use channel 0.
        String STREAM_URL="rtsp://{0}:{1}/cam/realmonitor?channel={2}&subtype={3}&proto=Dahua3";
        return MessageFormat.format(STREAM_URL, config.host, config.port, 1, h264Subtype);
    }

    /**
     * Queries the encode capabilities and records in mjpegSubtype which stream can deliver MJPG.
     * If neither stream lists it, or the request fails, the field keeps its previous value.
     */
    public void getMJPEGType() {
        try {
            String getMJPEGTypeUrl = MessageFormat.format("http://{0}:{1}/cgi-bin/encode.cgi?action=getConfigCaps", config.host, config.port);
            HttpGet httpRequest = new HttpGet(URI.create(getMJPEGTypeUrl));
            HttpResponse response = client.getHttpClient().execute(httpRequest);
            InputStream in=response.getEntity().getContent();
            String reply=new String(Canon.IS2ByteArray(in));
            DebugLog.log("Amcrest h264Subtype | "+reply+" | "+getMJPEGTypeUrl);
            // Main stream offering MJPEG keeps the default stream; otherwise fall back to the extra stream
            String MainFormatFlag = "caps[0].MainFormat[0].Video.CompressionTypes";
            int MainFormatIndex = reply.indexOf(MainFormatFlag);
            if (MainFormatIndex>=0) {
                int MainFormatVideoStart = MainFormatIndex + MainFormatFlag.length();
                // Takes the text up to the next CRLF after the key. If no CRLF follows, substring
                // throws and the generic catch leaves mjpegSubtype as it was.
                int MainFormatVideoEnd= reply.indexOf("\r\n", MainFormatVideoStart);
                String MainFormatVideoTypesStr = reply.substring(MainFormatVideoStart, MainFormatVideoEnd);
                if (MainFormatVideoTypesStr.contains("MJPG")) {
                    // A negative value, so getStreamUrl still chooses the URL without a subtype.
                    mjpegSubtype=-1;
                    return;
                }
            }
            String ExtraFormatFlag = "caps[0].ExtraFormat[0].Video.CompressionTypes=";
            int ExtraFormatIndex = reply.indexOf(ExtraFormatFlag);
            // No extra-stream line at all: return early and keep the current value; finally still
            // logs it.
            if (ExtraFormatIndex<0) return;
            int ExtraFormatVideoStart = ExtraFormatIndex + ExtraFormatFlag.length();
            int ExtraFormatVideoEnd= reply.indexOf("\r\n", ExtraFormatVideoStart);
            String ExtraFormatVideoTypesStr = reply.substring(ExtraFormatVideoStart, ExtraFormatVideoEnd);
            // Example: a line ending in CompressionTypes=H.264,MJPG passes this check and sets 1,
            // so getStreamUrl then requests subtype=1.
            if (!ExtraFormatVideoTypesStr.contains("MJPG")) return;
            mjpegSubtype=1;
        } catch (MalformedURLException e) {
            DebugLog.log("Amcrest exception | "+e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            DebugLog.log("Amcrest exception | "+e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            DebugLog.log("Amcrest exception | "+e.toString());
            e.printStackTrace();
        } finally {
            DebugLog.log("Amcrest mjpegSubtype = " + mjpegSubtype);
        }
    }

    @Override
    public int getPresetNumber() {
        // Offers 25 presets. onPreset passes the chosen number straight into arg2.
        return 25;
    }

    @Override
    public String getSnapshotUrl() {
        String SNAPSHOT_URL = "http://{0}:{1}/cgi-bin/snapshot.cgi";
        return MessageFormat.format(SNAPSHOT_URL, config.host, config.port);
    }

    @Override
    public String getStreamUrl() {
        // Only a positive value selects the extra stream; both 0 and -1 use the plain URL.
        if (mjpegSubtype > 0) {
            String STREAM_URL = "http://{0}:{1}/cgi-bin/mjpg/video.cgi?subtype=1";
            return MessageFormat.format(STREAM_URL, config.host, config.port);
        } else {
            String STREAM_URL = "http://{0}:{1}/cgi-bin/mjpg/video.cgi";
            return MessageFormat.format(STREAM_URL, config.host, config.port);
        }
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    /**
     * The code onCameraAction last started, or empty when the action had none. The stop Runnable
     * gets its own copy.
     */
    String cmd;
    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) {
        // Cleared first, so an action with no case below, such as MOVE_HOME, sends nothing and
        // queues no stop request.
        cmd = "";
        switch (action) {
            case MOVE_LEFT:
                cmd = "Left";
                sendControl(cmd);
                break;

            case MOVE_RIGHT:
                cmd = "Right";
                sendControl(cmd);
                break;

            case MOVE_UP:
                cmd = "Up";
                sendControl(cmd);
                break;

            case MOVE_DOWN:
                cmd = "Down";
                sendControl(cmd);
                break;
            case MOVE_DOWNLEFT:
                cmd = "LeftDown";
                sendControl(cmd);
                break;
            case MOVE_DOWNRIGHT:
                cmd = "RightDown";
                sendControl(cmd);
                break;
            case MOVE_UPLEFT:
                cmd = "LeftUp";
                sendControl(cmd);
                break;
            case MOVE_UPRIGHT:
                cmd = "RightUp";
                sendControl(cmd);
                break;
            case ZOOM_IN:
                cmd = "ZoomTele";
                sendControl(cmd);
                break;
            case ZOOM_OUT:
                cmd = "ZoomWide";
                sendControl(cmd);
                break;

        }
        // Every start request sent above is paired with a stop request for the same code, which
        // runs through asyncCommand instead of inline.
        if (cmd != "") {
            final String stop = cmd;
            asyncCommand(new Runnable() {
                @Override
                public void run() {
                    stopMoving(stop);
                }
            });
        }
    }


    @Override
    public void onMoveTo(Point point, int width, int height) {
        // Turns the tapped point into a CameraAction through getMovetoCommand and sends it along
        // the same start/stop path that button actions use.
        onCameraAction(getMovetoCommand(point, width, height));
    }

    @Override
    public void onPreset(int presetNo) {
        // arg2 carries the preset number, and channel is 0 as in the move requests.
        String MOVETO_PRESET_URL = "http://{0}:{1}/cgi-bin/ptz.cgi?action=start&channel={2}&code=GotoPreset&arg1=0&arg2={3}&arg3=0";
        callProxyUrl(MessageFormat.format(MOVETO_PRESET_URL, getHost(), getPort(), 0, presetNo));
    }

    protected void sendControl(String direction) {
        // arg2=1 is sent for every direction and zoom code. stopMoving builds the same query with
        // action=stop.
        String MOVETO_URL = "http://{0}:{1}/cgi-bin/ptz.cgi?action=start&channel={2}&code={3}&arg1=0&arg2=1&arg3=0";
        String url = MessageFormat.format(MOVETO_URL, getHost(), getPort(), 0, direction);
        callProxyUrl(url);
    }

    @Override
    public void setupCamera(final OnCameraSetupListener listener) {
        // Runs both probes in order off the caller's thread. Each probe catches its own
        // exceptions, so a failed probe does not stop updatePresetPanel or listener.onSuccess. The
        // listener is called on this background thread.
        new Thread() {
            public void run() {
                getH264Subtype();
                getMJPEGType();
                updatePresetPanel();
                listener.onSuccess();
            };
        }.start();
    }

    protected void stopMoving(String direction) {
        String STOP_MOVE_URL = "http://{0}:{1}/cgi-bin/ptz.cgi?action=stop&channel={2}&code={3}&arg1=0&arg2=1&arg3=0";
        callProxyUrl(MessageFormat.format(STOP_MOVE_URL, config.host, config.port, 0, direction));
    }

    @Override
    public boolean supportAudio() {
        return true;
    }

    @Override
    public boolean supportH264() {
        return true;
    }

}
