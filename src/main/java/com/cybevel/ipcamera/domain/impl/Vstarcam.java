/*
 * Reuses every FosCam behaviour and changes only the product description.
 */
package com.cybevel.ipcamera.domain.impl;

public class Vstarcam extends FosCam {

	@Override
	public String getCameraProductDesc() {
		return "Vstarcam";
	}
}
