package com.obberex.photoenhancepro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

/**
 * Main screen: opens a photo, shows it toned, and starts the crop, adjust and settings screens.
 */
public class PhotoEnhance extends Activity {

	/**
	 * The PImage this activity works on, read by Crop and AdjustDrawable.
	 */
	static PImage transientPimage;

	/**
	 * Ratio button labels in the index order that Crop and the default crop setting use.
	 */
	static int[] cropButtonText = {R.string.ratio_unconstrained_button, R.string.ratio_original_button,
			R.string.ratio_3_2_button, R.string.ratio_2_3_button, R.string.ratio_5_4_button,
			R.string.ratio_4_5_button, R.string.ratio_1_1_button, R.string.ratio_16_9_button,
			R.string.ratio_9_16_button, R.string.ratio_golden_landscape_button,
			R.string.ratio_golden_portrait_button, R.string.ratio_us_letter_l_button,
			R.string.ratio_us_letter_p_button, R.string.ratio_a4_etc_l_button, R.string.ratio_a4_etc_p_button,
			R.string.ratio_7_5_button, R.string.ratio_5_7_button};

	/**
	 * Width and height of each cropButtonText entry, as Crop passes them to setCropRatio. Original
	 * (1) takes the photo's own.
	 */
	private static final int[][] cropRatios = {{-1, 0}, {0, 0}, {3, 2}, {2, 3}, {5, 4}, {4, 5}, {1, 1},
			{16, 9}, {9, 16}, {1618, 1000}, {1000, 1618}, {22, 17}, {17, 22}, {297, 210}, {210, 297}, {7, 5},
			{5, 7}};

	/**
	 * The toning strength menu, None first. PImage's toningStrength holds None last, so entry i sets
	 * (i + 4) % 5, the value the settings use.
	 */
	private static final int[] toningText = {R.string.toningNone, R.string.toningLow, R.string.toningStandard,
			R.string.toningHigh, R.string.toningMaximum};

	/**
	 * The temporary image that a share inserted, removed when this activity is destroyed.
	 */
	Uri tmpFileUri;

	private PImage pImage;

	private ImageView pic;

	/**
	 * The crop in pixels of the uncropped preview in the view's orientation, or null for none.
	 */
	private Rect crop;

