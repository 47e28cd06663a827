package de.quanerio.servespeed.common.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loading and preparing of various bitmap resources out of the assets.
 */
public final class BitmapLoader
{
	//$$ Constants $$//
	private final static int[] highDensitySizes = { 480, 600, 1280, 1600, 1920 };
	/**
	 * Neither size table is read by the code shown.
	 */
	private final static int[] lowDensitySizes = { 320, 400, 800, 1080, 1280 };

	/** Multiplier of the screen density that gives the target density when scaling on decode */
	private final static int INRES_MAGDIVISOR = 1000;	
	
	
	//$$ Members $$//
	private Context context;
	private AssetManager assets;
	private File cacheDir = null;
	@SuppressWarnings("unused")
	private int errorCount = 0;
	
	
	//$$ Static Methods/Constructors $$//
	/** Static data and constructor for singleton pattern */ 
	private static BitmapLoader	instance = null;
	/** Private, use {@link #getInstance(Context)} */
	private BitmapLoader(Context context)
	{
		this.context = context;
		assets = context.getAssets();
		cacheDir = context.getCacheDir();
		// The constructor registers itself as the singleton; getInstance sets the same reference
		// again.
		BitmapLoader.instance = this;
	}
	
	
	/** Rounds to an integer and clears the lowest two bits, giving a multiple of four */
	private final static int roundToFour(float f)
	{
		// For example 130.6 rounds to 131, and clearing the low bits gives 128.
		return Math.round(f) & (~3);
	}
	
	/**
	 * Extract the integer number directly before the last '.' of an asset name (at least 1).
	 * @param assetName
	 * @return
	 */
	final static int parseTrailingNumber(String assetName)
	{
		int value = 0, mag = 1;
		// Scans leftward from the character before the last '.'; with no '.' lastIndexOf gives -1
		// and the loop never runs.
		for(int i = assetName.lastIndexOf('.'); --i >= 0; )
		{
			int ch = assetName.charAt(i);
			if(ch < '0' || ch > '9')
				break;
			value += (ch - '0') * mag;
			mag *= 10;
		}
		// "run12.png" gives 12; a name with no digits gives 1, which is used as a frame count.
		return Math.max(value, 1);
	}
	
	/**
	 * Decodes an asset to the intended size, letting the decoder scale it via densities
	 * if the size differs from the source size.
	 *  
	 * @param options
	 * @param assetName
	 * @param intendedWidth
	 * @param intendedHeight
	 * @return
	 * @throws IOException
	 */
	private final Bitmap decodeScaled(BitmapFactory.Options options, String assetName, int intendedWidth, int intendedHeight) throws IOException
	{
		// The options object is reused from readBounds, so earlier bounds-only and scaling flags
		// must be reset.
		options.inScaled = false;			//blank out old scaling instructions
		options.inJustDecodeBounds = false;

		//scale only if the intended size differs from the source size:
		if(intendedWidth != options.outWidth || intendedHeight != options.outHeight)
		{
			options.inScaled = true;
			options.inScreenDensity = Math.max(DisplayConfig.getDensity(), 75);
			options.inTargetDensity =  options.inScreenDensity * INRES_MAGDIVISOR;
			// Decoder scale is target/inDensity, which equals intendedWidth/outWidth; for example
			// at 320 dpi, 400 to 200 px gives inDensity 640000 and factor 0.5.
			options.inDensity = Math.round((float)options.inTargetDensity * options.outWidth / intendedWidth);
		}
		
		//now we wanna take those values as absolute, as we computed them above:
		options.outWidth = intendedWidth;
		options.outHeight = intendedHeight;
		final InputStream stream = assets.open(assetName);
		final Bitmap bm = BitmapFactory.decodeStream(stream, null, options);
		stream.close();
		return bm;
	}
	
	/**
	 * Acquire some information about a source-bitmap, its metrics, pre-sets and so on
	 * @param options
	 * @param assetName
	 * @param alpha
	 * @return
	 * @throws IOException
	 */
	private final BitmapFactory.Options readBounds(BitmapFactory.Options options, String assetName, boolean alpha) throws IOException
	{
		if(options  == null)
			options = new BitmapFactory.Options();
		options.inPreferredConfig = alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		options.inJustDecodeBounds = true;
		final InputStream stream = assets.open(assetName);
		BitmapFactory.decodeStream(stream, null, options);
		stream.close();
		return options;
	}
	
	/**
	 * Acquire some information about a source-bitmap from just the asset's name
	 * @param assetName
	 * @param withAlpha
	 * @return
	 * @throws IOException
	 */
	private final BitmapFactory.Options readBoundsFor(String assetName, boolean withAlpha) throws IOException
	{
		return readBounds(null, assetName, withAlpha);
	}
	
	/** An alternate starting point for non-constructing access the singleton-instance, if instantiated yet */
	public static final BitmapLoader peekInstance()
	{
		return instance;
	}
	
	/** Original starting point for access the singleton-instance */
	public static final BitmapLoader getInstance(Context context)
	{
		if(instance == null)
			instance = new BitmapLoader(context);
		return instance;
	}
	
	//$$ Members $$//

