/*
 * Drives a Panasonic i-PRO camera through /cgi-bin endpoints instead of the nph ones inherited
 * from Panasonic, covering the stream, snapshot, audio, camctrl moves and presets. An optional
 * channel suffix from config.cameraNo is added to most URLs. setupCamera queries the camera's
 * preset list on a background thread. Through getCamPresets it fills maxPreset, hasPreset and
 * presetItems, which getPresetNumber and both preset dialogs read, so it has to run before those
 * dialogs are used. Scan requests flip an in-memory flag that decides whether auto pan is started
 * or stopped.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.text.TextUtils;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;

import java.io.InputStream;
import java.net.URI;
import java.text.MessageFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class PanasoniciPro extends Panasonic {

    /**
     * Set only by getCamPresets. maxPreset is the number of slots the camera reports and hasPreset
     * is how many of them are registered. Both stay 0 until a list is parsed.
     */
    int hasPreset, maxPreset;

    /**
     * Holds one display name per slot, Preset1 up to PresetN; it stays null until getCamPresets
     * parses a list.
     */
    String[] presetItems;

    /* ========iPro specified ======== */

    protected String getChannel(){ return !TextUtils.isEmpty(config.cameraNo) ? "&ch=" + config.cameraNo : ""; }

    /** {@inheritDoc} */
    public int getPresetNumber() { return maxPreset; };

    /**
     * Only resolution and channel are sent. Quality is not part of the i-PRO stream URL, and no
     * random value is added.
     */
    public String getStreamUrl(){ return MessageFormat.format("http://{0}:{1}/cgi-bin/mjpeg?resolution={2}{3}", config.host, config.port, getCameraSizeStr(), getChannel()); }

    @Override public String getSnapshotUrl() {
        // The snapshot endpoint takes only the width, which is the text before the first x (for
        // example 1280 from 1280x960).
        return MessageFormat.format("http://{0}:{1}/cgi-bin/camera?Resolution={2}{3}", config.host, config.port, getCameraSizeStr().split("x")[0], getChannel());
    }

    public void setupCamera(final ICameraProxy.OnCameraSetupListener listener){
        // Runs on a new thread rather than the caller's. listener.onSuccess is called on that
        // thread after updatePresetPanel, even when getCamPresets failed, because getCamPresets
        // catches its own exceptions.
        new Thread(){ public void run(){
            getCamPresets();
            updatePresetPanel();
            listener.onSuccess();
        }}.start();
    }

    /**
     * Three sizes, each one step larger than Panasonic's 640, 320 and 160 widths.
     */
    public String LargeResolution() { return "1280x960"; };
    public String MediumResolution() { return "640x480"; };
    public String SmallResolution() { return "320x240"; };

    /** {@inheritDoc} */
    public String getAudioUrl(){ return MessageFormat.format("http://{0}:{1}/cgi-bin/audio?connect=start&protocol=http&mode=in", config.host, config.port); }


    /** {@inheritDoc} */
    public boolean supportDeletePreset() { return true; }

    /** {@inheritDoc} */
    public boolean supportReboot() { return false; }

    /** {@inheritDoc} */
    public boolean supportSetPreset() { return true; }

    /**
     * Tracks only the last scan command this object sent. It starts false on each new instance and
     * is never read back from the camera.
     */
    private boolean isScanning = false;

    public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
        // Moves are relative steps of 2. Negative pan goes left and negative tilt goes up,
        // following the MOVE_ cases below.
        switch (action){
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl?pan=-2&tilt=0{2}", config.host, config.port, getChannel()));
                break;
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl?pan=2&tilt=0{2}", config.host, config.port, getChannel()));
                break;
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl?pan=0&tilt=-2{2}", config.host, config.port, getChannel()));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl?pan=0&tilt=2{2}", config.host, config.port, getChannel()));
                break;
            case MOVE_HOME:
                // Home is sent as preset 0.
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl?preset=0{2}", config.host, config.port, getChannel()));
                break;
            case ZOOM_IN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl?times=up{2}", config.host, config.port, getChannel()));
                break;
            case ZOOM_OUT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl?times=down{2}", config.host, config.port, getChannel()));
                break;
            case VERTICAL_SCAN:
            // Both scan actions share one toggle, so a VERTICAL_SCAN after a HORIZONTAL_SCAN stops
            // the pan that the first one started.
            case HORIZONTAL_SCAN:
                // toggles auto pan on and off
                if (isScanning){
                    isScanning = false;
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl?atmode=off{2}", config.host, config.port, getChannel()));
                }else{
                    isScanning = true;
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl?atmode=atpan{2}", config.host, config.port, getChannel()));
                }
                break;
            default:
                // Unlisted actions reach Panasonic.onCameraAction, which has no case for them
                // either and passes them on to BaseCameraProxy.
                super.onCameraAction(action);
                break;
        }
    }

    public void onMoveTo(Point point, int frameWidth, int frameHeight) {
        // The click is measured from the frame centre as a fraction of half the size, running from
        // -1 at the left or top edge to 1 at the right or bottom edge.
        int centerX = frameWidth / 2;
        int centerY = frameHeight / 2;
        double toRight = ((double)(point.x - centerX)) / centerX;
        double toDown = ((double)(point.y - centerY)) / centerY;

        // The fractions scale to at most 5 pan steps and 4 tilt steps, truncated toward zero. In a
        // 640x480 frame, a click at (640,0) gives pan 5 and tilt -4. A click at (400,240) gives
        // 0.25*5 = 1.25, so pan 1 and tilt 0.
        int panValue = (int)(toRight * 5);
        int tiltValue = (int)(toDown * 4);

        callProxyUrl(
                MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl?pan={2}&tilt={3}{4}", config.host, config.port, panValue, tiltValue, getChannel()));
    }

    public void onPreset(int presetNumber) {
        // Makes the same camctrl call that MOVE_HOME uses, with the given number in place of 0.
        callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl?preset={2}{3}", config.host, config.port, presetNumber, getChannel()));
    }

    public void setPreset(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // presetItems comes from getCamPresets. The zero-based row index is sent one-based, so the
        // first row sets presetset=1.
        builder.setSingleChoiceItems(presetItems, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camposiset?presetset={2}{3}", config.host, config.port, (which + 1), getChannel()));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.mnu_opt_save_preset);
        builder.show();
    }

    public void deletePreset(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setSingleChoiceItems(presetItems, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Uses the same indexing as setPreset, sent as presetdel.
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camposiset?presetdel={2}{3}", config.host, config.port, (which + 1), getChannel()));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.mnu_opt_del_preset);
        builder.show();
    }

    public void getCamPresets(){
        // The list request carries no channel suffix.
        String getPresetUrl = MessageFormat.format("http://{0}:{1}/cgi-bin/get_preposi?command=list", config.host, config.port);
        try {
            HttpGet request = new HttpGet(URI.create(getPresetUrl));
            HttpResponse response = client.getHttpClient().execute(request);
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();

            // The whole body is read through Canon.IS2ByteArray and decoded with the platform
            // default charset.
            byte[] ba = Canon.IS2ByteArray(content);
            String str = new String(ba);
            DebugLog.log("panasonic ipro presets | " + str + " | " + getPresetUrl);
            // Expects a line such as PRESET_POSITION_REGISTRATION=11010000 followed by a newline.
            // If the key or that newline is missing, the fields keep their previous values.
            int index = str.indexOf("PRESET_POSITION_REGISTRATION=");
            if(index >= 0) {
                index += "PRESET_POSITION_REGISTRATION=".length();
                int end = str.indexOf("\n", index);
                if(end > index){
                    // one character per preset slot, '1' marks a registered preset
                    String presetString = str.substring(index, end).trim();
                    // For 11010000 this gives maxPreset 8, hasPreset 3 and names Preset1 to
                    // Preset8. Every slot gets a name, whether registered or not.
                    maxPreset = presetString.length();
                    hasPreset = 0;
                    for (char ch: presetString.toCharArray()){
                        if(ch == '1'){
                            hasPreset++;
                        }
                    }
                    presetItems = new String[maxPreset];
                    for(int i = 1; i <= maxPreset; i ++){
                        presetItems[i - 1] = "Preset" + i;
                    }
                }
            }
        }catch (Exception e){
            // Any failure, including a missing entity, is only logged, so callers such as
            // setupCamera carry on with the previous preset state.
            DebugLog.logException(e.getMessage(), e);
        }
    }
}
