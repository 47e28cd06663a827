/*
 * Render loop for a WaveformSurfaceView: while running stays set, it draws frames when focused
 * with a holder, sleeping 16 ms after a frame with nothing to draw and 100 ms otherwise.
 */
package de.quanerio.servespeed.common.hitpoint;

public class RenderThread extends Thread
{
	final WaveformSurfaceView view;

	public RenderThread(WaveformSurfaceView view)
	{
		super();
		this.view = view;
	}

	public boolean pauseFor(int millis)
	{
		boolean res = true;
		try
		{
			sleep(Math.max(millis, 1));
		}
		catch (InterruptedException e)
		{
			res = false;
		}
		return res;
	}

	@Override
	public void run()
	{
		while (this.view.running)
		{
			if (this.view.hasFocus && this.view.holder != null)
			{
				if (!this.view.drawFrame())
				{
					pauseFor(16);
				}
			}
			else
			{
				pauseFor(100);
			}
		}
	}
}
