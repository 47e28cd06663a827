/*
 * Decelerating 1500 ms animation whose step sets position to the view's horizontal middle plus
 * velocity times the step's seconds; seekTo then asks the buffer to pan from that position back to
 * the middle.
 */
package de.quanerio.servespeed.common.hitpoint;

class SeekAnimation extends TimedAnimation
{

	private float targetPosition;
	private float position = 0;

	SeekAnimation(WaveformView buffer, float velocity)
	{
		super(buffer, velocity, true);
		this.targetPosition = 0.5f * buffer.viewWidth;
		this.duration = 1500;
	}

	@Override
	boolean step(float dt)
	{
		position = targetPosition + velocity * dt / 1000;
		buffer.needsRedraw = true;
		return true;
	}

	public final boolean seekTo()
	{
		return buffer.panBy(position, targetPosition, false);
	}

}
