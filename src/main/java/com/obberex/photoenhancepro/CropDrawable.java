/*
 * Shows a photo scaled to fit a view with a movable crop box over it, and turns touches into
 * changes to that box, which is held in source-bitmap pixels. The constructor fits the display
 * bitmap into the view and makes a scaled copy. draw lays down the faded image, the full-strength
 * crop area, its border, an optional thirds grid and two corner handles, and records the handle
 * and box rectangles in view coordinates. setTracking hit-tests those recorded rectangles to
 * choose between dragging the top-left corner, the bottom-right corner or the whole box, so it
 * needs at least one draw first. Moves then change the box through setLeft, setRight or
 * offsetCrop, and cropResult hands out a copy.
 */
package com.obberex.photoenhancepro;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

public class CropDrawable extends Drawable{
	
	/**
	 * Static, so the box outlives this drawable: a new CropDrawable picks up the last box, and
	 * only resetCrop clears it, after which the next draw rebuilds the default box.
	 */
	private static Rect cropRect = null;
	private int drawableWidth = -1;
	private Rect imageRect;
	private Bitmap bmResult;
	private Rect displayCropRect;
	private RectF leftCP, rightCP;
	/**
	 * Fraction inset from each side for the default box: on a 1000-pixel-wide bitmap wsub is 999,
	 * giving left 149 and right 849.
	 */
	private final float cropStartProp = 0.15f;
	private Paint paint = new Paint();
	private Bitmap bmTouch;
	private ColorMatrix colorMatrix = new ColorMatrix();
	/**
	 * Drag mode, set by setTracking on touch down and put back to TRACKING_NONE by clearTracking;
	 * a whole-box drag is only chosen while the mode is TRACKING_NONE.
	 */
	private final int TRACKING_NONE = -1;
	private final int TRACKING_LEFT = 0;
	private final int TRACKING_RIGHT = 1;
	private final int TRACKING_CROP = 2;
	private int currentlyTracking = TRACKING_NONE;
	/**
	 * View coordinates of the last point already turned into box movement during a TRACKING_CROP
	 * drag.
	 */
	private float dragStartX, dragStartY;
	private int drawableHeight;
	private PImage pImage;
	private boolean showGrid;
	private Bitmap bmScaled;

	
	public CropDrawable(PImage pi, boolean grid, Resources res, int left, int top, int right, int bottom)
	{
		showGrid = grid;
		bmTouch = BitmapFactory.decodeResource(res, R.drawable.crop_touch);
		// Only the differences of the bounds are kept, so the drawable's own space starts at 0,0
		// whatever the view's offsets.
		drawableWidth = (right - left) + 1;
		drawableHeight = (bottom - top) + 1;
		bmResult = pi.getBmDisplay();
		pImage = pi;
		int finalWidth, finalHeight;
		// Fits the bitmap inside the view keeping its ratio: if scaling to the full view width
		// would make it too tall, the height is fixed instead. A 1000x500 bitmap in an 801x801
		// view gives 500*801/1000 = 400, not above 801, so it becomes 801 wide and 400 tall.
		if(bmResult.getHeight() * drawableWidth / bmResult.getWidth() > drawableHeight)
		{
			finalHeight = drawableHeight;
			finalWidth = (bmResult.getWidth() * drawableHeight) / bmResult.getHeight();
		} else {
			finalWidth = drawableWidth;
			finalHeight = (bmResult.getHeight() * drawableWidth) / bmResult.getWidth();
		}

		// Centres the fitted image with inclusive right and bottom edges; for the 801x400 case top
		// is 400 - 200 = 200 and bottom is 599.
		imageRect = new Rect((drawableWidth / 2) - (finalWidth / 2), (drawableHeight / 2) - (finalHeight / 2),
				(drawableWidth / 2) - (finalWidth / 2) + finalWidth - 1, 
				(drawableHeight / 2) - (finalHeight / 2) + finalHeight - 1);
		if(bmScaled != null) {bmScaled.recycle();System.gc();}
		bmScaled = Bitmap.createScaledBitmap(bmResult, finalWidth, finalHeight, true);
	}
	
	public static void resetCrop() {
		cropRect = null;
	}

