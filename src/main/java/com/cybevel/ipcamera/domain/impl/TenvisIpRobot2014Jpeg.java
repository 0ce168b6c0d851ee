package com.cybevel.ipcamera.domain.impl;

/**
 * Same as TenvisIpRobot2014, except that it keeps the stream type and the H.264 support and URL
 * inherited from FosCam9820.
 */
public class TenvisIpRobot2014Jpeg extends FosCam9820 {

	public TenvisIpRobot2014Jpeg() {
		super();

	}

	@Override
	protected boolean authMustAtTheEnd() {
		return true;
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
