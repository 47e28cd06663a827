/*
 * Animates the buffer's selection from the current view range to a target range over 1500 ms,
 * optionally ramping vertical gain toward the rounded gain of the selection model. Each step moves
 * both edges by a per-second step scaled by display width, keeps start at or below targetStart and
 * end at or above targetEnd, and pushes the range into setSelection. onFinish rounds the gain down
 * to an even value and sets status text and paint.
 */
package de.quanerio.servespeed.common.hitpoint;

class ZoomFlingAnimation extends TimedAnimation
{

	private int targetStart;
	private int targetEnd;
	private int currentStart;
	private int currentEnd;
	private float startStep;
	private float endStep;
	private float gainSlope = 0;
	private float targetGain = 1;
	private int span;

	/**
	 * Moves the view range from viewStart/viewEnd toward start/end over 1500 ms while raising
	 * vertical gain to the rounded selection gain.
	 */
	ZoomFlingAnimation(WaveformView buffer, int start, int end, float displayWidth)
	{
		super(buffer, displayWidth * buffer.getCapacity() / (float) buffer.viewWidth, false);
		this.currentStart = buffer.viewStart;
		this.currentEnd = buffer.viewEnd;
		this.targetStart = start;
		this.targetEnd = end;
		this.duration = 1500;
		// With viewWidth 1000 and displayWidth 500, moving start from 0 to 4000 gives startStep =
		// 500 * 4000 / 1000 = 2000 units per second.
		this.startStep = displayWidth * (targetStart - currentStart) / (float) buffer.viewWidth;
		this.endStep = displayWidth * (targetEnd - currentEnd) / (float) buffer.viewWidth;
		this.span = targetEnd - targetStart;
		if (buffer.selectionModel != null)
		{
			float targetZoom = Math.round(buffer.selectionModel.getGain());
			if (targetZoom > 1)
			{
				this.targetGain = targetZoom;
				// The gain rises per millisecond, so a target of 3 over 1500 ms gives (3 - 1) /
				// 1500, about 0.00133 per ms.
				this.gainSlope = (targetZoom - 1) / duration;
			}
		}
	}

	@Override
	boolean step(float dt)
	{
		currentStart += Math.round(startStep * dt / 1000);
		currentEnd += Math.round(endStep * dt / 1000);
		if (currentStart > targetStart) currentStart = targetStart;
		if (currentEnd < targetEnd) currentEnd = targetEnd;
		if (gainSlope > 0)
		{
			buffer.verticalZoom += gainSlope * dt;
			if (buffer.verticalZoom >= targetGain)
			{
				gainSlope = 0;
				buffer.verticalZoom = targetGain;
			}
		}
		boolean res = true;
		if (targetStart == currentStart && targetEnd == currentEnd) res = false;
		// Once both edges arrive and span fits within the available data, excess capacity is
		// trimmed and span follows the available amount.
		if (!res && span <= buffer.getAvailable())
		{
			if (buffer.getCapacity() > buffer.getAvailable()) buffer.trimToAvailable();
			span = buffer.getAvailable();
		}
		buffer.setSelection(currentStart, currentEnd);
		return res;
	}

	@Override
	protected void onFinish()
	{
		buffer.modePaint = buffer.dimTextPaint;
		// round the gain down to an even value, at least 1
		int gain = Math.max(((int) buffer.verticalZoom >> 1) << 1, 1);
		// Gain 5.7 becomes (5 >> 1) << 1 = 4, while 1.3 becomes 0 and is lifted to 1 by the max.
		buffer.verticalZoom = gain;
		if (gain > 1)
		{
			buffer.setStatusText("GAIN x" + gain);
			if (gain >= 5) buffer.modePaint = buffer.alertPaint;
		}
		super.onFinish();
	}

}
