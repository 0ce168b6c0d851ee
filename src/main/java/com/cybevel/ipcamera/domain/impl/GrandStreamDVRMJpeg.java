/*
 * Grandstream DVR proxy: video comes as MJPEG from goform/stream and control goes to goform/ptz,
 * both addressed by the 0-based channel from cam(). Direction and zoom actions send a command and
 * schedule command 0 to stop it, and taps map a 3x3 grid onto the same codes. The two scan toggles
 * share one pair of start and stop codes and track their state in two flags. Each stream and
 * control URL ends with a random UUID, so no two requests share a URL.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;
import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class GrandStreamDVRMJpeg extends BaseCameraProxy {


    /**
     * Sets both scan flags together, so stopping either scan clears both.
     */
    protected void ReSetMovingIndicators(boolean value) {
        IsVeticalScaning = value;
        IsHorizontalScaning = value;
    }

    protected void SendControl(int cmd) {
        // ptzparam is fixed at 31 here; onPreset builds its own URL so it can vary that parameter.
        callProxyUrl(MessageFormat.format("http://{0}:{1}/goform/ptz?cmd=set&ptzcontrol={2}&ptzparam=31&channel={3}&{4}", config.host, config.port, cmd, cam(), UUID.randomUUID().toString()));
    }

    protected int cam() {
        int cam = 0;
        try {
            // Converts the 1-based camera number to a 0-based channel, e.g. "2" gives 1;
            // unparsable input gives 0.
            cam = Integer.parseInt(config.cameraNo) - 1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return cam;
    }


    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/snapshot/view{2}.jpg", config.host, config.port, cam());
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/goform/stream?cmd=get&channel={2}&{3}", config.host, config.port, cam(), UUID.randomUUID().toString());
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    protected boolean IsVeticalScaning;
    protected boolean IsHorizontalScaning;
    int cmd;

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) {
        // Actions without a case keep cmd at 0, so only the stop command is sent and then
        // scheduled again.
        cmd = 0;
        switch (action) {
            case MOVE_LEFT:
                cmd = 3;
                break;
            case MOVE_RIGHT:
                cmd = 4;
                break;
            case MOVE_UP:
                cmd = 1;
                break;
            case MOVE_DOWN:
                cmd = 2;
                break;

            case MOVE_HOME:
                SendControl(15);
                return;

            case ZOOM_IN:
                cmd = 9;
                break;
            case ZOOM_OUT:
                cmd = 10;
                break;

            case HORIZONTAL_SCAN:
                // A second press of the same scan sends 19 and clears both flags. A first press
                // sends 18 and marks only this axis.
                if (IsHorizontalScaning) {
                    SendControl(19);
                    ReSetMovingIndicators(false);
                } else {
                    IsHorizontalScaning = true;
                    SendControl(18);
                }
                return;

            case VERTICAL_SCAN:
                if (IsVeticalScaning) {
                    SendControl(19);
                    ReSetMovingIndicators(false);
                } else {
                    IsVeticalScaning = true;
                    SendControl(18);
                }
                return;
        }

        // Each movement is stopped later by command 0 through asyncCommand, e.g. MOVE_LEFT sends 3
        // and then 0.
        SendControl(cmd);

        // command 0 stops the movement
        asyncCommand(new Runnable() {

            @Override
            public void run() {
                SendControl(0);
            }
        });


    }

    @Override
    public void onMoveTo(Point point, int width, int height) {

        // 3x3 grid over the view, each cell mapped to a PTZ command
        Integer[][] cmds = new Integer[][]{
                {5, 1, 7},
                {3, 0, 4},
                {6, 2, 8},

        };

        // Row and column are the tap scaled into thirds: on a 600x300 view, a tap at (100, 250)
        // gives row 2, column 0 and command 6. The point must lie inside the view or the index
        // passes the grid. This local cmd hides the field of the same name.
        Integer cmd = cmds[point.y * 3 / height][point.x * 3 / width];

        SendControl(cmd);

        // The centre cell holds the stop code itself, so it also clears the scan flags and
        // schedules nothing.
        if (cmd == 0) {
            ReSetMovingIndicators(false);
            return;
        }
        asyncCommand(new Runnable() {

            @Override
            public void run() {
                SendControl(0);
            }
        });
    }


    @Override
    public void onPreset(int number) {
        // Preset numbers are 1-based in the app and 0-based on the device, so preset 3 sends
        // ptzparam=2.
        callProxyUrl(MessageFormat.format("http://{0}:{1}/goform/ptz?cmd=set&ptzcontrol=15&ptzparam={2}&channel={3}&{4}", config.host, config.port, number - 1, cam(), UUID.randomUUID().toString()));
    }

    @Override
    public void validateConfig() throws CameraConfigValidateException {

        // After the base checks, cameraNo must be non-empty digits so that cam() can parse it.
        super.validateConfig();

        if (TextUtils.isEmpty(config.cameraNo))
            throw new CameraConfigValidateException("Camera no cannot be empty.");

        if (!TextUtils.isDigitsOnly(config.cameraNo))
            throw new CameraConfigValidateException("Camera no must be integer.");

    }


}
