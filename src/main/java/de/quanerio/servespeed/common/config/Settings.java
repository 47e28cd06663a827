package de.quanerio.servespeed.common.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.quanerio.servespeed.common.objects.TennisPlayerProfile;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Settings
{
	//$$ Static members $$//
	private static boolean debug = false;
	private static boolean metricSpeed = true;
	private static boolean metricDistance = true;
	/**
	 * Any other value makes getAudioSource return 0 and log a warning.
	 */
	private static String micSource = "MIC";		//can be "CAM" or "MIC" or "VCL", "VCM", "VOI" 
	private static TennisPlayerProfile playerProfile = new TennisPlayerProfile();
	
	private static File cacheFile = null;
	
	private static VersionInfo splashInfo = null;
	
	/** Cached instance of number-formatter */
	private final static NumberFormat	numberFormat = DecimalFormat.getNumberInstance();
	static
	{
		numberFormat.setMinimumFractionDigits(1);
		numberFormat.setMaximumFractionDigits(1);
	}
	
	
	//$$ Static Methods $$//
	
	/**
	 * Use to format a distance text string - in meters or feet, depending on the units setting
	 * @param meters
	 * @return
	 */
	public final static String formatDistance(float meters)
	{
		return metricDistance 
		? (numberFormat.format(meters) + "m") 
		: (numberFormat.format(meters / .3048F) + "ft"); 
	}
	
	public final static void load(Context context)
	{
		if(context != null)
		{
			try
			{
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); 
				if(sp != null)
				{
					debug = sp.getBoolean("pref_key_debug", false);
					// Stored flags mean "American units", so they are inverted into metric.
					metricSpeed = !sp.getBoolean("pref_key_speed_amer", false);
					metricDistance = !sp.getBoolean("pref_key_dist_amer", false);
					micSource = sp.getString("pref_key_micsource", micSource);
					// Current profile values act as defaults, so a missing key leaves the field as
					// it is.
					int sHeight = sp.getInt("pref_def_player_height", playerProfile.getHeight());
					int sServeType = sp.getInt("pref_def_player_serve", playerProfile.getServeType());
					int sSkill = sp.getInt("pref_def_player_skill", playerProfile.getSkill());
					playerProfile.set(sHeight, sServeType, sSkill);
				}
			}
			catch(Exception e)
			{
				Log.w("ACFG", "can't read prefs", e);
			}
			// Version info is built once per process and reused by the splash methods.
			if(splashInfo == null)
				splashInfo = new VersionInfo(context);
		}
	}
	
	/**
	 * Use to format a length text string: for meters it is given in centimeters, like "232cm",
	 * otherwise in feet.
	 * @param meters
	 * @return
	 */
	public final static String formatLength(float meters)
	{
		return metricDistance
		? (String.valueOf((int)(meters * 100)) + "cm") 
		: (numberFormat.format(meters / .3048F) + "ft"); 
	}
	
	/**
	 * Toggle the units-mode switch; distance units follow the toggled speed units.
     * @see #isMetricDistance()
	 */
	public static void toggleUnits(Context context)
	{
		metricSpeed = !metricSpeed;
		// Speed and distance units are always forced equal here, even if they were stored
		// differently.
		metricDistance = metricSpeed;
		try
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); 
			if(sp != null)
			{
				SharedPreferences.Editor e = sp.edit(); 
				e.putBoolean("pref_key_dist_amer", !metricDistance);
				e.putBoolean("pref_key_speed_amer", !metricSpeed);
				e.putString("pref_key_micsource", micSource);
				e.commit();
			}
		}
		catch(Exception e)
		{
			Log.w("ACFG", "can't toggle prefs", e);
		}
	}
	
	/**
	 * Set-up new player's profile data and store it in the preferences.
	 * @param profile
	 */
	public static void savePlayerProfile(Context context, TennisPlayerProfile profile)
	{
		if(profile != null)
		{
			try
			{
				playerProfile.copyFrom(profile);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); 
				if(sp != null)
				{
					SharedPreferences.Editor e = sp.edit(); 
					e.putInt("pref_def_player_height", playerProfile.getHeight());
					e.putInt("pref_def_player_serve", playerProfile.getServeType());
					e.putInt("pref_def_player_skill", playerProfile.getSkill());
					e.commit();
				}
			}
			catch(Exception e)
			{
				Log.w("ACFG", "can't save player prefs", e);
			}
		}
	}
	
	/**
	 * Save state in underlying preferences, which version of splash you saw.
	 * Call it like this<br>
	 * <code>
	 * Settings.saveSplashState(this, dontShowSplashAgain)
	 * </code>
	 * @param context
	 * @param dontShowSplashAgain
	 */
	public static void saveSplashState(Context context, boolean dontShowSplashAgain)
	{
		try
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); 
			if(sp != null)
			{
				// "-" never matches a build label, so saving with false shows the splash again.
				String ver = "-";
				if(dontShowSplashAgain)
				{
					if(splashInfo == null)
						splashInfo = new VersionInfo(context);
					ver = splashInfo.getBuildLabel();
				}
				SharedPreferences.Editor e = sp.edit(); 
				e.putString("pref_key_hide_splash", ver);
				e.commit();
			}
		}
		catch(Exception e)
		{
			Log.w("ACFG", "can't set splash prefs", e);
		}
	}

	/**
	 * Should a splash screen currently be shown?
	 * Returns <code>false</code> only if hiding the splash was saved for the current build.<br>
	 *   <code>
	 *   if(Settings.shouldShowSplash(A.this))<br>
	 *   </code>
	 * @param context
	 * @return
	 */
	public static boolean shouldShowSplash(Context context)
	{
		boolean hide = false;
		try
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); 
			if(sp != null)
			{
				if(splashInfo == null)
					splashInfo = new VersionInfo(context);
				String ver = splashInfo.getBuildLabel();
				// The splash is hidden only while the stored label equals the current build label;
				// a new build therefore shows it again.
				hide = sp.getString("pref_key_hide_splash", "-").equals(ver);
			}
		}
		catch(Exception e)
		{
			Log.w("ACFG", "can't get splash prefs", e);
		}
		return !hide;
	}
	
	/**
	 * Use to figure out if distances are metric. So, should you display a distance
	 * in "meters" or "feet"? {@link #formatDistance} and {@link #formatLength} do that.
     * @see #toggleUnits(Context)
	 * @return
	 */
	public static boolean isMetricDistance()
	{
		return metricDistance;
	}
	
	/**
	 * Use to figure out if speeds are metric.
	 * @return
	 */
	public static boolean isMetricSpeed()
	{
		return metricSpeed;
	}
	
	/**
	 * Use to translate the set-up audio-source into an integer supported
	 * by the {@link android.media.AudioRecord} constructor.
	 * @return
	 */
	public static int getAudioSource()
	{
		//constants taken from android.media.MediaRecorder.AudioSource
		int audioSource = 0;
		if("CAM".equals(micSource))
			audioSource = 5;		//CAMCORDER
		else if("VCL".equals(micSource))
			audioSource = 4;		//VOICE_CALL
		else if("VOI".equals(micSource))
			audioSource = 6;		//VOICE_RECOGNITION
		else if("VCM".equals(micSource))
			audioSource = 7;		//VOICE_COMMUNICATION
		else if("MIC".equals(micSource))
			audioSource = 1;		//MIC
		else
			Log.w("ACFG", "unknown audio-pref value: " + micSource);
		return audioSource;
	}
	
	public static boolean isDebug()
	{
		return debug;
	}

	/**
	 * Acquire the player's profile as presently set up.
	 * @return
	 */
	public static TennisPlayerProfile getPlayerProfile()
	{
		return playerProfile;
	}

	/**
	 * Increment/initialize a usage-statistic for audio-rec
	 * @param context
	 */
	public static void recordStat(Context context)
	{
		if(context != null)
		{
			try
			{
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); 
				if(sp != null)
				{
					SharedPreferences.Editor e = sp.edit(); 
					String key = "STAT_R_" + micSource;
					// A separate counter per microphone source; a missing key starts at 0.
					e.putInt(key, sp.getInt(key, 0) + 1);
					e.commit();
				}
			}
			catch(Exception e)
			{
				Log.w("ACFG", "can't stat recs", e);
			}
		}
	}
}//class
