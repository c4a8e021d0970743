package com.obberex.photoenhancepro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, on the photo given by -Dphoto=..., and writes its screen to
 * target/screen.png once the photo is open and toned. Not a test: run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Uri photo = Uri.fromFile(new File(System.getProperty("photo")).getAbsoluteFile());
		PhotoEnhance activity = Robolectric.buildActivity(PhotoEnhance.class, new Intent(Intent.ACTION_VIEW, photo))
				.setup().get();
		FileOutputStream out = new FileOutputStream("target/screen.png");
		Photos.draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to target/screen.png");
	}
}
