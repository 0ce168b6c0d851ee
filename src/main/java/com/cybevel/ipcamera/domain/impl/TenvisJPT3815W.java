/*
 * Adds nothing of its own; all behaviour comes from the parent class.
 */
package com.cybevel.ipcamera.domain.impl;

public class TenvisJPT3815W extends FosCam8918 {
}
