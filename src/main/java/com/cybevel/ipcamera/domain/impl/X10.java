/*
 * Controls an X10 camera through cgi-bin scripts: stream and snapshot URLs carry credentials, size
 * and quality, and each PTZ step goes through sendControl to decoder_control.cgi. Moves and
 * off-centre taps send a command and then hand command 10 to asyncCommand, while home, preset and
 * scan commands go alone. The scan flags persist between calls, so each scan button alternates
 * between two commands.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;
import java.util.UUID;

public class X10 extends FosCam {
	
    @Override
    public StreamType getCameraStreamType() {
        return StreamType.MJPEG;
    }

	@Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/cgi-bin/video_snapshot.cgi?user={2}&pwd={3}&Resolution={4}&rate={5}&rnd={6}", 
        		config.host, config.port, config.getEncUser(), config.getEncPassword(), getCameraSizeStr(), getCameraQualityStr(), UUID.randomUUID().toString());
    }
	
    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/cgi-bin/videostream.cgi?user={2}&pwd={3}&Resolution={4}&rate={5}&rnd={6}", 
        		config.host, config.port, config.getEncUser(), config.getEncPassword(), getCameraSizeStr(), getCameraQualityStr(), UUID.randomUUID().toString());
    }
    
    @Override
    public String getTapToCenterDesc() {
    	return "TAP TO MOVE";
    }

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) {
        // Up, down, left and right send commands 0 to 3 and break to the queued command 10 at the
        // end; any unlisted action also reaches it, while home and the scans return first.
        switch(action) {
            case MOVE_UP:
            	sendControl(0, 0);
            	break;
            	
            case MOVE_DOWN:
            	sendControl(0, 1);
            	break;
            	
            case MOVE_LEFT:
            	sendControl(0, 2);
            	break;
            	
            case MOVE_RIGHT:
            	sendControl(0, 3);
            	break;
            	
            case MOVE_HOME:
            	sendControl(0, 11);
            	return;
            	
            case HORIZONTAL_SCAN:
            	// Each scan is a toggle. The first press sets the flag and sends 17 or 18; a press
            	// while the flag is set clears the flags and sends 19 or 20.
            	if(IsHorizontalScaning) {
                	ReSetMovingIndicators(false);
                	sendControl(0, 19);
                    return;
                } else {
                	IsHorizontalScaning = true;
                	sendControl(0, 17);
                    return;
                }
            	
            case VERTICAL_SCAN:
            	if(IsVeticalScaning) {
                	ReSetMovingIndicators(false);
                	sendControl(0, 20);
                    return;
                } else {
                	IsVeticalScaning = true;
                	sendControl(0, 18);
                    return;
                }
                      	
            default:
            	break;
        }

        asyncCommand(new Runnable() {
			@Override
			public void run() {
                sendControl(0, 10);
			}
         });
    }
    
    @Override
    public void onMoveTo(Point point, int imgWidth, int imgHeight) {
    	// Commands for each cell of a 3x3 grid over the image; the centre stops
    	Integer[][] dirs = { 
    			{ 13, 0, 15 }, 
    			{ 2, 10, 3 }, 
    			{ 14, 1, 16 } };
    	// Row and column are the tap's third of the image: a tap at (50,10) on a 300x200 image
    	// picks row 10*3/200 = 0 and column 50*3/300 = 0, so command 13. Indexes stay in 0..2 only
    	// while the point lies inside the image.
    	Integer control = dirs[(point.y * 3 / imgHeight)][(point.x * 3 / imgWidth)];
    	sendControl(control);

    	// A centre tap has already sent 10, so only the scan flags are cleared; any other cell
    	// queues 10 after its command.
    	if (control == 10) {
            ReSetMovingIndicators(false);
            
		} else {
	        asyncCommand(new Runnable() {
				@Override
				public void run() {
	                sendControl(0, 10);
				}
	         });
		}
    }

    @Override
    public void onPreset(int index) {
        // Preset 1 sends cmd 0 with type 2.
        sendControl(2, index - 1);
    }

    protected void sendControl(int type, int cmd) {
        // {6} refers to the last argument, type, though it appears first in the query string.
        callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/decoder_control.cgi?type={6}&user={2}&pwd={3}&cmd={4}&rnd={5}", 
                config.host, config.port, config.getEncUser(), config.getEncPassword(), cmd, UUID.randomUUID().toString(), type));
    }
    
}
