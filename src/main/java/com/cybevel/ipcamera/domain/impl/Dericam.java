/*
 * Adds nothing to AstakMole, so these cameras are driven exactly as AstakMole ones.
 */
package com.cybevel.ipcamera.domain.impl;

public class Dericam extends AstakMole {
}
