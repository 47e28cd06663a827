package de.quanerio.servespeed.common.config;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Wraps drawing of one or more sprites laid out side by side in a single bitmap
 */
public class SpriteSheet
{
	final BitmapLoader owner;
	
	/**
	 * All fields are filled by the constructor; the explicit resets there only repeat the
	 * defaults.
	 */
	private int frameCount; 
	private int frameWidth; 
	private int frameHeight; 
	private Bitmap bitmap = null;
	private float speed = 0F;
	/** The scale as originally calculated. */
	private float scale = 0F;
	private boolean mirrored = false;
	private Rect[] frames = null;

	/** 
	 * Splits the bitmap into frameCount frames of equal width.
	 * 
	 * @param owner
	 * @param bitmap
	 * @param frameCount
	 * @param speed
	 */
	public SpriteSheet(BitmapLoader owner,
			Bitmap bitmap,
			int frameCount, float speed)
	{
		super();
		this.owner = owner;
		
		//set me to my work
		this.frameCount = 0;
		this.frameWidth = 0;
		this.frameHeight = 0;
		this.bitmap = null;
		this.speed = 0;
		this.scale = 0;
		this.mirrored = false;
		this.frames = null;
		
		this.bitmap = bitmap;
		// At least one frame, so the width division below cannot divide by zero.
		this.frameCount = Math.max(frameCount, 1);
		this.speed = speed > 0 ? speed : 1F;
		frames = new Rect[this.frameCount];
		frameHeight = this.bitmap.getHeight();
		// Integer division; extra columns beyond frameCount*frameWidth are never drawn.
		frameWidth = this.bitmap.getWidth() / this.frameCount;
		int x = 0;
		for(int i=0; i<this.frameCount; i++)
		{
			frames[i] = new Rect(x, 0, x+frameWidth, frameHeight);
			x += frameWidth;
		}
	}
	
	/** Like {@link #SpriteSheet(BitmapLoader, Bitmap, int, float)}, additionally recording the scale.
	 * 
	 * @param owner
	 * @param scale
	 * @param bitmap
	 * @param frameCount
	 * @param speed
	 */
	public SpriteSheet(BitmapLoader owner, float scale,
			Bitmap bitmap, int frameCount, float speed)
	{
		this(owner, bitmap, frameCount, speed);
		this.scale = scale;
	}

	public final int getFrameHeight()
	{
		return frameHeight;
	}

	public final int getFrameWidth()
	{
		return frameWidth;
	}

	public final Rect getFrameRect(int frameIndex)
	{
		// Out-of-range indexes give null; drawFrame then passes a null source, which draws the
		// whole bitmap.
		return frameIndex < 0 || frameIndex >= frameCount ? null : frames[frameIndex];
	}
	
	/** Draw a frame of the sheet into the given destination rectangle of the canvas.
	 * @param frame
	 * @param dstFrame
	 * @param canvas
	 * @param paint
	 */
	public final void drawFrame(int frame, RectF dstFrame, Canvas canvas, Paint paint)
	{
		if (canvas != null)
		{
			Rect src = getFrameRect(frame);
			canvas.drawBitmap(bitmap,  src, dstFrame, paint);
		}
	}	
}//class
