/*
 * Loads a photo, builds a downsampled preview, tones it through NativeLib and keeps the original
 * and toned bitmaps for display, rotation, crop, saving and sharing. createToned is the centre: at
 * full size it hands file paths, curves and crop to native code, which writes the output file.
 * Otherwise it decodes a preview into bmSrc, processes its pixels into a new bmResult and points
 * bmDisplay at it. Subtlety and black-and-white follow Preferences until set explicitly. The
 * static adjustments object is shared by every instance and is replaced by each constructor call.
 * createToned must run before crop, save or share, which all read bmResult.
 */
package com.obberex.photoenhancepro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class PImage {

	private NativeLib nativeLib = new NativeLib();
	/**
	 * Only ever aliases bmSrc or bmResult and never owns a bitmap of its own; null means no image
	 * is loaded, which is what isEmpty tests.
	 */
	private Bitmap bmDisplay = null;
	private Bitmap bmSrc;
	private Bitmap bmResult;
	/**
	 * Read only once subtletyAtDefault is false; until then getSubtlety and createToned use the
	 * preference value instead.
	 */
	private int subtlety;
	private boolean subtletyAtDefault = true;
	private boolean BW;
	private boolean BWAtDefault = true;
	public Uri uri;
	public String uriFilePath;
	/**
	 * The constructor sets this to -1, and setCropRatio skips the rotated swap for that value.
	 */
	private int cropX;
	private int cropY;
	/**
	 * Size of the preview as displayed, after downsampling and view rotation; rotateBothBitmaps
	 * swaps the two, and rotateCrop and the full-size branch of createToned rely on them.
	 */
	private int imageWidth;
	private int imageHeight;
	private int rotatedViewAngle;
	private int subtletyDefault;
	private boolean BWDefault;
	private boolean saturateShadows;
	/**
	 * Pixel-area cap for the decode step: the sample size doubles until width times height fits
	 * under it.
	 */
	private final int maxArea = 1259712;
	/**
	 * After decoding, the preview is scaled so that its longer side is at most this many pixels.
	 */
	private final int maxLongestEdge = 800;
	private String inFilename;
	private boolean rotatedView = false;
	private boolean zoomed;
	private int cropString;
	/**
	 * Parent directory of the last input file; getSaveFileName falls back to it when the save
	 * directory does not exist.
	 */
	public static String inPath;
	private short[] contrastCurve;
	/**
	 * Static and so shared by all instances; each constructor replaces it, and createToned passes
	 * its four values to native code.
	 */
	public static AdjustParameters adjustments;

	public PImage(Context c, ImageView pic) {
		pic.scrollTo(0, 0);
		cropX = -1;
		cropY = 0;
		subtletyDefault = Preferences.getSubtlety(c);
		BWDefault = Preferences.getBW(c);
		saturateShadows = Preferences.getSaturateShadows(c);
		adjustments = new AdjustParameters();

		// S-shaped contrast curve blending a cube root and a sine
		contrastCurve = new short[256];
		// Worked values: i=128 gives x=0, sin 0 = 0 and iv 128; i=0 gives x=-1, t=-1, ax=1, so t =
		// cbrt(-1) = -1 and iv 0. The clamp keeps every entry within 0..255.
		for (int i=0;i<256;i++) {
			float x,t,ax;
			short iv;
			x = (i-128.0f)/128.0f;
			t = x;
			t = t*(float)Math.PI/2.0f ;
			t = (float)Math.sin(t);
			ax = Math.abs(t);
			t = (float)Math.cbrt(x)*ax + (1.0f-ax)*t;
			iv = (short)(128*(t+1));
			if (iv < 0) {
				iv = 0;
			}
			else if (iv > 255) {
				iv = 255;
			}
			contrastCurve[i] = iv;
		}
	}

	/**
	 * With applyToRotated on and the view rotated, the ratio is stored transposed, so 3:2 becomes
	 * 2:3 to match the turned image. An x of -1 is stored as given.
	 */
	public void setCropRatio(boolean applyToRotated,int x,int y,int buttonString) {
		if ( applyToRotated ) {
			if ( getRotatedView() && x != -1) {
				cropX = y;
				cropY = x;
			}
			else {
				cropX = x;
				cropY = y;
			}
		}
		else {
			cropX = x;
			cropY = y;
		}
		cropString = buttonString;
	}

	public int getCropButtonText() {
		return cropString;
	}

	public int getCropX() {
		return cropX;
	}

	public int getCropY() {
		return cropY;
	}

	/**
	 * The reset methods re-read a preference so that the needsRecalc checks compare against the
	 * value now in use.
	 */
	public void resetSubtletyDefault(Context c) {
		subtletyDefault = Preferences.getSubtlety(c);
	}

	public void resetBWDefault(Context c) {
		BWDefault = Preferences.getBW(c);
	}

	public void resetSaturateShadows(Context c) {
		saturateShadows = Preferences.getSaturateShadows(c);
	}

	/**
	 * True only when an image is loaded and a setting still following its preference has changed
	 * since it was last read. An explicit setSubtlety or setBW takes that setting out of the
	 * check, while saturateShadows is always compared.
	 */
	public boolean needsRecalc(Context c) {
		if ( isEmpty() ) {
			return false;
		}
		if ( ( subtletyAtDefault && subtletyDefault != Preferences.getSubtlety(c) ) || 
				( BWAtDefault && BWDefault != Preferences.getBW(c) ) ||
				( saturateShadows != Preferences.getSaturateShadows(c) ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Same test as needsRecalc, limited to subtlety.
	 */
	public boolean needsRecalcForSubtlety(Context c) {
		if ( isEmpty() ) {
			return false;
		}
		if ( subtletyAtDefault && subtletyDefault != Preferences.getSubtlety(c) ) {
			return true;
		}
		return false;
	}

	/**
	 * Same test as needsRecalc, limited to black-and-white.
	 */
	public boolean needsRecalcForBW(Context c) {
		if ( isEmpty() ) {
			return false;
		}
		if ( BWAtDefault && BWDefault != Preferences.getBW(c) ) {
			return true;
		}
		return false;
	}

	/**
	 * Same test as needsRecalc, limited to saturateShadows.
	 */
	public boolean needsRecalcForSaturateShadows(Context c) {
		if ( isEmpty() ) {
			return false;
		}
		if ( saturateShadows != Preferences.getSaturateShadows(c) ) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the default flag for good on this instance, so later preference changes no longer
	 * affect subtlety; the value indexes toningStrength in createToned.
	 */
	public void setSubtlety(int subtl) {
		subtlety = subtl;
		subtletyAtDefault = false;
	}

	public void setBW(boolean b) {
		BW = b;
		BWAtDefault = false;
	}

	/**
	 * Only the flag and angle change here; the bitmaps are turned by rotateBothBitmaps or by the
	 * next createToned. Turning the view off keeps the last angle.
	 */
	public void setRotated(boolean r,Context c) {
		if ( r ) {
			rotatedViewAngle = Preferences.getRotatedViewDirection(c);
		}
		rotatedView = r;
	}
	
	/**
	 * Returns a new filtered bitmap and leaves src as it is; a negative angle undoes a positive
	 * one, which save and share rely on.
	 */
	public Bitmap rotateBitmap(Bitmap src,int angle){
		System.gc();
		Matrix mtx=new Matrix();
		mtx.postRotate(angle);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mtx, true);
	}
	
	public int getSubtlety(Context c) {
		return subtletyAtDefault ? Preferences.getSubtlety(c) : subtlety;
	}

	public boolean isSubtletyAtDefault() {
		return subtletyAtDefault;
	}

	public boolean getBW(Context c) {
		return BWAtDefault ? Preferences.getBW(c) : BW;
	}

	public boolean getRotatedView() {
		return rotatedView ;
	}

	public boolean isBWAtDefault() {
		return BWAtDefault;
	}

	/**
	 * The view is cleared before the bitmaps are recycled, so it never draws a recycled bitmap.
	 * Afterwards isEmpty is true and getSaveFileName and getTmpFileName return null.
	 */
	public void recycle(ImageView pic) {
		bmDisplay = null;
		pic.setImageBitmap(null);
		if ( bmSrc != null ) {
			bmSrc.recycle();
		}
		if ( bmResult != null ) {
			bmResult.recycle();
		}
		inFilename = null;
		bmSrc = null;
		bmResult = null;
		System.gc();
	}

	public boolean isEmpty() {
		return bmDisplay == null;
	}

	/**
	 * Shows whatever bmDisplay points at; when zoomed, the view bounds are not adjusted to the
	 * bitmap.
	 */
	public void display(final ImageView pic) {
		pic.setScaleType(ImageView.ScaleType.CENTER);
		pic.setAdjustViewBounds(!zoomed);
		pic.setImageBitmap(bmDisplay);
	}

	public void setZoom(final ImageView pic,boolean p) {
		pic.setScaleType(ImageView.ScaleType.CENTER);
		pic.setAdjustViewBounds(!p);
		zoomed = p;
	}

	/**
	 * Only re-points bmDisplay; display must be called for the view to change.
	 */
	public void showOriginal() {
		bmDisplay = bmSrc;
	}

	public void showToned() {
		bmDisplay = bmResult;
	}

	public Bitmap getBmDisplay() {
		return bmDisplay;
	}

	public void scrollBy(ImageView pic,int x,int y) {
		pic.scrollBy(x, y);
	}

	/**
	 * The inFilename parameter shadows the field: the field keeps only the file name, while
	 * decoding and native code use the full path. With fullSize the method returns after native
	 * processing, without touching the preview bitmaps.
	 */
	public void createToned(String inFilename, boolean rotatedView, boolean doToning, boolean doBW,boolean doAdjust,Rect c,boolean fullSize,String outFilename,int saveQuality,boolean saveEffects) {
		this.inFilename = new File(inFilename).getName();
		inPath = new File(inFilename).getParent();

		// toning is always applied
		doToning = true;
		// The full-size path writes straight to outFilename, so the preview result is kept for
		// further display.
		if ( doToning && !fullSize ) {
			// free the previous result unless saving at full resolution
			if ( bmResult != null ) {
				bmResult.recycle();
				bmResult = null;
			}
		}
		System.gc();
		
		// Entries 1..255 are set below and then rewritten in place by the toning loop; entry 0
		// keeps Java's default of 0.
		short[] ptc = new short[256];
		
		ptc[1] = 1;
		ptc[2] = 2;
		ptc[3] = 3;
		ptc[4] = 4;
		ptc[5] = 5;
		ptc[6] = 6;
		ptc[7] = 7;
		ptc[8] = 8;
		ptc[9] = 9;
		ptc[10] = 10;
		ptc[11] = 11;
		ptc[12] = 12;
		ptc[13] = 13;
		ptc[14] = 14;
		ptc[15] = 15;
		ptc[16] = 16;
		ptc[17] = 17;
		ptc[18] = 18;
		ptc[19] = 20;
		ptc[20] = 21;
		ptc[21] = 22;
		ptc[22] = 24;
		ptc[23] = 25;
		ptc[24] = 26;
		ptc[25] = 27;
		ptc[26] = 28;
		ptc[27] = 29;
		ptc[28] = 30;
		ptc[29] = 31;
		ptc[30] = 32;
		ptc[31] = 33;
		ptc[32] = 34;
		ptc[33] = 36;
		ptc[34] = 37;
		ptc[35] = 38;
		ptc[36] = 39;
		ptc[37] = 41;
		ptc[38] = 43;
		ptc[39] = 44;
		ptc[40] = 46;
		ptc[41] = 48;
		ptc[42] = 50;
		ptc[43] = 52;
		ptc[44] = 55;
		ptc[45] = 58;
		ptc[46] = 61;
		ptc[47] = 64;
		ptc[48] = 68;
		ptc[49] = 72;
		ptc[50] = 75;
		ptc[51] = 76;
		ptc[52] = 78;
		ptc[53] = 81;
		ptc[54] = 84;
		ptc[55] = 87;
		ptc[56] = 90;
		ptc[57] = 93;
		ptc[58] = 96;
		ptc[59] = 99;
		ptc[60] = 101;
		ptc[61] = 103;
		ptc[62] = 105;
		ptc[63] = 106;
		ptc[64] = 108;
		ptc[65] = 110;
		ptc[66] = 111;
		ptc[67] = 113;
		ptc[68] = 115;
		ptc[69] = 116;
		ptc[70] = 118;
		ptc[71] = 120;
		ptc[72] = 121;
		ptc[73] = 123;
		ptc[74] = 124;
		ptc[75] = 126;
		ptc[76] = 128;
		ptc[77] = 129;
		ptc[78] = 131;
		ptc[79] = 133;
		ptc[80] = 134;
		ptc[81] = 136;
		ptc[82] = 138;
		ptc[83] = 139;
		ptc[84] = 141;
		ptc[85] = 143;
		ptc[86] = 144;
		ptc[87] = 146;
		ptc[88] = 148;
		ptc[89] = 150;
		ptc[90] = 152;
		ptc[91] = 154;
		ptc[92] = 155;
		ptc[93] = 156;
		ptc[94] = 157;
		ptc[95] = 158;
		ptc[96] = 159;
		ptc[97] = 160;
		ptc[98] = 161;
		ptc[99] = 162;
		ptc[100] = 164;
		ptc[101] = 165;
		ptc[102] = 166;
		ptc[103] = 167;
		ptc[104] = 168;
		ptc[105] = 169;
		ptc[106] = 170;
		ptc[107] = 171;
		ptc[108] = 172;
		ptc[109] = 173;
		ptc[110] = 174;
		ptc[111] = 175;
		ptc[112] = 176;
		ptc[113] = 177;
		ptc[114] = 178;
		ptc[115] = 179;
		ptc[116] = 180;
		ptc[117] = 181;
		ptc[118] = 181;
		ptc[119] = 182;
		ptc[120] = 183;
		ptc[121] = 184;
		ptc[122] = 185;
		ptc[123] = 186;
		ptc[124] = 187;
		ptc[125] = 187;
		ptc[126] = 188;
		ptc[127] = 189;
		ptc[128] = 189;
		ptc[129] = 190;
		ptc[130] = 190;
		ptc[131] = 191;
		ptc[132] = 191;
		ptc[133] = 192;
		ptc[134] = 192;
		ptc[135] = 193;
		ptc[136] = 193;
		ptc[137] = 194;
		ptc[138] = 194;
		ptc[139] = 195;
		ptc[140] = 195;
		ptc[141] = 195;
		ptc[142] = 195;
		ptc[143] = 195;
		ptc[144] = 196;
		ptc[145] = 196;
		ptc[146] = 196;
		ptc[147] = 196;
		ptc[148] = 196;
		ptc[149] = 196;
		ptc[150] = 196;
		ptc[151] = 196;
		ptc[152] = 197;
		ptc[153] = 197;
		ptc[154] = 197;
		ptc[155] = 197;
		ptc[156] = 197;
		ptc[157] = 197;
		ptc[158] = 197;
		ptc[159] = 197;
		ptc[160] = 197;
		ptc[161] = 197;
		ptc[162] = 198;
		ptc[163] = 198;
		ptc[164] = 198;
		ptc[165] = 198;
		ptc[166] = 198;
		ptc[167] = 199;
		ptc[168] = 199;
		ptc[169] = 199;
		ptc[170] = 199;
		ptc[171] = 199;
		ptc[172] = 199;
		ptc[173] = 199;
		ptc[174] = 199;
		ptc[175] = 200;
		ptc[176] = 200;
		ptc[177] = 200;
		ptc[178] = 200;
		ptc[179] = 200;
		ptc[180] = 200;
		ptc[181] = 201;
		ptc[182] = 201;
		ptc[183] = 201;
		ptc[184] = 201;
		ptc[185] = 202;
		ptc[186] = 202;
		ptc[187] = 203;
		ptc[188] = 203;
		ptc[189] = 204;
		ptc[190] = 204;
		ptc[191] = 204;
		ptc[192] = 205;
		ptc[193] = 205;
		ptc[194] = 205;
		ptc[195] = 205;
		ptc[196] = 206;
		ptc[197] = 207;
		ptc[198] = 207;
		ptc[199] = 208;
		ptc[200] = 208;
		ptc[201] = 208;
		ptc[202] = 209;
		ptc[203] = 209;
		ptc[204] = 210;
		ptc[205] = 211;
		ptc[206] = 212;
		ptc[207] = 213;
		ptc[208] = 214;
		ptc[209] = 215;
		ptc[210] = 215;
		ptc[211] = 216;
		ptc[212] = 217;
		ptc[213] = 217;
		ptc[214] = 218;
		ptc[215] = 219;
		ptc[216] = 220;
		ptc[217] = 221;
		ptc[218] = 222;
		ptc[219] = 223;
		ptc[220] = 224;
		ptc[221] = 224;
		ptc[222] = 225;
		ptc[223] = 226;
		ptc[224] = 226;
		ptc[225] = 227;
		ptc[226] = 228;
		ptc[227] = 229;
		ptc[228] = 230;
		ptc[229] = 231;
		ptc[230] = 232;
		ptc[231] = 232;
		ptc[232] = 233;
		ptc[233] = 233;
		ptc[234] = 234;
		ptc[235] = 235;
		ptc[236] = 236;
		ptc[237] = 237;
		ptc[238] = 238;
		ptc[239] = 239;
		ptc[240] = 240;
		ptc[241] = 241;
		ptc[242] = 242;
		ptc[243] = 243;
		ptc[244] = 244;
		ptc[245] = 245;
		ptc[246] = 246;
		ptc[247] = 247;
		ptc[248] = 248;
		ptc[249] = 249;
		ptc[250] = 250;
		ptc[251] = 251;
		ptc[252] = 252;
		ptc[253] = 253;
		ptc[254] = 254;
		ptc[255] = 255;
		
		// Same formula as contrastCurve, rebuilt on every call; it is passed to native code only
		// when doBW is set.
		short[] bwCurve = new short[256];
		
		for (int i=0;i<256;i++) {
			float x,t,ax;
			short iv;
			x = (i-128.0f)/128.0f;
			t = x;
			t = t*(float)Math.PI/2.0f ;
			t = (float)Math.sin(t);
			ax = Math.abs(t);
			t = (float)Math.cbrt(x)*ax + (1.0f-ax)*t;
			iv = (short)(128*(t+1));
			if (iv < 0) {
				iv = 0;
			}
			else if (iv > 255) {
				iv = 255;
			}
			bwCurve[i] = iv;
		}
		// The last entry, 0, zeroes every ptc value and also makes the effects flag passed to
		// native code false.
		int[] toningStrength = {6,10,14,18,0};

		// mag indexes toningStrength, which has five entries, so the subtlety value must be 0..4.
		int mag = subtletyAtDefault ? subtletyDefault : subtlety;

		int stripLength = 0;

		if (doToning) {
			// Example with mag 1, strength 10, at i=19 where ptc is 20: 20*1024/19 is 1077, minus
			// 1024 gives 53, times 10 / 10 gives 53, times 19 gives 1007, and 1007/237 gives 4.
			for ( int i=1; i < 256; i++ ) {
				// Integer arithmetic runs left to right. An entry equal to its index becomes 0,
				// because i*1024/i-1024 is 0. ptc[0] is never touched and stays 0. At i=255 the
				// divisor 256-i is 1. When toningStrength[mag] is 0, every entry becomes 0.
				ptc[i] = (short) (((ptc[i] * 1024/i) - 1024) * toningStrength[mag] / 10 * i/(256-i));
			}
			// The crop comes in displayed coordinates, so a rotated view maps it back with
			// rotateCrop(false); all four values -1 mean no crop. The stored size is swapped back
			// the same way.
			if (fullSize) {
				int cropLeft,cropTop,cropRight,cropBottom;
				if (c != null) {
					Rect lc = c;
					if ( getRotatedView()) {
						lc = rotateCrop(false,c);
					}
					cropLeft = lc.left;
					cropTop = lc.top;
					cropRight = lc.right;
					cropBottom = lc.bottom;
				}
				else {
					cropLeft = cropTop = cropRight = cropBottom = -1;
				}
				int unrotatedWidth,unrotatedHeight;
				if ( getRotatedView() ) {
					unrotatedWidth = imageHeight;
					unrotatedHeight = imageWidth;
				}
				else {
					unrotatedWidth = imageWidth;
					unrotatedHeight = imageHeight;
				}
				nativeLib.processImageFullRes(doBW,inFilename,outFilename,ptc,
						bwCurve,
						cropLeft,
						cropTop,
						cropRight,
						cropBottom,
						unrotatedWidth,unrotatedHeight,saveQuality,toningStrength[mag] != 0 && saveEffects,contrastCurve,
						adjustments.brightness,
						adjustments.contrast,
						adjustments.saturation,
						adjustments.whiteBalance);
				return;
			}
			else {
				// With inJustDecodeBounds the decode returns null and only fills outWidth and
				// outHeight. Example: 4000x3000 is 12,000,000 pixels, over the cap; at 2 it is
				// 3,000,000, and at 4 it is 750,000, so inSampleSize becomes 4.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				bmSrc = BitmapFactory.decodeFile(inFilename,opts);
				int hs = opts.outWidth * opts.outHeight;
				int incr = 1;
				while ( hs > maxArea ) {
					incr *= 2;
					hs = opts.outWidth/incr*opts.outHeight/incr;
				}
				if ( incr > 1 ) {
					opts.inSampleSize = incr;
				}
				opts.inJustDecodeBounds = false;
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bmSrc = BitmapFactory.decodeFile(inFilename,opts);
				// After the real decode, outWidth and outHeight hold the subsampled size. Example:
				// 1000x750 is landscape and over 800, so height becomes 750*800/1000 = 600 and
				// width 800. A square image takes the second branch.
				int width = opts.outWidth;
				int height = opts.outHeight;
				if ( width > height ) {
					if ( width > maxLongestEdge ) {
						height = height * maxLongestEdge / width;
						width = maxLongestEdge;
						Bitmap bmScaled = Bitmap.createScaledBitmap(bmSrc,width,height,true);
						Bitmap tmpBitmap = bmSrc;
						bmSrc = bmScaled;
						// The old bitmap is recycled only after the scaled copy exists.
						tmpBitmap.recycle();
						System.gc();
					}
				}
				else {
					if ( height > maxLongestEdge ) {
						width = width * maxLongestEdge / height;
						height = maxLongestEdge;
						Bitmap bmScaled = Bitmap.createScaledBitmap(bmSrc,width,height,true);
						Bitmap tmpBitmap = bmSrc;
						bmSrc = bmScaled;
						tmpBitmap.recycle();
						System.gc();
					}
				}

				// This is the parameter, not the field; the angle still comes from the field set
				// by setRotated.
				if (rotatedView) {
					bmSrc = rotateBitmap(bmSrc,rotatedViewAngle);
				}
				
				// copy into an ARGB_8888 bitmap
				bmSrc = refixBitmap(bmSrc,false);

				// Taken after rotation and the copy, so the size matches the displayed preview.
				imageWidth = bmSrc.getWidth();
				imageHeight = bmSrc.getHeight();
				System.gc();
			}
		}
		else {
			imageWidth = bmSrc.getWidth();
			imageHeight = bmSrc.getHeight();
		}
		
		if (!doToning) {
			bmResult = refixBitmap(bmResult,true);
			System.gc();
			bmDisplay = bmResult;
		}

		// Four bytes per ARGB_8888 pixel; direct buffers give native code access to the pixel
		// memory.
		IntBuffer bufferSrc = ByteBuffer.allocateDirect(imageWidth*imageHeight*4).asIntBuffer();
		IntBuffer bufferDest = ByteBuffer.allocateDirect(imageWidth*imageHeight*4).asIntBuffer();

		bmSrc.copyPixelsToBuffer(bufferSrc);
		if (!doToning) {
			bmResult.copyPixelsToBuffer(bufferDest);
		}

		// stripLength is always 0 here; bwCurve goes along only with doBW, and the effects flag
		// needs both a non-zero strength and saveEffects.
		nativeLib.processImage(doToning,
				doBW,
				doAdjust,
				imageWidth,imageHeight,
				doToning ? ptc : null,
				stripLength,
				doBW ? bwCurve : null,
				bufferSrc,
				bufferDest,
				toningStrength[mag] != 0 && saveEffects,
				contrastCurve,
				adjustments.brightness,
				adjustments.contrast,
				adjustments.saturation,
				adjustments.whiteBalance
		);
		System.gc();

		// bmDisplay is cleared before the old result is recycled, so it never points at a recycled
		// bitmap while the new one is built.
		if (bmResult != null) {
			bmDisplay = null;
			bmResult.recycle();
		}
		bmResult = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		bmResult.copyPixelsFromBuffer(bufferDest);
		System.gc();
		bmDisplay = bmResult;
		// Unlike the full-size branch, this crop uses the displayed preview coordinates directly.
		if (c != null) {
			crop(c);
		}

	}

	/**
	 * The input is recycled, so the caller must drop its reference and use the returned copy; the
	 * copy is mutable only when forceMutable is set.
	 */
	private Bitmap refixBitmap(Bitmap b,boolean forceMutable) {
		Bitmap tmpBitmap = b.copy(Bitmap.Config.ARGB_8888, forceMutable);
		b.recycle();
		return tmpBitmap;
	}

	/**
	 * For a 90 degree angle and display false, x and y swap and the new top and bottom are
	 * measured back from imageWidth. Example: imageWidth 600 and c=(10,20,110,220) give left 20,
	 * right 220, top 489, bottom 589. The anticlockwise angle with display true turns the same
	 * way; the other two cases mirror against imageHeight instead.
	 */
	public Rect rotateCrop(boolean display,Rect c) {
		Rect n = new Rect();
		if ( ( rotatedViewAngle == 90 ) != display ) {
			n.left = c.top;
			n.right = c.bottom;
			n.top =  imageWidth - c.right - 1;
			n.bottom = imageWidth - c.left - 1;
		}
		else {
			n.left = imageHeight - c.bottom - 1;
			n.right = imageHeight - c.top - 1;
			n.top =  c.left;
			n.bottom = c.right;
		}
		return n;
	}

	/**
	 * bufferDest must hold width*height pixels to match bmDest. It is rewound before the copy,
	 * which advances it, so the same buffers serve every draw.
	 */
	public void adjust(IntBuffer bufferSrc, IntBuffer bufferDest,Bitmap bmDest,int width,int height,AdjustParameters a) {
		nativeLib.adjustThumbImage(bufferSrc,
				bufferDest,
				contrastCurve,
				width,
				height,
				a.brightness,
				a.contrast,
				a.saturation,
				a.whiteBalance
		);
		bufferDest.rewind();
		bmDest.copyPixelsFromBuffer(bufferDest);
	}

	/**
	 * A suffix is appended so the real target is never created. True only if the stream both opens
	 * and closes; delete failures are ignored.
	 */
	private boolean testPathWritable(String path) {
		path += "__PEtmp";

		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(path);
		} catch (Exception e) {
			return false;
		}
		try {
			outStream.close();
		} catch (Exception e) {
			try {
				File f = new File(path);
				f.delete();
			} catch (Exception ee) {
			}
			return false;
		}
		try {
			File f = new File(path);
			f.delete();
		} catch (Exception ee) {
		}
		return true;
	}

	/**
	 * Picks the save directory under external storage, or the input's directory if that does not
	 * exist. It then appends the postfix before the extension, falls back to the external
	 * directory if writing fails, and numbers the name until it is free. Example: "photo.jpg"
	 * splits into "photo" and ".jpg"; a name with no dot gets an empty extension.
	 */
	public String getSaveFileName(Context c) {

		if ( inFilename == null ) {
			return null;
		}

		String outPath = Environment.getExternalStorageDirectory() + "/" +  c.getString(R.string.saveDirectory);
		if ( ! new File(outPath).exists() ) {
			outPath = inPath;
		}

		int n = inFilename.lastIndexOf('.');
		String filenameBody,filenameExtension;
		if ( n == -1 ) {
			filenameBody = inFilename;
			filenameExtension = "";
		}
		else {
			filenameBody = inFilename.substring(0, n);
			filenameExtension = inFilename.substring(n);
		}
		outPath +=  "/" + filenameBody + c.getText(R.string.savePostfix) + filenameExtension;

		if ( !testPathWritable(outPath) ) {
			// fall back to the external save directory
			outPath = Environment.getExternalStorageDirectory() + "/" +  c.getString(R.string.saveExternalDirectory) + "/" +
			filenameBody + c.getText(R.string.savePostfix) + filenameExtension;
			new File(Environment.getExternalStorageDirectory() + "/" +  c.getString(R.string.saveExternalDirectory)).mkdirs();
		}

		// Existing files get "_1", "_2" and so on before the extension, taking the first free
		// number; the extension length is cut from the end, so an empty extension keeps the whole
		// path.
		if ( new File(outPath).exists() ) {
			String filebody;
			filebody = outPath.substring(0,outPath.length() - filenameExtension.length());
			for ( int i = 1; ; i++ ) {
				outPath = filebody + "_" + i + filenameExtension;
				if ( ! new File(outPath).exists() ) {
					break;
				}
			}
		}

		return outPath;
	}

	/**
	 * Reuses the input's file name inside the temporary directory; the mkdirs result is not
	 * checked and any existing file is not looked at.
	 */
	public String getTmpFileName(Context c) {

		if ( inFilename == null ) {
			return null;
		}

		String outPath = Environment.getExternalStorageDirectory() + "/" +  c.getText(R.string.saveTmpDirectory);

		String finalPath =  outPath + "/" + inFilename;

		new File(outPath).mkdirs();

		return finalPath;
	}

	/**
	 * A rotated view is turned back by the negative angle so the JPEG has the unrotated
	 * orientation, and the displayed copy is restored afterwards. An open failure shows a toast
	 * and returns with the bitmaps untouched. Scan.doScan runs only after the stream closes.
	 */
	public void save(Context c,String outPath) {
		FileOutputStream outStream = null;

		try {
			outStream = new FileOutputStream(outPath);
		} catch (Exception e) {
			Toast.makeText(c,c.getText(R.string.cannotopenfile) + " " + outPath, Toast.LENGTH_LONG).show();
			return;
		}

		Bitmap tmpBitmap = null;
		if ( getRotatedView() ) {
			tmpBitmap = bmResult;
			bmResult = rotateBitmap(bmResult,-rotatedViewAngle) ;
		}
		
		bmResult.compress(Bitmap.CompressFormat.JPEG, Preferences.getExportQuality(c) , outStream);
		
		if ( getRotatedView() ) {
			// rotate it back
			bmResult.recycle();
			bmResult = tmpBitmap;
		}

		try {
			outStream.close();
		} catch (Exception e) {
			Toast.makeText(c,c.getText(R.string.cannotopenfile) + " " + outPath, Toast.LENGTH_LONG).show();
			return;
		}
		
		Scan.doScan(c,outPath);
	}

	/**
	 * Uses the same rotate-and-restore as save. insertImage returns the inserted image's URI
	 * string or null; that URI is stored on p.tmpFileUri and attached as the stream extra.
	 */
	public Intent share(PhotoEnhance p,Context c) {

		String path = null;
		
		Bitmap tmpBitmap = null;
		
		if ( getRotatedView() ) {
			tmpBitmap = bmResult;
			bmResult = rotateBitmap(bmResult,-rotatedViewAngle) ;
		}
		
		// If insertImage throws or fails, path stays null and no intent is returned.
		try {
			path = MediaStore.Images.Media.insertImage(c.getContentResolver(), bmResult, inFilename, "");
		} catch (Exception e) {}
		
		if ( getRotatedView() ) {
			// rotate it back
			bmResult.recycle();
			bmResult = tmpBitmap;
		}
		
		if ( path == null ) {
			return null;
		}

		Intent msg=new Intent(Intent.ACTION_SEND);
		msg.setType("image/jpeg");
		Uri uri=Uri.parse(path);
		p.tmpFileUri = uri;
		msg.putExtra(Intent.EXTRA_STREAM, uri);
		return msg;
	}

	/**
	 * Only the flag and angle change; the bitmaps stay as they are.
	 */
	public void resetRotatedView(ImageView pic,Context c) {
		boolean whatsWanted = Preferences.getDefaultViewRotated(c) ;
		if ( getRotatedView() != whatsWanted ) {
			this.setRotated(whatsWanted,c);
		}
	}

	/**
	 * true turns by the stored angle and false by its negative; the stored size is swapped to
	 * match, and the toned image is shown.
	 */
	public void rotateBothBitmaps(boolean direction,ImageView pic) {
		bmSrc = rotateBitmap(bmSrc,direction ? rotatedViewAngle : -rotatedViewAngle);
		bmResult = rotateBitmap(bmResult,direction ? rotatedViewAngle : -rotatedViewAngle);
		int tmp = imageWidth;
		imageWidth = imageHeight;
		imageHeight = tmp;
		this.showToned();
		this.display(pic);
	}

	/**
	 * Skipped when the rectangle has zero width or height, or matches the result's size. Example:
	 * a result of 800x600 with r=(0,0,800,600) is left alone. Both bitmaps are cut with the same
	 * rectangle so switching between original and toned stays aligned.
	 */
	public void crop(Rect r) {
		if ( (r.left != r.right) && (r.top != r.bottom) &&
				( r.width() != bmResult.getWidth() || r.height() != bmResult.getHeight() ) ) {
			Bitmap bmNew;
			bmNew = Bitmap.createBitmap(bmSrc, r.left, r.top, r.width(), r.height());
			Bitmap tmpBitmap = bmSrc;
			bmSrc = bmNew;
			tmpBitmap.recycle();
			bmNew = Bitmap.createBitmap(bmResult, r.left, r.top, r.width(), r.height());
			tmpBitmap = bmResult;
			bmResult = bmNew;
			bmDisplay = bmResult;
			tmpBitmap.recycle();
			System.gc();
		}
	}

	/**
	 * Copies the four values into the shared static object, which the next createToned passes to
	 * native code.
	 */
	public void setAdjustments(AdjustParameters a) {
		adjustments.brightness = a.brightness;
		adjustments.contrast = a.contrast;
		adjustments.saturation = a.saturation;
		adjustments.whiteBalance = a.whiteBalance;
	}

	/**
	 * Static, so a PImage must have been constructed first; before that adjustments is null.
	 */
	static public boolean adjustmentsAtNeutral() {
		return adjustments.atNeutral();
	}

}