	/**
	 * Copies the shared box and pulls right and bottom back to the last pixel index, since
	 * checkCrop and offsetCrop let them equal the bitmap width or height. Needs the box that the
	 * first draw creates.
	 */
	public Rect cropResult() {
		Rect result = new Rect(cropRect);
		if(result.right >= bmResult.getWidth()) result.right = bmResult.getWidth() - 1;
		if(result.bottom >= bmResult.getHeight()) result.bottom = bmResult.getHeight() - 1;
		return result;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// On the first draw with no shared box, builds the default inset box and fits it to the
		// image's crop ratio around its centre.
		if(cropRect == null) {
			int wsub = bmResult.getWidth() - 1;
			int hsub = bmResult.getHeight() - 1;
			cropRect = new Rect((int)(wsub * cropStartProp), (int)(hsub * cropStartProp),
					(int)(wsub - (wsub * cropStartProp)),
					(int)(hsub - (hsub * cropStartProp)));
			setCropAspect(true, false);		
		}

		// Scales alpha to 0.3, so the whole image is laid down faded and the crop area drawn over
		// it later stands out at full strength.
		colorMatrix.set(new float[]
				{1, 0, 0, 0, 0,
				0, 1, 0, 0, 0,
				0, 0, 1, 0, 0,
				0, 0, 0, 0.3f, 0});
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

		canvas.drawBitmap(bmScaled, imageRect.left, imageRect.top, paint);
		// Maps the box from source pixels to the scaled copy by the ratio of displayed to source
		// size: left 149 of 1000 at a displayed width of 800 becomes 800*149/1000 = 119.
		Rect srcCropRect = new Rect(
				(imageRect.width() * cropRect.left) / bmResult.getWidth(),
				(imageRect.height() * cropRect.top) / bmResult.getHeight(),
				(imageRect.width() * cropRect.right) / bmResult.getWidth(),
				(imageRect.height() * cropRect.bottom) / bmResult.getHeight()
				);
		// Moved into view coordinates; setTracking later hit-tests this rectangle to start a
		// whole-box drag.
		displayCropRect = new Rect(srcCropRect);
		displayCropRect.offset(imageRect.left, imageRect.top);
		// Handle hit areas are centred on the top-left and bottom-right corners and sized to the
		// handle bitmap.
		leftCP = new RectF(displayCropRect.left - (bmTouch.getWidth() / 2), displayCropRect.top - (bmTouch.getHeight() / 2),
				displayCropRect.left - (bmTouch.getWidth() / 2) + bmTouch.getWidth() - 1, 
				displayCropRect.top - (bmTouch.getHeight() / 2) + bmTouch.getHeight() - 1);
		rightCP = new RectF(displayCropRect.right - (bmTouch.getWidth() / 2), displayCropRect.bottom - (bmTouch.getHeight() / 2),
				displayCropRect.right - (bmTouch.getWidth() / 2) + bmTouch.getWidth() - 1, 
				displayCropRect.bottom - (bmTouch.getHeight() / 2) + bmTouch.getHeight() - 1);
		// Drops the fading filter so the crop area is redrawn from the scaled copy at full
		// opacity.
		paint.reset();
		canvas.drawBitmap(bmScaled, srcCropRect, displayCropRect, paint);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		// Grows the rectangle by one pixel each way so the red border sits just outside the
		// full-strength area; it stays grown until the next draw, including for setTracking's hit
		// test.
		displayCropRect.left--;
		displayCropRect.right++;
		displayCropRect.top--;
		displayCropRect.bottom++;
		canvas.drawRect(displayCropRect, paint);
		// Lines at one and two thirds of the box, drawn first 2 pixels wide in black at 0.2 alpha
		// and then 1 pixel wide in white at 0.4 alpha at the same positions.
		if(showGrid) {
			paint.setColor(Color.BLACK);
			colorMatrix.set(new float[]
					{1, 0, 0, 0, 0,
					0, 1, 0, 0, 0,
					0, 0, 1, 0, 0,
					0, 0, 0, 0.2f, 0});
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			paint.setStrokeWidth(2);	
			for (int i = 1; i < 3; i++) {
				canvas.drawLine(displayCropRect.left + 1, displayCropRect.top + ((displayCropRect.height() * i)) / 3 - 1,
						displayCropRect.right - 1, displayCropRect.top + ((displayCropRect.height() * i)) / 3 - 1,
						paint);
				canvas.drawLine(displayCropRect.left + ((displayCropRect.width() * i)) / 3 - 1, displayCropRect.top + 1,
						displayCropRect.left + ((displayCropRect.width() * i)) / 3 - 1, displayCropRect.bottom - 1,
						paint);
			}
			paint.reset();
			paint.setColor(Color.WHITE);
			colorMatrix.set(new float[]
					{1, 0, 0, 0, 0,
					0, 1, 0, 0, 0,
					0, 0, 1, 0, 0,
					0, 0, 0, 0.4f, 0});
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			paint.setStrokeWidth(1);
			for (int i = 1; i < 3; i++) {
				canvas.drawLine(displayCropRect.left + 1, displayCropRect.top + ((displayCropRect.height() * i)) / 3 - 1,
						displayCropRect.right - 1, displayCropRect.top + ((displayCropRect.height() * i)) / 3 - 1,
						paint);
				canvas.drawLine(displayCropRect.left + ((displayCropRect.width() * i)) / 3 - 1, displayCropRect.top + 1,
						displayCropRect.left + ((displayCropRect.width() * i)) / 3 - 1, displayCropRect.bottom - 1,
						paint);
			}
		}

		paint.reset();
		// Handles are drawn last, at 0.85 alpha, so they lie over the border and grid.
		colorMatrix.set(new float[]
				{1, 0, 0, 0, 0,
				0, 1, 0, 0, 0,
				0, 0, 1, 0, 0,
				0, 0, 0, 0.85f, 0});
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

		canvas.drawBitmap(bmTouch, leftCP.left, leftCP.top, paint);
		canvas.drawBitmap(bmTouch, rightCP.left, rightCP.top, paint);
	}
	
