/*
 * Hosts a CropDrawable and feeds it touch input. Layout records the view bounds and installs the
 * touch listener; the drawable is built on the first onDraw from those bounds and the image given
 * by setImage, so setImage has to come before the first draw. Touch down picks what to drag, move
 * updates the box and redraws, and up ends the drag, while the other public methods pass through
 * to the drawable.
 */
package com.obberex.photoenhancepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropView extends View {
	private CropDrawable mDrawable;
	private int left, top, right, bottom;
	private PImage pImage;
	private boolean showGrid;

	public CropView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		showGrid = Preferences.getCropGrid(context);
	}
	
	public CropView(Context context)
	{
		super(context);
		showGrid = Preferences.getCropGrid(context);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Runs on every layout, storing the bounds and installing a fresh listener; a drawable
		// already built keeps the size it was made with.
		init(left, top, right, bottom);
	}
	
	private void init(int l, int t, int r, int b) {
		this.left = l;
		this.right = r;
		this.top = t;
		this.bottom = b;

		OnTouchListener listener = new OnTouchListener(){
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        int action = event.getAction();
		        if(action == MotionEvent.ACTION_DOWN){
		        	mDrawable.setTracking(event.getX(), event.getY());
		        } else if(action == MotionEvent.ACTION_UP){
		        	mDrawable.clearTracking();
		        } else if(action == MotionEvent.ACTION_MOVE) {
		        	mDrawable.processMove(event);
		        	invalidate();
		        }
		        
		        // Returning true for every action keeps the following move and up events coming to
		        // this listener.
		        return true;
		    }
		};
		
		this.setOnTouchListener(listener);
		this.setEnabled(true);
		this.setClickable(true);
	}

	/**
	 * Needs the drawable, which exists only after the first draw.
	 */
	public Rect cropResult() {
		return mDrawable.cropResult();
	}
	
	public void setCropAspect(boolean centre, boolean changeRight) {
		mDrawable.setCropAspect(centre, changeRight);
		this.invalidate();
	}
	
	public void setImage(PImage pi) {
		this.pImage = pi;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(mDrawable == null) mDrawable = new CropDrawable(pImage, showGrid, getResources(), left, top, right, bottom);
		if (mDrawable != null){
			mDrawable.draw(canvas);
		}
	}

	public void processScroll(MotionEvent e1, MotionEvent e2) {
		if(mDrawable != null) mDrawable.processScroll(e1,  e2);
	}

	public void destroy() {
		if(mDrawable != null) mDrawable.destroy();
	}
}
