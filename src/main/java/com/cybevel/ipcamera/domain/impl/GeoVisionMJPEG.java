/*
 * GeoVision variant that logs in with a GET to CommandData.cgi, carrying the encoded user and
 * password in the query. It reads a JSON reply whose success flag and key set hasLogon and idKey.
 * The MJPEG stream URL needs that key, while snapshots pass the credentials directly in the query
 * and work without login. PTZ control is inherited from GeoVisionDVR.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class GeoVisionMJPEG extends GeoVisionDVR {

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getSnapshotUrl() {
        int cam = 0;
        try {
            cam = Integer.parseInt(config.cameraNo) - 1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Uses the 0-based camera index, so camera 1 becomes cam0.jpg.
        return MessageFormat.format("http://{0}:{1}/cam{2}.jpg?id={3}&pwd={4}", config.host, config.port, cam, config.getEncUser(), config.getEncPassword());
    }

    @Override
    public String getStreamUrl() {
        if (!hasLogon)
            return null;
        // Here cameraNo goes in as configured, not reduced by one like the snapshot index.
        return MessageFormat.format("http://{0}:{1}/mjpeg?cam={2}&IDKey={3}", config.host, config.port, config.cameraNo, idKey);
    }


    @Override
    public void setupCamera(final ICameraProxy.OnCameraSetupListener listener) {
        // Runs on a background thread. A reply with success false, a missing field or non-JSON
        // text all end in onFailed.
        new Thread() {

            @Override
            public void run() {
                String authUrl = MessageFormat.format("http://{0}:{1}/CommandData.cgi?method=user_login&id={2}&pwd={3}", config.host, config.port, config.getEncUser(), config.getEncPassword());

                try {
                    HttpGet request = new HttpGet(URI.create(authUrl));
                    HttpResponse resp = client.getHttpClient().execute(request);
                    InputStream in = resp.getEntity().getContent();
                    // Decoded with the platform default charset, without the lowercasing that the
                    // parent's login applies.
                    String rstr = new String(GeoVisionDVR.IS2ByteArray(in));

                    JSONObject jo = new JSONObject(rstr);

                    boolean success = jo.getBoolean("success");
                    if (success) {
                        idKey = jo.getString("key");
                        hasLogon = true;
                    } else
                        throw new Exception("Authentication failed, please check username and password.");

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

}
