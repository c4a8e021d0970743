/*
 * Declares three image routines whose work is done in a native library loaded when the class is
 * first initialized. The preview routines read and write pixels through IntBuffers, while the
 * full-resolution one works from a source path to a destination path, with short arrays carrying
 * the curves.
 */
package com.obberex.photoenhancepro;

import java.nio.IntBuffer;

public class NativeLib {
	static {
		// If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class
		// fails to initialize.
		System.loadLibrary("photoenhance_native");
	}
	
	/** native methods */

	public native void processImage(boolean doToning, boolean doBW, boolean doAdjust, int width, int height, short[] toneCurve, int stripLength, short[] bwCurve, IntBuffer bufferIn, IntBuffer bufferOut, boolean saturateShadows, short[] contrastCurve, int brightness, int contrast, int saturation, int whiteBalance);

	public native void adjustThumbImage(IntBuffer bufferIn, IntBuffer bufferOut, short[] contrastCurve, int width, int height, int brightness, int contrast, int saturation, int whiteBalance);

	public native void processImageFullRes(boolean doBW, String srcPath, String dstPath, short[] toneCurve, short[] bwCurve, int left, int top, int right, int bottom, int previewWidth, int previewHeight, int quality, boolean saturateShadows, short[] contrastCurve, int brightness, int contrast, int saturation, int whiteBalance);

}
