/*
 * Adds 24 presets and an infrared switch to the parent class. infraredSwitch opens a single-choice
 * Off/On dialog and posts the chosen IRLed value to the night-mode CGI.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cybevel.ipcamera.R;

import java.text.MessageFormat;

public class TRENDnet851 extends TRENDnet400 {
    @Override
    public int getPresetNumber() {
        return 24;
    }

    @Override
    public boolean supportInfraredSwitch() {
        return true;
    }

    @Override
    public void infraredSwitch(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // The checked index is fixed at 0, so Off is pre-selected each time the dialog opens,
        // whatever state the camera is in.
        builder.setSingleChoiceItems(new String[]{"Off", "On"}, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Index 0 posts IRLed=0 and any other index posts IRLed=1. The dialog closes after
                // either request.
                if (i == 0) {
                    postAction(MessageFormat.format("http://{0}:{1}/nightmodecontrol.cgi",
                            config.host,
                            config.port), "IRLed=0");
                } else {
                    postAction(MessageFormat.format("http://{0}:{1}/nightmodecontrol.cgi",
                            config.host,
                            config.port), "IRLed=1");
                }
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.mnu_opt_infrared_switch);
        builder.show();
    }
}
