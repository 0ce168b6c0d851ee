/*
 * Logs in to a Nuvico EasyNet recorder on a background thread and keeps the session key it
 * returns. One channel is then served as JPEG frames whose URL carries that key. setupCamera must
 * succeed first, since getStreamUrl and getSnapshotUrl return null until the login thread has set
 * hasLogon and idKey.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class NuvicoEasyNet extends BaseCameraProxy {
    /**
     * Null or false until a login succeeds, and only the login thread sets it.
     */
    protected Boolean hasLogon;
    /**
     * Session key taken from the login reply and used as the bare query string of each frame URL.
     */
    protected String idKey;


    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.JPEG;
    }

    @Override
    public void validateConfig() throws CameraConfigValidateException {
        super.validateConfig();
        // A digit string too long for an int still passes here and falls back to channel 1 in
        // getStreamUrl.
        if (TextUtils.isEmpty(config.cameraNo))
            throw new CameraConfigValidateException("Camera no cannot be empty.");
        else if (!TextUtils.isDigitsOnly(config.cameraNo))
            throw new CameraConfigValidateException("Camera no must be integer.");
    }

    @Override
    public void setupCamera(final ICameraProxy.OnCameraSetupListener listener) {

        // The network call runs off the caller's thread, and the listener is called back on this
        // new thread exactly once: onSuccess on a grant, otherwise onFailed.
        new Thread() {

            @Override
            public void run() {
                // Username and password are sent Base64-encoded without line breaks, with their
                // bytes taken in the platform default charset.
                String encodedUser = Base64.encodeToString(config.user.getBytes(), Base64.NO_WRAP);
                String encodedPassword = Base64.encodeToString(config.password.getBytes(), Base64.NO_WRAP);

                String auth = MessageFormat.format("http://{0}:{1}/login.cgi?username={2}&password={3}", config.host, config.port, encodedUser, encodedPassword);
                try {
                    HttpPost post = new HttpPost(URI.create(auth));
                    HttpResponse response = client.getHttpClient().execute(post);
                    InputStream isContent = response.getEntity().getContent();
                    String result = new String(Canon.IS2ByteArray(isContent));
                    // reply looks like "GRANT&<session key>&..."
                    String[] results = result.split("&");
                    DebugLog.log("easynet login result | " + result);
                    // At least three fields are needed and the first must be GRANT. "GRANT&abc&1"
                    // stores idKey "abc", while "GRANT&abc" or any reply not starting with GRANT
                    // ends in onFailed.
                    if (results.length > 2 && results[0].equals("GRANT")) {
                        idKey = results[1];
                        hasLogon = true;

                        listener.onSuccess();
                        // Returning here skips the onFailed call after the try block.
                        return;
                    } else {
                        // Thrown only to reach the catch below, so a refused login ends in the
                        // same onFailed call as a network error.
                        throw new Exception("Authentication failed, please check username and password.");
                    }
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
    public String getStreamUrl() {
        if (!Boolean.TRUE.equals(this.hasLogon)) return null;
        // Channel 1 is the fallback when cameraNo cannot be parsed. With key abc and cameraNo "2",
        // the result ends in getjpeg.cgi?abc&ch2.
        int channelNo = 1;
        try {
            channelNo = Integer.parseInt(config.cameraNo);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return MessageFormat.format("http://{0}:{1}/getjpeg.cgi?{2}&ch{3}", config.host, config.port, this.idKey, channelNo);
    }


    @Override
    public String getSnapshotUrl() {
        return getStreamUrl();
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

}
