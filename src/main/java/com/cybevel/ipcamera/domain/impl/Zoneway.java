/*
 * Controls a camera through HTTP form posts: pan, tilt, zoom and home go to setPTZCfg as numeric
 * codes, scans go to setSpecialFunc, and preset save and delete go to presetSet from a 32-entry
 * chooser dialog. Video is a JPEG URL built from host, port and the camera size string. A tap is
 * first turned into an action by getMovetoCommand, and diagonal results are split into a
 * horizontal and a vertical move. Single-step moves post their code, queue a follow-up code 0
 * through asyncCommand, then defer to the base class.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;

import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class Zoneway extends BaseCameraProxy {
    @Override
    public void setPreset(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The first entry starts checked; the callback's which is the zero-based position, so
        // choosing Preset5 posts presetNum=4.
        builder.setSingleChoiceItems(new String[]{"Preset1", "Preset2", "Preset3", "Preset4", "Preset5", "Preset6", "Preset7", "Preset8", "Preset9",
                        "Preset10", "Preset11", "Preset12", "Preset13", "Preset14", "Preset15", "Preset16", "Preset17", "Preset18", "Preset19",
                        "Preset20", "Preset21", "Preset22", "Preset23", "Preset24", "Preset25", "Preset26", "Preset27", "Preset28", "Preset29", "Preset30",
                        "Preset31", "Preset32"},
                0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = MessageFormat.format("http://{0}:{1}/form/presetSet", config.host, config.port
                        );
                        // Saving differs from deletion only in flag=4 and existFlag=1; the post is
                        // made before the dialog closes.
                        String param = MessageFormat.format("flag=4&existFlag=1&language=cn&presetNum={0}", which);
                        postAction(url, param);
                        dialog.dismiss();
                    }
                });
        // Cancel has no listener, so it only closes the dialog and nothing is posted.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.mnu_opt_save_preset);
        builder.show();
    }

    @Override
    public void deletePreset(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setSingleChoiceItems(new String[]{"Preset1", "Preset2", "Preset3", "Preset4", "Preset5", "Preset6", "Preset7", "Preset8", "Preset9",
                        "Preset10", "Preset11", "Preset12", "Preset13", "Preset14", "Preset15", "Preset16", "Preset17", "Preset18", "Preset19",
                        "Preset20", "Preset21", "Preset22", "Preset23", "Preset24", "Preset25", "Preset26", "Preset27", "Preset28", "Preset29", "Preset30",
                        "Preset31", "Preset32"},
                0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = MessageFormat.format("http://{0}:{1}/form/presetSet", config.host, config.port
                        );
                        // Same request as setPreset but with flag=5 and existFlag=0; Preset1 again
                        // maps to presetNum=0.
                        String param = MessageFormat.format("flag=5&existFlag=0&language=cn&presetNum={0}", which);
                        postAction(url, param);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.mnu_opt_del_preset);
        builder.show();
    }

    @Override
    public boolean supportSetPreset() {
        return true;
    }

    @Override
    public boolean supportDeletePreset() {
        return true;
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.JPEG;
    }

    @Override
    public String getStreamUrl() {
        // The key parameter receives getCameraSizeStr().
        return MessageFormat.format("http://{0}:{1}/jpgmulreq/1/image.jpg?key={2}&lq=1", config.host, config.port, getCameraSizeStr(), getCameraQualityStr(),
                UUID.randomUUID().toString());
    }

    @Override
    public void onMoveTo(Point point, int width, int height) throws NotImplementException {
        // Diagonal results are sent as two moves, horizontal first; each posts its own code and
        // queues its own follow-up 0.
        ICameraProxy.CameraAction cameraAction = getMovetoCommand(point, width, height);
        switch (cameraAction) {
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
                // Any other action goes to onCameraAction unchanged, where cases it does not
                // handle fall through to the base class.
                onCameraAction(cameraAction);
                break;
        }
    }

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
        switch (action) {
            case MOVE_RIGHT:
                // Codes are up 1, down 2, left 3 and right 4; these cases break out of the switch,
                // so the follow-up and the base call below run.
                sendControl(4);
                break;
            case MOVE_LEFT:
                sendControl(3);
                break;
            case MOVE_UP:
                sendControl(1);
                break;
            case MOVE_DOWN:
                sendControl(2);
                break;
            case ZOOM_IN:
                // Zoom, home and both scans return at once, so no follow-up is queued and the base
                // onCameraAction is not called for them.
                sendControl(13);
                return;
            case ZOOM_OUT:
                sendControl(14);
                return;
            case MOVE_HOME:
                sendControl(0);
                return;
            case VERTICAL_SCAN:
                // Scans are one-shot posts with command=1, flag=3 for vertical and flag=2 for
                // horizontal; nothing here stops or toggles them.
                postAction(MessageFormat.format("http://{0}:{1}/form/setSpecialFunc", config.host, config.port), "flag=3&command=1");
                return;
            case HORIZONTAL_SCAN:
                postAction(MessageFormat.format("http://{0}:{1}/form/setSpecialFunc", config.host, config.port), "flag=2&command=1");
                return;
            default:
                break;
        }
        // Directional moves are followed by a stop command
        asyncCommand(new Runnable() {
            @Override
            public void run() {
                sendControl(0);
            }
        });
        // The base class handles the action last, so any exception it throws leaves after the
        // follow-up is already queued.
        super.onCameraAction(action);
    }

    protected void sendControl(int command) {
        // Sends the code as a form body, such as command=4 for a right move.
        postAction(MessageFormat.format("http://{0}:{1}/form/setPTZCfg", config.host, config.port), MessageFormat.format("command={0}", command));
    }
}
