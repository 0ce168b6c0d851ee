/*
 * Drives a pan-tilt camera through HTTP CGI requests and exposes RTSP addresses for H.264 video
 * and audio. setupCamera fetches the camera's parameter list on a background thread and pulls up
 * to twenty preset names from it into the preset list. It then refreshes the preset panel and
 * reports to the listener. onPreset and getPresetNumber read that list, so named presets can only
 * be recalled once setup has filled it. onCameraAction maps each action to one CGI request, and
 * flips the two scan flags for the scan commands.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.AudioStreamFactory.AudioStreamType;
import com.cybevel.ipcamera.stream.StreamFactory.H264Transport;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class ToshibaIK_WB extends BaseCameraProxy {

    /**
     * Holds the named presets in the order setupCamera found them; it is cleared and refilled on
     * each setup, and a one-based position in onPreset indexes into it.
     */
    private ArrayList<String> preset = new ArrayList<String>();

    /**
     * Both start false and flip on every matching scan action, so they record only what this proxy
     * last sent, not what the camera reports.
     */
    private boolean IsVerticalScaning, IsHorizontalScaning;

    public int getAudioSampleRate() {
        return 44100;
    }

    public AudioStreamType getAudioStreamType() {
        return AudioStreamType.StandardRTSP;
    }

    public String getAudioUrl() {
        return MessageFormat.format("rtsp://{0}:{1}/live1.sdp",
                config.host, config.rtspPort);
    }

    public String getCameraProductDesc() {
        return "Toshiba";
    }

    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.toshiba";
    }

    public StreamType getCameraStreamType() {
        return StreamType.JPEG;
    }

    public String getH264StreamUrl() {
        return MessageFormat.format("rtsp://{0}:{1}/live1.sdp",
                config.host, config.rtspPort);
    }

    @Override
    public H264Transport getH264Type() {
        return H264Transport.RTSP;
    }

    @Override
    public int getPresetNumber() {
        if (preset == null)
            return super.getPresetNumber();
        else
            return preset.size();
    }

    /**
     * Snapshots and the live view share the same single-JPEG endpoint, which matches the JPEG
     * stream type.
     */
    public String getSnapshotUrl() {
        return getStreamUrl();
    }

    /**
     * The random UUID makes every call return a distinct URL, so each frame is a fresh request.
     */
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/video.jpg?rnd={2}",
                config.host, config.port, UUID.randomUUID().toString());
    }


    @Override
    public void onCameraAction(ICameraProxy.CameraAction action)
            throws NotImplementException {
        // Moves go to the viewer camctrl path, while scan and zoom go to the camctrl path; any
        // action not listed falls to the parent, which is declared able to throw
        // NotImplementException.
        switch (action) {
            case MOVE_LEFT:
                this.callProxyUrl(MessageFormat
                        .format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?move=left&r={2}",
                                this.config.host, this.config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_RIGHT:
                this.callProxyUrl(MessageFormat
                        .format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?move=right&r={2}",
                                this.config.host, this.config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_UP:
                this.callProxyUrl(MessageFormat
                        .format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?move=up&r={2}",
                                this.config.host, this.config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_DOWN:
                this.callProxyUrl(MessageFormat
                        .format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?move=down&r={2}",
                                this.config.host, this.config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_HOME:
                this.callProxyUrl(MessageFormat
                        .format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?move=home&r={2}",
                                this.config.host, this.config.port, UUID.randomUUID().toString()));
                break;
            case HORIZONTAL_SCAN:
                // This is a toggle: while the flag is false a call sends auto=pan and sets the
                // flag, and the next call sends auto=stop and clears it.
                if (!IsHorizontalScaning)
                    this.callProxyUrl(MessageFormat
                            .format("http://{0}:{1}/cgi-bin/camctrl/camctrl.cgi?auto=pan&r={2}",
                                    this.config.host, this.config.port, UUID.randomUUID().toString()));
                else {
                    this.callProxyUrl(MessageFormat
                            .format("http://{0}:{1}/cgi-bin/camctrl/camctrl.cgi?auto=stop&r={2}",
                                    this.config.host, this.config.port, UUID.randomUUID().toString()));
                }
                IsHorizontalScaning = !IsHorizontalScaning;
                break;
            case VERTICAL_SCAN:
                // Same toggle as the horizontal scan, but the first call sends auto=patrol.
                if (!IsVerticalScaning)
                    this.callProxyUrl(MessageFormat
                            .format("http://{0}:{1}/cgi-bin/camctrl/camctrl.cgi?auto=patrol&r={2}",
                                    this.config.host, this.config.port, UUID.randomUUID().toString()));
                else {
                    this.callProxyUrl(MessageFormat
                            .format("http://{0}:{1}/cgi-bin/camctrl/camctrl.cgi?auto=stop&r={2}",
                                    this.config.host, this.config.port, UUID.randomUUID().toString()));
                }
                IsVerticalScaning = !IsVerticalScaning;
                break;
            // Unlike the other commands, the zoom URLs carry no random parameter.
            case ZOOM_IN:
                this.callProxyUrl(MessageFormat
                        .format("http://{0}:{1}/cgi-bin/camctrl/camctrl.cgi?zoom=tele",
                                this.config.host, this.config.port));
                break;
            case ZOOM_OUT:
                this.callProxyUrl(MessageFormat
                        .format("http://{0}:{1}/cgi-bin/camctrl/camctrl.cgi?zoom=wide",
                                this.config.host, this.config.port));
                break;
            default:
                super.onCameraAction(action);
        }
    }

    @Override
    public void onPreset(int p) {
        if (preset == null)
            return;
        // Positions are one-based, so p=1 reads list index 0; a position past the end of the list
        // sends nothing.
        p--;
        DebugLog.log("toshiba | preset size " + preset.size());
        if (p < preset.size()) {
            String name = preset.get(p);
            DebugLog.log("toshiba | call preset  " + name);
            // The name is URL-encoded so spaces and other reserved characters survive in the query
            // string.
            this.callProxyUrl(MessageFormat
                    .format("http://{0}:{1}/cgi-bin/camctrl/recall.cgi?recall={2}",
                            this.config.host, this.config.port, URLEncoder.encode(name)));
        }
    }

    @Override
    public boolean requireRtspPort() {
        return true;
    }

    @Override
    public void setupCamera(final ICameraProxy.OnCameraSetupListener listener) {
        // The HTTP request runs off the caller's thread, and the listener is called from this new
        // thread.
        new Thread() {
            @Override
            public void run() {
                String url = MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/getparam.cgi?uart&camctrl",
                        config.host, config.port);
                try {
                    HttpGet getRequest = new HttpGet(URI.create(url));
                    HttpResponse response = client.getHttpClient().execute(getRequest);
                    InputStream in = response.getEntity().getContent();
                    // The body bytes are turned into text with the platform default charset before
                    // the search.
                    String info = new String(Canon.IS2ByteArray(in));

                    // The list is cleared before the status check, so a non-200 reply leaves no
                    // presets and still reports success.
                    preset.clear();
                    if (response.getStatusLine().getStatusCode() == 200) {

                        // Looks for the keys camctrl_c0_preset_i0_name=' through
                        // camctrl_c0_preset_i19_name=' in the reply. Missing or empty slots are
                        // skipped, so list indices count only named slots: names in i0, i2 and i3
                        // become indices 0, 1 and 2.
                        for (int i = 0; i < 20; i++) {
                            String key = MessageFormat.format("camctrl_c0_preset_i{0}_name='", i);
                            int start = info.indexOf(key);
                            if (start >= 0) {
                                String name = null;
                                start = start + key.length() + 1;
                                // Each value must end with a quote followed by CRLF; if that
                                // ending is not found after start, the slot is skipped.
                                int end = info.indexOf("'\r\n", start);
                                if (end > start)
                                    name = info.substring(start, end);
                                if (name != null && name.length() > 0) {
                                    DebugLog.log("toshiba | positions[" + i + "] | " + name);
                                    preset.add(name);
                                }
                            }
                        }
                    }
                    // This line runs only when no exception occurred; the finally block still runs
                    // before the return completes.
                    listener.onSuccess();
                    return;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // This runs on every path, so the panel is refreshed even after an exception.
                    updatePresetPanel();
                }
                // only reached after an exception
                listener.onFailed();
            }
        }.start();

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
