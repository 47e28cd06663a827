/*
 * SurfaceView that shows a WaveformView. Surface creation starts a RenderThread and destruction
 * stops it; the thread calls drawFrame, which draws only when the view is dirty or the buffer
 * applied a pending range. Size changes flow through updateLayout into the buffer's dimensions and
 * rebuild the pinch detector. Touches go first to the ScaleGestureDetector with a ZoomListener,
 * then to a TouchGestureDetector reporting to the buffer. The running, hasFocus and holder fields
 * are shared with the render thread.
 */
package de.quanerio.servespeed.common.hitpoint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.quanerio.servespeed.common.BaseActivity;

public class WaveformSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	SurfaceHolder holder = null;
	/**
	 * Read by the render thread's loop and written from surface and focus callbacks; volatile
	 * makes those writes visible to it.
	 */
	volatile boolean running = false;
	volatile boolean hasFocus = false;

	private Context context = null;
	private RenderThread renderThread = null;
	WaveformView audioBuffer = null;
	private TouchGestureDetector touchHandler = null;
	private ScaleGestureDetector scaleDetector;
	float scale = 1; // current relative zoom
	/**
	 * The two differ only after a pinch step that changed the factor; isScaled relies on this.
	 */
	float previousScale = scale;

	private final void updateBufferSize()
	{
		if (this.audioBuffer != null) this.audioBuffer.setDimensions(this.surfaceWidth, this.surfaceHeight);
	}

	public WaveformSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.holder = getHolder();
		this.holder.addCallback(this);
		this.context = context;
		setKeepScreenOn(true);
		setFocusable(true);
		this.running = true;
	}

	private final boolean needsRedraw()
	{
		boolean newDirty = isDirty();
		if (this.audioBuffer != null)
		{
			// Because |= does not short-circuit, applyPendingRange runs on every check even when
			// the view is already dirty.
			newDirty |= this.audioBuffer.applyPendingRange();
		}
		return newDirty;
	}

	private void updateLayout()
	{
		if (this.surfaceWidth > 0 && this.surfaceHeight > 0 && this.audioBuffer != null)
		{
			updateBufferSize();
		}
		else
		{
			Log.w("VWF", "can't recalc view parameters: " + this.surfaceWidth + "x" + this.surfaceHeight + "; buff=" + this.audioBuffer);
		}
		// The detector is rebuilt on every layout pass, and constructing ZoomListener resets scale
		// and previousScale to 1.
		this.scaleDetector = new ScaleGestureDetector(this.context, new ZoomListener(this));
	}

	protected void drawBuffer(Canvas c)
	{
		if (this.audioBuffer == null) return;
		this.audioBuffer.drawWaveform(c);
	}

	protected final boolean drawFrame()
	{
		// Returning false makes RenderThread sleep 16 ms before trying again.
		if (!this.running || !needsRedraw()) return false;
		Canvas c = this.holder.lockCanvas();
		if (c == null) return false;
		drawBuffer(c);
		this.holder.unlockCanvasAndPost(c);
		return true;
	}

	public final boolean isScaled()
	{
		return this.previousScale != this.scale;
	}

	public final boolean isEmpty()
	{
		return this.audioBuffer == null || !this.audioBuffer.hasData();
	}

	public final WaveformView getAudioBuffer()
	{
		return this.audioBuffer;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Without a buffer, or without data in it, a touch only hints at recording.
		if (event == null || this.audioBuffer == null || !this.audioBuffer.hasData())
		{
			BaseActivity.sendWhat(8211271);
			performClick();
			return true;
		}
		// A pinch event ends handling only if it actually changed the scale; otherwise the event
		// still reaches the gesture detector.
		if (this.scaleDetector.onTouchEvent(event) && isScaled()) return true;
		if (this.touchHandler != null && this.touchHandler.handleTouch(event)) return true;
		return super.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		this.hasFocus = hasFocus;
		if (hasFocus && this.audioBuffer != null)
		{
			this.audioBuffer.setNeedsRedraw(true);
			postInvalidate();
		}
	}

	public final void setAudioBuffer(WaveformView buffer)
	{
		this.scale = 1;
		this.audioBuffer = buffer;
		if (this.audioBuffer != null)
		{
			// The buffer is passed as the GestureListener, so scroll and fling callbacks drive it
			// directly.
			this.touchHandler = new TouchGestureDetector(this.context, this.audioBuffer);
		}
		updateLayout();
		postInvalidate();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if (this.holder != holder)
		{
			this.holder = holder;
			this.holder.addCallback(this);
			this.running = true;
		}
		// Layout is recomputed only when the size actually changes.
		if (this.surfaceWidth != width || this.surfaceHeight != height)
		{
			this.surfaceWidth = width;
			this.surfaceHeight = height;
			updateLayout();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Each new surface gets its own render thread; the old one was interrupted in
		// surfaceDestroyed, which also cleared running.
		this.running = true;
		this.renderThread = new RenderThread(this);
		this.renderThread.start();
		if (this.holder != holder)
		{
			this.holder = holder;
			this.holder.addCallback(this);
			this.running = true;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Clearing running ends the render loop, and the interrupt breaks it out of a sleep so it
		// sees the flag promptly.
		this.running = false;
		this.holder = null;
		if (this.renderThread != null)
		{
			this.renderThread.interrupt();
			this.renderThread = null;
		}
	}

}
