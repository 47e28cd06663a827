/*
 * Turns single-pointer touch events into down, scroll and fling callbacks on a GestureListener.
 * handleTouch resets all motion state on ACTION_DOWN; for moves and releases computeVelocity
 * measures against a copy of the previous accepted event, scales deltas to per mille of the
 * display and drops tiny ones. After each accepted event the old copy is recycled and replaced, so
 * distances are measured from the last event that was not rejected.
 */
package de.quanerio.servespeed.common.hitpoint;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.MotionEvent;

import java.security.InvalidParameterException;

public class TouchGestureDetector
{
	private final float minVelocityX = 0.25f; 		// minimum recognized horizontal movement (per mille of view width)
	private final float minVelocityY = 1.0f; 		// minimum recognized vertical movement (per mille of view height)
	private final float scrollRateX = 500; 		// how fast we scroll (1 second)
	private final float scrollRateY = 500; 		// how fast we scroll (1 second)
	private final int minMoveTime = 10; 				// minimum time for reliable tracking and maximum move rate (100/sec)

	private Context context = null;
	private MotionEvent lastEvent = null;
	private GestureListener listener;
	private float viewHeight = 800.0f; 		// in pixels
	private float viewWidth = 600.0f; 		// in pixels
	private float deltaX = 0.0f; 				// in pixels
	private float deltaY = 0.0f; 				// in pixels
	private float velocityX = 0.0f;
	private float velocityY = 0.0f;

	public TouchGestureDetector(Context context, GestureListener listener)
	{
		this.context = context;
		this.listener = listener;
		if (!(this.context instanceof Activity))
		{
			throw new InvalidParameterException("Activity context expected!");
		}
		// Thresholds are relative to the whole default display, not to the view's own size.
		Display display = ((Activity) this.context).getWindowManager().getDefaultDisplay();
		this.viewHeight = display.getHeight();
		this.viewWidth = display.getWidth();
	}

	public boolean handleTouch(MotionEvent event)
	{
		if (event == null || this.listener == null || event.getPointerCount() != 1) return false;
		if (event.equals(this.lastEvent)) return true;
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			this.velocityY = 0;
			this.velocityX = 0;
			this.deltaY = 0;
			this.deltaX = 0;
			this.listener.onDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (computeVelocity(event, false))
			{
				this.listener.onScroll(this.lastEvent, event, this.deltaX, this.deltaY);
			}
			else if (this.lastEvent != null)
			{
				// A move that came too soon or moved too little keeps lastEvent unchanged, so the
				// next move is measured from the older event and its distance accumulates.
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (computeVelocity(event, true))
			{
				this.listener.onFling(this.lastEvent, event, this.velocityX, this.velocityY);
			}
			break;
		default:
			return false;
		}
		if (this.lastEvent != null) this.lastEvent.recycle();
		this.lastEvent = MotionEvent.obtain(event);
		return true;
	}

	protected boolean computeVelocity(MotionEvent e, boolean fling)
	{
		boolean res = false;
		if (this.lastEvent != null)
		{
			float dt = e.getEventTime() - this.lastEvent.getEventTime();
			// Moves closer than 10 ms are skipped; a release is measured however short the gap.
			if (!fling && dt < this.minMoveTime) return false;
			this.deltaX = e.getRawX() - this.lastEvent.getRawX();
			this.deltaY = e.getRawY() - this.lastEvent.getRawY();
			// On a 600-pixel-wide display a 3-pixel move gives x = 5 per mille; over 20 ms that is
			// vx = 500 * 5 / 20 = 125.
			float x = 1000 * this.deltaX / this.viewWidth;
			float y = 1000 * this.deltaY / this.viewHeight;
			// Clamping dt to at least 1 ms keeps a release with the same timestamp as the previous
			// event from dividing by zero.
			dt = Math.max(dt, 1.0f);
			float vx = 0;
			float vy = 0;
			if (Math.abs(x) >= this.minVelocityX)
			{
				res = true;
				vx = this.scrollRateX * x / dt;
			}
			else
			{ //ignore tiny movements
				this.deltaX = 0;
				// A release counts as a fling even when horizontal motion is below the threshold.
				res = fling;
			}
			if (Math.abs(y) >= this.minVelocityY)
			{
				res = true;
				vy = this.scrollRateY * y / dt;
			}
			else
			{ //ignore tiny movements
				this.deltaY = 0;
			}
			if (fling)
			{ //average out at touch release
				// At release the velocity is the mean of the earlier velocity and this final
				// segment's, e.g. 120 and 80 give 100.
				this.velocityX = (vx + this.velocityX) / 2.0f;
				this.velocityY = (this.velocityY + vy) / 2.0f;
			}
			else
			{ //inert during move
				this.velocityX = vx;
				this.velocityY = vy;
			}
		}
		return res;
	}
}
