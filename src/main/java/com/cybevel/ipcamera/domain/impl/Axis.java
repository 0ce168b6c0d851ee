/*
 * Builds axis-cgi URLs for MJPEG video, JPEG snapshots, multipart G726 audio and PTZ commands.
 * Video, snapshot and movement requests are tagged with a camera number from camNo(); tap and
 * preset requests use config.cameraNo directly. Resolution and compression in the image URLs come
 * from getCameraSizeStr() and getCameraQualityStr(), and this class overrides the size and quality
 * strings offered. Movement, zoom and preset requests go through callProxyUrl. A tap is sent as an
 * absolute center point together with the shown image size.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;
import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class Axis extends BaseCameraProxy {
    /*
     * Camera view area number; defaults to 1 when none is configured.
     */
    protected String camNo(){
        // TextUtils.isEmpty treats null and an empty string alike, so both yield 1.
        return TextUtils.isEmpty(config.cameraNo)?"1":config.cameraNo;
    }

    @Override
    public boolean supportAudio() {
        return true;
    }

    @Override
    public AudioStreamFactory.AudioStreamType getAudioStreamType() {
        return AudioStreamFactory.AudioStreamType.G726;
    }

    @Override
    public String getAudioUrl() {
        String AUDIO_URL = "http://{0}:{1}/axis-cgi/audio/receive.cgi?httptype=multipart";
        return MessageFormat.format(AUDIO_URL, config.host, config.port);
    }

    @Override
    public String getCameraProductDesc() {
        return "AXIS";
    }

    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.axis";
    }

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getSnapshotUrl() {
        // The placeholders are numbered out of text order, with {4} as camera, so the arguments
        // below must follow the indices.
        String SNAPSHOT_URL = "http://{0}:{1}/axis-cgi/jpg/image.cgi?nbrofframes=0&camera={4}&Resolution={2}&compression={3}";
        return MessageFormat.format(SNAPSHOT_URL, config.host, config.port, getCameraSizeStr(), getCameraQualityStr(), camNo());
    }

    @Override
    public String getStreamUrl() {
        String STREAM_URL = "http://{0}:{1}/axis-cgi/mjpg/video.cgi?duration=0&nbrofframes=0&camera={5}&Resolution={2}&compression={3}&rnd={4}";
        // rnd gets a fresh UUID so each stream request URL is distinct; camera is {5}, the last
        // argument.
        return MessageFormat.format(STREAM_URL, config.host, config.port, getCameraSizeStr(), getCameraQualityStr(), UUID.randomUUID().toString(), camNo());
    }

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
        String MOVE_URL ;
        switch (action) {
            case MOVE_LEFT:
                // Each move or zoom is a single request with no stop request. The rzoom values
                // 1000 and -1000 below are relative zoom steps in opposite directions.
                MOVE_URL = "http://{0}:{1}/axis-cgi/com/ptz.cgi?move=left&camera={3}&rnd={2}";
                callProxyUrl(MessageFormat.format(MOVE_URL, config.host, config.port, UUID.randomUUID().toString(), camNo()));
                break;

            case MOVE_RIGHT:
                MOVE_URL = "http://{0}:{1}/axis-cgi/com/ptz.cgi?move=right&camera={3}&rnd={2}";
                callProxyUrl(MessageFormat.format(MOVE_URL, config.host, config.port, UUID.randomUUID().toString(), camNo()));
                break;

            case MOVE_UP:
                MOVE_URL = "http://{0}:{1}/axis-cgi/com/ptz.cgi?move=up&camera={3}&rnd={2}";
                callProxyUrl(MessageFormat.format(MOVE_URL, config.host, config.port, UUID.randomUUID().toString(), camNo()));
                break;

            case MOVE_DOWN:
                MOVE_URL = "http://{0}:{1}/axis-cgi/com/ptz.cgi?move=down&camera={3}&rnd={2}";
                callProxyUrl(MessageFormat.format(MOVE_URL, config.host, config.port, UUID.randomUUID().toString(), camNo()));
                break;

            case MOVE_HOME:
                MOVE_URL = "http://{0}:{1}/axis-cgi/com/ptz.cgi?move=home&camera={3}&rnd={2}";
                callProxyUrl(MessageFormat.format(MOVE_URL, config.host, config.port, UUID.randomUUID().toString(), camNo()));
                break;

            case ZOOM_IN:
                MOVE_URL = "http://{0}:{1}/axis-cgi/com/ptz.cgi?rzoom=1000&camera={3}&rnd={2}";
                callProxyUrl(MessageFormat.format(MOVE_URL, config.host, config.port, UUID.randomUUID().toString(), camNo()));
                break;

            case ZOOM_OUT:
                MOVE_URL = "http://{0}:{1}/axis-cgi/com/ptz.cgi?rzoom=-1000&camera={3}&rnd={2}";
                callProxyUrl(MessageFormat.format(MOVE_URL, config.host, config.port, UUID.randomUUID().toString(), camNo()));
                break;

            // Diagonal and scan actions go to the base implementation.
            default:
                super.onCameraAction(action);
                break;
        }
    }

    @Override
    public void onMoveTo(Point p, int width, int height) {
        double x=p.x;
        double y=p.y;
        // Mirrors the coordinate when the picture is flipped. For example, width 640 and tap x 100
        // give 540.
        if (SwapHorizontal()) x=width-x;
        if (SwapVertical()) y=height-y;
        String MOVETO_URL;
        if (TextUtils.isEmpty(config.cameraNo)) {
            // The number,# format rounds the doubles to whole numbers with no grouping, so 540.0
            // is sent as 540. The rnd variant is used only when no camera number is set.
            MOVETO_URL = "http://{0}:{1}/axis-cgi/com/ptz.cgi?imageheight={2,number,#}&imagewidth={3,number,#}&center={4,number,#},{5,number,#}&rnd={6}";
            callProxyUrl(MessageFormat.format(MOVETO_URL, config.host, config.port, height, width, x, y, UUID.randomUUID().toString()));
        }else {
            MOVETO_URL = "http://{0}:{1}/axis-cgi/com/ptz.cgi?imageheight={2,number,#}&imagewidth={3,number,#}&center={4,number,#},{5,number,#}&camera={6}";
            callProxyUrl(MessageFormat.format(MOVETO_URL, config.host, config.port, height, width, x, y, config.cameraNo));
        }
    }

    @Override
    public void onPreset(int presetNo) {
        String MOVETO_PRESET_URL ;
        // Without a camera number a random rnd parameter is sent; with one, a camera parameter
        // replaces it.
        if (TextUtils.isEmpty(config.cameraNo)) {
            MOVETO_PRESET_URL = "http://{0}:{1}/axis-cgi/com/ptz.cgi?gotodevicepreset={2}&rnd={3}";
            callProxyUrl(MessageFormat.format(MOVETO_PRESET_URL, config.host, config.port, presetNo, UUID.randomUUID().toString()));

        }else {
            MOVETO_PRESET_URL = "http://{0}:{1}/axis-cgi/com/ptz.cgi?gotodevicepreset={2}&camera={3}";
            callProxyUrl(MessageFormat.format(MOVETO_PRESET_URL, config.host, config.port, presetNo, config.cameraNo));
        }
    }

    /**
     * Quality levels expressed as Axis compression numbers, where a higher value compresses more.
     * Clarity therefore uses the lowest value and Motion the highest.
     */
    @Override
    public String StandardQuality() {
        return "50";
    }

    @Override
    public String ClarityQuality() {
        return "25";
    }

    @Override
    public String MotionQuality() {
        return "75";
    }

    /**
     * Width-by-height strings in the form the Resolution parameter takes, for example 640x480.
     */
    @Override
    public String SmallResolution() {
        return "160x120";
    }

    @Override
    public String MediumResolution() {
        return "320x240";
    }

    @Override
    public String LargeResolution() {
        return "640x480";
    }
}
