/*
 * Dismisses the splash dialog on a click, but only after helpShown is set and while the dialog is
 * showing, then schedules a hint.
 */
package de.quanerio.servespeed.free;

import android.view.View;

class DialogCloseListener implements View.OnClickListener {

	final MainActivity activity;

	DialogCloseListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.helpShown && (activity.splashDialog != null) && activity.splashDialog.isShowing()) {
			activity.splashDialog.dismiss();
			activity.scheduleHint(2000);
		}
	}
}
