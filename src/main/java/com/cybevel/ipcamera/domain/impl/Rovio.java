/*
 * Drives a camera-equipped robot over HTTP: it builds MJPEG stream and JPEG snapshot URLs from
 * config.host and config.port, and turns button and tap actions into rev.cgi navigation requests
 * sent with callProxyUrl. Stored position names live in the preset list. setupCamera fills that
 * list on a background thread, and getPresetNumber and onPreset read it, so presets only work
 * after setup has completed. onMoveTo maps a tap to one of nine grid cells. It handles the
 * diagonals and the centre itself and hands the four straight directions back to onCameraAction.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;
import android.text.TextUtils;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy.CameraAction;
import com.cybevel.ipcamera.domain.ICameraProxy.OnCameraSetupListener;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class Rovio extends BaseCameraProxy {
    /**
     * Names of stored positions, in the order the device listed them. setupCamera writes this list
     * on its worker thread, and getPresetNumber and onPreset read it.
     */
    private ArrayList<String> preset = new ArrayList<String>();

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public int getPresetNumber() {
        return preset.size();
    }

    @Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/Jpeg/CamImg.jpg", config.host,
                config.port);
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/GetData.cgi", config.host,
                config.port);
    }

    @Override
    public String getTapToCenterDesc() {
        return "MOVING ROVIO";
    }

    @Override
    public void onCameraAction(CameraAction action) throws NotImplementException {
        // The four directions share action=18 and speed=5 and differ only in the drive value. Home
        // uses action=13. Any other action goes to the base class handler.
        switch (action) {
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/rev.cgi?Cmd=nav&action=18&drive=1&speed=5",
                        config.host, config.port));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/rev.cgi?Cmd=nav&action=18&drive=2&speed=5",
                        config.host, config.port));
                break;
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/rev.cgi?Cmd=nav&action=18&drive=4&speed=5",
                        config.host, config.port));
                break;
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/rev.cgi?Cmd=nav&action=18&drive=3&speed=5",
                        config.host, config.port));
                break;
            case MOVE_HOME:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/rev.cgi?Cmd=nav&action=13", config.host,
                        config.port));
                break;
            default:
                super.onCameraAction(action);
                break;
        }
    }

    @Override
    public void onMoveTo(Point point, int width, int height) throws NotImplementException {

        // The view is treated as a 3x3 grid laid out the way the cells sit on screen, with row 0
        // at the top. The centre cell holds NULL, which is sent as its own command below rather
        // than ignored.
        CameraAction[][] actions = {
                {CameraAction.MOVE_UPLEFT, CameraAction.MOVE_UP, CameraAction.MOVE_UPRIGHT},
                {CameraAction.MOVE_LEFT, CameraAction.NULL, CameraAction.MOVE_RIGHT},
                {CameraAction.MOVE_DOWNLEFT, CameraAction.MOVE_DOWN, CameraAction.MOVE_DOWNRIGHT}};
        // Row and column come from integer division. For example, with width 300 and height 240, a
        // tap at (250, 40) gives row 40*3/240 = 0 and column 250*3/300 = 2, which is MOVE_UPRIGHT.
        CameraAction action = actions[point.y * 3 / height][point.x * 3 / width];

        // Diagonals and the centre have their own drive or action codes here. Straight directions
        // fall to the default and reuse the URLs in onCameraAction.
        switch (action) {
            case MOVE_UPLEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/rev.cgi?Cmd=nav&action=18&drive=13", config.host,
                        config.port));
                break;
            case MOVE_UPRIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/rev.cgi?Cmd=nav&action=18&drive=11", config.host,
                        config.port));
                break;
            case MOVE_DOWNLEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/rev.cgi?Cmd=nav&action=18&drive=17", config.host,
                        config.port));
                break;
            case MOVE_DOWNRIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/rev.cgi?Cmd=nav&action=18&drive=18", config.host,
                        config.port));
                break;
            // A tap in the middle cell sends action=17 instead of a drive command.
            case NULL:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/rev.cgi?Cmd=nav&action=17", config.host,
                        config.port));
                break;
            default:
                onCameraAction(action);
                break;
        }
    }

    @Override
    public void onPreset(int number) throws NotImplementException {
        // The button number is 1-based. After the decrement, 1 becomes 0 and goes home, and 3
        // becomes index 2, the third name in the list. An index at or past the list size sends
        // nothing.
        number--;
        if (number == 0) {
            onCameraAction(CameraAction.MOVE_HOME);
        } else {
            if (number < preset.size()) {
                String value = preset.get(number);
                // The stored name is URL-encoded so that spaces and symbols stay inside the name
                // parameter of the query.
                callProxyUrl(MessageFormat.format("http://{0}:{1}/rev.cgi?Cmd=nav&action=7&name={2}", config.host,
                        config.port, URLEncoder.encode(value)));
            }
        }
    }

    @Override
    public void setupCamera(final OnCameraSetupListener listener) {
        // The request runs on a new thread so network I/O stays off the caller's thread. As a
        // result, the listener callbacks and updatePresetPanel also run on this worker thread.
        new Thread() {
            @Override
            public void run() {
                boolean failed = false;
                try {
                    // action=6 is the request whose reply is parsed below for the stored names.
                    String url = MessageFormat.format("http://{0}:{1}/rev.cgi?Cmd=nav&action=6", config.host,
                            config.port);
                    DebugLog.log("rovio | " + url);
                    HttpGet httpRequest = new HttpGet(URI.create(url));
                    HttpResponse response = client.getHttpClient().execute(httpRequest);
                    InputStream is = response.getEntity().getContent();
                    byte[] buffer = Canon.IS2ByteArray(is);
                    // The body is decoded with the platform default charset.
                    String result = new String(buffer);

                    DebugLog.log("rovio| result: | " + result + " | " + url);
                    // The list is cleared before the status check, so a non-200 reply leaves it
                    // empty and still ends in onSuccess. An exception thrown before this point
                    // leaves the earlier contents in place.
                    preset.clear();
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String[] lines = result.split("\\n");
                        int i = 0;
                        for (i = 0; i < lines.length; i++) {
                            DebugLog.log("rovio| strs[" + i + "] | " + lines[i]);
                            // Only the first line that starts with "response" is used; the break
                            // below stops the scan even if that line has no value.
                            if (lines[i].startsWith("response")) {
                                String[] keyValue = lines[i].split("=");
                                if (keyValue.length > 1 && !TextUtils.isEmpty(keyValue[1]) && !TextUtils.isEmpty(keyValue[1].trim())) {
                                    // The value is trimmed and then split on '|', with empty
                                    // pieces skipped. For example, "response = Door|Desk|" gives
                                    // the value "Door|Desk|", which adds "Door" and "Desk", and
                                    // the preset count becomes 2.
                                    String[] positions = keyValue[1].trim().split("\\|");
                                    DebugLog.log("rovio | preset response 0 | " + positions[0]);
                                    // This loop reuses the outer index i. That is harmless only
                                    // because the break right after it ends the outer loop.
                                    for (i = 0; i < positions.length; i++) {
                                        DebugLog.log("rovio | positions[" + i + "] | " + positions[i]);
                                        if (!TextUtils.isEmpty(positions[i])) {
                                            preset.add(positions[i]);
                                        }
                                    }
                                    DebugLog.log("rovio | preset count | " + preset.size());
                                }
                                break;
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    DebugLog.log("rovio | MalformedURLException | " + e.getMessage());
                    e.printStackTrace();
                    failed = true;
                } catch (IOException e) {
                    DebugLog.log("rovio | IOException | " + e.getMessage());
                    e.printStackTrace();
                    failed = true;
                } catch (Exception e) {
                    DebugLog.log("rovio | exception | " + e.getMessage());
                    e.printStackTrace();
                    failed = true;
                } finally {
                    // The panel is refreshed in every outcome, before either callback. onSuccess
                    // fires here only when none of the catch blocks ran.
                    updatePresetPanel();
                    if (!failed) {
                        listener.onSuccess();
                    }
                }
                // a failure is reported after the panel update
                if (failed) {
                    listener.onFailed();
                }
            }
        }.start();
    }
}
