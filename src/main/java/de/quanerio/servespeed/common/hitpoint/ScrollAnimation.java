package de.quanerio.servespeed.common.hitpoint;

class ScrollAnimation extends TimedAnimation
{
	final WaveformView buffer6;

	ScrollAnimation(WaveformView buffer, float speed)
	{
		super(buffer, speed, false);
		this.buffer6 = buffer;
	}

	@Override
	boolean step(float dt)
	{
		boolean res = true;
		int x = Math.round(buffer6.cursorX);
		// The cursor advances only while strictly inside the view; reaching either edge resets the
		// cursor and the waveform and ends the scroll.
		if (x > 0 && x < buffer6.viewWidth)
		{
			buffer6.cursorX += velocity * dt / 1000;
			int x2 = Math.round(buffer6.cursorX);
			// A redraw happens only when the rounded pixel column changes.
			buffer6.needsRedraw = (x != x2);
			if (buffer6.needsRedraw)
			{
				buffer6.rotatePoints(x, x2);
			}
		}
		else
		{
			buffer6.cursorX = 0;
			buffer6.resetWaveform();
			res = false;
		}
		return res;
	}
}
