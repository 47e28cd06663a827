/*
 * WaveformView subclass that handles range changes and aborted gestures only by posting hint
 * strings through BaseActivity.postCode.
 */
package de.quanerio.servespeed.views;

import de.quanerio.servespeed.app.R;
import de.quanerio.servespeed.common.BaseActivity;
import de.quanerio.servespeed.common.hitpoint.WaveformView;

public class HintOverlayView extends WaveformView {

	public HintOverlayView(float startRange) {
		super(startRange);
	}

	@Override
	protected void onRangeChanged(final boolean smaller) {
		// A smaller range posts str_noimp1; any other range change posts str_noimp2.
		BaseActivity.postCode(smaller ? R.string.str_noimp1 : R.string.str_noimp2, true);
	}

	@Override
	protected void onGestureAborted() {
		BaseActivity.postCode(R.string.str_touch_hint, true);
	}
}
