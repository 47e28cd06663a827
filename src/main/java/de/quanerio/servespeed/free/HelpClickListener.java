/*
 * Click listener that passes every click, with its view, to the activity's onClickHelp method.
 */
package de.quanerio.servespeed.free;

import android.view.View;

class HelpClickListener implements View.OnClickListener {
	final MainActivity activity;

	HelpClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onClickHelp(v);
	}
}
