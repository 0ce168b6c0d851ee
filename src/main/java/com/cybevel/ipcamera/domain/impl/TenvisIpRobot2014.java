package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;

/**
 * FosCam9820 variant that reports the Foscam9820 stream type, turns H.264 off, and hands Basic
 * credentials to the HTTP client's auth state (authMustAtTheEnd) instead of setting the header.
 */
public class TenvisIpRobot2014 extends FosCam9820 {

	public TenvisIpRobot2014() {
		super();

	}


	@Override
	public StreamType getCameraStreamType() {
		return StreamType.Foscam9820;
	}

	@Override
	protected boolean authMustAtTheEnd() {
		return true;
	}

	@Override
	public String getH264StreamUrl() {
        // The livestream path segment is fixed at "11". The selected size is not used.
		return MessageFormat.format("http://{0}:{1}/livestream/11?action=play&media=video", this.getHost(), this.getPort());
	}

	@Override
	public boolean supportH264() {
		return false;
	}

	@Override
	public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.tenvis";
    }

	@Override
	public String getCameraProductDesc() {
        return "Tenvis";
    }
}
