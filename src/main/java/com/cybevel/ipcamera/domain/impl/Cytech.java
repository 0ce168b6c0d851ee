/*
 * Controls a FosCam-derived camera that reports no support for the alarm, audio, infrared, LED,
 * reboot, talk or log features. A move or zoom sends a numeric code through sendControl and then
 * queues a second command, code 0, through asyncCommand. The cmd field carries that follow-up from
 * the switch to the send. Taps on the view pick a code from a 3x3 grid and follow the same
 * move-then-follow-up pattern.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.ICameraProxy;

/**
 * Cytech cameras
 */
public class Cytech extends FosCam {

    @Override
    public boolean supportAlarmSwitch() {
        return false;
    }

    @Override
    public boolean supportAudio() {
        return false;
    }

    @Override
    public boolean supportInfraredSwitch() {
        return false;
    }

    @Override
    public boolean supportLEDSwitch() {
        return false;
    }

    @Override
    public boolean supportReboot() {
        return false;
    }

    @Override
    public boolean supportTalk() {
        return false;
    }

    @Override
    public boolean supportViewLog() {
        return false;
    }

    /**
     * The follow-up command of the current action; -1 means no follow-up.
     */
    int cmd;

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) {
        // Reset on every call, so an action with no case here, such as MOVE_HOME, queues no
        // follow-up.
        cmd = -1;
        switch (action) {
            case MOVE_LEFT:
                sendControl(4);
                cmd = 0;
                break;
            case MOVE_RIGHT:
                sendControl(5);
                cmd = 0;
                break;
            case MOVE_UP:
                sendControl(1);
                cmd = 0;
                break;
            case MOVE_DOWN:
                sendControl(2);
                cmd = 0;
                break;
            case MOVE_HOME:
                break;
            case ZOOM_IN:
                sendControl(13);
                cmd = 0;
                break;
            case ZOOM_OUT:
                sendControl(14);
                cmd = 0;
                break;
            default:
                break;
        }
        // a follow-up command is sent asynchronously after a move or zoom
        if (cmd != -1) {
            // Copied into a final local because the anonymous Runnable can only capture a final
            // value, and a later call may change cmd before it runs.
            final int followUp = cmd;
            asyncCommand(new Runnable() {
                @Override
                public void run() {
                    sendControl(followUp);
                }
            });
        }
    }

    @Override
    public void onMoveTo(Point point, int width, int height) {
        // the tapped point picks a command from a 3x3 grid
        Integer[][] codes = new Integer[][]{
                new Integer[]{0, 1, 0},
                new Integer[]{4, 0, 5},
                new Integer[]{0, 2, 0}
        };
        // The row is y*3/height and the column is x*3/width. On a 300x300 view, (150, 20) gives
        // row 0, column 1 and code 1, while the corners and the centre give 0.
        final Integer code = codes[point.y * 3 / height][point.x * 3 / width];
        sendControl(code);
        // Code 0 gets no follow-up and only resets the moving indicators.
        if(code==0){
            ReSetMovingIndicators(false);
        }else{
            asyncCommand(new Runnable() {
                @Override
                public void run() {
                    sendControl(0);
                }
            });
        }
    }

}
