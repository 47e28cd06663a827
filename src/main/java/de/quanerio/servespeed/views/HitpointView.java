/*
 * Hit-point view whose hit test never selects a point and shows a position hint on every test
 * instead.
 */
package de.quanerio.servespeed.views;

import android.content.Context;
import android.util.AttributeSet;

import de.quanerio.servespeed.app.R;
import de.quanerio.servespeed.common.BaseActivity;
import de.quanerio.servespeed.common.hitpoint.HitPointView;

/**
 * Differences to WaveFormView: Hitpoint touch is not allowed in this version.
 * 
 */
public class HitpointView extends HitPointView {
	public HitpointView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HitpointView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HitpointView(Context context) {
		super(context);
	}

	/**
	 * Each call posts str_free_pos_info through BaseActivity.postCode. It returns false, so no
	 * touch counts as a hit.
	 */
	@Override
	protected boolean isHit(final float x, final float y) {
		BaseActivity.postCode(R.string.str_free_pos_info, true);
		return false;
	}
}
