/*
 * Drives a camera server that exposes several cameras by number: config.cameraNo picks the
 * cam_N.cgi MJPEG stream and is sent as src with every ptz request. validateConfig requires
 * cameraNo to be a non-empty digit string, which every URL here depends on. Each request gets a
 * fresh random UUID in its r parameter, so no two URLs repeat.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;
import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;
import java.util.UUID;

public class WebCam7 extends BaseCameraProxy {

    @Override
    public StreamType getCameraStreamType() {
        return StreamType.MJPEG;
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/cam_{2}.cgi?r={3}", config.host, config.port,
                                    config.cameraNo, UUID.randomUUID().toString());
    }

    /**
     * Each move or zoom sends one ptz request with a step of 1 or -1 on movex, movey or zoom; any
     * other action goes to the base class, which may throw NotImplementException.
     */
    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
        switch(action) {
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/ptz?movex=-1&src={2}&r={3}", 
                                                  config.host, config.port, config.cameraNo,
                                                  UUID.randomUUID().toString()));
                break;
                
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/ptz?movex=1&src={2}&r={3}", 
                                                  config.host, config.port, config.cameraNo,
                                                  UUID.randomUUID().toString()));
                break;
              
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/ptz?movey=1&src={2}&r={3}", 
                                                  config.host, config.port, config.cameraNo,
                                                  UUID.randomUUID().toString()));
                break;
              
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/ptz?movey=-1&src={2}&r={3}", 
                                                  config.host, config.port, config.cameraNo,
                                                  UUID.randomUUID().toString()));
                break;
              
            case ZOOM_IN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/ptz?zoom=1&src={2}&r={3}", 
                                                  config.host, config.port, config.cameraNo,
                                                  UUID.randomUUID().toString()));
                break;
              
            case ZOOM_OUT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/ptz?zoom=-1&src={2}&r={3}", 
                                                  config.host, config.port, config.cameraNo,
                                                  UUID.randomUUID().toString()));
                break;
              
            default:
                super.onCameraAction(action);
        }
    }
    
    @Override
    public void onMoveTo(Point point, int imgWidth, int imgHeight) {
    	// The camera addresses positions on a 400x300 grid
    	int width = 400;
    	int height = 300;
    	
    	// Scales the tap from image pixels to the grid: on a 640x480 image a tap at (160,120)
    	// gives x 160*400/640 = 100 and y 120*300/480 = 75. Multiplying before dividing keeps
    	// integer precision; imgWidth and imgHeight must be non-zero.
    	int x = point.x * width / imgWidth;
    	int y = point.y * height / imgHeight;
    	
    	// Mirroring flips from the grid's far edge, so with a horizontal swap x 100 becomes 300.
    	if(SwapHorizontal()) x = width - x;
    	if(SwapVertical()) y = height - y;
    	
        callProxyUrl(MessageFormat.format("http://{0}:{1}/ptz?src={2}&moveto_x={3}&moveto_y={4}&r={5}",
                                          config.host, config.port, config.cameraNo, x, y,
                                          UUID.randomUUID().toString()));
    }

    @Override
    public void validateConfig() throws CameraConfigValidateException {
        super.validateConfig();
        if(TextUtils.isEmpty(config.cameraNo)) {
            throw new CameraConfigValidateException("Camera no cannot be empty.");        
        }
        // Android's isDigitsOnly returns true for an empty string, so the check above is what
        // rejects it; a sign or a space fails here.
        if(!TextUtils.isDigitsOnly(config.cameraNo)) {
            throw new CameraConfigValidateException("Camera no must be integer.");        
        }
    }
}
