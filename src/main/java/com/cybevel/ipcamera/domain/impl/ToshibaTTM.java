/*
 * Turns a tap on the view into camera movement. getMovetoCommand picks an action from the tapped
 * point, and each diagonal is sent as two straight moves through onCameraAction, horizontal first:
 * an up-left tap sends MOVE_LEFT, then MOVE_UP. Any other action is passed to onCameraAction
 * unchanged.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.ICameraProxy;

public class ToshibaTTM extends Toshiba {
    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    @Override
    public void onMoveTo(Point p, int width, int height) {
        ICameraProxy.CameraAction action = getMovetoCommand(p, width, height);
        switch (action) {
            case MOVE_UPLEFT:
                onCameraAction(ICameraProxy.CameraAction.MOVE_LEFT);
                onCameraAction(ICameraProxy.CameraAction.MOVE_UP);
                break;
            case MOVE_UPRIGHT:
                onCameraAction(ICameraProxy.CameraAction.MOVE_RIGHT);
                onCameraAction(ICameraProxy.CameraAction.MOVE_UP);
                break;
            case MOVE_DOWNLEFT:
                onCameraAction(ICameraProxy.CameraAction.MOVE_LEFT);
                onCameraAction(ICameraProxy.CameraAction.MOVE_DOWN);
                break;
            case MOVE_DOWNRIGHT:
                onCameraAction(ICameraProxy.CameraAction.MOVE_RIGHT);
                onCameraAction(ICameraProxy.CameraAction.MOVE_DOWN);
                break;
            default:
                onCameraAction(action);
                break;
        }
    }

}
