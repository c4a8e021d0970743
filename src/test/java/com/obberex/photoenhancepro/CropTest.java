package com.obberex.photoenhancepro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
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

	@Test
	public void opensAtTheDefaultRatioAndYesReturnsTheChosenOne() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Preferences.KEY_DEFAULT_CROP, "2").commit();
		PhotoEnhance main = Photos.open(dir.getRoot(), 400, 200);
		shadowOf(main).clickMenuItem(R.string.crop);
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		Crop crop = Robolectric.buildActivity(Crop.class, started).setup().get();
		Button ratio = (Button) crop.findViewById(R.id.ratioButton);
		assertEquals("Ratio: 3:2", ratio.getText().toString());
		Photos.draw(crop);
		crop.findViewById(R.id.cropButtonYes).performClick();
		Intent result = shadowOf(crop).getResultIntent();
		int width = result.getIntExtra("right", 0) - result.getIntExtra("left", 0);
		assertEquals(1.5, width / (double) (result.getIntExtra("bottom", 0) - result.getIntExtra("top", 0)), 0.03);

		crop = Robolectric.buildActivity(Crop.class, started).setup().get();
		Photos.draw(crop);
		crop.onContextItemSelected(new RoboMenuItem(R.id.ratio_1_1));
		assertEquals("Ratio: 1:1", ((Button) crop.findViewById(R.id.ratioButton)).getText().toString());
		crop.findViewById(R.id.cropButtonYes).performClick();
		result = shadowOf(crop).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		assertEquals(result.getIntExtra("right", 0) - result.getIntExtra("left", 0),
				result.getIntExtra("bottom", 0) - result.getIntExtra("top", 0), 1);
	}
}
