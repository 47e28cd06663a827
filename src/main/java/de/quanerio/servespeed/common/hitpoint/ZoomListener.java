/*
 * Pinch handler: each scale event multiplies the view's scale by the detector's factor, keeps the
 * prior value in previousScale, and passes focus x and half of both spans to pinchZoom.
 */
package de.quanerio.servespeed.common.hitpoint;

import android.view.ScaleGestureDetector;

class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
	final WaveformSurfaceView view;

	/**
	 * Responsible for executing view zoom.
	 * @param view the view to work on
	 *
	 */
	public ZoomListener(WaveformSurfaceView view)
	{
		super();
		this.view = view;
		view.scale = 1;
		view.previousScale = 1;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		float scaleFactor = view.scale * detector.getScaleFactor();
		float xFocus = detector.getFocusX();
		this.view.previousScale = view.scale;
		view.scale = scaleFactor;
		float xPrevious = detector.getPreviousSpanX() / 2;
		float xCurrent = detector.getCurrentSpanX() / 2;
		boolean needScroll = view.audioBuffer.pinchZoom(xFocus, view.scale, xPrevious, xCurrent);
		if (needScroll)
		{
			view.postInvalidate();
		}
		return needScroll;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		onScale(detector);
		this.view.audioBuffer.onIdle();
		// Equal scales make isScaled false, so later touches reach the gesture detector.
		view.previousScale = view.scale;
	}
}
