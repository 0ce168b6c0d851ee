/*
 * Serves a Y-Cam camera: MJPEG from stream.jpg, stills from form/getStillImage, audio from
 * stream.av, and a microphone volume dialog. The dialog writes the volume with form/setAudio, and
 * the bitRate field carries the camera's bit rate into that write, so once read it is sent back as
 * the camera reported it.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.SeekBar;

import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.http.ResponseCallback;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.AudioStreamFactory.AudioStreamType;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;
import java.util.UUID;

public class YCam extends BaseCameraProxy {
	/**
	 * Starts at 32 and is overwritten by the BITRATE value that adjustMicVolume reads from
	 * form/getAudio.
	 */
	int bitRate = 32;

	@Override
    public StreamType getCameraStreamType() {
        return StreamType.MJPEG;
    }

    @Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/form/getStillImage", config.host, config.port);
    }
    
    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/stream.jpg?{2}", config.host, config.port,
                                    UUID.randomUUID().toString());
    }
    
	@Override
	public boolean supportAudio() {
		return true;
	}

	@Override
	public AudioStreamType getAudioStreamType() {
		return AudioStreamType.YCam;
	}

	@Override
	public String getAudioUrl() {
		return MessageFormat.format("http://{0}:{1}/stream.av",	config.host, config.port); 
	}

	@Override
	public boolean supportMicVolume() {
		return true;
	}

	@Override
	public void adjustMicVolume(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		final SeekBar seek = new SeekBar(context);
		// Progress runs from 0 to 14 and is sent as VOLUME without scaling.
		seek.setMax(14);
		seek.setKeyProgressIncrement(1);
        dialog.setView(seek);
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.setTitle(R.string.mnu_opt_adj_mic_volume);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// If OK is pressed before the getAudio reply arrives, the seek bar holds 0 unless
				// the user moved it and bitRate keeps its last value, so those are what get sent.
				int volume = seek.getProgress();
	            callProxyUrl(MessageFormat.format("http://{0}:{1}/form/setAudio?ENABLE=1&VOLUME={2}&BITRATE={3}", config.host, config.port, volume, bitRate));
	            dialogInterface.dismiss();
			}
		});
		AlertDialog alert = dialog.create();
		alert.show();
		
		// Read the current volume and bit rate from the camera's audio settings
		String url = MessageFormat.format("http://{0}:{1}/form/getAudio", config.host, config.port);
		client.get(url, new ResponseCallback() {
			@Override
			public void onSuccess(String result) {
				DebugLog.log("ycam mic volume | " + result);
				// Each value is the text after its key up to the next newline: a reply with
				// VOLUME=9 and BITRATE=64 on their own lines gives progress 9 and bitRate 64. A
				// key with no newline after it, or a value that is not an integer, is skipped.
				int start = result.indexOf("VOLUME=");
				if (start >= 0) {
					start += 7;
					int end = result.indexOf("\n", start);
					if (end > start) {
						String sub = result.substring(start, end);
						DebugLog.log("ycam volume | " + sub);
						try {
							seek.setProgress(Integer.parseInt(sub));
						} catch (Exception e) {
						}
					}
				}
				
				start = result.indexOf("BITRATE=");
				if (start >= 0) {
					start += 8;
					int end = result.indexOf("\n", start);
					if (end > start) {
						String sub = result.substring(start, end);
						try {
							bitRate = Integer.parseInt(sub);
						} catch (Exception e) {
						}
					}
				}
			}
		});
	}

	@Override
	public String getCameraProductDesc() {
		return "Y-Cam";
	}

	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.ycam";
	}

}
