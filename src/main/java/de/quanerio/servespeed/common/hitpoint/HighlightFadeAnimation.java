/*
 * Draws a gray band centered on centerX that widens and fades out. The constructor sets up the
 * buffer's overlay paint and rectangle, and each step lowers alpha and grows the half-width
 * linearly up to maxWidth. When alpha reaches zero the overlay is cleared and the animation ends.
 */
package de.quanerio.servespeed.common.hitpoint;

import android.graphics.Color;
import android.graphics.RectF;

class HighlightFadeAnimation extends TimedAnimation
{
	private int alpha = 220;
	private final float centerX;
	private final float maxWidth;
	private float width;

	HighlightFadeAnimation(WaveformView buffer, float centerX, float maxWidth)
	{
		super(buffer, 220, false);
		buffer.overlayPaint.setColor(Color.GRAY);
		buffer.overlayPaint.setAlpha(alpha);
		this.centerX = centerX;
		this.width = maxWidth / 10;
		this.maxWidth = maxWidth;
		buffer.overlayRect = new RectF(centerX - width, buffer.headerHeight, centerX + width, buffer.viewHeight);
	}

	@Override
	boolean step(float dt)
	{
		// At velocity 220 a 16 ms step subtracts round(3.52) = 4, so the fade from 220 lasts about
		// one second; the width reaches maxWidth at 1000 ms elapsed.
		alpha -= Math.round(velocity * dt / 1000);
		width = maxWidth * elapsed / 1000;
		if (width > maxWidth) width = maxWidth;
		buffer.overlayRect.set(centerX - width, buffer.overlayRect.top, centerX + width, buffer.overlayRect.bottom);
		buffer.needsRedraw = true;
		if (alpha <= 0)
		{
			buffer.overlayRect = null;
			return false;
		}
		else
		{
			buffer.overlayPaint.setAlpha(alpha);
		}
		return true;
	}
}
