/*
 * Declares a single no-argument callback, onCardFlip, for implementers.
 */
package com.calbevo.lib.interfaces;

public interface CardFlipInterface {

	public void onCardFlip();
}
