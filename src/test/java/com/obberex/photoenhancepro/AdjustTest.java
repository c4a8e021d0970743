/*
 * Drives the Adjust screen from the main activity's menu, checking that slider moves redraw it and
 * that Yes and No hand the right values back. adjust() builds Adjust from the intent the menu
 * click queued, and press() clicks a button and feeds the result code and intent back to main, so
 * main applies them before the next adjust() call. The second test depends on that order of calls.
 */
package com.obberex.photoenhancepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdjustTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private PhotoEnhance main;

	@Before
	public void setUp() throws Exception {
		// Adjust can only be opened on a photo; with none, the menu item only warns.
		main = Photos.open(dir.getRoot(), 400, 200);
	}

	/** Opens the Adjust screen from the menu and draws it once. */
	private Adjust adjust() {
		shadowOf(main).clickMenuItem(R.string.adjust);
		// Adjust is built from the intent main queued. The draw creates AdjustView's drawable,
		// without which its result() has nothing to read.
		Adjust adjust = Robolectric.buildActivity(Adjust.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		Photos.draw(adjust);
		return adjust;
	}

	private Intent press(Adjust adjust, int button) {
		adjust.findViewById(button).performClick();
		Intent result = shadowOf(adjust).getResultIntent();
		// The code Adjust set is passed on as it is; PhotoEnhance ignores anything but RESULT_OK.
		shadowOf(main).receiveResult(new Intent(main, Adjust.class), shadowOf(adjust).getResultCode(), result);
		return result;
	}

	@Test
	public void aSliderChangeIsDrawnAndYesReturnsTheValues() {
		Adjust adjust = adjust();
		// Samples the middle of the adjust view.
		int x = adjust.getWindow().getDecorView().getWidth() / 2, y = adjust.findViewById(R.id.adjustview).getHeight() / 2;
		int before = Photos.draw(adjust).getPixel(x, y);
		((SeekBar) adjust.findViewById(R.id.adjust_brightness)).setProgress(1024 + 400);
		((SeekBar) adjust.findViewById(R.id.adjust_white_balance)).setProgress(1024 - 100);
		// Progress 1024 is neutral, so 1024 + 400 gives brightness 400 and 1024 - 100 gives white
		// balance -100, as the assertions below confirm.
		assertTrue(Color.green(Photos.draw(adjust).getPixel(x, y)) > Color.green(before) + 30);

		Intent result = press(adjust, R.id.adjustButtonYes);
		assertEquals(400, result.getIntExtra("brightness", 0));
		// The default of -1 tells a missing extra apart from a returned 0.
		assertEquals(0, result.getIntExtra("contrast", -1));
		assertEquals(0, result.getIntExtra("saturation", -1));
		assertEquals(-100, result.getIntExtra("whiteBalance", 0));
	}

	@Test
	public void afterNoTheScreenStartsFromTheAppliedValues() {
		Adjust adjust = adjust();
		((SeekBar) adjust.findViewById(R.id.adjust_contrast)).setProgress(1024 + 300);
		press(adjust, R.id.adjustButtonYes);

		adjust = adjust();
		((SeekBar) adjust.findViewById(R.id.adjust_contrast)).setProgress(1024 - 500);
		// Before any button is pressed the result is still cancelled, so the No press below is
		// ignored by main.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(adjust).getResultCode());
		press(adjust, R.id.adjustButtonNo);

		adjust = adjust();
		// The screen reopens at the applied 300, not the -500 that No dropped.
		assertEquals(1024 + 300, ((SeekBar) adjust.findViewById(R.id.adjust_contrast)).getProgress());
		assertEquals(300, press(adjust, R.id.adjustButtonYes).getIntExtra("contrast", 0));
	}
}
