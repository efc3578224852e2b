/*
 * Reads user playback options from default SharedPreferences on each call, so a changed setting
 * applies at once. Brightness and volume sliding default to on, and hardware decoding defaults to
 * off.
 */
package com.galvotec.products.feiyutv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSettings {
	public static boolean SlideForBrightness(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	     return settings.getBoolean("LeftSlideForBrightness", true); 
	}
	
	public static boolean SlideForVolume(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("RightSlideForVolume", true);
	}
	
	public static boolean IsUseHwDecode(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("UseHWDecode", false);
	}
	
	/**
	 * Held in memory only, so it returns to false whenever the process restarts.
	 */
	public static boolean IsAdClicked = false;
}
