/*
 * Shows the settings screen from an XML resource and offers static helpers that read and write the
 * same default SharedPreferences under the keys below. List-type settings are stored as strings
 * and parsed on each read. Licence, trial and change-info values are stored as ints or a long
 * through setters that commit at once.
 */
package com.obberex.photoenhancepro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preferences extends PreferenceActivity {

	/**
	 * Keys must match the android:key values in the preferences XML for the screen and these
	 * helpers to share a value.
	 */
	public static final String KEY_SATURATE_SHADOWS_PREFERENCE = "prefSaturateShadows";
	public static final String KEY_TONING_LEVEL_PREFERENCE = "prefSubtleToning";
	public static final String KEY_POPUP_TAP_HINT = "prefPopupTapHint";
	public static final String KEY_BW_BY_DEFAULT_PREFERENCE = "prefBWByDefault";
	public static final String KEY_CROP_GRID_PREFERENCE = "prefCropGrid";
	public static final String KEY_EXPORT_RESOLUTION = "prefExportResolution";
	public static final String KEY_EXPORT_QUALITY = "prefExportQuality";
	public static final String KEY_DEFAULT_CROP = "prefDefaultCrop";
	public static final String KEY_DEFAULT_VIEW_ROTATED = "prefDefaultViewRotated";
	public static final String KEY_ROTATED_VIEW_DIRECTION = "prefRotatedViewDirection";
	public static final String KEY_LICENCE_NDAYS = "prefLicenceNDays";
	public static final String KEY_CHANGE_INFO_LEVEL = "prefChangeInfolevel";
	public static final String KEY_TRIAL_PERIOD = "prefTrialPeriod";
	public static final String KEY_LICENCE_GRACE_START = "prefLicenceGraceStart";
	
	/**
	 * Values of the export-resolution setting; getExportResolution falls back to "2", which is
	 * prefResolutionAsk.
	 */
	public static final int prefResolutionSmall = 0;
	public static final int prefResolutionLarge = 1;
	public static final int prefResolutionAsk = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Note that none of the preferences are actually defined here.
		// They're all in the XML file res/xml/preferences.xml.
		addPreferencesFromResource(R.xml.preferences);
	}
	
	/**
	 * Parses the stored string, so a value that is not a whole number makes Integer.parseInt throw
	 * NumberFormatException; unset gives 1.
	 */
	static int getSubtlety(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefToningLevel = prefs.getString(KEY_TONING_LEVEL_PREFERENCE, "1");
		int subtlety = Integer.parseInt(prefToningLevel);
		return subtlety;
	}

	static boolean getSaturateShadows(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean saturateShadows = prefs.getBoolean(KEY_SATURATE_SHADOWS_PREFERENCE, true);
		return saturateShadows;
	}

	static boolean getPopupTapHint(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean popup = prefs.getBoolean(KEY_POPUP_TAP_HINT, true);
		return popup;
	}
	
	static boolean getBW(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean bw = prefs.getBoolean(KEY_BW_BY_DEFAULT_PREFERENCE, false);
		return bw;
	}
	
	static boolean getCropGrid(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean grid = prefs.getBoolean(KEY_CROP_GRID_PREFERENCE, true);
		return grid;
	}
	
	static int getExportResolution(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefResolution = prefs.getString(KEY_EXPORT_RESOLUTION, "2");
		int resolution = Integer.parseInt(prefResolution);
		return resolution;
	}

	static int getExportQuality(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefQuality = prefs.getString(KEY_EXPORT_QUALITY, "80");
		int quality = Integer.parseInt(prefQuality);
		return quality;
	}

	static int getDefaultCrop(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String cropValue = prefs.getString(KEY_DEFAULT_CROP, "0");
		int defaultCrop = Integer.parseInt(cropValue);
		return defaultCrop;
	}
	
	static boolean getDefaultViewRotated(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as a string, so only "true" in any letter case gives true, and anything else,
		// including a missing value, gives false.
		String rotVal = prefs.getString(KEY_DEFAULT_VIEW_ROTATED, "false");
		boolean rotateImageView = Boolean.parseBoolean(rotVal);
		return rotateImageView;
	}
	
	static int getRotatedViewDirection(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Parsed like the other list values; unset gives 90.
		String dirString = prefs.getString(KEY_ROTATED_VIEW_DIRECTION, "90");
		int direction = Integer.parseInt(dirString);
		return direction;
	}
	
	/**
	 * commit writes synchronously and its success result is ignored, as in the other setters.
	 */
	static void setLicenceNDays(Context c, int ndays)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_LICENCE_NDAYS, ndays);
		editor.commit();
	}
	
	/**
	 * Reads an int and widens it to long; the setter stores an int under this key.
	 */
	static long getLicenceNDays(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int licenceNDays = prefs.getInt(KEY_LICENCE_NDAYS, 9999999);
		return licenceNDays;
	}
	
	static void setTrialPeriod(Context c, int ndays)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_TRIAL_PERIOD, ndays);
		editor.commit();
	}
	
	static long getTrialPeriod(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int trialPeriod = prefs.getInt(KEY_TRIAL_PERIOD, -1);
		return trialPeriod;
	}
	
	/**
	 * Unlike the other licence values this one is stored as a long; -1 comes back when it is
	 * unset.
	 */
	static long getLicenceGraceStart(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long graceStart = prefs.getLong(KEY_LICENCE_GRACE_START, -1);
		return graceStart;
	}
	
	static void setLicenceGraceStart(Context c, long graceStart)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(KEY_LICENCE_GRACE_START, graceStart);
		editor.commit();
	}
	
	static void setChangeInfoLevel(Context c, int level)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_CHANGE_INFO_LEVEL, level);
		editor.commit();
	}
	
	/**
	 * Returns -1 when no level has been set.
	 */
	static long getChangeInfoLevel(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int infoLevel = prefs.getInt(KEY_CHANGE_INFO_LEVEL, -1);
		return infoLevel;
	}
}
