/*
 * Drives a camera over plain HTTP GETs. The live view is an MJPEG stream from sf.cgi, and pan,
 * tilt, home and the two scan actions each become one request to the action script with a fixed
 * query string. Every URL ends in a fresh random UUID, so no two requests share a URL and no HTTP
 * cache can answer one with an earlier response. The host and port come from the inherited config.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class Vilar extends BaseCameraProxy {

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public String getStreamUrl() {
		// The UUID sits as a bare query term after the '?', with no key.
		return MessageFormat.format("http://{0}:{1}/cgi-bin/sf.cgi?{2}", config.host,config.port,UUID.randomUUID().toString());
	}

	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException{
		// Actions with no case here, zoom included, go to the base class, which may throw the
		// declared NotImplementException.
		switch (action) {
		case MOVE_LEFT :
			//Get:http://IP/cgi-bin/action?action=cam_mv&diretion=cam_left&lang=eng
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/action?action=cam_mv&diretion=cam_left&lang=eng&{2}", config.host,config.port,UUID.randomUUID().toString()));
			break;
		case MOVE_RIGHT :
			//Get:http://IP/cgi-bin/action?action=cam_mv&diretion=cam_right&lang=eng
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/action?action=cam_mv&diretion=cam_right&lang=eng&{2}", config.host,config.port,UUID.randomUUID().toString()));
			break;
		case MOVE_UP:
			//Get:http://IP/cgi-bin/action?action=cam_mv&diretion=cam_up&lang=eng
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/action?action=cam_mv&diretion=cam_up&lang=eng&{2}", config.host,config.port,UUID.randomUUID().toString()));
			break;
		case MOVE_DOWN:
			//Get:http://IP/cgi-bin/action?action=cam_mv&diretion=cam_down&lang=eng 
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/action?action=cam_mv&diretion=cam_down&lang=eng&{2}", config.host,config.port,UUID.randomUUID().toString()));
			break;
		case MOVE_HOME:
			//Get:http://IP/cgi-bin/action?action=cam_mv&diretion=cam_home&lang=eng
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/action?action=cam_mv&diretion=cam_home&lang=eng&{2}", config.host,config.port,UUID.randomUUID().toString()));
			break;
		// Each scan request is sent once; nothing here tracks or stops a running scan.
		case HORIZONTAL_SCAN:
			//Get:http://IP/cgi-bin/action?action=pan_scan&lang=eng
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/action?action=pan_scan&lang=eng&{2}", config.host,config.port,UUID.randomUUID().toString()));
			break;
		case VERTICAL_SCAN:
			//Get:http://IP/cgi-bin/action?action=tilt_scan&lang=eng
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/action?action=tilt_scan&lang=eng&{2}", config.host,config.port,UUID.randomUUID().toString()));
			break;
		default :
			super.onCameraAction(action);
		}
	}



}
