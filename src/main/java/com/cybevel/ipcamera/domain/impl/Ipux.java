/*
 * Adapts one camera model to the BaseCameraProxy contract. It supplies MJPEG stream, snapshot and
 * audio URLs, and turns pan/tilt actions, preview taps and preset choices into HTTP requests sent
 * through callProxyUrl. Each control URL ends with a new random UUID, so no two requests share a
 * URL. Actions it does not map, including both scans, go to the base class. No state is kept
 * between calls.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class Ipux extends BaseCameraProxy {
    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/cgi/mjpg/mjpeg.cgi?{2}", config.host, config.port, UUID.randomUUID().toString());
    }

    /**
     * Reads getHost() and getPort() rather than the config fields the other URLs use, and adds no
     * random suffix.
     */
    @Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/cgi/jpg/image.cgi",getHost(),getPort());
    }

    @Override
    public boolean supportAudio() {
        return true;
    }

    @Override
    public SupportedCodec getAudioFormat() {
        return SupportedCodec.PCM;
    }

    @Override
    public AudioStreamFactory.AudioStreamType getAudioStreamType() {
        return AudioStreamFactory.AudioStreamType.G726;
    }

    @Override
    public String getAudioUrl() {
        return MessageFormat.format("http://{0}:{1}/cgi/audio/audio.cgi?type=PCM",config.host, config.port);
    }

    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.ipux";
    }

    @Override
    public String getCameraProductDesc() {
        return "Ipux";
    }

    @Override
    public void onCameraAction(CameraAction action) throws NotImplementException {
        switch (action){
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/users/ptctl.cgi?move=left&{2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/users/ptctl.cgi?move=right&{2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/users/ptctl.cgi?move=up&{2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/users/ptctl.cgi?move=down&{2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_HOME:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/users/ptctl.cgi?move=h&{2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            // Both scan actions fall through to the base implementation, like any unlisted action,
            // and may end in NotImplementException as the signature allows.
            case HORIZONTAL_SCAN:
            case VERTICAL_SCAN:
            default:
                super.onCameraAction(action);
                break;
        }
    }

    /**
     * Splits a tap into a horizontal and a vertical move. The side of the preview centre picks the
     * direction, which SwapHorizontal/SwapVertical can reverse. The distance from the centre,
     * scaled to at most about 32 horizontal and 6 vertical steps, sets each Degree.
     */
    @Override
    public void onMoveTo(Point clickedPoint, int previewWidth, int previewHeigh) {

        // The integer division happens before widening to double, so an odd width such as 641
        // gives a centre of 320.0.
        double halfW = previewWidth / 2;
        double halfH = previewHeigh / 2;
        double px = clickedPoint.x;
        double py = clickedPoint.y;

        String cmdH = clickedPoint.x < halfW ? (SwapHorizontal() ? "right" : "left") : (SwapHorizontal() ? "left" : "right");
        String cmdV = clickedPoint.y < halfH ? (SwapVertical() ? "down" : "up") : (SwapVertical() ? "up" : "down");

        // Example: width 640 and x 480 give halfW 320 and (160 * 64) / 640 = 16. Height 480 and y
        // 120 give |(-120 * 12) / 480| = 3, with cmdV up unless swapped.
        int degreeH = ((int)Math.abs(((px - halfW) * 64) / previewWidth));
        int degreeV = ((int)Math.abs(((py - halfH) * 12) / previewHeigh));

        // Two separate requests are sent, horizontal first and then vertical, and each gets its
        // own UUID.
        callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/admin/ptctrl.cgi?action=movedegree&Cmd={2}&Degree={3}&{4}", config.host,config.port,cmdH,degreeH, UUID.randomUUID()));
        callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/admin/ptctrl.cgi?action=movedegree&Cmd={2}&Degree={3}&{4}", config.host,config.port,cmdV,degreeV, UUID.randomUUID()));
    }

    @Override
    public void onPreset(int presetNo) {
        // Preset numbers are shifted down by one, so preset 1 is sent as move=p0 and preset 4 as
        // move=p3.
        callProxyUrl(MessageFormat.format("http://{0}:{1}/users/ptctl.cgi?move=p{2}&{3}", config.host, config.port, (presetNo - 1), UUID.randomUUID().toString()));
    }
}
