/*
 * Serves MJPEG video and PTZ control for a multi-channel video server. The configured camera
 * number picks the channel in every URL. validateConfig checks that this number is present and
 * numeric, and the size and quality codes returned at the end fill the size and quality
 * parameters. PTZ actions go through control.cgi, and any other action is handed to
 * BaseCameraProxy.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class DLinkDVS extends BaseCameraProxy {
    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    /**
     * The snapshot puts the camera number in the path: camera 2 gives video2.jpg. The stream URL
     * instead passes it as cam=2.
     */
    @Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/cgi-bin/video{2}.jpg?quality={3}&size={4}", getHost(), getPort(), config.cameraNo, getCameraQualityStr(), getCameraSizeStr());
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/cgi-bin/video.jpg?cam={2}&quality={3}&size={4}", getHost(), getPort(), config.cameraNo, getCameraQualityStr(), getCameraSizeStr());
    }

    @Override
    public void validateConfig() throws CameraConfigValidateException {
        // Base checks run first, so their errors are reported before the camera-number checks.
        super.validateConfig();

        // The empty check comes first, so a blank value gets its own message rather than the
        // integer message.
        if (TextUtils.isEmpty(config.cameraNo)) {
            throw new CameraConfigValidateException("Camera no cannot be empty.");
        }
        if (!TextUtils.isDigitsOnly(config.cameraNo)) {
            throw new CameraConfigValidateException("Camera no must be integer.");
        }
    }

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
        // Move commands carry no random suffix, while zoom commands add rnd with a fresh UUID.
        switch (action) {
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/control.cgi?cam={2}&move=left", getHost(), getPort(), config.cameraNo));
                break;
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/control.cgi?cam={2}&move=right", getHost(), getPort(), config.cameraNo));
                break;
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/control.cgi?cam={2}&move=up", getHost(), getPort(), config.cameraNo));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/control.cgi?cam={2}&move=down", getHost(), getPort(), config.cameraNo));
                break;
            case MOVE_HOME:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/control.cgi?cam={2}&move=home", getHost(), getPort(), config.cameraNo));
                break;
            case ZOOM_IN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/control.cgi?cam={2}&zoom=tele&rnd={3}", getHost(), getPort(), config.cameraNo, UUID.randomUUID().toString()));
                break;
            case ZOOM_OUT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/control.cgi?cam={2}&zoom=wide&rnd={3}", getHost(), getPort(), config.cameraNo, UUID.randomUUID().toString()));
                break;
            // Any other action, including scans, is passed to BaseCameraProxy.
            default:
                super.onCameraAction(action);
                break;
        }
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    /**
     * Size codes for this server: 1, 2 and 3 from small to large.
     */
    @Override
    public String SmallResolution() {
        return "1";
    }

    @Override
    public String MediumResolution() {
        return "2";
    }

    @Override
    public String LargeResolution() {
        return "3";
    }

    /**
     * The quality codes do not follow the order of the methods: motion is 1, standard is 3 and
     * clarity is 5.
     */
    @Override
    public String StandardQuality() {
        return "3";
    }

    @Override
    public String MotionQuality() {
        return "1";
    }

    @Override
    public String ClarityQuality() {
        return "5";
    }
}
