/*
 * Builds the preference screen from XML, then sets the settings_help layout and fills its version
 * labels from VersionInfo. The build label is filled only when VersionInfo reports one, and any
 * error while filling the labels is logged rather than thrown.
 */
package de.quanerio.servespeed.free;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.TextView;

import de.quanerio.servespeed.app.R;
import de.quanerio.servespeed.common.config.VersionInfo;

public class SettingsActivity extends PreferenceActivity {

  @Override
  @SuppressWarnings("deprecation")
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    addPreferencesFromResource(R.xml.settings);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.settings_help);
    final VersionInfo vi = new VersionInfo(this);
    
    try {
      final TextView  versionLabel = (TextView) findViewById(R.id.txtSettingVersionValue);
      
      if (versionLabel != null) {
        versionLabel.setText(vi.getVersionName());
      }

      // Without a build label, the build view keeps its layout text.
      if (vi.hasBuildLabel()) {
        final TextView buildLabel = (TextView) findViewById(R.id.txtSettingVersionBuild);
        if (buildLabel != null) {
          buildLabel.setText("Build " + vi.getBuildLabel());
        }
      }
    }
    catch (Exception e) {
      Log.e("Settings", "unexpected error", e);
    }
  }
}
