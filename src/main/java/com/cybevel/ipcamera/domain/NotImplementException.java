/*
 * Checked exception that camera proxy methods throw when a vendor does not provide the requested
 * feature.
 */
package com.cybevel.ipcamera.domain;

public class NotImplementException extends Exception {

	private static final long serialVersionUID = -5566935871517056803L;

	public NotImplementException(){
		super();
	}
	public NotImplementException(String detailMsg) {
		super(detailMsg);
	}

}
