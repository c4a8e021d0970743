/*
 * Lets the user pick a crop rectangle on the shared PhotoEnhance.transientPimage and returns its
 * edges to the caller as Intent extras. The CropView draws the image and crop box. A ratio button
 * opens a context menu registered on that view. Each menu entry stores a width/height ratio and
 * label on the PImage, relabels the button, then tells the view to reshape its box. Yes finishes
 * with RESULT_OK and the rectangle from the view; No finishes with RESULT_CANCELED.
 */
package com.obberex.photoenhancepro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

/**
 * Crop toolkit: this class displays the crop dialog.
 * 
 */
public class Crop extends Activity {

	private CropView pic;

	/**
	 * The shared image being cropped; ratio choices are stored on it, and its crop button text
	 * labels the ratio button when the screen opens.
	 */
	private PImage pImage;

	private ImageButton cropButtonYes;

	private ImageButton cropButtonNo;
	
	private Button ratioButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pImage = PhotoEnhance.transientPimage;

		setContentView(R.layout.crop);
		try {
			setTitle(this.getString(R.string.cropWindowTitle));
		} catch (Exception e) {
		}

		// Have Yes/No buttons set up for activity closure (technically these are image views).
		cropButtonYes = (ImageButton) findViewById(R.id.cropButtonYes);
		cropButtonYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The four edges are sent as separate int extras under left, top, right and
				// bottom, taken from the rectangle the view reports.
				Rect r = pic.cropResult();
				Intent result = new Intent();
				result.putExtra("left", r.left);
				result.putExtra("top", r.top);
				result.putExtra("right", r.right);
				result.putExtra("bottom", r.bottom);
				setResult(RESULT_OK, result);
				Crop.this.finish();
			}
		});
		cropButtonNo = (ImageButton) findViewById(R.id.cropButtonNo);
		cropButtonNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				Crop.this.finish();
			}
		});
		
		pic = (CropView) findViewById(R.id.cropview);
		// The view gets the image before it is registered for the context menu. That registration
		// is what lets the ratio button's showContextMenu call reach onCreateContextMenu below.
		pic.setImage(pImage);
		registerForContextMenu(pic);
		
		// Set text of ratio button to previous
		ratioButton = (Button) findViewById(R.id.ratioButton);
		// The label is read from the PImage rather than a fixed string; each menu choice also
		// passes its own label text to setCropRatio.
		ratioButton.setText(pImage.getCropButtonText());
		ratioButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pic.showContextMenu();				
			}
		});	
	}	
	
	/**
	 * Shows the crop ratio menu; the chosen entry alters the shape of the crop box.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu entries come from the crop_ratio menu resource, and its item ids are the cases
		// handled in onContextItemSelected.
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.crop_ratio, menu);
		menu.setHeaderTitle(R.string.ratio_popup_title);
	}
	

	/**
	 * When user clicks on a particular requested ratio, alter box shape.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

	    // Every case follows the same three steps: store the ratio and label text on the PImage,
	    // set the button text, and call setCropAspect(true, false) so the view reshapes the box.
	    // Each case returns true to mark the item handled.
	    switch (item.getItemId()) {
	        case R.id.ratio_unconstrained:
	        	// Unconstrained and Original pass false as the first argument, while every fixed
	        	// ratio below passes true; Unconstrained gives -1 and 0 in place of a width and
	        	// height.
	        	pImage.setCropRatio(false, -1, 0, PhotoEnhance.cropButtonText[0]);
	        	ratioButton.setText(R.string.ratio_unconstrained_button);
	        	pic.setCropAspect(true, false);
	            return true;
	        case R.id.ratio_original:
	        	// Original uses the display bitmap's own size, so a 1600x1200 display image gives
	        	// the ratio 1600:1200.
	        	pImage.setCropRatio(false, pImage.getBmDisplay().getWidth(), 
	        			pImage.getBmDisplay().getHeight(), PhotoEnhance.cropButtonText[1]);
	        	ratioButton.setText(R.string.ratio_original_button);
	        	pic.setCropAspect(true, false);
	            return true;
	            
	        case R.id.ratio_3_2:
	        	pImage.setCropRatio(true, 3, 2, PhotoEnhance.cropButtonText[2]);
	        	ratioButton.setText(R.string.ratio_3_2_button);
	        	pic.setCropAspect(true, false);
	            return true;
	        case R.id.ratio_2_3:
	        	pImage.setCropRatio(true, 2, 3, PhotoEnhance.cropButtonText[3]);
	        	ratioButton.setText(R.string.ratio_2_3_button);
	        	pic.setCropAspect(true, false);
	            return true;
	        case R.id.ratio_5_4:
	        	pImage.setCropRatio(true, 5, 4, PhotoEnhance.cropButtonText[4]);
	        	ratioButton.setText(R.string.ratio_5_4_button);
	        	pic.setCropAspect(true, false);
	            return true;
	        case R.id.ratio_4_5:
	        	pImage.setCropRatio(true, 4, 5, PhotoEnhance.cropButtonText[5]);
	        	ratioButton.setText(R.string.ratio_4_5_button);
	        	pic.setCropAspect(true, false);
	            return true;
	        case R.id.ratio_7_5:
	        	// The label index does not follow menu order: 7:5 and 5:7 use entries 15 and 16 of
	        	// cropButtonText, while their neighbours use 5 and 6.
	        	pImage.setCropRatio(true, 7, 5, PhotoEnhance.cropButtonText[15]);
	        	ratioButton.setText(R.string.ratio_7_5_button);
	        	pic.setCropAspect(true, false);
	            return true;
	        case R.id.ratio_5_7:
	        	pImage.setCropRatio(true, 5, 7, PhotoEnhance.cropButtonText[16]);
	        	ratioButton.setText(R.string.ratio_5_7_button);
	        	pic.setCropAspect(true, false);
	            return true;
	        case R.id.ratio_1_1:
	        	pImage.setCropRatio(true, 1, 1, PhotoEnhance.cropButtonText[6]);
	        	ratioButton.setText(R.string.ratio_1_1_button);
	        	pic.setCropAspect(true, false);
	            return true;
	        case R.id.ratio_16_9:
	        	pImage.setCropRatio(true, 16, 9, PhotoEnhance.cropButtonText[7]);
	        	ratioButton.setText(R.string.ratio_16_9_button);
	        	pic.setCropAspect(true, false);
	            return true;
	        case R.id.ratio_9_16:
	        	pImage.setCropRatio(true, 9, 16, PhotoEnhance.cropButtonText[8]);
	        	ratioButton.setText(R.string.ratio_9_16_button);
	        	pic.setCropAspect(true, false);
	            return true;
	            
	        case R.id.ratio_golden_landscape:
	        	// The golden ratio is given as integers, 1618:1000, which is about 1.618 to 1.
	        	pImage.setCropRatio(true, 1618, 1000, PhotoEnhance.cropButtonText[9]);
	        	ratioButton.setText(R.string.ratio_golden_landscape_button);
	        	pic.setCropAspect(true, false);
	            return true;
	        case R.id.ratio_golden_portrait:
	        	pImage.setCropRatio(true, 1000, 1618, PhotoEnhance.cropButtonText[10]);
	        	ratioButton.setText(R.string.ratio_golden_portrait_button);
	        	pic.setCropAspect(true, false);
	            return true;
	        case R.id.ratio_us_letter_l:
	        	// US letter, 8.5 by 11 inches, is doubled to whole numbers as 17:22; 22:17 is the
	        	// landscape form.
	        	pImage.setCropRatio(true, 22, 17, PhotoEnhance.cropButtonText[11]);
	        	ratioButton.setText(R.string.ratio_us_letter_l_button);
	        	pic.setCropAspect(true, false);
	            return true;
	        case R.id.ratio_us_letter_p:
	        	pImage.setCropRatio(true, 17, 22, PhotoEnhance.cropButtonText[12]);
	        	ratioButton.setText(R.string.ratio_us_letter_p_button);
	        	pic.setCropAspect(true, false);
	            return true;
	        case R.id.ratio_a4_etc_l:
	        	// A4, 297 by 210 millimetres, in landscape; the ISO A sizes share this ratio.
	        	pImage.setCropRatio(true, 297, 210, PhotoEnhance.cropButtonText[13]);
	        	ratioButton.setText(R.string.ratio_a4_etc_l_button);
	        	pic.setCropAspect(true, false);
	            return true;
	        case R.id.ratio_a4_etc_p:
	        	pImage.setCropRatio(true, 210, 297, PhotoEnhance.cropButtonText[14]);
	        	ratioButton.setText(R.string.ratio_a4_etc_p_button);
	        	pic.setCropAspect(true, false);
	            return true;
	            
	        default:
	            return super.onContextItemSelected(item);
	    }
	}
	
	// Unused
	public void changeCrop(View v) {
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		pic.destroy();
	}


}
