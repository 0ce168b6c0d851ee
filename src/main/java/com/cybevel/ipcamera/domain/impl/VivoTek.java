/*
 * Base proxy for a camera family that serves MJPEG over HTTP and H.264 and audio over RTSP, and
 * takes pan, tilt, zoom and tap-to-center commands through camctrl.cgi under cgi-bin/viewer. URLs
 * are built with MessageFormat from config.host, config.port and config.rtspPort. Most of them
 * carry a random UUID, so each request URL is distinct. Subclasses replace the URL and command
 * methods to target other firmware paths and keep the rest.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;
import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class VivoTek extends BaseCameraProxy{

	//h264 streaming
	@Override
	public String getH264StreamUrl() {
		// Video and audio use the same RTSP URL: the base RTSP address built from config.rtspPort,
		// with /live.sdp appended.
		return getRTSPUrl(config.rtspPort)+"/live.sdp";
	}

	@Override
	public String getAudioUrl() {
		return getRTSPUrl(config.rtspPort)+"/live.sdp";
	}

	@Override
	public boolean supportH264() {
		return true;
	}

	@Override
	public boolean supportAudio() {
		return true;
	}

	/**
	 * Returns true; both RTSP URLs above are built on config.rtspPort.
	 */
	@Override
	public boolean requireRtspPort() {
		return true;
	}

	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.vivotek";
	}
	
	@Override
	public String getCameraProductDesc() {
		return "VivoTek";
	}
	
	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}
	//Common
	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/video.jpg", config.host,config.port);
	}
	@Override
	public String getStreamUrl() {
		// The camera number is appended to the stream name, so "2" requests video2.mjpg and an
		// empty value requests video.mjpg.
		String streamName="video";
		if(!TextUtils.isEmpty(config.cameraNo))
			streamName+=config.cameraNo;
		// Argument 5, the stream name, is passed last but placed in the path; the UUID at 4 is a
		// bare query term.
		return MessageFormat.format("http://{0}:{1}/{5}.mjpg?cam=1&camera=1&size={2}&quality={3}&{4}", 
				config.host,config.port,getCameraSizeStr(),getCameraQualityStr(),UUID.randomUUID().toString(),streamName);
	}
	
	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException{
		// Unhandled actions, the two scans among them, fall through to the base class, which may
		// throw NotImplementException.
		switch (action) {
		case MOVE_LEFT :
			//Get:http://IP/cgi-bin/viewer/camctrl.cgi?move=left
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?move=left&rnd={2}", config.host,config.port,UUID.randomUUID().toString()));
			break;
		case MOVE_RIGHT :
			//Get:http://IP/cgi-bin/viewer/camctrl.cgi?move=right
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?move=right&rnd={2}", config.host,config.port,UUID.randomUUID().toString()));
			break;
		case MOVE_UP:
			//Get:http://IP/cgi-bin/viewer/camctrl.cgi?move=up
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?move=up&rnd={2}", config.host,config.port,UUID.randomUUID().toString()));
			break;
		case MOVE_DOWN:
			//Get:http://IP/cgi-bin/viewer/camctrl.cgi?move=down
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?move=down&rnd={2}", config.host,config.port,UUID.randomUUID().toString()));
			break;
		case MOVE_HOME:
			//Get:http://IP/cgi-bin/viewer/camctrl.cgi?move=home 
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?move=home&rnd={2}", config.host,config.port,UUID.randomUUID().toString()));
			break;
		case ZOOM_IN:
			//Get:http://IP/cgi-bin/viewer/camctrl.cgi?zoom=tele
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?zoom=tele&rnd={2}", config.host,config.port,UUID.randomUUID().toString()));
			break;
		case ZOOM_OUT:
			//Get:http://IP/cgi-bin/viewer/camctrl.cgi?zoom=wide
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?zoom=wide&rnd={2}", config.host,config.port,UUID.randomUUID().toString()));
			break;
		default :
			super.onCameraAction(action);
		}
	}
	@Override
	public void onMoveTo(Point point, int widgetWidth, int widgetHeight) {
		//http://IP/cgi-bin/viewer/camctrl.cgi?video=X&x=X&y=X&resolution=X&videosize=X&stretch=X&rnd=X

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
		// x and y are the raw tap coordinates from point. The # pattern prints them and the widget
		// size as whole numbers with no grouping separator. A tap at (320,120) in a 1280x720
		// widget therefore sends x=320&y=120&videosize=1280x720 rather than 1,280.
		double y = point.y;
		callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?video=0&x={2,number,#}&y={3,number,#}&resolution={4}&videosize={5,number,#}x{6,number,#}&stretch=0&rnd={7}", 
				config.host,config.port,x,y,getCameraSizeStr(),widgetWidth,widgetHeight,UUID.randomUUID().toString()));
	}
	
	/**
	 * Returns this camera's strings for the three resolution levels, in width x height form.
	 */
	@Override
	public String MediumResolution() {
		return "320x240";
	}
	@Override
	public String SmallResolution() {
		return "160x120";
	}
	@Override
	public String LargeResolution() {
		return "640x480";
	}
	/**
	 * Quality levels are given as numeric strings: motion 1, standard 3 and clarity 5.
	 */
	@Override
	public String StandardQuality() {
		return "3";
	}
	@Override
	public String ClarityQuality() {
		return "5";
	}
	@Override
	public String MotionQuality() {
		return "1";
	}
	@Override
	public AudioStreamFactory.AudioStreamType getAudioStreamType() {
		return AudioStreamFactory.AudioStreamType.StandardRTSP;
	}
	
}
