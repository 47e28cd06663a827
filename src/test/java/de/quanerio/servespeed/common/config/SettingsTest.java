/*
 * Tests Settings' static values against the app's default SharedPreferences. It covers distance
 * and length formats in metric and American units, the toggle that flips both unit flags, the
 * mapping from the stored microphone key to a source number, and the splash flag tied to a saved
 * build.
 */
package de.quanerio.servespeed.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Units, their formats, the microphone source and the splash's build check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @After
  public void metric() {
    // Settings keeps its values in static state, so load must follow the clear. Otherwise the next
    // test would start with this test's units instead of metric defaults.
    PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    Settings.load(context);
  }

  @Test
  public void unitsToggleTogetherAndFormat() {
    // Metric distances keep one decimal, so 10 m gives "10.0m". Lengths are whole centimetres, so
    // 1.82 m gives "182cm".
    assertEquals("10.0m", Settings.formatDistance(10f));
    assertEquals("182cm", Settings.formatLength(1.82f));
    Settings.toggleUnits(context);
    assertFalse(Settings.isMetricSpeed());
    assertFalse(Settings.isMetricDistance());
    // toggleUnits also persists the change, under pref_key_dist_amer.
    assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_dist_amer", false));
    // 10 m is 32.8 ft. 1.82 m is about 5.97 ft, which one decimal rounds to "6.0ft".
    assertEquals("32.8ft", Settings.formatDistance(10f));
    assertEquals("6.0ft", Settings.formatLength(1.82f));
  }

  @Test
  public void loadReadsAmericanFlagsAndSource() {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean("pref_key_speed_amer", true).putString("pref_key_micsource", "CAM").commit();
    // Only the speed flag is stored, so speed turns American while distance stays metric. load
    // reads the two flags independently, even though toggleUnits flips both.
    Settings.load(context);
    assertFalse(Settings.isMetricSpeed());
    assertTrue(Settings.isMetricDistance());
    assertEquals(5, Settings.getAudioSource());
    final String[] sources = {"VCL", "VOI", "VCM", "MIC", "???"};
    final int[] values = {4, 6, 7, 1, 0};
    // Each known key maps to its own number, and an unknown key such as "???" falls back to 0.
    for (int i = 0; i < sources.length; i++) {
      PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_micsource", sources[i]).commit();
      Settings.load(context);
      assertEquals(values[i], Settings.getAudioSource());
    }
  }

  @Test
  public void splashHidesOnlyForTheSavedBuild() {
    // The splash shows by default and hides after saving true. Overwriting pref_key_hide_splash
    // with any other value shows it again, so hiding holds only for the value saveSplashState
    // wrote. Saving false also shows it.
    assertTrue(Settings.shouldShowSplash(context));
    Settings.saveSplashState(context, true);
    assertFalse(Settings.shouldShowSplash(context));
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_hide_splash", "9906241042d").commit();
    assertTrue(Settings.shouldShowSplash(context));
    Settings.saveSplashState(context, false);
    assertTrue(Settings.shouldShowSplash(context));
  }
}
