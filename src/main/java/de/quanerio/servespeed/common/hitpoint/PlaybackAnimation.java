/*
 * Moves the buffer's playback position from 0 toward viewEnd at rate units per second, redrawing
 * every step; it stops once the position passes viewEnd or is negative.
 */
package de.quanerio.servespeed.common.hitpoint;

class PlaybackAnimation extends TimedAnimation
{
	PlaybackAnimation(WaveformView buffer, int rate) // rate per second
	{
		super(buffer, rate, false);
		this.duration = 1000 * (buffer.viewEnd - buffer.viewStart) / rate;
		buffer.playbackPosition = 0;
	}

	@Override
	boolean step(float dt)
	{
		boolean res = false;
		if (buffer.playbackPosition >= 0)
		{
			buffer.playbackPosition += Math.round(velocity * dt / 1000);
			buffer.needsRedraw = true;
			if (buffer.playbackPosition <= buffer.viewEnd)
			{
				res = true;
			}
		}
		return res;
	}
}
