package de.quanerio.servespeed.common.hitpoint;

import android.view.MotionEvent;

/**
 * Receives the gestures worked out by TouchGestureDetector; the return values are never read
 * there.
 */
public interface GestureListener
{
	/**
	 * Called when a touch starts.
	 *
	 * @param event The motion event that triggered the current onDown.
	 *
	 * @return true if the event is consumed, else false
	 */
	boolean onDown(MotionEvent event);

	/**
	 * Called when a fling event is detected.
	 *
	 * @param e1        The previous motion event.
	 * @param e2        The up motion event that triggered the current onFling.
	 * @param velocityX The velocity of this fling along the x axis.
	 * @param velocityY The velocity of this fling along the y axis.
	 * @return true if the event is consumed, else false
	 */
	boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

	/**
	 * Called when a scroll event is detected.
	 *
	 * @param e1        The previous motion event.
	 * @param e2        The move motion event that triggered the current onScroll.
	 * @param deltaX    The distance in pixels along the x axis since the previous motion event.
	 * @param deltaY    The distance in pixels along the y axis since the previous motion event.
	 * @return true if the event is consumed, else false
	 */
	boolean onScroll(MotionEvent e1, MotionEvent e2, float deltaX, float deltaY);
}
