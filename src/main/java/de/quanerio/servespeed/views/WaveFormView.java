/*
 * Thin subclass of WaveformView2 that keeps only the two-argument constructor, which layout
 * inflation uses.
 */
package de.quanerio.servespeed.views;

import android.content.Context;
import android.util.AttributeSet;

import de.quanerio.servespeed.common.hitpoint.WaveformView2;

public class WaveFormView extends WaveformView2 {
	public WaveFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
