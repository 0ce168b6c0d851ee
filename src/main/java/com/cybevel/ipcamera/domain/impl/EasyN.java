/*
 * Controls a camera that takes "PTZ+<command>" paths, on top of the FosCam behaviour it inherits.
 * Directional moves send a command, then queue "stop" through asyncCommand, so each press gives a
 * short step. Scans are toggles tracked in horizontal and vertical flags, and stopMoving clears
 * both through ReSetMovingIndicators. The LED, alarm and mic-volume dialogs are shown at once.
 * Each then reads the current value from a CGI with client.get and updates its selection when the
 * reply arrives, and a choice is sent with callProxyUrl.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.widget.SeekBar;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.http.ResponseCallback;
import com.cybevel.ipcamera.stream.AudioStreamFactory;

import java.net.URLEncoder;
import java.text.MessageFormat;

public class EasyN extends FosCam {
    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.easyn";
    }

    @Override
    public String getCameraProductDesc() {
        return "EasyN";
    }

    /**
     * The command the queued runnable sends. It is reset to "stop" at the start of every
     * onCameraAction and read only when the runnable runs.
     */
    String cmd;

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) {
        cmd = "stop";
        switch (action) {
            case MOVE_LEFT:
                sendControl("left");
                break;
            case MOVE_RIGHT:
                sendControl("right");
                break;
            case MOVE_UP:
                sendControl("up");
                break;
            case MOVE_DOWN:
                sendControl("down");
                break;
            case MOVE_HOME:
                // Home sends "auto" and returns early, so no stop is queued after it.
                sendControl("auto");
                return;
            case HORIZONTAL_SCAN:
                // A second press while scanning sends "stB" for horizontal, or "stA" for vertical
                // below, and clears the flags instead of starting again.
                if (IsHorizontalScaning) {
                    stopMoving("stB");
                    return;
                }
                IsHorizontalScaning = true;
                sendControl("leftright");
                return;
            case VERTICAL_SCAN:
                if (IsVeticalScaning) {
                    stopMoving("stA");
                    return;
                }
                IsVeticalScaning = true;
                sendControl("updown");
                return;
            // Unlisted actions send no command here, but they still reach the queued stop below.
            default:
                break;
        }

        // single-step moves are stopped again shortly afterwards
        asyncCommand(new Runnable() {
            @Override
            public void run() {
                stopMoving(cmd);
            }
        });
    }

    @Override
    public void onMoveTo(Point tapPoint, int width, int height) {
        // the view is split into a 3x3 grid, each cell mapped to a direction
        String[][] MatrixDirections = new String[][]{
                {"stop", "up", "stop"},
                {"left", "stop", "right"},
                {"stop", "down", "stop"}
        };

        // Maps the tap to a column and row of 0 to 2. Example: width 300, x 250 gives 750/300 = 2,
        // the right column. The tap must lie below width and height, or the index reaches 3.
        int x = 3 * tapPoint.x / width;
        int y = 3 * tapPoint.y / height;
        String command = MatrixDirections[y][x];
        callProxyUrl(MessageFormat.format("http://{0}:{1}/PTZ+{2}",
                getHost(), getPort(), command));
        // The centre and corner cells send "stop" and only clear the flags. The edge cells move
        // and then queue a stop, like a single press.
        if (command == "stop") {
            ReSetMovingIndicators(false);
        } else {
            asyncCommand(new Runnable() {
                @Override
                public void run() {
                    stopMoving("stop");
                }
            });
        }
    }

    @Override
    public int getPresetNumber() {
        return 15;
    }

    @Override
    public void onPreset(int index) {
        // The index is zero-padded to two digits: 3 becomes "Position03", which is encoded and
        // sent as PTZ+Position03.
        sendControl("Position" + String.format("%02d", index));
    }

    @Override
    public void setPreset(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setSingleChoiceItems(new String[]{"Preset1", "Preset2", "Preset3", "Preset4", "Preset5", "Preset6", "Preset7", "Preset8", "Preset9", "Preset10"}, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // List position 0 saves SetPos1, so the ten entries save positions 1 to 10.
                EasyN.this.callProxyUrl(MessageFormat.format("http://{0}:{1}/PTZ+SetPos{2}", getHost(), getPort(), which + 1));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.mnu_opt_save_preset);
        builder.show();
    }

    /**
     * The command is URL-encoded before it is put into the path.
     */
    protected void sendControl(String command) {
        String encodeCommand = URLEncoder.encode(command);
        callProxyUrl(MessageFormat.format("http://{0}:{1}/PTZ+{2}",
                getHost(), getPort(), encodeCommand));
    }

    /**
     * Sends the given stop command, then clears the moving flags so later scan presses start a
     * scan again.
     */
    protected void stopMoving(String command) {
        sendControl(command);
        ReSetMovingIndicators(false);
    }

    @Override
    public boolean supportAudio() {
        return true;
    }

    @Override
    public AudioStreamFactory.AudioStreamType getAudioStreamType() {
        return AudioStreamFactory.AudioStreamType.EasyN;
    }

    @Override
    public String getAudioUrl() {
        return MessageFormat.format("http://{0}:{1}/vjpeg.v", getHost(), getPort());
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    @Override
    public String getStreamUrl() {
        // User and password come from config's encoded getters and are put into the query string.
        return MessageFormat.format("http://{0}:{1}/videostream.cgi?user={2}&pwd={3}",
                getHost(), getPort(), config.getEncUser(), config.getEncPassword());
    }

    @Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/snapshot0.cgi?user={2}&pwd={3}",
                getHost(), getPort(), config.getEncUser(), config.getEncPassword());
    }

    @Override
    public boolean supportInfraredSwitch() {
        return false;
    }

    @Override
    public boolean supportLEDSwitch() {
        return true;
    }

    @Override
    public boolean supportAlarmSwitch() {
        return true;
    }

    @Override
    public boolean supportSetPreset() {
        return true;
    }

    @Override
    public boolean supportMicVolume() {
        return true;
    }

    @Override
    public boolean supportTalk() {
        return false;
    }

    @Override
    public boolean supportReboot() {
        return false;
    }

    @Override
    public void LEDSwitch(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setSingleChoiceItems(new String[]{"On", "Off"}, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list position is sent unchanged, so "On" sends outleveltime=0 and "Off"
                // sends 1.
                EasyN.this.callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/almevent.cgi?channel=0&outleveltime={2}", getHost(), getPort(), which));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.mnu_opt_LED_switch);

        // The dialog is created and kept so the asynchronous reply can check an item in its list
        // view. Until then, "On" stays checked.
        final AlertDialog dialog = builder.create();
        dialog.show();
        // get current value
        String url = MessageFormat.format("http://{0}:{1}/cgi-bin/almevent.cgi?channel=0", getHost(), getPort());
        client.get(url, new ResponseCallback() {
            @Override
            public void onSuccess(String content) {
                int valueIndex = -1;
                int startIndex = content.indexOf("<outleveltime>");
                // The tag is accepted only after position 0, and the text between the tags is
                // read. "1" checks "Off" and any other value checks "On", matching the send
                // mapping above.
                if (startIndex > 0) {
                    int endIndex = content.indexOf("</outleveltime>", startIndex);
                    if (endIndex > startIndex) {
                        String valueStr = content.substring(startIndex + "<outleveltime>".length(), endIndex);
                        valueIndex = valueStr.equals("1") ? 1 : 0;
                        dialog.getListView().setItemChecked(valueIndex, true);
                    }
                }
            }
        });
    }

    @Override
    public void alarmSwitch(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setSingleChoiceItems(new String[]{"On", "Off"}, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list is inverted for this parameter: "On" (0) sends detection=1 and "Off"
                // (1) sends 0.
                which = which == 0 ? 1 : 0;
                EasyN.this.callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/almevent.cgi?channel=0&detection={2}", getHost(), getPort(), which));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.mnu_opt_alarm_switch);

        final AlertDialog dialog = builder.create();
        dialog.show();
        // get current value
        String url = MessageFormat.format("http://{0}:{1}/cgi-bin/almevent.cgi?channel=0", getHost(), getPort());
        client.get(url, new ResponseCallback() {
            @Override
            public void onSuccess(String content) {
                int valueIndex = -1;
                int startIndex = content.indexOf("<detection>");
                if (startIndex > 0) {
                    int endIndex = content.indexOf("</detection>", startIndex);
                    if (endIndex > startIndex) {
                        String valueStr = content.substring(startIndex + "<detection>".length(), endIndex);
                        // Reading mirrors the inversion: "1" checks "On" and anything else checks
                        // "Off".
                        valueIndex = valueStr.equals("1") ? 0 : 1;
                        dialog.getListView().setItemChecked(valueIndex, true);
                    }
                }
            }
        });
    }

    @Override
    public void adjustMicVolume(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final SeekBar seek = new SeekBar(context);
        // The volume runs from 0 to 10 in steps of 1. The bar starts at 0 until the camera's value
        // arrives.
        seek.setMax(10);
        seek.setKeyProgressIncrement(1);
        builder.setView(seek);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.mnu_opt_adj_mic_volume);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The bar's position at the moment OK is pressed is sent as is, e.g. 7 gives
                // volume=7.
                int volume = seek.getProgress();
                DebugLog.log("EASYN set volume | " + volume);
                String url = MessageFormat.format("http://{0}:{1}/cgi-bin/audio.cgi?channel=0&volume={2}", getHost(), getPort(), volume);
                EasyN.this.callProxyUrl(url);

                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        String url = MessageFormat.format("http://{0}:{1}/cgi-bin/audio.cgi?channel=0", getHost(), getPort());
        client.get(url, new ResponseCallback() {
            @Override
            public void onSuccess(String content) {
                DebugLog.log("EASYN mic volume | " + content);
                int valueIndex = -1;
                int startIndex = content.indexOf("<volume>");
                if (startIndex > 0) {
                    int endIndex = content.indexOf("</volume>", startIndex);
                    if (endIndex > startIndex) {
                        String valueStr = content.substring(startIndex + "<volume>".length(), endIndex);
                        DebugLog.log("EASYN volume | " + valueStr);
                        try {
                            // A value that does not parse leaves the bar where it was. A valid
                            // value moves the bar once the reply arrives, even after the user has
                            // dragged it.
                            valueIndex = Integer.parseInt(valueStr);
                            seek.setProgress(valueIndex);
                        } catch (Exception e) {
                            valueIndex = -1;
                        }
                    }
                }
            }
        });
    }
}
