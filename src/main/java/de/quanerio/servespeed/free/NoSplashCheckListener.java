/*
 * Saves the no-splash checkbox state with Settings.saveSplashState each time it toggles, using the
 * button's own context.
 */
package de.quanerio.servespeed.free;

import android.widget.CompoundButton;

import de.quanerio.servespeed.common.config.Settings;

class NoSplashCheckListener implements CompoundButton.OnCheckedChangeListener {

    final SplashAnimationThread splashThread;

    NoSplashCheckListener(SplashAnimationThread thread) {
        this.splashThread = thread;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A null button gives no context, so nothing is saved in that case.
        if (buttonView != null) {
            Settings.saveSplashState(buttonView.getContext(), isChecked);
        }
    }
}
