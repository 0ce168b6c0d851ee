/*
 * Adapts the FosCam proxy to a camera whose pan and tilt are driven by moveptz.xml, and reports no
 * log, infrared, reboot, alarm, LED, talk or preset support. Every command goes through
 * sendControl. Moves are started by one request and stopped by a later one scheduled through
 * asyncCommand. Scan actions toggle the inherited scan flags, and stopMoving sends a stop and
 * resets those flags.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;

import java.text.MessageFormat;
import java.util.UUID;

public class MIPS extends FosCam {
	
	@Override
	public boolean supportViewLog() {
			return false;
		}
		
		@Override
		public boolean supportInfraredSwitch() {
			return false;
		}
		
		@Override
		public boolean supportReboot() {
			return false;
		}
		
		@Override
		public boolean supportAlarmSwitch() {
			return false;
		}
		
		@Override
		public boolean supportLEDSwitch() {
			return false;
		}
		
		@Override
		public boolean supportTalk() {
			return false;
		}
		
	@Override
	public int getPresetNumber() {
		return 0;
	}

	@Override
	public void onPreset(int preset) throws NotImplementException {
		throw new NotImplementException();
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) {
	 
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
    // Home returns early, so no stop request is scheduled after it.
    case MOVE_HOME:
    	sendControl("home");
    	return;
    case HORIZONTAL_SCAN:
      // A repeated scan action sends its own stop command and clears the flags instead of starting
      // again.
      if (IsHorizontalScaning) {
    	stopMoving("stB");
    	return;
      } else {
    	IsHorizontalScaning = true;
    	sendControl("leftright");
    	return;
      }
    case VERTICAL_SCAN:
        if (IsVeticalScaning) {
        	stopMoving("stA");
        	return;
        } else {
        	IsVeticalScaning = true;
        	sendControl("updown");
        	return;
        }
    // Unhandled actions send nothing but still reach the scheduled stop below.
    default:
      
    }
    // moves are stopped again asynchronously
    asyncCommand(new Runnable() {
		public void run() {
			stopMoving("stop");
		}
		});
    return;
	}

	@Override
	public void onMoveTo(Point p, int width, int height) {
      String[][] actionMatrix = new String[][]{
				{
					"stop",
					"up",
					"stop"
				},
				  {
					"left",
					"stop",
					"right"
				},
				 {
					"stop",
					"down",
					"stop"
				}
				};
	    // Same grid lookup as LinkSys; corner and centre cells send stop, and the flags are
	    // cleared.
	    String command = actionMatrix[p.y * 3 / height][p.x * 3 / width];
	    sendControl(command);
	    if (command != "stop")
	    {
		  asyncCommand(new Runnable(){
			public void run() {
				stopMoving("stop");
			}
			});
	    } else {
	      ReSetMovingIndicators(false);
	    }
	}
	  
	  protected void sendControl(String command) {
		// Credentials from config's encoded getters go into the query string, and a random UUID
		// makes each URL unique.
		callProxyUrl(MessageFormat.format(
          "http://{0}:{1}/moveptz.xml?user={2}&pwd={3}&dir={4}&{5}",
          config.host, config.port,
		  this.config.getEncUser(),
		  this.config.getEncPassword(), command, UUID.randomUUID().toString()));
	  }
	  
	  protected void stopMoving (String command)
	  {
		sendControl(command);
	    ReSetMovingIndicators(false);
	  }
}
