/*
 * Renders audio samples held by an AudioCapture as a waveform, with one min/max line and one
 * averaged line per pixel column, a tenth-of-a-second time grid, a zoom overview strip in the
 * header, selection markers and a recording or playback cursor. Gestures and zoom calls store a
 * pending sample range through setSelection, panBy or pinchZoom; applyPendingRange advances the
 * current TimedAnimation and then hands that range to setViewRange, which rescales and calls
 * buildTimeGrid and onRegionWritten to rebuild the grid and point arrays. setDimensions must run
 * before drawing, because it sets the scales, header height and bitmaps and then calls reset to
 * size the point arrays to the view width. drawWaveform reads the grid and label arrays under a
 * lock on the current majorGridLines array, the same lock buildTimeGrid takes when it swaps them,
 * and clears needsRedraw after each frame.
 */
package de.quanerio.servespeed.common.hitpoint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;
import android.view.MotionEvent;

import java.text.DecimalFormat;

import de.quanerio.servespeed.common.config.BitmapLoader;
import de.quanerio.servespeed.common.config.DisplayConfig;
import de.quanerio.servespeed.common.config.Settings;
import de.quanerio.servespeed.common.objects.AudioCapture;
import de.quanerio.servespeed.common.objects.Candidate;
import de.quanerio.servespeed.common.objects.MarkerSet;

/**
 * Draws the samples of an {@link AudioCapture} as a waveform with a time ruler and selection
 * markers.
 */
public abstract class WaveformView extends AudioCapture implements GestureListener, Runnable
{
	/**
	 * Shared by all instances; initPaints fixes it to exactly two fraction digits, so 1.5 seconds
	 * is formatted as 1, the locale decimal separator, then 50.
	 */
	private static DecimalFormat decimalFormat = new DecimalFormat();

	/**
	 * Format of 1-digit position labels;
	 */
	private static final String decimalPrefix = "+0" + decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();

	private final boolean zoomLocked = false;

	private final boolean scrollLocked = false;

	/**
	 * samples per horizontal pixel in the visible window.
	 */
	private float samplesPerPixel = 1f;

	/**
	 * vertical pixels per sample unit
	 */
	private float sampleScale = 0f;

	/**
	 * 0 line (in windowed waveform view: pixels from top to equator of y axis)
	 */
	private float centerY = 0f;

	/**
	 * Loaded in setDimensions at the view size and drawn first, so everything else paints over it.
	 */
	private Bitmap backgroundBitmap = null;

	/**
	 * Drawn at the bottom edge, just left of the start marker line, when set.
	 */
	private Bitmap leftMarkerIcon = null;

	private Bitmap rightMarkerIcon = null;

	/**
	 * Measured Dimensions
	 */
	int viewWidth = 1, viewHeight = 1;

	/**
	 * Four floats per pixel column (x, top y, x, bottom y) describing a vertical line from the
	 * column's highest to its lowest sample; reset resizes it to viewWidth * 4, so the initial
	 * array only covers one column.
	 */
	private float[] upperPoints = { 0f, 0f, 0f, 0f };

	/**
	 * Same layout as upperPoints, but each line spans the column's averaged positive and averaged
	 * negative samples.
	 */
	private float[] lowerPoints = { 0f, 0f, 0f, 0f };

	/**
	 * Tenth-of-a-second lines, plus short ruler marks when few are visible; the array object
	 * itself is also the lock used when buildTimeGrid replaces the grid and label arrays.
	 */
	private float[] majorGridLines = { 0f, 0f, 0f, 0f };

	/**
	 * One line per full second, a tenth the size of majorGridLines.
	 */
	private float[] minorGridLines = { 0f, 0f, 0f, 0f };

	private Paint backgroundPaint = new Paint();

	private Paint fillPaint = new Paint();

	private Paint detailPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	private Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	private Paint majorGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	private Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	private Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	Paint modePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	Paint dimTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	Paint alertPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	private Paint errorPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	private Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	private Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	/**
	 * Field initializers run before the constructor body, so this copies iconPaint before
	 * initPaints sets its white colour and alpha.
	 */
	Paint overlayPaint = new Paint(iconPaint);

	/**
	 * Read once into a local by drawWaveform, so another thread may set or clear it at any time.
	 */
	volatile RectF overlayRect = null;

	/**
	 * number of seconds visible for currently displayed sample window
	 */
	private float secondsVisible = 2f;

	/**
	 * Position of the recording cursor
	 */
	float cursorX = 0;

	/**
	 * Playback position in samples, or -1 if not playing.
	 */
	volatile int playbackPosition = -1;

	/**
	 * Set by every method that changes what is shown and cleared only at the end of drawWaveform;
	 * onSamples and applyPendingRange return it so the caller knows whether to draw a frame.
	 */
	volatile boolean needsRedraw = false;

	/**
	 * True while this view is recording.
	 */
	private volatile boolean recording = false;

	/**
	 * Vertical amplitude zoom factor.
	 */
	volatile float verticalZoom = 1f;

	/**
	 * Smallest sample span a pinch may produce; configureDragThreshold sets it to half the sample
	 * rate (22050 at 44100 Hz) or to the display width.
	 */
	private int minSelectionLength = 2000;

	/**
	 * Visible sample range
	 */
	int viewStart = 0, viewEnd = 0;

	/**
	 * View range to apply on the next update
	 */
	private int pendingStart = 0, pendingEnd = 0;

	/**
	 * height of the ruler at the top
	 */
	float headerHeight = 0;

	/**
	 * Ring capacity divided by the visible length; 1 means the whole ring is visible.
	 */
	private float zoomRatio = 1f;

	/**
	 * Null when not zoomed; drawWaveform draws the header overview only while it is non-null.
	 */
	private String zoomLabel = null;

	/**
	 * Created in initPaints as a 20px copy of labelPaint; also fills the header bar.
	 */
	private Paint headerPaint = null;

	/**
	 * Parallel to timeLabelX; buildTimeGrid replaces both together under the grid lock so they
	 * keep the same length.
	 */
	private String[] timeLabels = { "0s" };

	private float[] timeLabelX = { 4 };

	private Bitmap playheadBitmap = null;

	private Bitmap cursorBitmap = null;

	private Bitmap leftSelectionBitmap = null;

	private Bitmap rightSelectionBitmap = null;

	private Bitmap selectionFrameBitmap = null;