	/**
	 * Return a bitmap on absolute size.
	 * @param assetName
	 * @param width
	 * @param height
	 * @return
	 */
	public final Bitmap loadBitmap(String assetName, int width, int height)
	{
		return loadBitmapSampled(assetName, width, height, assetName, 1);
	}

	
	/**
	 * Return a bitmap on absolute size.
	 * @param assetName
	 * @param width
	 * @param height
	 * @param id
	 * @param rounding - the width is rounded down to a multiple of this (at least 1)
	 * @return
	 */
	public final Bitmap loadBitmapSampled(String assetName, int width, int height, String id, int rounding)
	{
		Bitmap bm = null;
		try
		{
			InputStream stream = assets.open(assetName);
			// Values below 1 are treated as 1 so the divisions below cannot divide by zero.
			if(rounding<1)
				rounding = 1;
			bm = BitmapFactory.decodeStream(stream);
			stream.close();
			if(rounding>1)
				width = width / rounding * rounding;
			// Applies when the width holds `rounding` square frames: the height becomes one frame
			// width.
			if(bm.getWidth() / rounding == bm.getHeight())
				height = width / rounding;
			if(width != bm.getWidth() || height != bm.getHeight())
			{
				// A size of 0 is derived from the other side to keep the aspect ratio.
				if(width == 0)
					width = Math.round(height * bm.getWidth() / (float)bm.getHeight());
				else if(height == 0)
					height = Math.round(width * bm.getHeight()/ (float)bm.getWidth());
				bm = Bitmap.createScaledBitmap(bm, width, height, true);
			}
		} 
		catch(Exception ex)
		{
			errorCount++;
			Log.e("BMP", assetName, ex);
		}
		return bm;
	}

	/**
	 * Return a bitmap scaled to the given size.
	 *
	 * @param assetName
	 * @param width
	 * @param height
	 * @param id
	 * @param addToCache
	 * @return
	 */
	public final Bitmap loadBitmapScaled(String assetName, int width, int height, String id, boolean addToCache)
	{
		Bitmap bm = null;
		try
		{
			InputStream stream = assets.open(assetName);
			bm = BitmapFactory.decodeStream(stream);
			stream.close();
			bm = Bitmap.createScaledBitmap(bm, width, height, true);
		} 
		catch(Exception ex)
		{
			errorCount++;
			Log.e("BMP", assetName, ex);
		}
		return bm;
	}

	
	/**
	 * Acquire sprites loaded in a single bitmap, the frame count taken
	 * from the number at the end of the asset name.
	 * 
	 * @param assetName
	 * @param heightShare fraction of the screen height the sprites should have
	 * @return
	 */
	public final SpriteSheet loadSprites(String assetName, float heightShare)
	{
		return loadSpritesOffset(assetName, heightShare, 0);
	}
	
	/**
	 * @param assetName
	 * @param heightShare
	 * @param offset
	 * @return
	 */
	public final SpriteSheet loadSpritesOffset(final String assetName, float heightShare, float offset)
	{
		final int frames = parseTrailingNumber(assetName);
		return loadSpriteSheet(assetName, heightShare, offset, frames);
	}

	/**
	 * Loads the asset as a sprite sheet of the given multiplicity of frames.
	 * Size is rounded to multiples of 4 with keeping aspect-ratio.
	 * 
	 * @param assetName
	 * @param heightShare
	 * @param offset
	 * @param multiplicity - number of frames in the sheet (at least 1)
	 * @return
	 */
	public final SpriteSheet loadSpriteSheet(final String assetName, float heightShare, float offset, int multiplicity)
	{
		SpriteSheet sprites = null;
		try
		{
			final BitmapFactory.Options xoptions = readBoundsFor(assetName, true);
			
			final int width = xoptions.outWidth;
			final int height = xoptions.outHeight;
			
			// Target height is a share of the screen height, a multiple of four: 800*0.25 gives
			// 200.
			int bmHeight = roundToFour(DisplayConfig.getHeight() * heightShare);
			float h2w = bmHeight / (float)height; 			//quotient to maintain
			int bmWidth = roundToFour(width * h2w);
			// For large upscales the height and width are divided by the rounded ratio; the sheet
			// records that factor as its scale.
			final float magDivisor = Math.round(h2w);
			//compute the intended width and height:
			bmHeight = (int)((bmHeight)/(magDivisor<1?1:magDivisor));
			int frameWidth = (int)((bmWidth)/(magDivisor<1?1:magDivisor));
			if(multiplicity<1)
				multiplicity = 1;
			// Rounds the width to a whole multiple of the frame count so every frame gets the same
			// pixel width.
			frameWidth = Math.round(frameWidth / (float)multiplicity) * multiplicity;
			
			Bitmap bm = decodeScaled(xoptions, assetName, frameWidth, bmHeight);
			sprites = new SpriteSheet(this, magDivisor<1?1:magDivisor, bm, multiplicity, offset);
			
			// After decoding, outWidth is the real decoded width, which can differ through
			// rounding in the decoder.
			if(frameWidth != xoptions.outWidth)
				Log.e("BMP", "Width trouble: needs " + frameWidth + ", got " + xoptions.outWidth);
		} 
		catch(Exception ex)
		{
			errorCount++;
			Log.e("BMP", assetName, ex);
		}
		return sprites;
	}
	
}//class
