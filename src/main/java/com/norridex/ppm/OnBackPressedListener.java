package com.norridex.ppm;

/**
 * Listener is used to define the switched category is on top and back press
 * should return to previous category
 * 
 */
public interface OnBackPressedListener {
	// return TRUE if the event has been processed, otherwise FALSE.
	boolean onBackPressedEvent();
}
