package com.obberex.photoenhancepro;

import java.nio.IntBuffer;

/**
 * JNI bindings. Each Java signature must match the native side exactly, including parameter order,
 * which differs between these methods.
 */
public class NativeLib {
	static {
		// Runs once at class initialisation and throws UnsatisfiedLinkError if the library cannot
		// be found.
		System.loadLibrary("photoenhance_native");
	}
	
	/** native methods */

	public native void processImage(boolean grayscale, boolean saturateShadows, boolean subtleToning, int jpegQuality, int flipped, short[] curveRed, int width, short[] curveGreen, IntBuffer bufferIn, IntBuffer bufferOut, boolean crop, short[] curveBlue, int l, int t, int r, int b);

	public native void adjustThumbImage(IntBuffer bufferIn, IntBuffer bufferOut, short[] curve, int width, int height, int flipped, int subtlety, int saturateShadows, int grayscale);

	public native void processImageFullRes(boolean grayscale, String srcPath, String dstPath, short[] curveRed, short[] curveGreen, int pitchOffset, int jpegCompression, int width, int height, int flipped, int subtlety, int saturateShadows, boolean crop, short[] curveBlue, int l, int t, int r, int b);

}
