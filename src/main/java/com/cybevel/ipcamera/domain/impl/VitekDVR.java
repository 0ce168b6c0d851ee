/*
 * Controls one channel of a DVR over HTTP. Frames are fetched as single JPEGs from
 * webra_fcgi.fcgi, and PTZ moves, zoom and presets are set_live requests to the same script. The
 * channel comes from config.cameraNo, which validateConfig requires to be non-empty and all
 * digits. getCamNo turns it into a zero-based number once, caches it, and every URL uses it.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class VitekDVR extends BaseCameraProxy {

	/**
	 * Cached zero-based channel; -1 means not yet computed.
	 */
	int cam=-1;
	/**
	 * Converts the one-based camera number to zero-based, so "3" gives 2; if parsing fails the
	 * cache keeps 0. A cameraNo of "0" yields -1, which equals the unset marker, so it is parsed
	 * again on each call.
	 */
	private int getCamNo(){
		if(cam==-1){
			cam=0;
			try {
				cam=Integer.parseInt(config.cameraNo);
				cam=cam-1;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return cam;
	}
	
	
	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.JPEG;
	}

	@Override
	public void validateConfig() throws CameraConfigValidateException {
		super.validateConfig();
		if(TextUtils.isEmpty(config.cameraNo)){
			throw new CameraConfigValidateException("Camera no cannot be empty.");
		}
		if(!TextUtils.isDigitsOnly(config.cameraNo)){
			throw new CameraConfigValidateException("Camera no must be integer.");
		}
	}
	
	/**
	 * A JPEG request returns one frame, so the snapshot and the stream share a URL.
	 */
	@Override
	public String getSnapshotUrl() {
		return getStreamUrl();
	}
	
	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/cgi-bin/webra_fcgi.fcgi?api=get_jpeg_raw&chno={2}", config.host,config.port,getCamNo());
	}
	
	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException{
		// The case labels map cmd values as 0 left, 1 right, 2 up, 3 down, 4 zoom out and 5 zoom
		// in, all with param1 set to 1.
		switch(action){
		case MOVE_LEFT:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel={2}&cmd=0&param1=1&param2=null",
					config.host,config.port,getCamNo()));
			break;
		case MOVE_RIGHT:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel={2}&cmd=1&param1=1&param2=null",
					config.host,config.port,getCamNo()));
			break;
		case MOVE_UP:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel={2}&cmd=2&param1=1&param2=null",
					config.host,config.port,getCamNo()));
			break;
		case MOVE_DOWN:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel={2}&cmd=3&param1=1&param2=null",
					config.host,config.port,getCamNo()));
			break;
		// Home is cmd 17 with param1 0, the same request onPreset(0) sends.
		case MOVE_HOME:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel={2}&cmd=17&param1=0&param2=null",
					config.host,config.port,getCamNo()));
			break;
		case ZOOM_IN:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel={2}&cmd=5&param1=1&param2=null",
					config.host,config.port,getCamNo()));
			break;
		case ZOOM_OUT:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel={2}&cmd=4&param1=1&param2=null",
					config.host,config.port,getCamNo()));
			break;
		default:
			super.onCameraAction(action);
		}
	}
	
	@Override
	public void onPreset(int presetNo) {
		callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel={2}&cmd=17&param1={3}&param2=null", 
				config.host,config.port,getCamNo(),presetNo));
	}
	
	/**
	 * Fixed at 15 presets; onPreset passes the number through unchanged as param1 with cmd 17.
	 */
	@Override
	public int getPresetNumber() {
		return 15;
	}
	
}
