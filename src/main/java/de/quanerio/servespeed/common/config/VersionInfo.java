package de.quanerio.servespeed.common.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Handle version info of app by given reference
 */
public class VersionInfo
{
	//$$ Constants $$//
	/** Normal stamp format of build date */
	public final static DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm", Locale.getDefault());
	
	/**
	 * Fields keep these defaults when any step below throws, since the whole constructor catches
	 * exceptions.
	 */
	private long buildTime = 0;
	private String buildLabel = "";
	private String versionName = "unknown";
	private long firstInstallTime = 0;
	/**
	 * Set to versionName's initial value, "unknown"; a later versionName update does not change
	 * it.
	 */
	private String summary = versionName;
	
	public VersionInfo(Context context)
	{
		this(context, null);
	}
	
	public VersionInfo(Context context, DateFormat customFormat)
	{
		super();
		try
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if(pi.versionName != null)
				versionName = pi.versionName;
			firstInstallTime  = pi.firstInstallTime;
			Log.d("Ver","days since install: " + this.daysSinceInstall());
			  
			final ApplicationInfo ai = context.getPackageManager().
	                                getApplicationInfo( context.getPackageName(), 0 );
			if(ai != null)
			{
				ZipFile zf = null;
				try
				{
					zf = new ZipFile( ai.sourceDir );
					// Uses the time stamp of the dex entry in the installed APK as the build time;
					// a missing entry throws and leaves the label empty.
					ZipEntry ze = zf.getEntry( "classes.dex" );
					buildTime = ze.getTime();
					buildLabel = (customFormat == null ? dateFormat : customFormat).format(Long.valueOf(buildTime));
					// The "d" suffix keeps a valid label distinct from the "-" that Settings
					// stores as "no build".
					buildLabel += "d";
				} 
				finally
				{
					if(zf != null)
					{
					    zf.close();     
					}
				}
			}
			int api = Build.VERSION.SDK_INT;
			summary = "App-Build: " + buildLabel + ", API: " + api
			+ "\nDevice: " + Build.MANUFACTURER + " " + Build.DEVICE + " / " + Build.BRAND + " " + Build.MODEL + " " + Build.BOARD
			+ "\nOS-Fingerprint: " + Build.FINGERPRINT;

			Log.i("Ver", "\n" + summary);
		} 
		catch (Exception ex)
		{
			Log.e("Ver", "app version", ex);
		}
	}
	
	/**
	 * Acquire an app-version identifier in short, to check for example
	 * in your preferences, if there has been an app-upgrade since you saved it last.
	 * It is the build time of the app in {@link #dateFormat} followed by "d",
	 * like "9906241042d".
	 *  
	 * @return
	 */
	public final String getBuildLabel()
	{
		return buildLabel;
	}
	
	public final String getVersionName() 
	{
		return versionName;
	}

	public final boolean hasBuildLabel()
	{
		// buildLabel starts as "" and stays empty when the build time can't be read.
		return buildLabel != null && buildLabel.length() > 0;
	}
	
	public final int daysSinceInstall()
	{
		// 86400000 ms per day, truncated; returns 0 when the install time is unknown.
		return firstInstallTime > 0 ? (int)((System.currentTimeMillis() - firstInstallTime) / 86400000) : 0;
	}

}//class
