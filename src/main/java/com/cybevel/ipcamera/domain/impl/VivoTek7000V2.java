/*
 * Adapts the VivoTek proxy to firmware that takes PTZ commands at camctrl/eCamCtrl.cgi and names a
 * video stream in each one; stream URLs and settings stay inherited. getStreamNo derives the
 * stream index from config.cameraNo, and every command includes it. The two scan actions act as
 * toggles. Two boolean fields remember whether the last request for that action started auto pan
 * or patrol, so the next press sends auto=stop instead.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;
import android.text.TextUtils;

import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;

import java.text.MessageFormat;
import java.util.UUID;

public class VivoTek7000V2 extends VivoTek {

	/**
	 * These are a local record of the last toggle, never read back from the camera. Both start
	 * false, so the first press of either scan always starts it.
	 */
	private boolean IsHorizontalScaning=false;
	private boolean IsVeticalScaning=false;
	
	/**
	 * Returns the zero-based stream index: "2" gives 1, "1" or "0" give 0, and an empty or
	 * non-digit cameraNo gives 0.
	 */
	protected Integer getStreamNo(){
		Integer stream=0;
		if(!TextUtils.isEmpty(config.cameraNo) && TextUtils.isDigitsOnly(config.cameraNo)){
			stream=Integer.parseInt(config.cameraNo);
		}
		if(stream>0)
			return stream-1;
		return stream;
	}
	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException{
		switch (action) {
		case MOVE_LEFT :
			// Argument order differs from placeholder order: {2} is the UUID and {3} the stream
			// number.
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl/eCamCtrl.cgi?stream={3}&move=left&rnd={2}", config.host,config.port,UUID.randomUUID().toString(),getStreamNo()));
			break;
		case MOVE_RIGHT :
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl/eCamCtrl.cgi?stream={3}&move=right&rnd={2}", config.host,config.port,UUID.randomUUID().toString(),getStreamNo()));
			break;
		case MOVE_UP:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl/eCamCtrl.cgi?stream={3}&move=up&rnd={2}", config.host,config.port,UUID.randomUUID().toString(),getStreamNo()));
			break;
		case MOVE_DOWN:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl/eCamCtrl.cgi?stream={3}&move=down&rnd={2}", config.host,config.port,UUID.randomUUID().toString(),getStreamNo()));
			break;
		case MOVE_HOME:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl/eCamCtrl.cgi?stream={3}&move=home&rnd={2}", config.host,config.port,UUID.randomUUID().toString(),getStreamNo()));
			break;
		case ZOOM_IN:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl/eCamCtrl.cgi?stream={3}&zoom=tele&rnd={2}", config.host,config.port,UUID.randomUUID().toString(),getStreamNo()));
			break;
		case ZOOM_OUT:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl/eCamCtrl.cgi?stream={3}&zoom=wide&rnd={2}", config.host,config.port,UUID.randomUUID().toString(),getStreamNo()));
			break;
		case HORIZONTAL_SCAN:
			//http://IP/cgi-bin/camctrl/eCamCtrl.cgi?auto=pan&stream=X 
			//http://IP/cgi-bin/camctrl/eCamCtrl.cgi?auto=stop&stream=X
			if(IsHorizontalScaning)
				callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl/eCamCtrl.cgi?stream={3}&auto=stop&rnd={2}", config.host,config.port,UUID.randomUUID().toString(),getStreamNo()));
			else
				callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl/eCamCtrl.cgi?stream={3}&auto=pan&rnd={2}", config.host,config.port,UUID.randomUUID().toString(),getStreamNo()));
			// The flag flips once callProxyUrl returns, whatever the camera's response.
			IsHorizontalScaning=!IsHorizontalScaning;
			break;
		// Patrol is the vertical action's start command. Its stop request is the same auto=stop
		// the horizontal toggle sends, but each flag changes only on its own action.
		case VERTICAL_SCAN:
			//http://IP/cgi-bin/camctrl/eCamCtrl.cgi?auto=patrol&stream=X
			//http://IP/cgi-bin/camctrl/eCamCtrl.cgi?auto=stop&stream=X
			if(IsVeticalScaning)
				callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl/eCamCtrl.cgi?stream={3}&auto=stop&rnd={2}", config.host,config.port,UUID.randomUUID().toString(),getStreamNo()));
			else
				callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl/eCamCtrl.cgi?stream={3}&auto=patrol&rnd={2}", config.host,config.port,UUID.randomUUID().toString(),getStreamNo()));
			IsVeticalScaning=!IsVeticalScaning;
			break;
		default :
			super.onCameraAction(action);
		}
	}
	
	@Override
	public void onMoveTo(Point point, int widgetWidth, int widgetHeight) {
		
		//http://IP/cgi-bin/camctrl/eCamCtrl.cgi?video=X&x=X&y=X&resolution=X&videosize=X&stretch=X&rnd=X

		//[Parameter]
//		video(required) video stream. Refer to multicast.
//		x(required) center X position on widget. Ranging between (0, 1). 0 indicates the most left. 1 indicates the most right.
//		y(required) center Y position on widget. Ranging between (0, 1). 0 indicates the top. 1 indicates the bottom.
//		resolution(required) display resolution. Example must be one of 640x480, 320x240, "160x120.
//		videosize(required) image size (width x height) on display.
//		stretch(recommended) strategy whether image size stretches when rotated to orientation mode. Default is 0.
//		0: image won't stretch
//		1: image stretches

		double x = point.x;
		// Sends the parent's tap-to-center request at a different path, with video set to the
		// stream index from getStreamNo (argument 8) instead of 0. The coordinates are pixels
		// printed as whole numbers.
		double y = point.y;
		callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl/eCamCtrl.cgi?video={8}&x={2,number,#}&y={3,number,#}&resolution={4}&videosize={5,number,#}x{6,number,#}&stretch=0&rnd={7}", 
				config.host,config.port,x,y,getCameraSizeStr(),widgetWidth,widgetHeight,UUID.randomUUID().toString(),getStreamNo()));
	}
	
}
