package de.quanerio.servespeed.common.hitpoint;

class ZoomFlingAnimation extends TimedAnimation
{

	final WaveformView buffer2;

	private int targetX;
	private int targetY;
	private int currentX;
	private int currentY;
	private float stepX;
	private float stepY;
	private float gainSlope = 0;
	private float targetGain = 1;
	private int span;

	/**
	 * Moves the view range from viewStart/viewEnd toward startX/endX over 1500 ms while raising
	 * vertical gain to the rounded selection gain.
	 */
	ZoomFlingAnimation(WaveformView buffer, int startX, int endX, float displayWidth)
	{
		super(buffer, displayWidth * buffer.getCapacity() / (float) buffer.viewWidth, false);
		this.buffer2 = buffer;
		this.currentX = buffer.viewStart;
		this.currentY = buffer.viewEnd;
		this.targetX = startX;
		this.targetY = endX;
		this.duration = 1500;
		this.stepX = displayWidth * (targetX - currentX) / (float) buffer.viewWidth;
		this.stepY = displayWidth * (targetY - currentY) / (float) buffer.viewWidth;
		this.span = targetY - targetX;
		if (buffer.selectionModel != null)
		{
			float targetZoom = Math.round(buffer.selectionModel.getGain());
			if (targetZoom > 1)
			{
				this.targetGain = targetZoom;
				this.gainSlope = (targetZoom - 1) / duration;
			}
		}
	}

	@Override
	boolean step(float dt)
	{
		currentX += Math.round(stepX * dt / 1000);
		currentY += Math.round(stepY * dt / 1000);
		// The start may only grow and the end may only shrink, so the range narrows toward the
		// target and never passes it.
		if (currentX > targetX) currentX = targetX;
		if (currentY < targetY) currentY = targetY;
		if (gainSlope > 0)
		{
			buffer2.verticalZoom += gainSlope * dt;
			if (buffer2.verticalZoom >= targetGain)
			{
				gainSlope = 0;
				buffer2.verticalZoom = targetGain;
			}
		}
		boolean res = true;
		if (targetX == currentX && targetY == currentY) res = false;
		// When the target is reached and fits the available samples, the buffer is trimmed if its
		// span is too large.
		if (!res && span <= buffer2.getAvailable())
		{
			if (buffer2.getCapacity() > buffer2.getAvailable()) buffer2.trimToAvailable();
			span = buffer2.getAvailable();
		}
		buffer2.setSelection(currentX, currentY);
		return res;
	}

	@Override
	protected void onFinish()
	{
		buffer2.modePaint = buffer2.dimTextPaint;
		// round the gain down to an even value, at least 1
		int gain = Math.max(((int) buffer2.verticalZoom >> 1) << 1, 1);
		buffer2.verticalZoom = gain;
		if (gain > 1)
		{
			buffer2.setStatusText("GAIN x" + gain);
			// Gains of 5 and up cannot remain after rounding to an even value, so this branch is
			// reached only at 6 or more.
			if (gain >= 5) buffer2.modePaint = buffer2.alertPaint;
		}
		super.onFinish();
	}

}
