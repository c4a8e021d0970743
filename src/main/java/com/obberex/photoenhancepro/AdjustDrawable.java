package com.obberex.photoenhancepro;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Base Drawable class for conducting adjustments
 * 
 */
public class AdjustDrawable extends Drawable {

	
	/**
	 * -1 marks a drawable built with the empty constructor, which also leaves imageRect null.
	 */
	private int drawableWidth = -1;
	private int drawableHeight;
	
	private PImage pImage;
	
	private boolean showOriginal = false;
	
	private Rect imageRect;
	
	private int finalWidth;
		
	private int finalHeight;
	
	private Bitmap bmScaled;
	
	private Bitmap bmScaledAdjusted;
	
	private Bitmap bmResult;

	private IntBuffer srcBuffer;
			
	private IntBuffer resultBuffer;
	
	// Shared adjustment values, edited by the Adjust sliders.
	public static AdjustParameters parameters;
			
	/**
	 * Empty drawable with no image
	 */
	public AdjustDrawable() {
	}
	
	/**
	 * Constructor for adjust Drawable
	 * 
	 * @param left left edge of the drawable area
	 * @param top top edge of the drawable area
	 * @param right right edge of the drawable area
	 * @param bottom bottom edge of the drawable area
	 */
	public AdjustDrawable(Resources resources, int left, int top, int right, int bottom) {
		
		// What is this view capable of showing?
		this.pImage = PhotoEnhance.transientPimage;
		
		// A static object shared by all, reloaded from PImage.adjustments whenever the screen
		// opens, so it starts from the applied values as the sliders do.
		parameters = new AdjustParameters();
		parameters.brightness = PImage.adjustments.brightness;
		parameters.contrast = PImage.adjustments.contrast;
		parameters.saturation = PImage.adjustments.saturation;
		parameters.whiteBalance = PImage.adjustments.whiteBalance;
				
		// What size are we?
		drawableWidth = (right - left) + 1;
		// Right and bottom are inclusive, so 0..479 gives 480.
		drawableHeight = (bottom - top) + 1;
		int allowedWidth = drawableWidth;
		int allowedHeight = drawableHeight;
					
		// Constrain view allowed to 550x550
		if (allowedWidth > 550)
			allowedWidth = 550;
		if (allowedHeight > 550)
			allowedHeight = 550;
		
		// Get photo
		bmResult = pImage.getBmDisplay();	
		
		// We can only show original image at single scale, so determine aspect ratio for image resize.
		if (((allowedWidth * bmResult.getHeight()) / bmResult.getWidth()) > allowedHeight) {
			// Fitting to the width would overflow the allowed height, so fit to the height
			// instead. With 550x550 allowed and a 1000x500 photo, 550*500/1000 = 275 fits, giving
			// 550x275. Integer division truncates.
			finalHeight = allowedHeight;
			finalWidth = (finalHeight * bmResult.getWidth()) / bmResult.getHeight();
		}
		else {
			finalWidth = allowedWidth;
			finalHeight = (finalWidth * bmResult.getHeight()) / bmResult.getWidth();
		}
		
		// Rectangle where image will be drawn: centred and static.
		imageRect = new Rect(drawableWidth / 2 - (finalWidth / 2), 
				drawableHeight / 2 - (finalHeight / 2), 
				drawableWidth / 2 - (finalWidth / 2) + finalWidth - 1, 
				drawableHeight / 2 - (finalHeight / 2) + finalHeight - 1);
							
		// Create the two scaled bitmaps
		bmScaled = Bitmap.createScaledBitmap(bmResult, finalWidth, finalHeight, true);
		// This bitmap receives each adjusted frame, while bmScaled keeps the unadjusted pixels
		// shown during a touch.
		bmScaledAdjusted = 
			Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
		
		// Source and result pixel buffers handed to the adjustment routine.
		srcBuffer = ByteBuffer.allocateDirect(finalWidth * finalHeight * 4).asIntBuffer();
		// Both buffers hold 4 bytes per ARGB_8888 pixel, so 550x275 needs 605,000 bytes each.
		resultBuffer = ByteBuffer.allocateDirect(finalWidth * finalHeight * 4).asIntBuffer();

		// Source pixels are copied only once, here. Every later draw adjusts from this copy, so
		// bmScaled must not change afterwards.
		bmScaled.copyPixelsToBuffer(srcBuffer);				
	}
	
	public AdjustParameters result() {
		return parameters;
	}
		
	/**
	 * Colour filters are not supported.
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	/**
	 * Detects if user clicked on image
	 * @param showOrig true if user put their finger on the screen
	 * @param x x coordinate touched
	 * @param y y coordinate touched
	 * @return true if user touched within image bounds
	 */
	public boolean setShowOriginal(boolean showOrig, float x, float y) { 	
		// A press only counts inside the image rectangle, while a release always clears the flag.
		// Returns false when there is no image.
		boolean result = false;
			
		if (imageRect != null) {
			if (showOrig && imageRect.contains((int)x, (int)y)) {
				showOriginal = showOrig;
				result = true;
			}
			else if (!showOrig) {
				showOriginal = false;
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Draws either the original scaled image or the adjusted one
	 */
	@Override
	public void draw(Canvas canvas) {
		// While the original is shown, no adjustment is computed.
		if (showOriginal)  {
			canvas.drawBitmap(bmScaled, imageRect.left, imageRect.top, null);
		}
		else {
			// Quite costly to do this on every mouse input, unfortunately.
			pImage.adjust(srcBuffer, resultBuffer, bmScaledAdjusted, finalWidth, 
					finalHeight, parameters);
			canvas.drawBitmap(bmScaledAdjusted, imageRect.left, imageRect.top, null);
		}
	}

	/**
	 * Ordinarily, we should handle transparency here: we don't.
	 * Affects rendering system.
	 */
	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
		
	/**
	 * Alpha is not supported.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	/**
	 * Unused
	 */
	public static void reset() {
	}
	
	public void destroy() {
		// Only the bitmaps made here are recycled; bmResult came from pImage and is left alone.
		// The drawable must not be drawn after this.
		bmScaled.recycle();
		bmScaledAdjusted.recycle();
		srcBuffer = null;
		resultBuffer = null;
		System.gc();
	}

}
