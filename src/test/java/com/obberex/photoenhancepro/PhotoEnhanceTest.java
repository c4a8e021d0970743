/*
 * Runs PhotoEnhance on photos made in a temporary folder and checks the bitmap on screen after
 * each menu choice, touch, activity result and setting change. The crop, adjust and picker screens
 * are never run: result() takes the intent that the last click queued and answers it with made-up
 * RESULT_OK data, so the click must come first. The nested Media provider, once registered under
 * the "media" authority, answers queries with one file path, returns no row on insert and holds
 * each scan on a semaphore, so the order of scans can be checked.
 */
package com.obberex.photoenhancepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen as Robolectric runs it, opened on a photo as Android hands one over.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoEnhanceTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private PhotoEnhance activity;

	private PhotoEnhance open(int width, int height) throws Exception {
		// Also keeps the activity for shown() and menu().
		return activity = Photos.open(dir.getRoot(), width, height);
	}

	private Bitmap shown() {
		// The ImageView's drawable is read as a BitmapDrawable, the preview that display() put
		// there.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.picview)).getDrawable()).getBitmap();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
	}

	/** Hands the activity that the last menu item started its result. */
	private void result(Intent data) {
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		// receiveResult pairs the intent with the request code it was started with, so the data
		// reaches the right case in onActivityResult.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
	}

	private void setting(String key, Object value) {
		// Every setting is stored as a string, numbers included, such as the rotation direction
		// 90.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value.toString()).commit();
	}

	@Test
	public void opensThePhotoTonedAndTheMenuRetonesIt() throws Exception {
		open(400, 200);
		int standard = Color.green(shown().getPixel(50, 150));
		assertTrue(standard > Photos.DARK + 30);
		// open() shows this hint after toning when the tap hint setting is on.
		assertEquals("Touch the photo to see the original", ShadowToast.getTextOfLatestToast());

		menu(R.string.toningNone);
		// None must leave dark pixels within 3 levels of the file.
		assertEquals(Photos.DARK, Color.green(shown().getPixel(50, 150)), 3);
		menu(R.string.toningMaximum);
		// Maximum must lift the dark area more than the toning used on opening.
		assertTrue(Color.green(shown().getPixel(50, 150)) > standard);

		menu(R.string.blackAndWhite);
		int pixel = shown().getPixel(50, 50);
		// Black and white makes red equal blue; the second toggle brings back a red lead of over
		// 30.
		assertEquals(Color.red(pixel), Color.blue(pixel));
		menu(R.string.blackAndWhite);
		pixel = shown().getPixel(50, 50);
		assertTrue(Color.red(pixel) > Color.blue(pixel) + 30);
	}

	@Test
	public void cropAndAdjustResultsChangeTheShownPhoto() throws Exception {
		open(400, 200);
		menu(R.string.crop);
		// 100 to 300 by 20 to 180 of the 400x200 preview leaves 200x160.
		result(new Intent().putExtra("left", 100).putExtra("top", 20).putExtra("right", 300).putExtra("bottom", 180));
		assertEquals(200, shown().getWidth());
		assertEquals(160, shown().getHeight());
		// A second crop is taken in the cropped photo.
		menu(R.string.crop);
		// Main offsets this by the first crop, so (0, 0, 100, 80) becomes (100, 20, 200, 100) of
		// the photo.
		result(new Intent().putExtra("left", 0).putExtra("top", 0).putExtra("right", 100).putExtra("bottom", 80));
		int darkRed = shown().getPixel(50, 40);
		assertEquals(100, shown().getWidth());
		assertTrue(Color.red(darkRed) > Color.blue(darkRed) + 30);

		menu(R.string.adjust);
		result(new Intent().putExtra("brightness", 400).putExtra("contrast", 0).putExtra("saturation", 0)
				.putExtra("whiteBalance", 0));
		// Adjust data is applied to the cropped photo too.
		assertTrue(Color.green(shown().getPixel(50, 40)) > Color.green(darkRed) + 30);
	}

	@Test
	public void holdingThePhotoShowsTheOriginalAndADragScrollsIt() throws Exception {
		open(400, 200);
		View pic = activity.findViewById(R.id.picview);
		Photos.touch(pic, MotionEvent.ACTION_DOWN, 100, 100);
		// While the finger is down the untoned original is shown.
		assertEquals(Photos.DARK, Color.green(shown().getPixel(50, 150)), 3);
		Photos.touch(pic, MotionEvent.ACTION_MOVE, 90, 95);
		// A move from (100, 100) to (90, 95) scrolls by the previous point minus the new one: 10
		// across, 5 down.
		assertEquals(10, pic.getScrollX());
		assertEquals(5, pic.getScrollY());
		Photos.touch(pic, MotionEvent.ACTION_UP, 90, 95);
		// Lifting the finger shows the toned photo again.
		assertTrue(Color.green(shown().getPixel(50, 150)) > Photos.DARK + 30);
	}

	/** Stands in for Android's MediaStore, whose every image is the test's photo. */
	public static class Media extends ContentProvider {
		/**
		 * The path every query returns, whatever Uri is asked for.
		 */
		static String photo;
		/**
		 * Scans may finish on another thread, so the list must allow writes there and reads from
		 * the test's polling loop.
		 */
		static final List<String> scanned = new CopyOnWriteArrayList<String>();
		/**
		 * No permits at first: each scan blocks until the test releases one.
		 */
		static final Semaphore scanning = new Semaphore(0);

		/** A scan waits here until the test lets it go on, then is noted. */
		public Bundle call(String method, String arg, Bundle extras) {
			try {
				// After 5 seconds without a permit the scan goes on anyway, so a test that never
				// releases does not hang.
				scanning.tryAcquire(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			scanned.add(arg);
			return new Bundle();
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// One row with one column, the DATA column that mediaPath asks for.
			cursor.addRow(new Object[] {photo});
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		/**
		 * No row is created, which makes a share fail once this provider is registered.
		 */
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void opensAPhotoPickedFromTheGallery() throws Exception {
		Robolectric.setupContentProvider(Media.class, "media");
		Media.photo = Photos.make(dir.getRoot(), 400, 200).getPath();
		activity = Photos.start(new Intent());
		activity.findViewById(R.id.gallery).performClick();
		// Peeking leaves the pick request queued for result() to answer.
		Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// mediaPath queries Media for this Uri and gets the made photo's path.
		result(new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Bitmap toned = shown();
		assertTrue(Color.green(toned.getPixel(50, 150)) > Photos.DARK + 30);

		new File(Media.photo).delete();
		activity.findViewById(R.id.gallery).performClick();
		result(new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals("Cannot open this photo", ShadowToast.getTextOfLatestToast());
		// A file that cannot be read is refused before anything changes: the same bitmap object is
		// still shown.
		assertSame(toned, shown());
	}

	/** Turning the view with a crop in place keeps the part of the photo, retoned from the file. */
	private void turnKeepsTheCrop(int direction) throws Exception {
		// 90 turns one way, -90 the other.
		setting(Preferences.KEY_ROTATED_VIEW_DIRECTION, direction);
		open(400, 200);
		menu(R.string.crop);
		// A 100x80 crop from the middle of the top edge.
		result(new Intent().putExtra("left", 150).putExtra("top", 0).putExtra("right", 250).putExtra("bottom", 80));
		Bitmap upright = shown().copy(Bitmap.Config.ARGB_8888, false);
		// Two quarter turns must return to upright.
		for (int turns = 0; turns < 2; turns++) {
			menu(R.string.rotatedView);
			Bitmap turned = shown().copy(Bitmap.Config.ARGB_8888, false);
			menu(R.string.toningStandard);
			// Retoning from the file after a turn must land on the same part, so the crop must
			// have been mapped with the bitmaps.
			assertTrue(similar(turned, shown()));
		}
		assertTrue(similar(upright, shown()));
	}

	/**
	 * Same size, and red within 40 levels at every fourth pixel across and down.
	 */
	private static boolean similar(Bitmap a, Bitmap b) {
		if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) return false;
		for (int x = 0; x < a.getWidth(); x += 4) {
			for (int y = 0; y < a.getHeight(); y += 4) {
				if (Math.abs(Color.red(a.getPixel(x, y)) - Color.red(b.getPixel(x, y))) > 40) return false;
			}
		}
		return true;
	}

	@Test
	public void turningClockwiseKeepsTheCrop() throws Exception {
		turnKeepsTheCrop(90);
	}

	@Test
	public void turningAnticlockwiseKeepsTheCrop() throws Exception {
		turnKeepsTheCrop(-90);
	}

	@Test
	public void aChangedSettingRetonesThePhoto() throws Exception {
		open(400, 200);
		// Written behind the activity's back, as the settings screen would.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(Preferences.KEY_BW_BY_DEFAULT_PREFERENCE, true).commit();
		menu(R.string.preferences);
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Main handles the settings result before checking its code, so even a cancelled, empty
		// result compares and applies the settings.
		shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
		int pixel = shown().getPixel(50, 50);
		assertEquals(Color.red(pixel), Color.blue(pixel));
	}

	private String saved() {
		String toast = ShadowToast.getTextOfLatestToast().toString();
		assertTrue(toast, toast.startsWith("Saved to "));
		// The saved file's path follows the prefix in the toast.
		return toast.substring("Saved to ".length());
	}

	@Test
	public void savesThePreviewOrTheFullSizeCrop() throws Exception {
		open(1600, 800);
		menu(R.string.crop);
		// On the 800x400 preview of a 1600x800 file this is a 200x100 crop.
		result(new Intent().putExtra("left", 100).putExtra("top", 50).putExtra("right", 300).putExtra("bottom", 150));

		// Small saves the preview crop as it is.
		setting(Preferences.KEY_EXPORT_RESOLUTION, Preferences.prefResolutionSmall);
		activity.findViewById(R.id.save).performClick();
		String small = saved();
		assertEquals(200, Photos.size(small)[0]);
		assertEquals(100, Photos.size(small)[1]);

		setting(Preferences.KEY_EXPORT_RESOLUTION, Preferences.prefResolutionAsk);
		activity.findViewById(R.id.save).performClick();
		// The list item's index is passed straight to save() as the resolution.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Preferences.prefResolutionLarge);
		String large = saved();
		// Each save gets its own file name.
		assertNotEquals(small, large);
		assertEquals(400, Photos.size(large)[0]);
		// The full-size save crops the file at twice the preview's scale.
		assertEquals(200, Photos.size(large)[1]);
	}

	@Test
	public void aSaveStartedWhileTheLastIsStillScanningIsScannedToo() throws Exception {
		Robolectric.setupContentProvider(Media.class, "media");
		setting(Preferences.KEY_EXPORT_RESOLUTION, Preferences.prefResolutionSmall);
		open(400, 200);
		// Main saves this first file while its scan is held on the semaphore.
		activity.findViewById(R.id.save).performClick();
		String first = saved();
		activity.findViewById(R.id.save).performClick();
		String second = saved();
		// Two permits free both scans.
		Media.scanning.release(2);
		// Polls for up to 100 times 50 ms, 5 seconds in all.
		for (int i = 0; i < 100 && Media.scanned.size() < 2; i++) Thread.sleep(50);
		// Both files must be scanned, in the order they were saved.
		assertEquals(Arrays.asList(first, second), Media.scanned);
	}

	@Test
	public void sharesThroughAChooser() throws Exception {
		open(400, 200);
		activity.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share streams the temporary image that onDestroy deletes.
		assertEquals(activity.tmpFileUri, send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertNotNull(activity.tmpFileUri);

		// A media store that takes no image: nothing is sent.
		Robolectric.setupContentProvider(Media.class, "media");
		// Clears the first chooser, so the check below sees only the second click.
		shadowOf(activity).clearNextStartedActivities();
		activity.findViewById(R.id.share).performClick();
		assertEquals("Cannot write file", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withNoPhotoTheActionsOnlyWarn() {
		// Started with an empty intent, no photo is opened.
		activity = Photos.start(new Intent());
		activity.findViewById(R.id.save).performClick();
		assertEquals("Open a photo first", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		menu(R.string.crop);
		assertEquals("Open a photo first", ShadowToast.getTextOfLatestToast());
		// Crop was not started, only warned about.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
