package de.quanerio.servespeed.common.hitpoint;

import android.os.SystemClock;

/**
 * Represents base class for any time-based animation
 */
abstract class TimedAnimation
{

	/**
	 * Animations step only while velocity is nonzero; elapsed and duration share the same
	 * millisecond clock.
	 */
	final WaveformView buffer;
	float velocity;
	boolean decelerate;
	long lastUpdate; // last update time stamp in ms
	float duration; // duration in ms
	float elapsed; // time elapsed in ms
	long startTime; // animation start time in ms

	TimedAnimation(WaveformView buffer, float velocity, boolean decel)
	{
		this.buffer = buffer;
		this.elapsed = 0;
		this.duration = 0;
		setVelocity(velocity);
		this.decelerate = decel;
		long now = SystemClock.uptimeMillis();
		this.startTime = now;
		this.lastUpdate = now;
	}

	final void setVelocity(float v)
	{
		this.velocity = v;
	}

	/**
	 * Returns false once the animation has ended, and true while it is still running or is only
	 * being throttled.
	 */
	final boolean update()
	{
		if (velocity == 0) return false;
		long now = SystemClock.uptimeMillis();
		float dt = now - lastUpdate;
		boolean res = true;
		// simple update throttling
		if (dt < 10) return res;
		elapsed = now - startTime;
		lastUpdate = now;
		// A duration of 0 means the animation only ends when step returns false.
		if (duration > 0)
		{
			if (elapsed >= duration)
			{
				setVelocity(0);
				return false;
			}
			else if (decelerate)
			{
				// The factor applies to the velocity already reduced, so the slowdown compounds
				// from one step to the next.
				setVelocity(velocity * (1 - (elapsed / duration)));
				if (Math.abs(velocity) < 10) return false;
			}
		}
		return step(dt);
	}

	abstract boolean step(float dt);

	protected void onFinish()
	{
	}

}
