/*
 * Works on PImage directly with a bare ImageView, without an activity. tone() calls createToned
 * for a preview of a file and reads back the bitmap it leaves for display. Pixels at x = 50 lie in
 * the test photo's dark area and x = 350 in its bright one. adjust is checked on a hand-made grey
 * bitmap passed through direct int buffers.
 */
package com.obberex.photoenhancepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The native toning, black and white, adjustments and full-size save, through PImage.
 */
@RunWith(RobolectricTestRunner.class)
public class PImageTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private Context context = RuntimeEnvironment.getApplication();
	private PImage pImage;

	@Before
	public void setUp() {
		// A fresh PImage for each test keeps setSubtlety in one test from reaching another.
		pImage = new PImage(context, new ImageView(context));
	}

	private Bitmap tone(File photo, boolean bw) {
		// The arguments follow PhotoEnhance.tone: unrotated, the third flag true as it passes it,
		// bw, no adjustments, no crop, preview size, no output file, quality 0, shadows saturated.
		pImage.createToned(photo.getPath(), false, true, bw, false, null, false, null, 0, true);
		return pImage.getBmDisplay();
	}

	@Test
	public void toningLiftsTheDarkHalfOnlyAndNoneLeavesIt() throws Exception {
		File photo = Photos.make(dir.getRoot(), 400, 200);
		Bitmap toned = tone(photo, false);
		assertTrue(Color.green(toned.getPixel(50, 150)) > Photos.DARK + 30);
		// Bright pixels may move by up to 8 levels, dark ones must rise by more than 30.
		assertEquals(Photos.BRIGHT, Color.green(toned.getPixel(350, 150)), 8);
		// 4 is None: the None menu entry, index 0, sets (0 + 4) % 5 = 4.
		pImage.setSubtlety(4);
		assertEquals(Photos.DARK, Color.green(tone(photo, false).getPixel(50, 150)), 3);
	}

	@Test
	public void blackAndWhiteGivesGrey() throws Exception {
		int pixel = tone(Photos.make(dir.getRoot(), 400, 200), true).getPixel(50, 50);
		assertEquals(Color.red(pixel), Color.green(pixel));
		assertEquals(Color.blue(pixel), Color.green(pixel));
	}

	@Test
	public void adjustBrightensAndWarms() {
		Bitmap grey = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		grey.eraseColor(Color.rgb(100, 100, 100));
		AdjustParameters a = new AdjustParameters();
		// Brightness 512 must take a grey of 100 above 140 in green.
		a.brightness = 512;
		int brighter = adjusted(grey, a);
		assertTrue(Color.green(brighter) > 140);
		a.brightness = 0;
		// White balance 1024 alone must push red above 140 and blue below 60.
		a.whiteBalance = 1024;
		int warmer = adjusted(grey, a);
		assertTrue(Color.red(warmer) > 140 && Color.blue(warmer) < 60);
	}

	private int adjusted(Bitmap src, AdjustParameters a) {
		// 16 ints of 4 bytes each hold the 4x4 bitmap; adjust also gets a second empty buffer of
		// the same size and writes the result into dst.
		IntBuffer in = ByteBuffer.allocateDirect(16 * 4).asIntBuffer();
		src.copyPixelsToBuffer(in);
		Bitmap dst = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		pImage.adjust(in, ByteBuffer.allocateDirect(16 * 4).asIntBuffer(), dst, 4, 4, a);
		// Every pixel of the uniform input is the same, so any one will do.
		return dst.getPixel(1, 1);
	}

	@Test
	public void fullSizeSaveCropsAtScaleAndFailsOnANonJpeg() throws Exception {
		File photo = Photos.make(dir.getRoot(), 1600, 800);
		// The 1600x800 file gives an 800-wide preview, half the file's size.
		assertEquals(800, tone(photo, false).getWidth());
		File out = new File(dir.getRoot(), "out.jpg");
		// The crop is in preview pixels: 200x100 of the preview becomes 400x200 of the file at
		// full size.
		pImage.createToned(photo.getPath(), false, true, false, false, new Rect(100, 50, 300, 150), true, out.getPath(), 80, true);
		assertEquals(400, Photos.size(out.getPath())[0]);
		assertEquals(200, Photos.size(out.getPath())[1]);

		File text = dir.newFile("notes.jpg");
		FileOutputStream f = new FileOutputStream(text);
		f.write("not a photo".getBytes());
		f.close();
		// A file that cannot be decoded makes the full-size path throw, naming the file;
		// PhotoEnhance.save catches this and shows a toast.
		RuntimeException e = assertThrows(RuntimeException.class, () -> pImage.createToned(text.getPath(), false,
				true, false, false, null, true, out.getPath(), 80, true));
		assertTrue(e.getMessage().contains(text.getPath()));
	}
}