	@Override
	public void setAlpha(int alpha){
		
	}
	
	/**
	 * Only acts when the image has a ratio (getCropX() > -1), and needs cropRect to exist. It
	 * always shrinks the side that is too long. centre keeps the midpoint; otherwise changeRight
	 * keeps top/left fixed and false keeps bottom/right fixed. For a 3:2 ratio on a 0,0,600,600
	 * rect, 1.5 > 1 gives newHeight 400, and centring on y 300 gives top 100, bottom 499. A new
	 * side is at least 1, so a crop dragged to zero size stays empty rather than turning inside out.
	 */
	public void setCropAspect(boolean centre, boolean changeRight){
		if(pImage.getCropX() > -1) {
			float startRatio = (float)pImage.getCropX() / (float)pImage.getCropY();
			float rRatio = (float)cropRect.width() / (float)cropRect.height();
			if(startRatio > rRatio) {
				int newHeight = Math.max(1, (cropRect.width() * pImage.getCropY()) / pImage.getCropX());
				if(centre) {
					int midY = (cropRect.bottom + cropRect.top) / 2;
					cropRect.top = midY - newHeight / 2;
					cropRect.bottom = cropRect.top + newHeight - 1;
				} else {
					if(changeRight) {
						cropRect.bottom = cropRect.top + newHeight - 1;
					} else {
						cropRect.top = cropRect.bottom - newHeight + 1;
					}
				}
			} else {
				int newWidth = Math.max(1, (cropRect.height() * pImage.getCropX()) / pImage.getCropY());
				if(centre) {
					int midX = (cropRect.right + cropRect.left) / 2;
					cropRect.left = midX - newWidth / 2;
					cropRect.right = cropRect.left + newWidth - 1;
				} else {
					if(changeRight) {
						cropRect.right = cropRect.left + newWidth - 1;
					} else {
						cropRect.left = cropRect.right - newWidth + 1;
					}
				}
			}
		}
	}
	
	/**
	 * Moves only a corner handle; a whole-box drag is handled just by processMove.
	 */
	public void processScroll(MotionEvent e1, MotionEvent e2) {
		if(currentlyTracking == TRACKING_LEFT) setLeft(e2.getX(), e2.getY());
		else if(currentlyTracking == TRACKING_RIGHT) setRight(e2.getX(), e2.getY());
	}

	public void processMove(MotionEvent event) {
		if(currentlyTracking == TRACKING_LEFT) setLeft(event.getX(), event.getY());
		else if(currentlyTracking == TRACKING_RIGHT) setRight(event.getX(), event.getY());
		else if(currentlyTracking == TRACKING_CROP) {
			// Converts the view-pixel delta to bitmap pixels by the display scale. The start point
			// moves on by the whole bitmap pixels that offsetCrop applies, so the fraction dropped
			// by its int cast is carried into the next move.
			float dx = ((event.getX() - dragStartX) * bmResult.getWidth()) / imageRect.width();
			float dy = ((event.getY() - dragStartY) * bmResult.getHeight()) / imageRect.height();
			offsetCrop(dx, dy);
			dragStartX += (int)dx * (float)imageRect.width() / bmResult.getWidth();
			dragStartY += (int)dy * (float)imageRect.height() / bmResult.getHeight();
		}
	}

