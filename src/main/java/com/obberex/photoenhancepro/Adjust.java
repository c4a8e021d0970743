/*
 * Shows a preview image with four sliders for brightness, contrast, saturation and white balance,
 * and returns the chosen values to the caller as Intent extras. Each slider starts at the value
 * held in PImage.adjustments. Every move writes the new value into the static
 * AdjustDrawable.parameters and asks the AdjustView to redraw. Yes reads the values back through
 * the view and finishes with RESULT_OK; No finishes with RESULT_CANCELED and no data.
 */
package com.obberex.photoenhancepro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

/**
 * Displays adjustment dialog
 */
public class Adjust extends Activity {

	/**
	 * Preview view, redrawn on every slider change and asked for the final values when Yes is
	 * pressed.
	 */
	private AdjustView pic;

	private SeekBar brightnessBar;

	private SeekBar contrastBar;

	private SeekBar saturationBar;

	private SeekBar whiteBalanceBar;

	private ImageButton adjustButtonYes;

	private ImageButton adjustButtonNo;

	/**
	 * Sets up the Yes/No buttons and the adjustment sliders
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.adjust);
		try {
			setTitle(this.getString(R.string.adjustWindowTitle));
		} catch (Exception e) {
		}

		// Have Yes/No buttons set up for activity closure
		adjustButtonYes = (ImageButton) findViewById(R.id.adjustButtonYes);
		adjustButtonYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each value is sent under its own key as the int the sliders produced, so the
				// caller reads four separate extras.
				AdjustParameters p = pic.result();
				Intent result = new Intent();
				result.putExtra("brightness", p.brightness);
				result.putExtra("contrast", p.contrast);
				result.putExtra("saturation", p.saturation);
				result.putExtra("whiteBalance", p.whiteBalance);
				setResult(RESULT_OK, result);
				Adjust.this.finish();
			}
		});
		
		adjustButtonNo = (ImageButton) findViewById(R.id.adjustButtonNo);
		adjustButtonNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				Adjust.this.finish();
			}
		});
		
		// Sliders carry the values offset by 1024, so a value of 0 sits at progress 1024 and a
		// stored brightness of -200 opens at progress 824. Progress is set before the listener is
		// attached, so this initial placement does not write into AdjustDrawable.parameters or
		// call invalidate on pic, which is still unassigned at this point.
		brightnessBar = (SeekBar) findViewById(R.id.adjust_brightness);
		brightnessBar.setProgress(PImage.adjustments.brightness + 1024);
		brightnessBar.setOnSeekBarChangeListener(brightnessChange);
		
		contrastBar = (SeekBar) findViewById(R.id.adjust_contrast);
		contrastBar.setProgress(PImage.adjustments.contrast + 1024);
		contrastBar.setOnSeekBarChangeListener(contrastChange);
		
		saturationBar = (SeekBar) findViewById(R.id.adjust_saturation);
		saturationBar.setProgress(PImage.adjustments.saturation + 1024);
		saturationBar.setOnSeekBarChangeListener(saturationChange);
		
		whiteBalanceBar = (SeekBar) findViewById(R.id.adjust_white_balance);
		whiteBalanceBar.setProgress(PImage.adjustments.whiteBalance + 1024);
		whiteBalanceBar.setOnSeekBarChangeListener(whiteBalanceChange);
		
		pic = (AdjustView) findViewById(R.id.adjustview);		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		pic.destroy();
	}
			
	
	private SeekBar.OnSeekBarChangeListener brightnessChange = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Removes the 1024 offset, so progress 1100 becomes brightness 76. The value goes into
			// the static parameters shared with the drawable, and invalidate makes the view draw
			// again with it.
			AdjustDrawable.parameters.brightness = progress - 1024;
			pic.invalidate();			
		}
	};
	
	private SeekBar.OnSeekBarChangeListener contrastChange = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			AdjustDrawable.parameters.contrast = progress - 1024;
			pic.invalidate();			
		}
	};
	
	private SeekBar.OnSeekBarChangeListener saturationChange = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			AdjustDrawable.parameters.saturation = progress - 1024;
			pic.invalidate();			
		}
	};
	
	private SeekBar.OnSeekBarChangeListener whiteBalanceChange = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			AdjustDrawable.parameters.whiteBalance = progress - 1024;
			pic.invalidate();			
		}
	};


}
