package com.obberex.photoenhancepro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * JPEG photos made for the tests: a dark left half, reddish at the top and grey below, and a
 * bright right half; and the main screen opened on one.
 */
class Photos {
	static final int DARK = 80, BRIGHT = 220;

	static File make(File dir, int width, int height) throws IOException {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(BRIGHT, BRIGHT, BRIGHT));
		Canvas canvas = new Canvas(b);
		Paint paint = new Paint();
		paint.setColor(Color.rgb(DARK, DARK, DARK));
		canvas.drawRect(0, height / 2, width / 2, height, paint);
		paint.setColor(Color.rgb(120, 60, 50));
		canvas.drawRect(0, 0, width / 2, height / 2, paint);
		File f = new File(dir, "photo.jpg");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return f;
	}

	static PhotoEnhance open(File dir, int width, int height) throws IOException {
		return start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(make(dir, width, height))));
	}

	static PhotoEnhance start(Intent intent) {
		PhotoEnhance activity = Robolectric.buildActivity(PhotoEnhance.class, intent).setup().get();
		// The storage permission request that onCreate starts.
		shadowOf(activity).getNextStartedActivityForResult();
		return activity;
	}

	/** Width and height of the JPEG at path. */
	static int[] size(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return new int[] {opts.outWidth, opts.outHeight};
	}

	static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Draws the activity's screen, as a first draw builds the crop and adjust views' drawables. */
	static Bitmap draw(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(b));
		return b;
	}
}
