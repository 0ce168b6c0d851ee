/*
 * Reuses FosCam's behaviour unchanged and adds no overrides of its own.
 */
package com.cybevel.ipcamera.domain.impl;

public class Apexis extends FosCam {
}
