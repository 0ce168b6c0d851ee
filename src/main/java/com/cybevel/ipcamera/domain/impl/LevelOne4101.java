/*
 * Adapts a camera whose MJPEG stream lives under a virtual path that must first be fetched from
 * the camera. setupCamera queries virtualpath.cgi on a background thread, stores the parsed path
 * in a field and reports through the listener. getStreamUrl then builds the stream URL from that
 * field. Pan, tilt, home and the two automatic scans are GET requests to camctrl.cgi with a random
 * rnd value, and the scans keep on/off flags in the object. A tap on the preview becomes one seek
 * request scaled to a 640 by 480 frame.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class LevelOne4101 extends BaseCameraProxy {

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    /**
     * Null until a setup finds the path. The setup thread writes it and getStreamUrl reads it, so
     * the stream URL is only usable after onSuccess.
     */
    String virtualpath;

    /**
     * Returns at once, and the listener is called later on the new thread, not the caller's. On
     * success, onSuccess runs before the finally block's updatePresetPanel. On failure,
     * updatePresetPanel runs first and then onFailed.
     */
    @Override
    public void setupCamera(final OnCameraSetupListener listener) {
        new Thread(){
            @Override
            public void run() {
                String thisurl = MessageFormat.format("http://{0}:{1}/cgi-bin/virtualpath.cgi?sec=100", config.host, config.port);
                try {
                    HttpGet request = new HttpGet(URI.create(thisurl));
                    HttpResponse response = client.getHttpClient().execute(request);
                    InputStream inputStream = response.getEntity().getContent();
                    String content = new String(Canon.IS2ByteArray(inputStream));
                    String key = "virtualpath=";
                    DebugLog.log("LEVELONE | " + content + " | " + thisurl);
                    // Text such as "virtualpath=abc;" yields abc. Without a 200 status or the key,
                    // virtualpath keeps its prior value. A missing ';' makes substring throw, and
                    // setup fails.
                    if(response.getStatusLine().getStatusCode() == 200 && content.contains(key)){
                        int start = content.indexOf(key) + key.length();
                        int end = content.indexOf(";",start);
                        virtualpath = content.substring(start, end);
                    }
                    DebugLog.log("LEVELONE | virtualpath=" + virtualpath);
                    // A path kept from an earlier successful setup also counts as success here.
                    if (virtualpath != null) {
                        listener.onSuccess();
                        return;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    updatePresetPanel();
                }
                // reached after an exception or without a virtual path
                listener.onFailed();
            }
        }.start();

    }

    @Override
    public String getStreamUrl() {
        // With virtualpath abc the URL ends /abc/video4.mjpg. Before setup succeeds, virtualpath
        // is still null.
        return MessageFormat.format("http://{0}:{1}/{2}/video4.mjpg", config.host, config.port, virtualpath);
    }

    @Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/imagep/picture.jpg", config.host, config.port);
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO CENTER";
    }

    /**
     * Scan flags shared with subclasses; both start false. Stopping either scan sends the same
     * auto=7 request and clears both flags through ReSetMovingIndicators.
     */
    protected boolean IsVeticalScaning;
    protected boolean IsHorizontalScaning;
    protected void ReSetMovingIndicators(boolean isMoving)
    {
        IsVeticalScaning = isMoving;
        IsHorizontalScaning = isMoving;
    }

    @Override
    public void onCameraAction(CameraAction action) throws NotImplementException {
        switch (action){
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=2&speedpan=30&speedtilt=30&rnd={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=4&speedpan=30&speedtilt=30&rnd={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=1&speedpan=30&speedtilt=30&rnd={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=5&speedpan=30&speedtilt=30&rnd={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_HOME:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=3&speedpan=30&speedtilt=30&rnd={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            // A second press of the same scan stops it. Pressing the other scan while one runs
            // starts that one too, since its own flag is still false.
            case VERTICAL_SCAN:
                // Auto Patrol
                if(IsVeticalScaning){
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?auto=7&panBtn=0&rnd={2}", config.host, config.port, UUID.randomUUID().toString()));
                    ReSetMovingIndicators(false);
                }
                else{
                    IsVeticalScaning = true;
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?auto=8&speedpatrol=10&patrolcycle=3&patrolBtn=1&trackingBtn=0&panBtn=0&rnd={2}", config.host, config.port, UUID.randomUUID().toString()));
                }
                break;
            case HORIZONTAL_SCAN:
                // Auto Pan
                if(IsHorizontalScaning){
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?auto=7&panBtn=0&rnd={2}", config.host, config.port, UUID.randomUUID().toString()));
                    ReSetMovingIndicators(false);
                }
                else{
                    IsHorizontalScaning = true;
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?auto=6&speedapp=10&panBtn=1&patrolBtn=0&trackingBtn=0&rnd={2}", config.host, config.port, UUID.randomUUID().toString()));
                }
                break;
            default:
                super.onCameraAction(action);
                break;
        }
    }

    /**
     * Sends one request carrying both axes. The side of the centre gives seek_left/right and
     * seek_up/down, and the distance from the centre is rescaled from preview pixels to the 640 by
     * 480 frame.
     */
    @Override
    public void onMoveTo(Point clickedPoint, int previewWidth, int previewHeigh) {

        int halfW = previewWidth / 2;
        int halfH = previewHeigh / 2;
        int px = clickedPoint.x;
        int py = clickedPoint.y;

        String cmdH = clickedPoint.x < halfW ? "seek_left" : "seek_right";
        String cmdV = clickedPoint.y < halfH ? "seek_up" : "seek_down";

        // 视频分辨率
        int pw = 640;
        int ph = 480;
        // Example: preview 320 by 240, tap at (240, 60). This gives halfW 160 and halfH 120,
        // degreeH = 80 * 640 / 320 = 160 to the right, and degreeV = 60 * 480 / 240 = 120 upward.
        // All the math is integer, so fractions are dropped.
        int degreeH = Math.abs(px - halfW) * pw / previewWidth;
        int degreeV = Math.abs(py - halfH) * ph / previewHeigh;

        callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?seek=3&{2}={3}&{4}={5}&rnd={6}", config.host, config.port, cmdH, degreeH, cmdV, degreeV, UUID.randomUUID().toString()));

    }
}
