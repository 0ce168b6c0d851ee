/*
 * Adds preset recall and an infrared on/off switch to the Vstarcam6836 behaviour, both sent as CGI
 * requests carrying the encoded user and password from config.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cybevel.ipcamera.R;

import java.text.MessageFormat;

public class Wanscam extends Vstarcam6836 {
	
    @Override
	public String getCameraProductDesc() {
		return "Wanscam";
    }

    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.wanscam";
    }

    @Override
    public int getPresetNumber() {
        return 17;
    }

    @Override
    public boolean supportInfraredSwitch() {
        return true;
    }

    @Override
    public void infraredSwitch(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		// The dialog always opens with Off selected, whatever the camera's state; picking an item
		// sends param 14 with value 0 for Off or 1 for On, then closes the dialog.
		dialog.setSingleChoiceItems(new String[] { "Off", "On" }, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
	            if(which == 0) {
	        		callProxyUrl(MessageFormat.format("http://{0}:{1}/camera_control.cgi?loginuse={2}&loginpas={3}&param=14&value=0", 
	        				getHost(), getPort(), config.getEncUser(), config.getEncPassword()));
	            } else {
	        		callProxyUrl(MessageFormat.format("http://{0}:{1}/camera_control.cgi?loginuse={2}&loginpas={3}&param=14&value=1", 
	        				getHost(), getPort(), config.getEncUser(), config.getEncPassword()));
	            }
	            
	            dialogInterface.dismiss();
			}			
		});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.setTitle(R.string.mnu_opt_infrared_switch);
		dialog.show();
    }
	
	/**
	 * Preset 1 sends command 31 and preset 17, the last one getPresetNumber allows, sends 63;
	 * index 0 would give 29.
	 */
	@Override
	public void onPreset(int index) {
        // Preset commands start at 31 and step by 2
        callProxyUrl(MessageFormat.format("http://{0}:{1}/decoder_control.cgi?loginuse={2}&loginpas={3}&command={4}&onestep=0", getHost(), getPort(), config.getEncUser(), 
        		config.getEncPassword(), 31 + (index - 1) * 2));	
	}
}
