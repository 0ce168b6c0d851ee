/*
 * Drives a GeoVision DVR over HTTP. setupCamera posts the user and password to the login page on a
 * background thread, cuts a session key out of the returned HTML and sets hasLogon. That key then
 * goes into the JPEG frame URL from getStreamUrl and into each pan, tilt and zoom request built by
 * sendControl. Movement is sent as a command followed by its stop code, which is the command plus
 * 100 and is handed to asyncCommand. Until login succeeds, getStreamUrl and getSnapshotUrl return
 * null.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;
import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class GeoVisionDVR extends BaseCameraProxy {
    /**
     * Session key taken from the login response and embedded in the stream URL and in every PTZ
     * request.
     */
    protected String idKey;
    /**
     * Set only by a successful login; getStreamUrl returns null while it is false.
     */
    protected Boolean hasLogon = false;

    /**
     * Reads the stream to its end in 8 KB chunks and returns every byte read; the caller keeps
     * ownership of the stream. Subclasses reuse it to read their login responses.
     */
    public static byte[] IS2ByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bc = 0;
        byte[] buff = new byte[8192];
        while ((bc = in.read(buff)) != -1) {
            baos.write(buff, 0, bc);
        }
        return baos.toByteArray();
    }

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) {

        // Actions without a case below leave cmd at 0, so nothing is sent for them.
        cmd = 0;
        switch (action) {
            case MOVE_LEFT:
                cmd = 1;
                break;
            case MOVE_RIGHT:
                cmd = 2;
                break;
            case MOVE_UP:
                cmd = 3;
                break;
            case MOVE_DOWN:
                cmd = 4;
                break;
            case ZOOM_IN:
                cmd = 5;
                break;

            case ZOOM_OUT:
                cmd = 6;
                break;
            case MOVE_HOME:
                cmd = 7;
                break;
        }

        if (cmd != 0)
            sendControl(cmd);

        // Home (7) and unmapped actions get no stop command; the others are stopped later, e.g.
        // MOVE_UP sends 3 and then 103.
        if (cmd == 0 || cmd == 7) {
            return;
        }

        // the matching stop command is the move command plus 100
        asyncCommand(new Runnable() {

            @Override
            public void run() {
                sendControl(cmd + 100);
            }
        });
    }

    /**
     * Last command sent. The delayed stop runnables read this field when they run, so it is shared
     * by onCameraAction, onMoveTo and those runnables.
     */
    int cmd;

    @Override
    public void onMoveTo(Point point, int w, int h) {

        // 3x3 grid over the view, each cell mapped to a PTZ command
        Integer[][] cmds = new Integer[][]{
                {79, 3, 80},
                {1, 101, 2},
                {81, 4, 82},
        };

        // Row and column come from scaling the tap into thirds: on a 300x300 view, a tap at (250,
        // 40) gives row 0, column 2 and command 80, later stopped with 180. The point must lie
        // inside the view, because y == h or x == w would index past the grid.
        cmd = cmds[point.y * 3 / h][point.x * 3 / w];
        sendControl(cmd);

        // The centre cell sends 101 and schedules no stop.
        if (cmd == 101)
            return;

        asyncCommand(new Runnable() {

            @Override
            public void run() {
                sendControl(cmd + 100);
            }
        });

    }

    protected void sendControl(int cmd) {
        int cam = 0;
        try {
            // Config holds a 1-based camera number and the DVR takes a 0-based index, so "3"
            // becomes cam_index 2; an unparsable value falls back to index 0.
            cam = Integer.parseInt(config.cameraNo) - 1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String params = MessageFormat.format("method=set_ptz_cmd&IDKey={0}&cam_index={1}&ptz_cmd={2}", idKey, cam, cmd);
        String url = MessageFormat.format("http://{0}:{1}/CommandData.cgi", config.host, config.port);

        postAction(url, params);

    }

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.JPEG;
    }

    @Override
    public String getSnapshotUrl() {
        return getStreamUrl();
    }

    @Override
    public String getStreamUrl() {
        String url = null;
        if (hasLogon) {

            int cam = 0;
            try {
                cam = Integer.parseInt(config.cameraNo) - 1;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // The random UUID in the last path segment makes the frame URL differ on every call,
            // e.g. .../KEY/cam0.jpg/<uuid> for camera 1.
            url = MessageFormat.format("http://{0}:{1}/{2}/cam{3}.jpg/{4}", config.host, config.port, idKey, cam,
                    UUID.randomUUID().toString());
        }
        return url;
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    @Override
    public void setupCamera(final OnCameraSetupListener listener) {

        // Login runs on its own thread, and the listener is called from that thread.
        new Thread() {

            @Override
            public void run() {

                String authUrl = MessageFormat.format("http://{0}:{1}/webcam_login", config.host, config.port);

                try {
                    HttpPost post = new HttpPost(URI.create(authUrl));
                    List<NameValuePair> params = new ArrayList<NameValuePair>();

                    params.add(new BasicNameValuePair("id", config.user));
                    params.add(new BasicNameValuePair("pwd", config.password));
                    params.add(new BasicNameValuePair("Login", "Login"));
                    try {
                        post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    HttpResponse resp = client.getHttpClient().execute(post);

                    InputStream in = resp.getEntity().getContent();

                    // The body is decoded with the platform charset and lowercased, so the markers
                    // below match in any case and the stored key is lowercase.
                    String rstr = new String(IS2ByteArray(in)).toLowerCase();

                    // the login page carries the session key either in a hidden input or as "idkey=..."
                    if (rstr.contains("id=\"idkey\"")) {


                        // The contains check ensures a match, and requiring > 0 treats a match at
                        // the very start as failure. The key begins after the next value=" marker
                        // (7 characters) and ends at the following quote.
                        int startIndex = rstr.indexOf("id=\"idkey\"");
                        if (startIndex > 0) {
                            startIndex = rstr.indexOf("value=\"", startIndex);
                            int endIndex = rstr.indexOf("\"", startIndex + 7);
                            if (endIndex > startIndex) {
                                idKey = rstr.substring(startIndex + 7, endIndex);
                                hasLogon = true;
                            } else
                                throw new Exception("Authentication failed, please check username and password.");

                        } else
                            throw new Exception("Authentication failed, please check username and password.");


                    } else {
                        // In this form the key follows idkey= (6 characters) and ends at the next
                        // double quote. A missing marker gives startIndex -1 and fails the check.
                        int startIndex = rstr.indexOf("idkey=");
                        int endIndex = rstr.indexOf("\"", startIndex + 6);
                        if (startIndex >= 0 && endIndex > startIndex) {
                            idKey = rstr.substring(startIndex + 6, endIndex);
                            hasLogon = true;
                        } else
                            throw new Exception("Authentication failed, please check username and password.");

                    }

                    // Any failure above, including the authentication exceptions thrown here,
                    // skips this line and reaches onFailed below.
                    listener.onSuccess();
                    return;

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                listener.onFailed();
            }
        }.start();


    }

    @Override
    protected long getAsyncSleepTime() {
        // Supplies 500 as the delay value for asynchronous commands.
        return 500;
    }

    @Override
    public void validateConfig() throws CameraConfigValidateException {

        // The base checks run first. After that, cameraNo must be non-empty digits so the
        // Integer.parseInt calls succeed unless the number overflows int.
        super.validateConfig();

        if (TextUtils.isEmpty(config.cameraNo))
            throw new CameraConfigValidateException("Camera no cannot be empty.");

        if (!TextUtils.isDigitsOnly(config.cameraNo))
            throw new CameraConfigValidateException("Camera no must be integer.");

    }

    @Override
    public String getBasicAuthStr() {
        // Returns null, because this device authenticates with the session key obtained in
        // setupCamera.
        return null;
    }

}