	/**
	 * Shifts the box by whole bitmap pixels, then slides it back inside without changing its size.
	 * With a width of 1000, a right edge at 1010 moves the box left by 10; the right edge may end
	 * equal to the width, which cropResult trims.
	 */
	private void offsetCrop(float dx, float dy)
	{
		cropRect.offset((int)dx, (int)dy);
		if(cropRect.left < 0) {
			cropRect.offset(-cropRect.left, 0);
		}
		if(cropRect.top < 0) {
			cropRect.offset(0, -cropRect.top);
		}
		if(cropRect.right > bmResult.getWidth()) {
			cropRect.offset(-(cropRect.right - bmResult.getWidth()), 0);
		}
		if(cropRect.bottom > bmResult.getHeight()) {
			cropRect.offset(0,  -(cropRect.bottom - bmResult.getHeight()));
		}
	}
	
	/**
	 * Turns a view point into source pixels by removing the image offset and scaling: 200 view
	 * pixels past imageRect.left on an 800-wide display of a 1000-wide bitmap gives left 250. The
	 * corner is then clamped to the bitmap, kept from passing the bottom-right corner, and the
	 * ratio restored with the bottom-right held.
	 */
	private void setLeft(float x, float y) {
		cropRect.left = (int)(((x - imageRect.left) * bmResult.getWidth()) / imageRect.width());
		cropRect.top = (int)(((y - imageRect.top) * bmResult.getHeight()) / imageRect.height());
		checkCrop(cropRect);
		if(cropRect.left > cropRect.right) cropRect.left = cropRect.right;
		if(cropRect.top > cropRect.bottom) cropRect.top = cropRect.bottom;
		setCropAspect(false, false);
	}

	/**
	 * Same mapping for the bottom-right corner, which is stopped at the top-left corner and
	 * ratio-fixed with the top-left held.
	 */
	private void setRight(float x, float y) {
		cropRect.right = (int)(((x - imageRect.left) * bmResult.getWidth()) / imageRect.width());
		cropRect.bottom = (int)(((y - imageRect.top) * bmResult.getHeight()) / imageRect.height());
		checkCrop(cropRect);
		if(cropRect.right < cropRect.left) cropRect.right = cropRect.left;
		if(cropRect.bottom < cropRect.top) cropRect.bottom = cropRect.top;
		setCropAspect(false, true);
	}

	/**
	 * Clamps to 0..width and 0..height, the width and height themselves included.
	 */
	private void checkCrop(Rect r) {
		if(r.left < 0) r.left = 0;
		if(r.top < 0) r.top = 0;
		if(r.right > bmResult.getWidth()) r.right = bmResult.getWidth();
		if (r.bottom > bmResult.getHeight()) r.bottom = bmResult.getHeight();
	}
	
	/**
	 * Returns at once until the first draw has built the handle areas. When a touch falls in both
	 * handles, as on a small box, a touch right of the image centre takes the top-left handle and
	 * otherwise the bottom-right one. A touch inside the box but on neither handle starts a box
	 * drag and records its start point.
	 */
	public void setTracking(float x, float y) {
		if(leftCP == null) return;
		if(x > imageRect.centerX()) {
			if(leftCP.contains(x, y)) currentlyTracking = TRACKING_LEFT;
			else if(rightCP.contains(x, y)) currentlyTracking = TRACKING_RIGHT;
		} else {
			if(rightCP.contains(x, y)) currentlyTracking = TRACKING_RIGHT;
			else if(leftCP.contains(x, y)) currentlyTracking = TRACKING_LEFT;
		}
		if(currentlyTracking == TRACKING_NONE) {
			if(displayCropRect.contains((int)x, (int)y)) {
				currentlyTracking = TRACKING_CROP;
				dragStartX = x;
				dragStartY = y;
			}
		}
	}

	/**
	 * Recycles the handle bitmap and the scaled copy, so the drawable must not draw after this;
	 * the display bitmap from PImage is left alone.
	 */
	public void destroy() {
		bmTouch.recycle();
		bmScaled.recycle();
	}
	
	public void clearTracking() {
		currentlyTracking = TRACKING_NONE;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
