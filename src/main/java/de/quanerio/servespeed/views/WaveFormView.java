/*
 * Thin subclass of WaveformSurfaceView that keeps only the two-argument constructor, which layout
 * inflation uses.
 */
package de.quanerio.servespeed.views;

import android.content.Context;
import android.util.AttributeSet;

import de.quanerio.servespeed.common.hitpoint.WaveformSurfaceView;

public class WaveFormView extends WaveformSurfaceView {
	public WaveFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