	private float touchX, touchY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES}, 0);

		pic = (ImageView) findViewById(R.id.picview);
		pImage = new PImage(this, pic);
		transientPimage = pImage;

		View.OnClickListener buttons = new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.gallery) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, getText(R.string.selectImageUsing)),
							R.id.gallery);
				} else if (pImage.isEmpty()) {
					toast(getText(R.string.warnEmptyImage));
				} else if (v.getId() == R.id.share) {
					Intent send = pImage.share(PhotoEnhance.this, PhotoEnhance.this);
					if (send == null) toast(getText(R.string.cannotwritefile));
					else startActivity(Intent.createChooser(send, getText(R.string.shareImage)));
				} else if (Preferences.getExportResolution(PhotoEnhance.this) != Preferences.prefResolutionAsk) {
					save(Preferences.getExportResolution(PhotoEnhance.this));
				} else {
					new AlertDialog.Builder(PhotoEnhance.this).setTitle(R.string.PopupExportResolution)
							.setItems(R.array.popupExportResolution, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									save(which);
								}
							}).show();
				}
			}
		};
		findViewById(R.id.gallery).setOnClickListener(buttons);
		findViewById(R.id.save).setOnClickListener(buttons);
		findViewById(R.id.share).setOnClickListener(buttons);

		// The original shows while a finger is down; a drag scrolls the photo.
		pic.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (pImage.isEmpty()) return false;
				int action = event.getAction();
				if (action == MotionEvent.ACTION_MOVE) {
					pImage.scrollBy(pic, (int) (touchX - event.getX()), (int) (touchY - event.getY()));
				} else {
					if (action == MotionEvent.ACTION_DOWN) pImage.showOriginal();
					else pImage.showToned();
					pImage.display(pic);
				}
				touchX = event.getX();
				touchY = event.getY();
				return true;
			}
		});

		// A photo handed to the app opens as one picked from the gallery.
		Intent intent = getIntent();
		Uri uri = Intent.ACTION_SEND.equals(intent.getAction())
				? (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
		if (uri != null) open(uri);
	}

	private void open(Uri uri) {
		String path = "file".equals(uri.getScheme()) ? uri.getPath() : mediaPath(uri);
		if (path == null || !new File(path).canRead()) {
			toast(getText(R.string.cannotopenURI));
			return;
		}
		pImage.uri = uri;
		pImage.uriFilePath = path;
		pImage.resetRotatedView(pic, this);
		crop = null;
		pImage.setAdjustments(new AdjustParameters());
		recompute();
		CropDrawable.resetCrop();
		int i = Preferences.getDefaultCrop(this);
		pImage.setCropRatio(i > 1, i == 1 ? pImage.getBmDisplay().getWidth() : cropRatios[i][0],
				i == 1 ? pImage.getBmDisplay().getHeight() : cropRatios[i][1], cropButtonText[i]);
		if (Preferences.getPopupTapHint(this)) toast(getText(R.string.touchtoseeoriginal));
	}

	/**
	 * The file behind a content: Uri, from the MediaStore, or null.
	 */
	private String mediaPath(Uri uri) {
		Cursor cursor = getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor == null) return null;
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return path;
	}

	/**
	 * Tones the photo from its file with everything now set: the preview, or the full-size file
	 * at outFilename.
	 */
	private void tone(boolean fullSize, String outFilename) {
		pImage.createToned(pImage.uriFilePath, pImage.getRotatedView(), true, pImage.getBW(this),
				!PImage.adjustmentsAtNeutral(), crop, fullSize, outFilename, Preferences.getExportQuality(this),
				Preferences.getSaturateShadows(this));
	}

	private void recompute() {
		tone(false, null);
		pImage.display(pic);
	}

	private void save(int resolution) {
		String path = pImage.getSaveFileName(this);
		if (resolution == Preferences.prefResolutionSmall) {
			pImage.save(this, path);
		} else {
			try {
				tone(true, path);
			} catch (RuntimeException e) {
				toast(getText(R.string.cannotwritefile) + " " + path);
				return;
			}
			Scan.doScan(this, path);
		}
		toast(getText(R.string.savedto) + " " + path);
	}

	private void toast(CharSequence text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.string.crop, 0, R.string.crop);
		menu.add(0, R.string.adjust, 0, R.string.adjust);
		SubMenu toning = menu.addSubMenu(0, R.string.subtletySubMenu, 0, R.string.subtletySubMenu);
		for (int text : toningText) toning.add(0, text, 0, text);
		menu.add(0, R.string.blackAndWhite, 0, R.string.blackAndWhite);
		menu.add(0, R.string.rotatedView, 0, R.string.rotatedView);
		menu.add(0, R.string.preferences, 0, R.string.preferences);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.string.blackAndWhite).setTitle(pImage.getBW(this) ? R.string.colour : R.string.blackAndWhite);
		menu.findItem(R.string.rotatedView).setTitle(pImage.getRotatedView() ? R.string.unrotatedView : R.string.rotatedView);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.string.crop:
		case R.string.adjust:
			if (pImage.isEmpty()) toast(getText(R.string.warnEmptyImage));
			else startActivityForResult(new Intent(this, id == R.string.crop ? Crop.class : Adjust.class), id);
			return true;
		case R.string.preferences:
			startActivityForResult(new Intent(this, Preferences.class), id);
			return true;
		case R.string.blackAndWhite:
			pImage.setBW(!pImage.getBW(this));
			break;
		case R.string.rotatedView:
			boolean rotated = !pImage.getRotatedView();
			pImage.setRotated(rotated, this);
			if (!pImage.isEmpty()) {
				// Both bitmaps turn as they are; the crop is mapped before their sizes swap.
				if (crop != null) crop = pImage.rotateCrop(rotated, crop);
				pImage.rotateBothBitmaps(rotated, pic);
				CropDrawable.resetCrop();
			}
			return true;
		default:
			int i = 0;
			while (i < toningText.length && toningText[i] != id) i++;
			if (i == toningText.length) return super.onOptionsItemSelected(item);
			pImage.setSubtlety((i + 4) % 5);
		}
		if (!pImage.isEmpty()) recompute();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == R.string.preferences) {
			// The settings screen returns no result: what changed is compared and taken over.
			boolean changed = pImage.needsRecalc(this);
			pImage.resetSubtletyDefault(this);
			pImage.resetBWDefault(this);
			pImage.resetSaturateShadows(this);
			if (changed) recompute();
			return;
		}
		if (resultCode != RESULT_OK) return;
		switch (requestCode) {
		case R.id.gallery:
			open(data.getData());
			break;
		case R.string.crop:
			// The result is in pixels of the photo as shown, which starts at the crop already applied.
			Rect r = new Rect(data.getIntExtra("left", 0), data.getIntExtra("top", 0),
					data.getIntExtra("right", 0), data.getIntExtra("bottom", 0));
			if (crop != null) r.offset(crop.left, crop.top);
			crop = r;
			recompute();
			CropDrawable.resetCrop();
			break;
		case R.string.adjust:
			AdjustParameters a = new AdjustParameters();
			a.brightness = data.getIntExtra("brightness", 0);
			a.contrast = data.getIntExtra("contrast", 0);
			a.saturation = data.getIntExtra("saturation", 0);
			a.whiteBalance = data.getIntExtra("whiteBalance", 0);
			pImage.setAdjustments(a);
			recompute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (tmpFileUri != null) getContentResolver().delete(tmpFileUri, null, null);
	}
}
