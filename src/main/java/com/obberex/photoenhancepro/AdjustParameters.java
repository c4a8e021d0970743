/*
 * Holds four integer adjustment values, each 0 at neutral; construction and reset zero them all,
 * and atNeutral reports whether all four are 0.
 */
package com.obberex.photoenhancepro;

public class AdjustParameters {

	public int brightness;
	
	public int contrast;
	
	public int saturation;
	
	public int whiteBalance;
	
	AdjustParameters() {
		reset();
	}
	
	public void reset() {
		brightness = contrast = saturation = whiteBalance = 0;
	}
	
	public boolean atNeutral() {
		return brightness == 0 && contrast == 0 && saturation == 0 && whiteBalance == 0;
	}

	
}
