/*
 * Picks the AudioStream class for a camera from its audio stream type, one class per type.
 */
package com.cybevel.ipcamera.stream;

import com.cybevel.ipcamera.domain.ICameraProxy;

/**
 * creates audio stream based on the camera's audio stream type
 */
public class AudioStreamFactory {

    /**
     * The returned stream is not started; callers call start before read. A type with no case
     * leaves the result null, e.g. TrendNet302 maps to AudioStreamParser and AudioStreamCgi to
     * AudioCgiStream.
     */
    public static AudioStream create(ICameraProxy camera) {
        AudioStream stream = null;
        switch (camera.getAudioStreamType()) {
            case G726:
                stream = new G726AudioStream(camera);
                break;
            case RTSP:
                stream = new RtpAudioReceiver(camera);
                break;
            case ACAS:
                stream = new AcasAudioStream(camera);
                break;
            case Foscam:
                stream = new FoscamAudioTalk(camera);
                break;
            case EasyN:
                stream = new EasynAudioStream(camera);
                break;
            case AstakMole:
                stream = new AstakMoleAudioStream(camera);
                break;
            case YCam:
                stream = new YcamAudioStream(camera);
                break;
            case StandardRTSP:
                stream = new RtspAudioClient(camera);
                break;
            case WAVE:
                stream = new WaveAudioStream(camera);
                break;
            case Canon:
                stream = new CanonAudioStream(camera);
                break;
            case TpLinkVideoMp4:
                stream = new TpLinkAudioStream(camera);
                break;
            case TrendNet302:
                stream = new AudioStreamParser(camera);
                break;
            case AudioStreamCgi:
                stream = new AudioCgiStream(camera);
                break;
        }
        return stream;
    }

    /**
     * Each constant needs a matching case in create; otherwise create returns null for cameras of
     * that type.
     */
    public enum AudioStreamType {
        G726, RTSP, ACAS, Foscam, EasyN, AstakMole, YCam, StandardRTSP, WAVE, Canon, TpLinkVideoMp4, TrendNet302, AudioStreamCgi
    }

    public enum CameraVendor {
        Foscam, ACAS, Canon, Maygion
    }

}
