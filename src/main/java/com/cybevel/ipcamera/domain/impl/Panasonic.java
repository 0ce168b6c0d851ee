/*
 * Builds HTTP URLs for a Panasonic-style camera's nph endpoints: an MJPEG stream, a JPEG snapshot,
 * G726 audio, and commands for pan, tilt, zoom, presets and restart. Host and port come from the
 * inherited config. Commands go out through the inherited callProxyUrl, which takes a full URL, or
 * postAction, which takes a URL and a form-style body. Saving and deleting presets shows a
 * single-choice dialog of eight fixed slots and sends the chosen index one-based. Click-to-move
 * first scales the point down to a frame at most 160 wide or 120 tall.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;

import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class Panasonic extends BaseCameraProxy {

	public String getCameraProductDesc() { return "Panasonic"; }
	public String getCameraProductToken() { return "com.cybevel.ipcamera.product.panasonic"; }

	public boolean supportDeletePreset() { return true; }

	public boolean supportReboot() { return true; }

	public boolean supportSetPreset() { return true; }

	public boolean supportAudio() { return true; }

	public String getStreamUrl(){
		// Resolution and Quality come from the inherited size and quality strings. The rnd
		// parameter carries a fresh random UUID, so every generated URL is different.
		return MessageFormat.format("http://{0}:{1}/nphMotionJpeg?Resolution={2}&Quality={3}&rnd={4}", config.host, config.port,
				getCameraSizeStr(), getCameraQualityStr(), UUID.randomUUID().toString());
	}

	public String getSnapshotUrl() {
		// Takes the same parameters as the stream URL but targets the single-image SnapshotJPEG
		// endpoint, again with a new UUID on each call.
		return MessageFormat.format("http://{0}:{1}/SnapshotJPEG?Resolution={2}&Quality={3}&rnd={4}", config.host, config.port,
				getCameraSizeStr(), getCameraQualityStr(), UUID.randomUUID().toString());
	}

	/**
	 * Audio is reported as G726 for the Mixed-mode nphAudio URL that getAudioUrl builds.
	 */
	public AudioStreamFactory.AudioStreamType getAudioStreamType(){ return AudioStreamFactory.AudioStreamType.G726; }

	@Override
	public String getAudioUrl(){
		return MessageFormat.format("http://{0}:{1}/nphAudio?Mode=Mixed", config.host, config.port);
	}

	public StreamFactory.StreamType getCameraStreamType(){ return StreamFactory.StreamType.MJPEG; }

	public String LargeResolution() { return "640x480"; };
	public String MediumResolution() { return "320x240"; };
	public String SmallResolution() { return "160x120"; };

	public String ClarityQuality() { return "Clarity"; };
	public String StandardQuality() { return "Standard"; };
	public String MotionQuality() { return "Motion"; };

	/**
	 * Eight slots, matching the eight fixed names that setPreset and deletePreset offer.
	 */
	public int getPresetNumber() { return 8; };

	public void onPreset(int presetNumber) {
		// presetNumber is put into Data unchanged, so it must already use the camera's numbering.
		// No range check against getPresetNumber is made here.
		callProxyUrl(MessageFormat.format("http://{0}:{1}/nphControlCamera?Direction=Preset&Data={2}&PresetOperation=Move&Type=Preset&rnd={3}",
				config.host, config.port, presetNumber, UUID.randomUUID().toString()));
	}

	public void reboot() { callProxyUrl(MessageFormat.format("http://{0}:{1}/nphRestart?PAGE=Restart&Restart=OK", config.host, config.port)); }

	public void setPreset(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The tapped index which is zero-based, so row n+1 is sent as that slot number with the
		// matching name. For example, tapping the third row posts Data=3&PresetName=Preset3.
		final String[] items = new String[] {"Preset1","Preset2","Preset3","Preset4","Preset5","Preset6","Preset7","Preset8"};
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				postAction(MessageFormat.format("http://{0}:{1}/nphPresetName", config.host, config.port),
						MessageFormat.format("Data={0}&PresetName={1}", (which+1), items[which]));
				// Dismissing right after the post closes the dialog on the first tap; the negative
				// button only closes it.
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(R.string.mnu_opt_save_preset);
		builder.show();
	}


	public void deletePreset(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final String[] items = new String[] {"Preset1","Preset2","Preset3","Preset4","Preset5","Preset6","Preset7","Preset8"};
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				postAction(MessageFormat.format("http://{0}:{1}/nphPresetName", config.host, config.port),
						MessageFormat.format("Data={0}&PreDel=Delete", (which+1)));
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(R.string.mnu_opt_del_preset);
		builder.show();
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
		// Each listed action sends one nphControlCamera request whose Direction names the move,
		// with a new random rnd value every time.
		switch (action){
			case MOVE_LEFT:
				callProxyUrl(
						MessageFormat.format("http://{0}:{1}/nphControlCamera?Direction=PanLeft&rnd={2}", config.host, config.port,
								UUID.randomUUID().toString()));
				break;
			case MOVE_RIGHT:
				callProxyUrl(
						MessageFormat.format("http://{0}:{1}/nphControlCamera?Direction=PanRight&rnd={2}", config.host, config.port,
								UUID.randomUUID().toString()));
				break;
			case MOVE_UP:
				callProxyUrl(
						MessageFormat.format("http://{0}:{1}/nphControlCamera?Direction=TiltUp&rnd={2}", config.host, config.port,
								UUID.randomUUID().toString()));
				break;
			case MOVE_DOWN:
				callProxyUrl(
						MessageFormat.format("http://{0}:{1}/nphControlCamera?Direction=TiltDown&rnd={2}", config.host, config.port,
								UUID.randomUUID().toString()));
				break;
			case MOVE_HOME:
				callProxyUrl(
						MessageFormat.format("http://{0}:{1}/nphControlCamera?Direction=HomePosition&rnd={2}", config.host, config.port,
								UUID.randomUUID().toString()));
				break;
			case ZOOM_IN:
				callProxyUrl(
						MessageFormat.format("http://{0}:{1}/nphControlCamera?Direction=ZoomTele&rnd={2}", config.host, config.port,
								UUID.randomUUID().toString()));
				break;
			case ZOOM_OUT:
				callProxyUrl(
						MessageFormat.format("http://{0}:{1}/nphControlCamera?Direction=ZoomWide&rnd={2}", config.host, config.port,
								UUID.randomUUID().toString()));
				break;
			case HORIZONTAL_SCAN:
				callProxyUrl(
						MessageFormat.format("http://{0}:{1}/nphControlCamera?Direction=PanScan&rnd={2}", config.host, config.port,
								UUID.randomUUID().toString()));
				break;
			case VERTICAL_SCAN:
				callProxyUrl(
						MessageFormat.format("http://{0}:{1}/nphControlCamera?Direction=TiltScan&rnd={2}", config.host, config.port,
								UUID.randomUUID().toString()));
				break;
			default:
				// Actions not listed here go to BaseCameraProxy, whose declared signature allows a
				// NotImplementException.
				super.onCameraAction(action);
				break;
		}
	};

	/**
	 * Sends the frame size and the click point together, after shrinking both by the same ratio,
	 * so the point keeps its relative position in the frame.
	 */
	@Override public void onMoveTo(Point point, int frameWidth, int frameHeight) {
		// scale the click position down to a 160*120 frame
		double realX = point.x;
		double realY = point.y;
		double frameWidthDouble = frameWidth;
		double frameHeightDouble = frameHeight;
		// Only one limit is applied, and width is checked first. A 640x480 frame clicked at
		// (320,240) uses ratio 4 and becomes 160x120 with point (80,60). A 200x400 frame becomes
		// 160x320.
		if(frameWidthDouble > 160){
			double ratio = frameWidth / 160.0;
			frameWidthDouble = 160;
			frameHeightDouble = frameHeight/ratio;
			realX = realX/ratio;
			realY = realY/ratio;
		} else if(frameHeightDouble > 120){
			double ratio = frameHeight / 120.0;
			frameHeightDouble = 120;
			frameWidthDouble = frameWidth/ratio;
			realX = realX/ratio;
			realY = realY/ratio;
		}
		// The scaled sizes and point are truncated to ints, so fractional pixels are dropped
		// before sending.
		callProxyUrl(
				MessageFormat.format("http://{0}:{1}/nphControlCamera?Direction=Direct&Width={2}&Height={3}&NewPosition.x={4}&NewPosition.y={5}&Language=0&rnd={6}",
						config.host, config.port, (int)frameWidthDouble, (int)frameHeightDouble,
						(int)realX, (int)realY, UUID.randomUUID().toString()));
	}
}
