/*
 * Adds nothing to FosCam and inherits all of its camera behaviour unchanged.
 */
package com.cybevel.ipcamera.domain.impl;

public class Solwise1062 extends FosCam {

}
