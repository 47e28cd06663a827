/*
 * Moves buffer.cursorX at velocity units per second, rotating waveform points whenever the rounded
 * cursor column changes; once the cursor leaves the open range (0, viewWidth), cursor and waveform
 * reset and it stops.
 */
package de.quanerio.servespeed.common.hitpoint;

class ScrollAnimation extends TimedAnimation
{
	ScrollAnimation(WaveformView buffer, float speed)
	{
		super(buffer, speed, false);
	}

	@Override
	boolean step(float dt)
	{
		boolean res = true;
		int x = Math.round(buffer.cursorX);
		if (x > 0 && x < buffer.viewWidth)
		{
			buffer.cursorX += velocity * dt / 1000;
			int x2 = Math.round(buffer.cursorX);
			buffer.needsRedraw = (x != x2);
			if (buffer.needsRedraw)
			{
				buffer.rotatePoints(x, x2);
			}
		}
		else
		{
			buffer.cursorX = 0;
			buffer.resetWaveform();
			res = false;
		}
		return res;
	}
}
