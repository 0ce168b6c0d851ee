/*
 * Reuses the FosCam8918 behaviour with the vertical directions swapped, and adds tap-to-move on a
 * 3 by 3 grid over the preview.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

public class KaiCong extends FosCam8918 {

    @Override
    public void onCameraAction(final CameraAction action) {
        switch (action){
            case MOVE_UP:
                super.onCameraAction(CameraAction.MOVE_DOWN);
                break;
            case MOVE_DOWN:
                super.onCameraAction(CameraAction.MOVE_UP);
                break;
            case MOVE_LEFT:
            case MOVE_RIGHT:
            default:
                super.onCameraAction(action);
                break;
        }
    }

    @Override
    public void onMoveTo(final Point clickedPoint, int previewWidth, int previewHeigh) {

        Integer[][] moveAreas = new Integer[][]{
                new Integer[]{93    , 2         , 92},
                new Integer[]{6     , 1         , 4},
                new Integer[]{91    , 0         , 90},
        };

        // Example: on a 600-wide preview, x = 450 gives 450 * 3 / 600 = 2, the right column. A tap
        // exactly at the width or height would give index 3, which is outside the grid.
        int _row = clickedPoint.y * 3 / previewHeigh;
        int _col = clickedPoint.x * 3 / previewWidth;
        Integer cmd = moveAreas[_row][_col];
        sendControl(cmd);
        // The centre cell's code 1 only resets the moving indicators. Every other cell is followed
        // by stopMoving(1), run through asyncCommand.
        if(cmd == 1){
            ReSetMovingIndicators(false);
        }else {
            asyncCommand(new Runnable() {
                @Override
                public void run() {
                    stopMoving(1);
                }
            });
        }
    }
}
