/*
 * Opens the preferences screen under Robolectric and checks that every listed preference starts at
 * its expected value, then that the static getters read matching defaults.
 */
package com.obberex.photoenhancepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void opensWithEveryPreferenceAtItsGettersDefault() {
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		// Each pair is a preference key and the string value it should hold, since list
		// preferences store their value as text.
		String[][] lists = {{"prefSubtleToning", "1"}, {"prefExportResolution", "2"}, {"prefExportQuality", "80"},
				{"prefDefaultCrop", "0"}, {"prefDefaultViewRotated", "false"}, {"prefRotatedViewDirection", "90"}};
		for (String[] list : lists) {
			ListPreference p = (ListPreference) screen.findPreference(list[0]);
			assertEquals(list[0], list[1], p.getValue());
			// A non-null entry shows the value matches one of the list's entry values, not just
			// some string.
			assertNotNull(list[0], p.getEntry());
		}
		String[] checked = {"prefSaturateShadows", "prefPopupTapHint", "prefCropGrid"};
		for (String key : checked) {
			assertEquals(key, true, ((CheckBoxPreference) screen.findPreference(key)).isChecked());
		}
		// The only checkbox here expected to start unchecked.
		assertEquals(false, ((CheckBoxPreference) screen.findPreference("prefBWByDefault")).isChecked());
		assertEquals(1, Preferences.getSubtlety(screen));
		assertEquals(Preferences.prefResolutionAsk, Preferences.getExportResolution(screen));
	}
}
