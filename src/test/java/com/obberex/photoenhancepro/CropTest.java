/*
 * Starts Crop the way the main screen does and checks the rectangle its Yes button returns. The
 * default ratio setting chooses the starting ratio and its label, a ratio picked from the context
 * menu changes both, and dragging one corner handle past the other collapses the crop instead of
 * inverting it. started() writes the setting before opening the photo, because PhotoEnhance reads
 * it while opening.
 */
package com.obberex.photoenhancepro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CropTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** Opens a 400x200 photo with the default crop ratio setting at ratio; the intent that Crop starts with. */
	private Intent started(String ratio) throws Exception {
		// The value is a string index into cropButtonText and cropRatios: "2" is 3:2 and "6" is
		// 1:1.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Preferences.KEY_DEFAULT_CROP, ratio).commit();
		PhotoEnhance main = Photos.open(dir.getRoot(), 400, 200);
		shadowOf(main).clickMenuItem(R.string.crop);
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	@Test
	public void opensAtTheDefaultRatioAndYesReturnsTheChosenOne() throws Exception {
		Intent started = started("2");
		Crop crop = Robolectric.buildActivity(Crop.class, started).setup().get();
		Button ratio = (Button) crop.findViewById(R.id.ratioButton);
		// The label comes straight from the starting ratio, before anything is drawn.
		assertEquals("Ratio: 3:2", ratio.getText().toString());
		Photos.draw(crop);
		crop.findViewById(R.id.cropButtonYes).performClick();
		Intent result = shadowOf(crop).getResultIntent();
		int width = result.getIntExtra("right", 0) - result.getIntExtra("left", 0);
		// 0.03 of slack covers rounding of the integer edges.
		assertEquals(1.5, width / (double) (result.getIntExtra("bottom", 0) - result.getIntExtra("top", 0)), 0.03);

		// The same started intent builds a fresh Crop, which starts at 3:2 again.
		crop = Robolectric.buildActivity(Crop.class, started).setup().get();
		Photos.draw(crop);
		// Calls the context menu handler directly, as if the 1:1 item had been picked.
		crop.onContextItemSelected(new RoboMenuItem(R.id.ratio_1_1));
		assertEquals("Ratio: 1:1", ((Button) crop.findViewById(R.id.ratioButton)).getText().toString());
		crop.findViewById(R.id.cropButtonYes).performClick();
		result = shadowOf(crop).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		// Width and height may differ by one pixel of rounding.
		assertEquals(result.getIntExtra("right", 0) - result.getIntExtra("left", 0),
				result.getIntExtra("bottom", 0) - result.getIntExtra("top", 0), 1);
	}

	@Test
	public void aCornerDraggedPastTheOtherLeavesAnEmptyCropNotAnInvertedOne() throws Exception {
		Crop crop = Robolectric.buildActivity(Crop.class, started("6")).setup().get();
		Photos.draw(crop);
		// The 1:1 crop is centred, 140 of the photo's 200 rows high: its top-left handle.
		View view = crop.findViewById(R.id.cropview);
		// fitted is the drawn width of the 2:1 photo: the view width, or twice the height if that
		// is smaller. A 480 wide, 800 high view gives min(480, 1600) = 480.
		int w = view.getWidth(), h = view.getHeight(), fitted = Math.min(w, 2 * h);
		// The 140-row square is 140 of the photo's 400 columns wide, so its half side is 70 / 400
		// = 0.175 of the drawn width from the centre.
		float x = w / 2f - fitted * 0.175f, y = h / 2f - fitted * 0.175f;
		Photos.touch(view, MotionEvent.ACTION_DOWN, x, y);
		// Drags the handle to the view's far corner, well past the opposite one.
		Photos.touch(view, MotionEvent.ACTION_MOVE, w - 1, h - 1);
		Photos.touch(view, MotionEvent.ACTION_UP, w - 1, h - 1);
		crop.findViewById(R.id.cropButtonYes).performClick();
		Intent result = shadowOf(crop).getResultIntent();
		// Equal edges mean an empty rectangle: left is never left greater than right.
		assertEquals(result.getIntExtra("right", 0), result.getIntExtra("left", 0));
		assertEquals(result.getIntExtra("bottom", 0), result.getIntExtra("top", 0));
	}
}