	/**
	 * Created in initPaints; every drawMarkers call fetches the start and end markers from it
	 * again.
	 */
	MarkerSet selectionModel;

	private Candidate startMarker;

	private Candidate endMarker;

	/**
	 * drawMarker fills left and top from the start marker and right and bottom from the end
	 * marker; drawMarkers then stretches the selection frame bitmap into it.
	 */
	private RectF selectionRect = new RectF();

	private String inputLabel = null;

	private String statusLabel = null;

	/**
	 * Set by setStatusText; its bottom is the baseline of the input label, the status line sits
	 * one label height lower, and its left edge is the lowest x for the duration text.
	 */
	private Rect labelRect = new Rect();

	/**
	 * Computed lazily on the first frame and then kept.
	 */
	private Rect timeLabelRect = null;

	/**
	 * Raw screen coordinates from onDown, compared with the final touch in onFling.
	 */
	private float touchDownX = 0;

	private float touchDownY = 0;

	/**
	 * Runs from the constructor after the AudioCapture constructor, so the sample rate and ring
	 * capacity are already available.
	 */
	private void initPaints()
	{
		selectionModel = new MarkerSet(this);
		backgroundPaint.setColor(0xff181818);
		cursorPaint.setColor(0xffefefef);
		gridPaint.setColor(0xffcccccc);
		fillPaint.setColor(0x5f00ff00);
		detailPaint.setColor(0xff20ff20);
		markerPaint.setColor(0x7fffff00);
		majorGridPaint.setColor(0xff888888);
		rangePaint.setColor(0xffdfdfdf);
		labelPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD_ITALIC));
		labelPaint.setColor(0xffffffff);
		labelPaint.setAlpha(96);
		labelPaint.setTextSize(32f);
		// Each derived paint copies labelPaint after it is configured, so it inherits the bold
		// italic typeface and 32px size; later changes to labelPaint do not reach the copies.
		dimTextPaint = new Paint(labelPaint);
		dimTextPaint.setAlpha(64);
		alertPaint = new Paint(dimTextPaint);
		alertPaint.setColor(0xffff0000);
		alertPaint.setAlpha(180);
		headerPaint = new Paint(labelPaint);
		headerPaint.setTextSize(20);
		decimalFormat.setMinimumFractionDigits(2);
		decimalFormat.setMaximumFractionDigits(2);
		errorPaint.setColor(0xffff0000);
		highlightPaint.setColor(0xffffffff);
		iconPaint.setColor(0xffffffff);
		iconPaint.setAlpha(0x60);
		cursorPaint.setTypeface(headerPaint.getTypeface());
		cursorPaint.setTextSize(headerPaint.getTextSize());
		markerPaint.setTypeface(headerPaint.getTypeface());
		markerPaint.setTextSize(headerPaint.getTextSize() * 3 / 2);
		// Starts with a threshold of half the sample rate.
		configureDragThreshold(true);
		// Only schedules the whole ring as the pending range; applyPendingRange applies it.
		setSelection(0, getRingCapacity());
	}

	/**
	 * The running animation or null; applyPendingRange advances it, and startFling, onStop and
	 * releaseAnimation change it while holding the lock on this.
	 */
	private volatile TimedAnimation animation = null;

	public WaveformView(final float sampleRate)
	{
		super(sampleRate);
		initPaints();
	}

	public void startFling(final float velocity)
	{
		// Held so a finishing animation cannot be cleared by releaseAnimation between the check
		// and the assignment.
		synchronized(this)
		{
			// A running seek only gets a new velocity; any other animation type blocks the fling,
			// and a zero velocity never starts one.
			if (this.animation instanceof SeekAnimation)
			{
				((SeekAnimation) this.animation).setVelocity(velocity);
			}
			else if (this.animation == null && velocity != 0)
			{
				this.animation = new SeekAnimation(this, velocity);
			}
		}
	}

	/**
	 * Paint order matters, since later calls cover earlier ones: background, labels, overlay,
	 * grids, markers, header overview, waveform lines, cursor, then time labels.
	 */
	protected void drawWaveform(final Canvas canvas)
	{
		canvas.drawPaint(backgroundPaint);
		final String zoomLabel = this.zoomLabel;

		final float[] majorGridLines;
		final float[] minorGridLines;
		final float[] upperPoints;
		final float[] lowerPoints;
		final float[] timeLabelX;
		final String[] timeLabels;
		// Takes a matched snapshot, so a concurrent buildTimeGrid cannot leave labels and their x
		// positions from different builds.
		synchronized(this.majorGridLines)
		{
			majorGridLines = this.majorGridLines;
			minorGridLines = this.minorGridLines;
			upperPoints = this.upperPoints;
			lowerPoints = this.lowerPoints;
			timeLabelX = this.timeLabelX;
			timeLabels = this.timeLabels;
		}

		if (backgroundBitmap != null)
		{
			canvas.drawBitmap(backgroundBitmap, 0f, 0f, null);
		}

		if (this.inputLabel != null)
		{
			canvas.drawText(this.inputLabel, this.labelRect.left, this.labelRect.bottom, this.modePaint);
		}

		if (this.statusLabel != null)
		{
			canvas.drawText(this.statusLabel, this.labelRect.left, this.labelRect.bottom + this.labelRect.height(),
					this.modePaint);
		}

		final RectF overlayRect = this.overlayRect;
		if (overlayRect != null)
		{
			canvas.drawRect(overlayRect, this.overlayPaint);
		}

		canvas.drawLines(majorGridLines, this.majorGridPaint);
		canvas.drawLines(minorGridLines, this.gridPaint);

		this.drawMarkers(canvas);

		if (zoomLabel != null)
		{
			Paint border = this.rangePaint;

			// Samples per overview pixel: a buffer of 44100 samples in a 1000 pixel view gives 44.1.
			final float scale = (float) this.buffer.length / this.viewWidth;
			// Example with 44100 samples, width 1000 and view 4410 to 8820: scale 44.1,
			// visibleFrom 100, visibleTo 1000 - 35280 / 44.1 = 200.
			final float visibleFrom = this.viewStart / scale;
			float visibleTo = this.viewWidth - (this.buffer.length - this.viewEnd) / scale;
			// A range narrower than two pixels is widened to two and drawn with the highlight
			// paint so it stays visible.
			if (visibleTo < visibleFrom + 2f)
			{
				border = this.highlightPaint;
				visibleTo = visibleFrom + 2f;
			}

			if (Settings.isDebug())
			{
				canvas.drawText(zoomLabel, this.viewWidth / 4, this.viewHeight - 12, this.labelPaint);
			}

			canvas.drawRect(0f, 0f, this.viewWidth, this.headerHeight, this.headerPaint);
			if (this.startMarker != null && this.endMarker != null)
			{
				// The selection occupies only the lower half of the header, under the
				// visible-range frame.
				canvas.drawRect(this.startMarker.getPosition() / scale, this.headerHeight / 2f,
						this.endMarker.getPosition() / scale, this.headerHeight - 1, this.markerPaint);
			}
			canvas.drawRect(visibleFrom, 1f, visibleTo, this.headerHeight - 1, border);
		}

		canvas.drawLines(upperPoints, this.fillPaint);

		// The averaged lines are only drawn when a column covers more than two samples.
		if (this.samplesPerPixel > 2f)
		{
			canvas.drawLines(lowerPoints, this.detailPaint);
		}

		// While recording the cursor sits at cursorX, the first column onRegionWritten has not
		// filled; otherwise a playhead is shown when a playback position is known.
		if (this.recording)
		{
			if (this.cursorBitmap != null)
			{
				canvas.drawBitmap(this.cursorBitmap, this.cursorX, 0, null);
			}
			else
			{
				canvas.drawRect(this.cursorX, 1f + this.headerHeight, 1 + this.cursorX, this.viewHeight - 5f,
						this.cursorPaint);
			}
		}
		else if (this.playbackPosition >= 0)
		{
			final float cursor = this.playbackPosition / this.samplesPerPixel;
			if (this.playheadBitmap != null)
			{
				// The playhead bitmap is placed so its right edge lands on the playback x.
				canvas.drawBitmap(this.playheadBitmap, cursor - this.playheadBitmap.getWidth(), this.headerHeight,
						this.cursorPaint);
			}
			else
			{
				canvas.drawLine(cursor, 1f + this.headerHeight, cursor, this.viewHeight - 5, this.gridPaint);
			}
		}

		// The first label uses cursorPaint and every later one headerPaint, because the loop
		// reassigns fillPaint after its first pass.
		Paint fillPaint = this.cursorPaint;
		// The baseline is derived once from the height of a digit plus 4 pixels; headerHeight * 4
		// is the fallback when there is no paint.
		if (this.timeLabelRect == null)
		{
			this.timeLabelRect = new Rect();
			if (fillPaint != null)
			{
				fillPaint.getTextBounds("0", 0, 1, this.timeLabelRect);
				this.timeLabelRect.offsetTo(0, this.timeLabelRect.height() + 4);
			}
			else
			{
				this.timeLabelRect.bottom = Math.round(this.headerHeight * 4);
			}
		}

		for (int i = 0; i < timeLabels.length; i++)
		{
			if (timeLabels[i] != null)
			{
				canvas.drawText(timeLabels[i], timeLabelX[i], this.timeLabelRect.bottom, fillPaint);
			}
			fillPaint = headerPaint;
		}
		this.needsRedraw = false;
	}

	/**
	 * Resets the waveform and sets up an animation that will display the saved region again.
	 */
	final void resetWaveform()
	{
		// Compaction runs before getAvailable and getCapacity are read below.
		super.compact();
		this.animation = null;
		this.recording = false;
		this.needsRedraw = true;
		// New arrays rather than in-place edits, so a frame still drawing the old arrays is not
		// disturbed; each column gets its x, and its y stays 0 until onRegionWritten fills it.
		final int size = this.upperPoints.length;
		final float[] newUpperPoints = new float[size];
		final float[] newLowerPoints = new float[size];
		float nx = 0f;
		// setup minimal points for animation
		for (int i = 0; i < size; i += 4)
		{
			newLowerPoints[i + 2] = nx;
			newUpperPoints[i + 2] = nx;
			newLowerPoints[i] = nx;
			newUpperPoints[i] = nx;
			nx += 1f;
		}
		this.upperPoints = newUpperPoints;
		this.lowerPoints = newLowerPoints;
		// With less data than capacity, an animation zooms towards the recorded part, 0 to
		// getAvailable().
		if (getAvailable() < getCapacity())
		{
			this.animation = new ZoomFlingAnimation(this, 0, getAvailable(), this.viewWidth);
		}
		// Recomputes every visible column from the buffer.
		this.onRegionWritten(0, getCapacity());
		// When the player profile cannot be applied, the subclass is asked to change the range
		// with zoomIn true.
		if (!this.selectionModel.applyProfile(Settings.getPlayerProfile()))
		{
			this.onRangeChanged(true);
		}
		this.startMarker = this.selectionModel.getStart();
		this.endMarker = this.selectionModel.getEnd();
		// Zooms to the markers with a 200 ms margin and at least 250 ms shown; at 44100 Hz with
		// markers at 30000 and 35000 the target is 21180 to 43820, clamped to viewEnd.
		if (this.startMarker != null || this.selectionModel.getRatio() > 1f)
		{
			final int margin = getSampleRate() / 5; // 200ms
			final int minLength = getSampleRate() / 4; // 250ms
			int visibleFrom = this.startMarker == null ? 0 : this.startMarker.getPosition() - margin;
			int visibleTo = this.endMarker == null ? this.viewEnd : this.endMarker.getPosition() + margin;
			if (visibleFrom < 0)
			{
				visibleFrom = 0;
			}
			if (visibleTo - visibleFrom < minLength)
			{
				visibleTo = visibleFrom + minLength;
			}
			if (visibleTo > this.viewEnd)
			{
				visibleTo = this.viewEnd;
			}

			// Only animates when the target is at least one margin long and differs from the
			// current view; this replaces the recorded-part animation set above.
			if (visibleTo - visibleFrom >= margin && (visibleFrom != this.viewStart || visibleTo != this.viewEnd))
			{
				this.animation = new ZoomFlingAnimation(this, visibleFrom, visibleTo, this.viewWidth);
			}
		}
	}

	/**
	 * Draw either a left or right marker
	 *
	 * @return x coordinate of the marker line
	 */
	private final float drawMarker(final Canvas canvas, final Candidate marker, final boolean isLeft)
	{
		// The marker's offset from viewStart, divided by samplesPerPixel, gives its x; a null
		// marker returns the sentinel Float.MIN_VALUE, the smallest positive float, which
		// drawMarkers tests for.
		if (marker != null)
		{
			final int offsetSamples = marker.getPosition() - this.viewStart;
			float x;
			// When the offset reaches viewEnd nothing is drawn, but x is still returned and, for a
			// start marker, stored as the selection's left edge.
			if (offsetSamples >= this.viewEnd)
			{
				// right margin
				x = offsetSamples / this.samplesPerPixel;
				if (isLeft)
				{
					this.selectionRect.left = x;
				}
				return x;
			}
			// A marker more than a hundredth of a second left of viewStart (441 samples at 44100
			// Hz) is not drawn; the negated form also rejects NaN.
			if (!((getSampleRate() / 100f + offsetSamples) / this.samplesPerPixel > 0))
			{
				x = offsetSamples / this.samplesPerPixel;
				if (isLeft)
				{
					this.selectionRect.left = x;
				}
				return x;
			}
			final int lineX = (int) (offsetSamples / this.samplesPerPixel);
			canvas.drawLine(lineX - 1f, this.headerHeight, lineX + 1f, this.viewHeight, this.markerPaint);

			// The start bitmap hangs left of the line with its top at five header heights, which
			// becomes the top of the selection frame.
			if (isLeft && this.leftSelectionBitmap != null)
			{
				x = lineX;
				this.selectionRect.left = x;
				this.selectionRect.top = this.headerHeight * 5f;
				canvas.drawBitmap(this.leftSelectionBitmap, x - this.leftSelectionBitmap.getWidth(),
						this.selectionRect.top, this.markerPaint);
				if (this.leftMarkerIcon != null)
				{
					canvas.drawBitmap(this.leftMarkerIcon, x - this.leftMarkerIcon.getWidth(), this.viewHeight
							- this.leftMarkerIcon.getHeight(), this.iconPaint);
				}
				return x;
			}
			// The end bitmap starts one pixel right of the line, above the bottom header strip,
			// and sets the frame's right and bottom edges.
			if (!isLeft && this.rightSelectionBitmap != null)
			{
				x = lineX + 1f;
				this.selectionRect.right = x;
				this.selectionRect.bottom = this.viewHeight;
				canvas.drawBitmap(this.rightSelectionBitmap, x, this.viewHeight - this.headerHeight
						- this.rightSelectionBitmap.getHeight(), this.markerPaint);
				if (this.rightMarkerIcon != null)
				{
					canvas.drawBitmap(this.rightMarkerIcon, x, this.viewHeight - this.leftMarkerIcon.getHeight(),
							this.iconPaint);
				}
				return x;
			}
		}
		// Also reached when the marker's selection bitmap is not loaded, even though its line was
		// drawn, so no duration label follows.
		return Float.MIN_VALUE;
	}

	/**
	 * @return the given input mode
	 */
	private int setInputMode(final int inputMode, final String status)
	{
		// Maps an AudioSource constant to a short label; -1 falls through to DEFAULT, so both show
		// the given status text, and unknown sources show a query label.
		switch (inputMode)
		{
			case -1:
				this.inputLabel = null;
				//$FALL-THROUGH$
			case AudioSource.DEFAULT:
				this.inputLabel = status;
				break;
			case AudioSource.MIC:
				this.inputLabel = "MIC ";
				break;
			case AudioSource.VOICE_UPLINK:
				this.inputLabel = "VOICE-UP ";
				break;
			case AudioSource.VOICE_DOWNLINK:
				this.inputLabel = "VOICE-DN ";
				break;
			case AudioSource.VOICE_CALL:
				this.inputLabel = "VOICE-CALL ";
				break;
			case AudioSource.CAMCORDER:
				this.inputLabel = "CAM ";
				break;
			case AudioSource.VOICE_RECOGNITION:
				this.inputLabel = "VOICE ";
				break;
			case AudioSource.VOICE_COMMUNICATION:
				this.inputLabel = "VOICE-COMM ";
				break;
			default:
				this.inputLabel = "MIC? ";
				break;
		}
		// The status label is then cleared again by setStatusText, which also recomputes
		// labelRect.
		this.statusLabel = this.inputLabel;
		this.setStatusText((String) null);
		// Returns its argument so onStart can pick a colour from it.
		return inputMode;
	}

	/**
	 * @param statusText the statusText to set
	 */
	void setStatusText(final String statusText)
	{
		// Null and empty text both clear the status line.
		if (statusText == null || statusText.isEmpty())
		{
			this.statusLabel = null;
		}
		else
		{
			this.statusLabel = statusText;
		}
		// Label box from the height of an M in dimTextPaint, enlarged by 28% and moved below the
		// header; a 25px glyph with a 15px header gives a 32px box from 51 to 83.
		this.dimTextPaint.getTextBounds("M", 0, 1, this.labelRect);
		this.labelRect.offsetTo(this.labelRect.left, 0);
		this.labelRect.bottom = this.labelRect.bottom * 128 / 100;
		this.labelRect.offsetTo(this.labelRect.left, Math.round(4 + this.headerHeight + this.labelRect.height()));
	}

	private final void drawMarkers(final Canvas canvas)
	{
		// Markers are fetched again on every frame, so changes in selectionModel show without any
		// other update.
		if (this.selectionModel != null)
		{
			float from = 0;
			this.startMarker = this.selectionModel.getStart();
			if (this.startMarker != null)
			{
				from = this.drawMarker(canvas, this.startMarker, true);
			}
			this.endMarker = this.selectionModel.getEnd();
			if (this.endMarker != null)
			{
				float to = this.drawMarker(canvas, this.endMarker, false);
				// The duration is drawn only when both markers exist and the end marker returned a
				// real x.
				if (this.startMarker != null && to != Float.MIN_VALUE)
				{
					// Marker distance in milliseconds: 22050 samples at 44100 Hz gives 500.
					final int deltaMS = (this.endMarker.getPosition() - this.startMarker.getPosition()) * 1000
							/ getSampleRate();
					if (deltaMS > 0)
					{
						// Centres the text between the markers, shifted left by a 32nd of the
						// width, then clamps it between labelRect.left and 100 pixels from the
						// right edge.
						to = from + (to - from) / 2 - this.viewWidth / 32;
						if (to <= this.labelRect.left)
						{
							to = this.labelRect.left;
						}
						if (to > this.viewWidth - 100)
						{
							to = this.viewWidth - 100;
						}
						canvas.drawText(deltaMS + "ms", to, this.viewHeight - this.headerHeight - 4f, this.markerPaint);
						canvas.drawBitmap(this.selectionFrameBitmap, null, this.selectionRect, this.markerPaint);
						canvas.drawRect(this.selectionRect.left, this.viewHeight - this.headerHeight,
								this.selectionRect.right, this.viewHeight, this.markerPaint);
					}
				}
			}
		}
	}

	final void rotatePoints(final int touchStartSample, final int zeroAfterSample)
	{
		// Shifts every column's x by zeroAfterSample - touchStartSample, wrapping within the
		// width; adding w first keeps the sum non-negative for shifts down to -w, so with width
		// 1000 and shift -30 column 10 moves to 980.
		final int size = this.upperPoints.length;
		final int w = this.viewWidth;
		final int offset = w + zeroAfterSample - touchStartSample; // auto wrap
		for (int i = 0; i < size; i += 4)
		{
			final int newX = ((int) this.upperPoints[i] + offset) % w;
			this.upperPoints[i] = this.lowerPoints[i] = newX;
			this.upperPoints[i + 2] = this.lowerPoints[i + 2] = newX;
		}
	}

	/**
	 * Advances the current animation and finishes it when it is done.
	 */
	private final void releaseAnimation()
	{
		// Read once, because other threads may replace the field while update() runs outside the
		// lock.
		final TimedAnimation animation = this.animation;
		if (animation != null)
		{
			final boolean stillRunning = animation.update();
			synchronized(this)
			{
				if (!stillRunning)
				{
					// Clears the field only if it still holds this animation, so one started
					// meanwhile is kept; onFinish runs in either case.
					if (animation == this.animation)
					{
						this.animation = null;
					}
					animation.onFinish();
				}
			}
		}
	}

	/**
	 * Recomputes the waveform points for the given sample region.
	 */
	@Override
	protected void onRegionWritten(int start, final int count)
	{
		// Skips empty writes, a negative viewStart, and a non-positive or NaN samplesPerPixel.
		if (count > 0 && this.viewStart >= 0 && !(this.samplesPerPixel <= 0f))
		{
			// Column of the first written sample: with 44.1 samples per pixel, viewStart 4410 and
			// start 8820 it is column 100; writes starting before the view are clamped to column 0
			// and sample viewStart.
			int currentIndex = Math.round((start - this.viewStart) / this.samplesPerPixel);
			if (currentIndex <= 0)
			{
				currentIndex = 0;
				start = this.viewStart;
			}
			final int end = Math.min(start + count, this.buffer.length);
			// Stops at the last sample written or the view width, whichever comes first; maxPoint
			// keeps index + 3 inside the arrays.
			final int maxIndex = Math.min(Math.round((end - this.viewStart) / this.samplesPerPixel), this.viewWidth);
			final int maxPoint = this.upperPoints.length - 4;
			final float sampleScale = this.sampleScale * this.verticalZoom;
			int index = currentIndex << 2;
			try
			{
				for (; currentIndex < maxIndex && index <= maxPoint; currentIndex++)
				{
					short maxSample = 0;
					short minSample = 0;
					int columnSamples = 0;
					int positiveSum;
					int negativeSum;
					positiveSum = negativeSum = 0;
					// The column's first sample relative to viewStart; the inner loop reads
					// samplesPerPixel samples rounded up, but never past end.
					int columnOffset = Math.round(currentIndex * this.samplesPerPixel);
					short sample;
					for (int x = this.viewStart + columnOffset; columnSamples < this.samplesPerPixel && x < end; columnSamples++, x++)
					{
						// get max and min sample per pixel
						sample = this.buffer[x];
						if (maxSample < sample)
						{
							maxSample = sample;
						}
						if (minSample > sample)
						{
							minSample = sample;
						}
						if (sample > 0)
						{
							positiveSum += sample;
						}
						else
						{
							negativeSum += sample;
						}
					}

					// Screen y grows downward, so positive samples are subtracted from centerY;
					// min and max start at 0, so every line touches the zero line.
					this.upperPoints[index + 1] = this.centerY - maxSample * sampleScale;
					this.upperPoints[index + 3] = this.centerY - minSample * sampleScale;

					// average of the positive and negative samples per pixel
					this.lowerPoints[index + 1] = this.centerY - positiveSum / this.samplesPerPixel * sampleScale;
					this.lowerPoints[index + 3] = this.centerY - negativeSum / this.samplesPerPixel * sampleScale;

					index += 4;
				}
			}
			catch (final Exception e)
			{
				Log.e("WAB", "onDataUpdate", e);
			}
			// Left at the first unfilled column, which drawWaveform uses as the recording cursor,
			// even after an exception.
			this.cursorX = currentIndex;
			this.needsRedraw = true;
		}
	}

	public final void setNeedsRedraw(final boolean needsRedraw)
	{
		this.needsRedraw = needsRedraw;
	}

	@Override
	public boolean onSamples(final int samples)
	{
		// A negative value means playback stopped: the playhead is hidden and a redraw is
		// requested.
		if (samples >= 0)
		{
			if (this.playbackPosition != samples)
			{
				// do not redraw for "small" position updates:
				final int diff = samples - this.playbackPosition;
				// Moves of up to 1000 samples (about 23 ms at 44100 Hz) are ignored, including the
				// first positions after -1.
				if (diff < -1000 || diff > 1000)
				{
					this.playbackPosition = samples;
					this.needsRedraw = true;
				}
			}
		}
		else
		{
			this.playbackPosition = -1;
			this.needsRedraw = true;
		}
		// May be true from an earlier change as well.
		return this.needsRedraw;
	}

	@Override
	public void process(final AudioTrack player)
	{
		if (player != null)
		{
			final int minBufferSize = this.getMinBufferSize();
			// Start and end are rounded down to whole multiples of the minimum buffer size: with
			// 4096, a view of 10000 to 50000 becomes 8192 to 49152.
			final int start = this.viewStart / minBufferSize * minBufferSize;
			int end = this.viewEnd / minBufferSize * minBufferSize;

			// A view shorter than one buffer still plays one buffer.
			if (end <= start)
			{
				end = start + minBufferSize;
			}
			// always write an even number of samples
			final int length = (end - start) >> 1 << 1;

			player.write(this.getBuffer(), start, length);

			// The marker is set at the last whole buffer of the written length, and at least 1.
			final int lastNotification = Math.max(length / minBufferSize * minBufferSize, 1);
			player.setPositionNotificationPeriod(minBufferSize);
			player.setNotificationMarkerPosition(lastNotification);

			// Replaces any running animation without taking the lock.
			this.animation = new PlaybackAnimation(this, player.getSampleRate());
		}
	}

	@Override
	public boolean onDown(final MotionEvent e)
	{
		this.touchDownX = e.getRawX();
		this.touchDownY = e.getRawY();
		return true;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
	{
		// Ratio of vertical to horizontal movement since onDown: NaN when the finger did not move,
		// infinite for purely vertical movement, and both abort the gesture.
		final float dx = Math.abs(this.touchDownY - e2.getRawY()) / Math.abs(this.touchDownX - e2.getRawX());
		if (Float.isNaN(dx) || Float.isInfinite(dx))
		{
			this.onGestureAborted();
		}
		else if (dx > 4)
		{
			this.zoomAt(velocityY < 0, (this.touchDownX + e2.getRawX()) / 2f, this.viewHeight - 10);
		}
		return true;
	}

	public void setDimensions(final int width, final int height)
	{
		// Maps the full sample range onto the view height: 16-bit samples at height 600 give about
		// 0.0092 pixels per unit, so 32767 reaches about 300 pixels from the centre.
		this.verticalZoom = 1f;
		switch (this.getEncoding())
		{
			case AudioFormat.ENCODING_PCM_16BIT:
				this.sampleScale = height / 65536f;
				break;
			case AudioFormat.ENCODING_PCM_8BIT:
				this.sampleScale = height / 256f;
				break;
			default:
				// An unknown encoding returns before any size field is changed.
				Log.e("WAB", "FATAL: unsupported/unknown channel format: " + this.getEncoding());
				return;
		}

		// The zero line is the middle of the height, then moved down by the header.
		this.centerY = height / 2f;
		this.samplesPerPixel = this.getCapacity() / (float) width;
		this.viewWidth = width;
		this.viewHeight = height;
		// One 32nd of the height, at least 4: height 600 gives 19; five header heights are the top
		// of the marker area, as in drawMarker.
		this.headerHeight = Math.max(Math.round(this.viewHeight / 32f), 4);
		final int markerTop = (int) this.headerHeight * 5;
		this.centerY += this.headerHeight;
		this.secondsVisible = getBufferSeconds();
		this.backgroundBitmap = BitmapLoader.peekInstance().loadBitmap("img/wave_backgrain.png", width, height);
		final int leftW = height / 4;
		this.leftSelectionBitmap = BitmapLoader.peekInstance().loadBitmap("img/pic_serve_bigw.png", 0,
				this.viewHeight - markerTop);
		this.rightSelectionBitmap = BitmapLoader.peekInstance().loadBitmap("img/rbutton2.png", leftW, leftW);
		this.selectionFrameBitmap = BitmapLoader.peekInstance().loadBitmap("img/path.png", this.viewHeight * 2,
				this.viewHeight - markerTop);
		this.playheadBitmap = BitmapLoader.peekInstance().loadBitmap("img/playing.png", 0, this.viewHeight
				- (int) this.headerHeight);
		// Runs last so the point arrays and the grid use the new width and height.
		this.reset();
	}

	/**
	 * <code>true</code> for a threshold of half the sample rate or <code>false</code> for the
	 * display configured threshold
	 */
	public final void configureDragThreshold(final boolean resetDragThreshold)
	{
		if (resetDragThreshold)
		{
			// At 44100 Hz this is 22050 samples.
			this.minSelectionLength = this.sampleRate / 2;
		}
		else
		{
			this.minSelectionLength = DisplayConfig.getWidth();
		}
	}

	/**
	 * Sets the view range to apply on the next {@link #applyPendingRange()}.
	 *
	 * @param start the first sample in the view
	 * @param end one-past-last sample in the view
	 * @return whether a redraw is needed
	 */
	protected final boolean setSelection(final int start, final int end)
	{
		// Only records the range; needsRedraw is ORed so a redraw already requested is kept.
		this.pendingStart = start;
		this.pendingEnd = end;
		this.needsRedraw |= this.pendingStart != this.viewStart || this.pendingEnd != this.viewEnd;
		return this.needsRedraw;
	}

	@Override
	public void reset()
	{
		// After the base reset the view covers the whole ring; markers are cleared here and
		// fetched again by drawMarkers.
		super.reset();
		this.cursorX = 0;
		this.viewStart = 0;
		this.endMarker = null;
		this.startMarker = null;
		this.viewEnd = getRingCapacity();
		this.zoomRatio = 1f;

		// one line (4 coordinates) per pixel column
		final int size = this.viewWidth * 4;
		// Arrays are reallocated only when the width changes.
		if (this.upperPoints == null || this.upperPoints.length != size)
		{
			this.upperPoints = new float[size];
			this.lowerPoints = new float[size];
		}

		// Each column becomes a zero-length line on the zero line at x equal to its index.
		for (int i = 0, x = 0; i < this.upperPoints.length;)
		{
			this.lowerPoints[i + 2] = x;
			this.lowerPoints[i] = x;
			this.upperPoints[i + 2] = x;
			this.upperPoints[i] = x;
			x++;
			this.lowerPoints[i + 1] = this.centerY;
			this.upperPoints[i + 1] = this.centerY;
			this.lowerPoints[i + 3] = this.centerY;
			this.upperPoints[i + 3] = this.centerY;
			i += 4;
		}

		this.buildTimeGrid();
	}

	@Override
	public void onStart()
	{
		// A fresh opaque copy each time: yellow for the default source, green for MIC and
		// VOICE_RECOGNITION, red for any other source.
		this.modePaint = new Paint(this.labelPaint);
		this.modePaint.setAlpha(255);
		switch (this.setInputMode(Settings.getAudioSource(), "DEF MIC "))
		{
			case AudioSource.DEFAULT:
				this.modePaint.setColor(0xffffff00);
				break;
			case AudioSource.MIC:
			case AudioSource.VOICE_RECOGNITION:
				this.modePaint.setColor(0xff00ff00);
				break;
			default:
				this.modePaint.setColor(0xffff0000);
				break;
		}
		this.animation = null;
		// While recording, pinchZoom and panBy do nothing and drawWaveform shows the recording
		// cursor.
		this.recording = true;
		this.verticalZoom = 1f;
		// Hides the playhead.
		this.onSamples(-1);
	}

	@Override
	public void onStop()
	{
		this.modePaint = this.dimTextPaint;
		this.setInputMode(this.getSource(), "DEF MIC");
		// Without data, the waveform scrolls off at half the width per half second (1000 px/s for
		// width 1000), in the negative direction when the cursor is in the left half; with data,
		// the view is rebuilt by resetWaveform.
		if (!this.hasData())
		{
			final float stop = this.viewWidth / 2f;
			final float speed = stop / 0.5f;
			synchronized(this)
			{
				if (this.cursorX <= stop)
				{
					this.animation = new ScrollAnimation(this, -speed);
				}
				else
				{
					this.animation = new ScrollAnimation(this, speed);
				}
			}
		}
		else
		{
			this.resetWaveform();
		}
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY)
	{
		// Elapsed milliseconds, at least 1 to avoid dividing by zero.
		final float dt = Math.max(e2.getEventTime() - e1.getEventTime(), 1f);
		if (Math.abs(distanceX) > Math.abs(distanceY))
		{
			final float from = e1.getRawX();
			// Horizontal travel in view widths per second times 720: 250 pixels in 100 ms at width
			// 1000 gives 1800, and a fling starts only above 100.
			float speed = (e2.getRawX() - from) * 1000f / dt / this.viewWidth * 720f;
			if (Math.abs(speed) > 100f)
			{
				this.startFling(speed);
			}
		}
		return true;
	}

	/**
	 * Applies a new visible sample range, expanded to at least the minimum visible length.
	 *
	 * @return true if the range has changed
	 */
	protected boolean setViewRange(final int start, int end, final int left)
	{
		// The minimum visible length is the smaller of the minimum buffer size and the view width;
		// a shorter request is widened from start and the label paint turns translucent red.
		int visibleLength = Math.min(this.getMinBufferSize(), this.viewWidth);
		final int sampleCount = end - start;

		if (sampleCount <= visibleLength)
		{
			this.labelPaint.setColor(0x7fff0000);
			// set to min acceptable size
			end = start + visibleLength;
		}
		else
		{
			this.labelPaint.setColor(0x7fffffff);
			visibleLength = sampleCount;
		}

		// Example: ring 441000, range 44100, width 1000 gives 44.1 samples per pixel, zoom 10 and
		// a label showing 10.00 and 44.10.
		this.samplesPerPixel = visibleLength / (float) this.viewWidth;
		this.zoomRatio = getRingCapacity() / (float) visibleLength;
		this.secondsVisible = visibleLength / (float) getSampleRate();

		if (this.zoomRatio > 1.001f)
		{
			this.zoomLabel = "Zoom x" + decimalFormat.format(this.zoomRatio) + " / "
					+ decimalFormat.format(this.samplesPerPixel);
		}
		else
		{
			this.zoomLabel = null;
		}

		// Scale, zoom ratio and label are updated even when the range itself is unchanged.
		if (this.viewStart == start && this.viewEnd == end)
		{
			return false;
		}

		// Must be assigned before buildTimeGrid and onRegionWritten, which both read viewStart and
		// viewEnd.
		this.viewStart = start;
		this.viewEnd = end;
		this.buildTimeGrid();
		this.onRegionWritten(start, visibleLength);
		return true;
	}

	protected abstract void onRangeChanged(final boolean zoomIn);

	protected abstract void onGestureAborted();

	public void zoomAt(final boolean out, final float x, final float y)
	{
		// Sample under the touch and a tolerance of a 20th of the visible span, doubled for
		// zooming out.
		final int offset = (int) (this.samplesPerPixel * x);
		final int position = this.viewStart + offset;
		final int range = (this.viewEnd - this.viewStart) / 20;
		// A running highlight is replaced; any other animation is left running and only logged.
		if (this.animation != null && !(this.animation instanceof HighlightFadeAnimation))
		{
			Log.w("WAB", "busy animation: " + this.animation);
		}
		else
		{
			this.animation = new HighlightFadeAnimation(this, x, this.viewWidth / 20);
		}
		final int tolerance = out ? range * 2 : range;
		// When selectionModel.findNear returns null, the subclass changes the range; otherwise
		// only a redraw is requested.
		if (this.selectionModel.findNear(position, tolerance, out, true) == null)
		{
			this.onRangeChanged(out);
		}
		else
		{
			this.needsRedraw = true;
		}
	}

	/**
	 * Schedules a new view range from a pinch gesture around the given focus.
	 *
	 * @return true if a new range was scheduled
	 */
	public boolean pinchZoom(final float focusX, final float focusY, final float span, final float previousSpan)
	{
		boolean changed = false;
		if (!this.recording)
		{
			// focusX cancels out, so the range grows by samplesPerPixel * (current - previous) at
			// each end: at 10 samples per pixel a span growing from 100 to 120 moves start 200
			// earlier and end 200 later.
			final float previous = Math.abs(previousSpan);
			final float current = Math.abs(span);
			final float from = (focusX - current) * this.samplesPerPixel;
			final float previousFrom = (focusX - previous) * this.samplesPerPixel;
			int start = Math.round(from - previousFrom) + this.viewStart;
			if (start < 0)
			{
				start = 0;
			}
			int end = Math.round((current + focusX) * this.samplesPerPixel - (previous + focusX) * this.samplesPerPixel)
					+ this.viewEnd;
			// The result is clamped to at least one sample and to the ring capacity.
			if (end < start)
			{
				end = start + 1;
			}
			if (end >= getRingCapacity())
			{
				end = getRingCapacity();
			}
			// Accepted only when it differs and is longer than minSelectionLength; it writes the
			// pending range directly, so callers use the return value to request a redraw.
			if ((start != this.viewStart || end != this.viewEnd) && end - start > this.minSelectionLength)
			{
				this.pendingStart = start;
				this.pendingEnd = end;
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Moves the visible range by the horizontal distance between two touch positions.
	 *
	 * @param limited ignore moves wider than an eighth of the view
	 * @return whether a redraw is needed
	 */
	public boolean panBy(final float fromX, final float toX, final boolean limited)
	{
		boolean changed = false;
		if (!this.recording)
		{
			final float dx = toX - fromX;
			// When limited, a move wider than an eighth of the width (125 pixels at width 1000) is
			// ignored.
			if (!limited || !(Math.abs(dx) > this.viewWidth / 8f))
			{
				// Keeps the visible length; at the end of the ring the range is moved back so it
				// ends at capacity.
				int start = Math.round(dx * this.samplesPerPixel) + this.viewStart;
				if (start < 0)
				{
					start = 0;
				}
				int end = this.viewEnd - this.viewStart + start;
				if (end >= getRingCapacity())
				{
					end = getRingCapacity();
					start = Math.max(end - (this.viewEnd - this.viewStart), 0);
				}
				// Applied only when both start and end move.
				if (start != this.viewStart && end != this.viewEnd)
				{
					changed = this.setSelection(start, end);
				}
			}
		}
		return changed;
	}

	/**
	 * Advances a running animation and applies a pending view range via setViewRange.
	 */
	public final boolean applyPendingRange()
	{
		// The animation advances first, so a seek that requested a redraw is applied before the
		// pending range.
		if (this.animation != null)
		{
			this.releaseAnimation();
			if (this.needsRedraw && this.animation instanceof SeekAnimation)
			{
				((SeekAnimation) this.animation).seekTo();
			}
		}

		if (this.viewStart != this.pendingStart || this.viewEnd != this.pendingEnd)
		{
			if (this.setViewRange(this.pendingStart, this.pendingEnd, this.pendingStart))
			{
				this.needsRedraw = true;
			}
			// Pending is set to the range actually applied, which may have been widened, so later
			// calls do not apply it again.
			this.pendingStart = this.viewStart;
			this.pendingEnd = this.viewEnd;
		}
		return this.needsRedraw;
	}

	@Override
	public void run()
	{
		return;
	}

	public void onIdle()
	{
		return;
	}

	/**
	 * Updates time grid labels and grid lines for the visible range.
	 */
	protected void buildTimeGrid()
	{
		// del is pixels per tenth of a second: width 1000 with 2 seconds visible gives 50, 20
		// major lines and 80 floats, and a minor array of 8 floats, two lines.
		this.secondsVisible = this.viewEnd - this.viewStart;
		this.secondsVisible /= getSampleRate();
		// pixels per tenth of a second
		final float del = this.viewWidth / (this.secondsVisible * 10);
		final int majorLines = Math.round(this.viewWidth / del);
		final int gridSize = majorLines << 2;
		float[] majors = this.majorGridLines;
		float[] subGrid = this.minorGridLines;
		String[] labels = this.timeLabels;
		float[] labelX = this.timeLabelX;
		// New arrays only when the size changes; up to 40 floats (1 second or less visible) there
		// is a label per tenth, otherwise one per full second, plus one for the start time.
		if (this.majorGridLines == null || this.majorGridLines.length != gridSize)
		{
			synchronized(this.majorGridLines)
			{
				majors = new float[gridSize];
				subGrid = new float[gridSize / 10];
				if (gridSize <= 40)
				{
					labels = new String[(majors.length / 4) + 1];
				}
				else
				{
					labels = new String[(subGrid.length / 4) + 1];
				}
				labelX = new float[labels.length];
			}
		}

		// Countdown so the tenth major line, at one second from the left edge, is the first
		// full-second line; after each one it restarts at 10 and is decremented at once.
		int a = 9;
		final float bottom = this.viewHeight - 2;
		int currentLabel = 1;
		final float startTime = (float) this.viewStart / getSampleRate();
		// The first label is the start time: viewStart 88200 at 44100 Hz gives 2.00s.
		labels[0] = decimalFormat.format(startTime) + "s";
		labelX[0] = 4f;
		float labelTime = 1f + startTime;
		int minorLinePos = 0;
		float x = del;
		for (int i = 0; i < majors.length; i += 4)
		{
			majors[i + 2] = x;
			majors[i] = x;
			majors[i + 1] = this.headerHeight;
			majors[i + 3] = bottom;

			if (a <= 0)
			{
				// every 10th line is a full second
				subGrid[minorLinePos + 2] = x;
				subGrid[minorLinePos] = x;
				subGrid[minorLinePos + 1] = this.headerHeight;
				subGrid[minorLinePos + 3] = bottom;
				minorLinePos += 4;

				if (currentLabel < labels.length)
				{
					labels[currentLabel] = decimalFormat.format(labelTime) + "s";
					labelX[currentLabel] = 4f + x;
					currentLabel++;
				}
				labelTime += 1f;
				a = 10;
			}
			else if (gridSize <= 40 && currentLabel < labels.length)
			{
				labels[currentLabel] = decimalPrefix + currentLabel + "s";
				labelX[currentLabel] = 4f + x;
				currentLabel++;
			}
			x += del;
			a--;
		}

		// few lines visible: add finer ruler marks
		if (majors.length <= 24)
		{
			final float epsilon = del / 10; // 1/100 of a second
			final float edgeTop = this.headerHeight + (this.viewHeight - this.headerHeight) / 7f;
			final float edgeBottom = this.headerHeight + bottom - edgeTop;
			final float edgeTop1 = edgeTop * 1.5f;
			final float edgeBottom1 = this.headerHeight + bottom - edgeTop1;
			final float[] rulerLines = new float[Math.round(this.viewWidth / epsilon) << 2];
			float rulerX = epsilon;
			for (int j = 0; j < rulerLines.length; j += 4)
			{
				// alternating ruler mark lengths
				rulerLines[j + 2] = rulerX;
				rulerLines[j] = rulerX;
				if ((j & 4) == 4)
				{
					rulerLines[j + 1] = edgeTop;
					rulerLines[j + 3] = edgeBottom;
				}
				else
				{
					rulerLines[j + 1] = edgeTop1;
					rulerLines[j + 3] = edgeBottom1;
				}
				rulerX += epsilon;
			}
			float[] combined = new float[majors.length + rulerLines.length];
			System.arraycopy(majors, 0, combined, 0, majors.length);
			System.arraycopy(rulerLines, 0, combined, majors.length, rulerLines.length);
			majors = combined;
		}

		// The swap takes the lock drawWaveform uses, so a frame sees all four new arrays or none.
		if (this.majorGridLines != majors)
		{
			synchronized(this.majorGridLines)
			{
				this.majorGridLines = majors;
				this.minorGridLines = subGrid;
				this.timeLabels = labels;
				this.timeLabelX = labelX;
			}
		}
		this.needsRedraw = true;
	}
}
