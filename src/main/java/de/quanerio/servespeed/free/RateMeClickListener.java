/*
 * Click listener that passes every click, with its view, to the activity's onClickRateMe method.
 */
package de.quanerio.servespeed.free;

import android.view.View;

class RateMeClickListener implements View.OnClickListener {
	final MainActivity activity;

	RateMeClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onClickRateMe(v);
	}
}
