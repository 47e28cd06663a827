package de.quanerio.servespeed.common.config;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

/** Metrics of the active display. */
public final class DisplayConfig
{
	/**
	 * Fallback values until initDisplay runs; they also serve as BitmapLoader defaults.
	 */
	private static int width = 1280;
	private static int height = 800;
	private static int densityDpi = 320;
	private static DisplayMetrics metrics = null;
	
	/**
	 * Exports the final height of the screen.
	 * @return
	 */
	public final static int getHeight()
	{
		return height;
	}
	
	/**
	 * Exports the density parameter, in dpi-units (e.g. 240 dots per inch)
	 * @return
	 */
	public static int getDensity()
	{
		return densityDpi;
	}
	
	/**
	 * Exports the final width of the screen.
	 * @return
	 */
	public final static int getWidth()
	{
		return width;
	}
	
	/** Called from outer (activity-owned) element to initialize our metrics according to the ACTIVE ones */
	public static Display initDisplay(Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		height = metrics.heightPixels;
		width = metrics.widthPixels;
		// BitmapLoader clamps this to at least 75 before using it.
		densityDpi = metrics.densityDpi;
		Log.i("CFG", "init" + "(" + width + "x" + height + ")");
		return display;
	}
	
}//class
