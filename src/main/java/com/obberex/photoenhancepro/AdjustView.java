package com.obberex.photoenhancepro;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hosts an AdjustDrawable that is created lazily on the first onDraw, using the bounds from the
 * last layout, as CropView does.
 */
public class AdjustView extends View {
	private AdjustDrawable mDrawable;
	private int left, top, right, bottom;

	public AdjustView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}

	/**
	 * A finger down on the photo shows it unadjusted until the finger is lifted.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if(mDrawable != null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)) {
			mDrawable.setShowOriginal(action == MotionEvent.ACTION_DOWN, event.getX(), event.getY());
			invalidate();
		}
		return true;
	}

	/**
	 * Only valid after the first draw has created mDrawable.
	 */
	public AdjustParameters result() {
		return mDrawable.result();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(mDrawable == null) mDrawable = new AdjustDrawable(getResources(), left, top, right, bottom);
		mDrawable.draw(canvas);
	}

	public void destroy() {
		if(mDrawable != null) mDrawable.destroy();
	}
}
