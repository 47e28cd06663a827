/*
 * Draws a touch marker over a court image and turns touch positions into court coordinates for a
 * ServeSpeedModel. On the first draw, and whenever the clip changes, onDraw calls layoutTargets,
 * which scans the rendered pixels for the court corners and a zone rectangle and builds the
 * perspective matrix that later drawing goes through. onTouch clamps each touch and hands it to
 * updateTouch, which maps it with toCourtPoint, feeds the model and has updateLabels choose guide
 * lines, distance labels and arrows. A HitPointAnimator started on the first touch fades the
 * static alphaValue that onDraw applies to the marker and lines.
 */
package de.quanerio.servespeed.common.hitpoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import de.quanerio.servespeed.common.config.BitmapLoader;
import de.quanerio.servespeed.common.config.Settings;
import de.quanerio.servespeed.common.config.SpriteSheet;
import de.quanerio.servespeed.common.objects.ServeSpeedModel;

/**
 * This class draws the target field.
 */
public abstract class HitPointView extends View implements View.OnTouchListener
{
	/**
	 * SRC_IN filters that tint everything linePaint draws: green when updateLabels judges the
	 * point a hit, yellow otherwise.
	 */
	private static ColorFilter greenFilter = new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_IN);
	private static ColorFilter yellowFilter = new PorterDuffColorFilter(0xDFDFDF00, PorterDuff.Mode.SRC_IN);
	/**
	 * Static, so every instance shares it. The animator thread and updateTouch write it, and
	 * onDraw reads it as the marker alpha.
	 */
	static volatile int alphaValue = 0;

	/**
	 * Set before a redraw is posted and cleared at the end of onDraw. The animator and updateTouch
	 * post a refresh only while it is false, so at most one is pending.
	 */
	volatile boolean dirty = false;
	/**
	 * True only after layoutTargets has built the perspective matrix. Until then touches go to
	 * performClick and updateLabels returns early.
	 */
	private volatile boolean ready = false;

	private Bitmap target1Bitmap = null;
	private Bitmap target2Bitmap = null;
	private Bitmap leftHintBitmap = null;
	private Bitmap rightHintBitmap = null;
	private Bitmap backgroundBitmap = null;

	private SpriteSheet arrows = null;

	private Rect bounds = new Rect();
	private Rect clipBounds = new Rect();
	private Matrix matrix = new Matrix();

	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private Paint shadowPaint = null;
	private float targetHalfWidth = 0f;
	private float targetHalfHeight = 0f;

	private Paint gridPaint = new Paint(linePaint);
	private Paint titlePaint = new Paint(linePaint);
	/**
	 * Aliases titlePaint until initPaints replaces it with its own copy. Any change made through
	 * it before then would alter the title paint.
	 */
	private Paint valuePaint = titlePaint;
	private Rect textBounds = new Rect();

	/**
	 * Four x,y pairs. layoutTargets fills them with a rectangle on the mid-columns of the left and
	 * right court sides, and normalizeX takes srcPoints[0] and srcPoints[4] as the left and right
	 * edges.
	 */
	private float[] srcPoints = { 0, 0, 0, 0, 0, 0, 0, 0, };
	private float[] dstPoints = { 0, 0, 0, 0, 0, 0, 0, 0, };

	private boolean leftLabelVisible = false;
	private boolean rightLabelVisible = false;
	/**
	 * Each array holds one segment as x0, y0, x1, y1 for Canvas.drawLines.
	 */
	private float[] leftLines = { 0, 0, 0, 0 };
	private float[] rightLines = { 0, 0, 0, 0 };
	private float titleY = 0;
	private float valueY = 0;
	private Rect zoneRect = new Rect();

	/**
	 * Corners of the court trapezoid in view pixels, found by the pixel scan in layoutTargets.
	 */
	private Point topLeft = new Point();
	private Point topRight = new Point();
	private Point bottomLeft = new Point();
	private Point bottomRight = new Point();

	volatile boolean touching = false;
	/**
	 * Starts far off-screen, so nothing sits at a real position before the first touch.
	 */
	private float touchPos[] = { -1000, -1000 };
	private float downPos[] = { 0, 0 };
	private float upPos[] = { 0, 0 };

	private PointF hitValue = new PointF(-100, -100);
	private String sideLabels[] = { "", "" };
	private PointF leftLabelPos = new PointF();
	private PointF rightLabelPos = new PointF();

	private String valueLabels[] = { "", "" };

	private final int firstIndex = 0;
	private final int secondIndex = 1;
	private final int thirdIndex = 2;
	private final int fourthIndex = 3;
	/**
	 * One rect per arrow frame: firstIndex and secondIndex are the horizontal pair, thirdIndex and
	 * fourthIndex the vertical pair. Rects parked at -1000 fail onDraw's right > 0 test and are
	 * skipped.
	 */
	private RectF arrowRects[] = { new RectF(), new RectF(), new RectF(), new RectF() };

	private float offsetX = 0;
	private float offsetY = 0;

	private volatile HitPointAnimator animator = null;
	/**
	 * Can become null through setTennisPlayer(null), which is why every use is null-checked.
	 */
	private volatile ServeSpeedModel tennisPlayer = new ServeSpeedModel(null);
	/**
	 * Set by onTouch for down and move events and cleared on ACTION_UP. While true, performClick
	 * is swallowed and the animator holds the alpha at 255, so the marker fades only after the
	 * finger lifts.
	 */
	volatile boolean suppressClick = false;

	public HitPointView(Context context) {
		super(context);
		initPaints(context);
	}

	public HitPointView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	public HitPointView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

	/**
	 * Fraction of the way from the left to the right mid-column. With srcPoints[0] = 100 and
	 * srcPoints[4] = 500, x = 300 gives 0.5, and x values outside that span give values below 0 or
	 * above 1.
	 */
	private final float normalizeX(float x) {
		return (x - srcPoints[0]) / (srcPoints[4] - srcPoints[0]);
	}

	/**
	 * Scales the normalized position by the model's court width and length. It reuses out when one
	 * is given, and leaves out untouched when there is no model.
	 */
	private final PointF toCourtPoint(float x, float y, PointF out) {
		if(out == null)
			out = new PointF();

		if(tennisPlayer != null) {
			out.x = normalizeX(x) * tennisPlayer.getCourtWidth();
			out.y = normalizeY(y) * tennisPlayer.getCourtLength();
		}

		return out;
	}

	/**
	 * Measures against the top and bottom rows of the left corners, not against srcPoints. With
	 * topLeft.y = 50 and bottomLeft.y = 450, y = 250 gives 0.5.
	 */
	private final float normalizeY(float y) {
		return (y - topLeft.y) / (bottomLeft.y - topLeft.y);
	}

	public static final int getHitpointAlphaValue() {
		return HitPointView.alphaValue;
	}

	/**
	 * Stops the fade thread and hides the marker by clearing touching. postInvalidate lets this
	 * run off the UI thread.
	 */
	public void reset() {
		stopAnimator();
		touching = false;
		touchPos[0] = touchPos[1] = 0;
		if(tennisPlayer != null)
			tennisPlayer.reset();
		dirty = true;

		this.postInvalidate();
	}

	/**
	 * Called from every constructor. gridPaint and titlePaint were copied from linePaint in their
	 * field initializers, before any colour was set, so they share only its flags.
	 */
	protected void initPaints(Context context) {
		// The main paint for drawing lines etc.
		linePaint.setColor(0xFF00FF00);
		linePaint.setStrokeWidth(1);
		linePaint.setTextSize(20);

		// The paint for the distance labels, with shadow.
		shadowPaint = new Paint(linePaint);
		shadowPaint.setShadowLayer(10, 0, 5, 0xFF00_0000);

		// The paint for the title text.
		titlePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		titlePaint.setTextSize(40);
		titlePaint.setColor(0xFF00FF00);
		titlePaint.setShadowLayer(20, 0, 10, 0xFF00_0000);

		// The paint for the hint text.
		valuePaint = new Paint(titlePaint);
		valuePaint.setColor(0xFFC8C8C8);
		valuePaint.setTextSize(24);
		// Measures the height of "D" once at size 24. onDraw lifts the average-speed text above
		// the touch point by that height.
		valuePaint.getTextBounds("D", 0, 1, textBounds);
		valuePaint.setShadowLayer(10, 0, 5, 0xFF00_0000);

		gridPaint.setColor(0xFF444444);

		// layoutTargets reads the rendered court image back through getDrawingCache, so the cache
		// must be on.
		this.setDrawingCacheEnabled(true);

		this.setOnTouchListener(this);
	}

	/**
	 * Runs inside onDraw, so the drawing cache holds the previous frame. Any loading failure nulls
	 * target1Bitmap, and onDraw then falls back to plain cross-hair lines, while ready still
	 * follows whether the matrix was mapped.
	 */
	protected void layoutTargets(Canvas canvas) {
		int width = bounds.width();
		int height = bounds.height();
		final int count = (srcPoints.length >> 1);

		int x, y, col;
		this.titleY = bounds.bottom * 0.4f;
		this.valueY = bounds.bottom * 0.58f;

		final Bitmap bitmap = this.getDrawingCache();

		// Scans up the column at 35% of the width, from 3 px above the bottom, to the first
		// non-zero pixel, which is taken as the court's bottom row. If nothing is found the scan
		// stops at row 0.
		for(x = width * 35 / 100, y = height - 3;
			y > 0;
			--y)
			if(bitmap.getPixel(x, y) != 0)
				break;

		// The first painted pixel from the left on that row gives the left corner. The right
		// corner mirrors it, so width 1000 and x = 120 put bottomRight at 880.
		for(x = 0; x < width; ++x)
			if(bitmap.getPixel(x, y) != 0)
				break;
		this.bottomLeft.set(x, y);
		this.bottomRight.set(width - x, y);

		for(x = width * 35 / 100, y = 2;
			y < height;
			++y)
			if(bitmap.getPixel(x, y) != 0)
				break;

		for(x = 0; x < width; ++x)
			if(bitmap.getPixel(x, y) != 0)
				break;
		this.topLeft.set(x, y);
		this.topRight.set(width - x, y);

		// Midpoint of the sloped left side: bottomLeft.x = 100 and topLeft.x = 200 give 150. The
		// right side works the same way, so 900 and 800 give 850.
		x = bottomLeft.x + ((topLeft.x - bottomLeft.x) >> 1);
		this.srcPoints[0] = x;
		this.srcPoints[1] = topLeft.y;
		this.srcPoints[2] = x;
		this.srcPoints[3] = bottomLeft.y;
		x = bottomRight.x - ((bottomRight.x - topRight.x) >> 1);
		this.srcPoints[4] = x;
		this.srcPoints[5] = bottomRight.y;
		this.srcPoints[6] = x;
		this.srcPoints[7] = topRight.y;

		// Destination corners follow the same top-left, bottom-left, bottom-right, top-right order
		// as srcPoints, so setPolyToPoly pairs them one to one.
		this.dstPoints[0] = topLeft.x;
		this.dstPoints[1] = topLeft.y;
		this.dstPoints[2] = bottomLeft.x;
		this.dstPoints[3] = bottomLeft.y;
		this.dstPoints[4] = bottomRight.x;
		this.dstPoints[5] = bottomRight.y;
		this.dstPoints[6] = topRight.x;
		this.dstPoints[7] = topRight.y;

		// scan upwards for the top and bottom of the zone rectangle
		x = width * 45 / 100;
		y = this.bottomRight.y * 80 / 100;
		// Samples the colour at 45% of the width and 80% down to the bottom corner. The scan steps
		// up through that colour, then through the differing band above it, which gives the zone's
		// bottom and top.
		col = bitmap.getPixel(x, y);
		while(y > 0 && bitmap.getPixel(x, y) == col) --y;
		this.zoneRect.bottom = y + 1;
		while(y > 0 && bitmap.getPixel(x, y) != col) --y;
		this.zoneRect.top = y;

		// scan to the right for the left and right edges
		y -= 10;
		while(x < width && bitmap.getPixel(x, y) == col) ++x;
		// Starting 10 rows above the zone top, the same x first skips the sampled colour to find
		// left, then skips the other colours to find right.
		this.zoneRect.left = x - 1;
		while(x < width && bitmap.getPixel(x, y) != col) ++x;
		this.zoneRect.right = x;

		// The four source corners are the midpoints between the top and bottom edge of each side,
		// mapped onto the detected trapezoid corners; a failed mapping leaves the view not ready.
		final boolean mapped = matrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, count);

		try {
			// Target size in proportion to the court span: a horizontal span of 823 px gives
			// round(823 * 2.64 / 8.23) = 264 px, and a vertical span of 594 px gives round(594 *
			// 2.64 / 23.77) = 66 px.
			width = Math.round((((srcPoints[4] - srcPoints[2]) * 2.64f) / 8.23f));
			height = Math.round((((srcPoints[3] - srcPoints[1]) * 2.64f) / 23.77f));

			this.target1Bitmap = BitmapLoader.peekInstance()
				.loadBitmapScaled("img/target_1.png",
					width,
					height,
					"t1",
					true);
			this.target2Bitmap = BitmapLoader.peekInstance()
				.loadBitmapScaled("img/target_2.png",
					width,
					height,
					"t2",
					true);

			this.arrows = BitmapLoader.peekInstance()
				.loadSprites("img/arrows4.png",
					0.064f);

			// Integer halves, so an odd height of 65 gives 32.
			this.targetHalfWidth = (width / 2);
			this.targetHalfHeight = (height / 2);

			// Each arrow rect is a quarter of a sprite frame and is parked at x = -1000 until
			// updateLabels moves it.
			for(int i = 0; i < 4; ++i)
				arrowRects[i].set(-1000, 0, arrows.getFrameWidth() / 4 - 1000, arrows.getFrameHeight() / 4);

		} catch(Exception e) {
			this.target1Bitmap = null;
			Log.e("VHP", "can't load hit-bitmap!", e);
		}

		this.ready = mapped;
	}

	/**
	 * With animate, the marker appears at a preset spot: a 1000 x 600 view puts it at (666, 408).
	 * touching is cleared first so updateTouch treats that spot as a change.
	 */
	public void resetAndShow(boolean animate) {
		reset();

		if(animate) {
			touching = false;
			updateTouch(bounds.width() * 666 / 1000, bounds.height() * 68 / 100);
		}
	}

	protected abstract boolean isHit(float x, float y);

	/**
	 * interrupt ends the thread's loop and zeroes the alpha. Dropping the reference lets the next
	 * updateTouch start a fresh thread.
	 */
	public void stopAnimator() {
		if(animator != null) {
			animator.interrupt();
			animator = null;
		}
	}

	/**
	 * Invalidates only the lower three quarters: for a height of 800 that is rows 200 to 800. With
	 * animate, the labels are rebuilt first.
	 */
	public void refresh(boolean animate) {
		this.dirty = true;
		if(animate)
			updateLabels();
		if(bounds != null && !bounds.isEmpty())
			super.postInvalidate(0, bounds.height() >> 2, bounds.width(), bounds.height());
		else
			super.postInvalidate();
	}

	/**
	 * Moves the contact point to the given touch position.
	 *
	 * @param x
	 *            the horizontal touch position.
	 * @param y
	 *            the vertical touch position.
	 *
	 * @see #updateLabels()
	 *
	 * @return true, on changes, otherwise false.
	 */
	public final boolean updateTouch(float x, float y) {
		// Clamps y between one pixel above the vertical centre and the bottom court row. With
		// bounds 0..800, y = 100 becomes 399.
		suppressClick = false;
		if(y < bounds.centerY() - 1)
			y = bounds.centerY() - 1;
		else if(y > bottomLeft.y)
			y = bottomLeft.y;

		x -= offsetX;
		y -= offsetY;

		boolean changed = false;
		// Repeating the same position while touching changes nothing and returns false.
		if((touching && x == touchPos[0] && y == touchPos[1]) == false) {
			touchPos[0] = x;
			touchPos[1] = y;

			// Locks on the view so two callers cannot both start an animator.
			synchronized(this) {
				if(animator == null) {
					animator = new HitPointAnimator(this);
					animator.start();
				}
			}
			touching = true;
			changed = true;

			if(dirty == false) {
				dirty = true;
				refresh(false);
			}
		}

		// Setting the alpha back to 255 restarts the animator's fade. The model is fed only once
		// layout is ready, and labels are rebuilt only when updateFromPoint reports a change.
		if(ready && changed) {
			if(alphaValue != 255) {
				alphaValue = 255;
				dirty = true;
			}
			toCourtPoint(touchPos[0], touchPos[1], hitValue);
			if(tennisPlayer != null && tennisPlayer.updateFromPoint(hitValue)) {
				tennisPlayer.sendMessage(4211271);
				updateLabels();
			}
		}

		return changed;
	}

	/**
	 * Clearing touching makes updateTouch treat the unchanged position as new. It re-runs the
	 * mapping, restarts the fade at 255 and sets touching back to true.
	 */
	public void endTouch() {
		if(this.touching) {
			this.touching = false;
			updateTouch(this.touchPos[0], this.touchPos[1]);
		}
	}

	/**
	 * Updates the labels, lines and arrows for the current hit value.
	 */
	public final void updateLabels() {
		// The cross-hair texts are refreshed even when the early return below skips everything
		// else.
		valueLabels[0] = " < " + Settings.formatDistance(hitValue.x);
		valueLabels[1] = " ^ " + Settings.formatDistance(hitValue.y);

		leftLabelVisible = rightLabelVisible = false;
		if(ready == false || zoneRect.isEmpty())
			return;

		float yAdd;
		// bounds.width() / 10 is integer division. Width 1000 gives xLength 100, halfLeft 50, and
		// minScore max(6.67, 1) = 6.67, which is how far labels sit above their line.
		float xLength = bounds.width() / 10;
		float halfLeft = xLength / 2f;
		float minScore = Math.max(xLength / 15f, 1);

		boolean leftHit = true;
		sideLabels[0] = sideLabels[1] = null;

		arrowRects[firstIndex].offsetTo(-1000, -1000);
		arrowRects[secondIndex].offsetTo(-1000, -1000);
		arrowRects[thirdIndex].offsetTo(-1000, -1000);
		arrowRects[fourthIndex].offsetTo(-1000, -1000);
		// Lifts the arrows by an eighth of a sprite frame above the touch row.
		yAdd = touchPos[1] - (arrows != null ? arrows.getFrameHeight() / 8 : 0);
		// Bands of hitValue.x are tested from largest to smallest. The first match draws one
		// horizontal line between the touch and a reference edge (a side midpoint scaled slightly,
		// or a zone rectangle side) and labels its distance. The bands 8.106549..8.35345 and
		// 3.99155..4.2384496 only set leftHit, and -0.15..0.12344999 sets it false. Example: x =
		// 9.0 matches this first band, and its label formats 9.0 - 8.23 = 0.77.
		if(hitValue.x >= 8.35345f) {
			// Midpoint x of the right side, pushed out by 0.3%: topRight.x = 800 and bottomRight.x
			// = 900 give 852.55.
			float top = 1.003f * (topRight.x + ((bottomRight.x - topRight.x) / 2f));

			leftLines[0] = top - xLength;
			leftLines[2] = touchPos[0] + halfLeft;
			leftLines[1] = leftLines[3] = touchPos[1];
			leftHit = false;
			sideLabels[0] = Settings.formatDistance(hitValue.x - 8.23f);
			leftLabelPos.x = leftLines[0];
			leftLabelPos.y = leftLines[3] - minScore;
			if(arrows != null) {
				arrowRects[secondIndex].offsetTo(top - arrowRects[firstIndex].width(), yAdd);
				arrowRects[firstIndex].offsetTo(touchPos[0], yAdd);
			}
			leftLabelVisible = true;
		} else if(hitValue.x > 8.106549f) {
			// Counts as a hit only below 8.26 within this band.
			leftHit = hitValue.x < 8.259999542236327;
		} else if(hitValue.x > 6.1724997f) {
			float top = 0.993f * (topRight.x + ((bottomRight.x - topRight.x) / 2f));

			leftLines[0] = touchPos[0] - xLength;
			leftLines[2] = top + halfLeft;
			leftLines[1] = leftLines[3] = touchPos[1];
			sideLabels[0] = Settings.formatDistance(8.2f - hitValue.x);
			leftLabelPos.x = leftLines[0];
			leftLabelPos.y = leftLines[3] - minScore;

			if(arrows != null) {
				arrowRects[secondIndex].offsetTo(touchPos[0] - arrowRects[firstIndex].width(), yAdd);
				arrowRects[firstIndex].offsetTo(top, yAdd);
			}

			leftLabelVisible = true;
			leftHit = true;
			linePaint.setColor(0xFF00FF00);
		} else if(hitValue.x >= 4.2384496f) {
			leftLines[0] = this.zoneRect.right - xLength;
			leftLines[2] = touchPos[0] + halfLeft;
			leftLines[1] = leftLines[3] = touchPos[1];
			sideLabels[0] = Settings.formatDistance(hitValue.x - 0.03f - 4.115f);
			leftLabelPos.x = leftLines[0];
			leftLabelPos.y = leftLines[3] - minScore;

			if(arrows != null) {
				arrowRects[secondIndex].offsetTo(zoneRect.right - arrowRects[firstIndex].width(), yAdd);
				arrowRects[firstIndex].offsetTo(touchPos[0], yAdd);
			}
			leftLabelVisible = true;
			leftHit = true;
			linePaint.setColor(0xFF00FF00);
		} else if(hitValue.x >= 3.99155f) {
			leftHit = true;
		} else if(hitValue.x < 3.99155f && hitValue.x >= 2.0575f) {
			leftLines[0] = zoneRect.left + xLength;
			leftLines[2] = touchPos[0] - halfLeft;
			leftLines[1] = leftLines[3] = touchPos[1];
			leftHit = false;

			sideLabels[0] = Settings.formatDistance(4.115f - hitValue.x - 0.03f);
			leftLabelPos.x = zoneRect.left + halfLeft;
			leftLabelPos.y = leftLines[3] - minScore;

			if(arrows != null) {
				arrowRects[secondIndex].offsetTo(touchPos[0] - arrowRects[firstIndex].width(), yAdd);
				arrowRects[firstIndex].offsetTo(zoneRect.left, yAdd);
			}
			leftLabelVisible = true;
		} else if(hitValue.x < 2.0575f && hitValue.x >= 0.12344999f) {
			float top = 1.035f * (topLeft.x + ((bottomLeft.x - topLeft.x) / 2f));

			leftLines[0] = top - halfLeft;
			leftLines[2] = touchPos[0] + xLength;
			leftLines[1] = leftLines[3] = touchPos[1];
			leftHit = false;
			sideLabels[0] = Settings.formatDistance(hitValue.x - 0.03f);
			leftLabelPos.x = touchPos[0] + halfLeft;
			leftLabelPos.y = leftLines[3] - minScore;

			if(arrows != null) {
				arrowRects[secondIndex].offsetTo(top - arrowRects[firstIndex].width(), yAdd);
				arrowRects[firstIndex].offsetTo(touchPos[0], yAdd);
			}
			leftLabelVisible = true;

		} else if(hitValue.x < -0.15f) {
			float top = 0.985f * (topLeft.x + ((bottomLeft.x - topLeft.x) / 2f));

			leftLines[0] = top + xLength;
			leftLines[2] = touchPos[0] - halfLeft;
			leftLines[1] = leftLines[3] = touchPos[1];
			leftHit = false;
			sideLabels[0] = Settings.formatDistance(hitValue.x - 0.03f);
			leftLabelPos.x = top + halfLeft;
			leftLabelPos.y = leftLines[3] - minScore;

			if(arrows != null) {
				arrowRects[secondIndex].offsetTo(touchPos[0] - arrowRects[firstIndex].width(), yAdd);
				arrowRects[firstIndex].offsetTo(top, yAdd);
			}
			leftLabelVisible = true;

		} else
			leftHit = false;
		// Zone rows shifted by topLeft.y + 1 and moved up by the zone height. topLeft.y = 50 with
		// a zone of 300..340 gives top 311 and bot 351.
		final float top = topLeft.y + 1 + zoneRect.top - (zoneRect.bottom - zoneRect.top);
		final float bot = topLeft.y + 1 + zoneRect.bottom - (zoneRect.bottom - zoneRect.top);

		// Vertical bands work the same way with a vertical line. y = 19.0 labels 19.0 - 18.283884
		// - 0.05 = 0.666116, and the band 18.015034..18.433884 marks nothing and keeps leftHit.
		if(hitValue.y > 18.433884f) {
			rightLabelVisible = true;
			rightLines[0] = rightLines[2] = touchPos[0];
			rightLines[1] = bot - halfLeft;
			rightLines[3] = touchPos[1] + halfLeft;
			leftHit = false;

			sideLabels[1] = Settings.formatDistance(hitValue.y - 18.283884f - 0.05f);
			rightLabelPos.x = touchPos[0] + minScore;
			rightLabelPos.y = rightLines[1];

			if(arrows != null) {
				arrowRects[fourthIndex].offsetTo(touchPos[0] - arrowRects[firstIndex].width() / 2, touchPos[1]);
				arrowRects[thirdIndex].offsetTo(touchPos[0] - arrowRects[firstIndex].width() / 2, bot - arrowRects[firstIndex].height());
			}
		} else if(hitValue.y > 18.015034f) {
			// nothing to mark in this range
		} else if(hitValue.y > 15.09395f) {
			rightLabelVisible = true;
			rightLines[0] = rightLines[2] = touchPos[0];
			rightLines[1] = touchPos[1] - halfLeft;
			rightLines[3] = top + halfLeft;

			sideLabels[1] = Settings.formatDistance(18.165033f - hitValue.y - 0.05f);
			rightLabelPos.x = touchPos[0] + minScore;
			rightLabelPos.y = rightLines[1];

			if(arrows != null) {
				arrowRects[fourthIndex].offsetTo(touchPos[0] - arrowRects[firstIndex].width() / 2, top);
				arrowRects[thirdIndex].offsetTo(touchPos[0] - arrowRects[firstIndex].width() / 2, touchPos[1] - arrowRects[firstIndex].height());
			}

		} else if(hitValue.y > 12.835801f) {
			// The line runs from half the view height to the touch, and the label is measured from
			// 11.78992.
			rightLabelVisible = true;
			rightLines[0] = rightLines[2] = touchPos[0];
			rightLines[1] = (bounds.height() / 2) - halfLeft;
			rightLines[3] = touchPos[1] + halfLeft;

			sideLabels[1] = Settings.formatDistance(hitValue.y - 11.78992f);
			rightLabelPos.x = touchPos[0] + minScore;
			rightLabelPos.y = rightLines[1];

			if(arrows != null) {
				arrowRects[fourthIndex].offsetTo(touchPos[0] - arrowRects[firstIndex].width() / 2, touchPos[1]);
				arrowRects[thirdIndex].offsetTo(touchPos[0] - arrowRects[firstIndex].width() / 2, (bounds.height() / 2) - arrowRects[firstIndex].height());
			}
		} else
			leftHit = false;

		// Vertical bands can also clear leftHit, so the tint reflects both axes. The tint changes
		// only while a touch is shown.
		if(touching)
			if(leftHit) {
				linePaint.setColorFilter(greenFilter);
				shadowPaint.setColor(0xFF00FF00);
			} else {
				linePaint.setColorFilter(yellowFilter);
				shadowPaint.setColor(0xDFDFDF00);
			}
	}

	public final ServeSpeedModel getTennisPlayer() {
		return this.tennisPlayer;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// Debug mode draws the cross-hair and grid. A missing target bitmap also turns them on
		// below.
		boolean paint = Settings.isDebug();
		super.onDraw(canvas);

		// If the clip cannot be read, the frame is skipped without clearing dirty.
		try {
			canvas.getClipBounds(this.clipBounds);
		} catch(Exception e) {
			return;
		}

		// Any change in the clip rectangle drops ready and re-runs the pixel scan and mapping.
		if(bounds.equals(clipBounds) == false) {
			ready = false;
			bounds.set(clipBounds);
			layoutTargets(canvas);
		}

		canvas.save();
		// Everything up to restore is drawn through the perspective mapping, so touch positions
		// are warped onto the court trapezoid.
		canvas.concat(matrix);

		if(this.backgroundBitmap != null)
			canvas.drawBitmap(this.backgroundBitmap, 0, 0, null);

		if(this.touching) {
			// The marker, lines and labels share the animator's alpha, so they fade together.
			// target2Bitmap is drawn with no paint and stays opaque.
			linePaint.setAlpha(alphaValue);
			shadowPaint.setAlpha(alphaValue);

			if(target1Bitmap != null)
				canvas.drawBitmap(target1Bitmap,
					touchPos[0] - targetHalfWidth,
					touchPos[1] - targetHalfHeight,
					linePaint);
			else
				paint = true;

			if(leftLabelVisible) {
				canvas.drawLines(leftLines, linePaint);
				if(sideLabels[0] != null)
					canvas.drawText(sideLabels[0],
						leftLabelPos.x,
						leftLabelPos.y,
						this.shadowPaint);
			}
			if(rightLabelVisible) {
				canvas.drawLines(rightLines, linePaint);
				if(sideLabels[1] != null)
					canvas.drawText(sideLabels[1],
						rightLabelPos.x,
						rightLabelPos.y,
						shadowPaint);
			}

			for(int i = 0; i < 4; ++i)
				if(arrowRects[i].right > 0)
					arrows.drawFrame(i, arrowRects[i], canvas, linePaint);

			if(target2Bitmap != null)
				canvas.drawBitmap(target2Bitmap,
					touchPos[0] - targetHalfWidth,
					touchPos[1] - targetHalfHeight,
					null);

			if(paint || target1Bitmap == null) {
				// The margin is a fifth of the left mid-column: srcPoints[0] = 150 gives 30 px.
				float cX = srcPoints[0] / 5;
				canvas.drawLine(cX, touchPos[1], bounds.right - cX, touchPos[1], linePaint);

				canvas.drawText(valueLabels[0], touchPos[0] + cX, 2f * topLeft.y, linePaint);

				canvas.drawLine(touchPos[0], topLeft.y + 1, touchPos[0], bottomLeft.y - 1, linePaint);

				canvas.drawText(valueLabels[1], touchPos[0] + cX, touchPos[1] - cX, linePaint);
			}

			if(tennisPlayer != null) {
				String label = tennisPlayer.getPeakSpeedText();
				if(label != null) {
					float halfText = titlePaint.measureText(label) / 2f;
					canvas.drawText(label, touchPos[0] - halfText, titleY, titlePaint);

					if((label = tennisPlayer.getAvgSpeedText()) != null) {
						// The hint bitmaps and average-speed text appear only once the marker has
						// faded to 64 or below. Their alpha is the complement: 64 gives 191, and 0
						// gives 255.
						if(alphaValue <= 64) {
							if(leftHintBitmap != null)
								canvas.drawBitmap(leftHintBitmap, touchPos[0] - leftHintBitmap.getWidth(), touchPos[1]
									- leftHintBitmap.getHeight(), null);
							if(rightHintBitmap != null)
								canvas.drawBitmap(rightHintBitmap, touchPos[0], touchPos[1], null);

							valuePaint.setAlpha(255 - alphaValue);
							halfText = valuePaint.measureText(label);
							canvas.drawText(label, touchPos[0] - halfText / 2f, touchPos[1] - textBounds.height(), valuePaint);
						}
					}
				}
			}
		}

		canvas.restore();

		// Drawn after restore, in plain view coordinates, so the grid shows the detected corners,
		// middle row and zone rectangle unwarped.
		if(paint) {
			int width = bounds.width();

			canvas.drawLine(0, topLeft.y, topLeft.x, topLeft.y, gridPaint);
			canvas.drawLine(topRight.x, topRight.y, width, topRight.y, gridPaint);
			canvas.drawLine(topLeft.x, 0, topLeft.x, topLeft.y, gridPaint);
			canvas.drawLine(topRight.x, 0, topRight.x, topRight.y, gridPaint);

			canvas.drawLine(0, bottomLeft.y, bottomLeft.x, bottomLeft.y, gridPaint);
			final int middle = topLeft.y + ((bottomLeft.y - topLeft.y) / 2);
			canvas.drawLine(0, middle, width, middle, gridPaint);
			canvas.drawLine(bottomRight.x, bottomRight.y, width, bottomRight.y, gridPaint);
			canvas.drawLine(bottomLeft.x, 0, bottomLeft.x, bottomLeft.y, gridPaint);
			canvas.drawLine(bottomRight.x, 0, bottomRight.x, bottomRight.y, gridPaint);

			canvas.drawRect(zoneRect, this.gridPaint);

			// drawLines over eight floats draws two segments, the left and right mid-columns.
			this.linePaint.setAlpha(0x3f);
			canvas.drawLines(srcPoints, linePaint);
		}

		dirty = false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean hit = false;

		final float x = event.getX();
		float y = event.getY();

		// Touches below the court are ignored. Touches above titleY go to performClick outside the
		// top corners, and to the subclass's isHit inside them.
		if((y > bottomLeft.y) == false)
			if(y < this.titleY) {
				if(x < topLeft.x || x > topRight.x)
					v.performClick();
				else
					hit = isHit(x, y);
			} else {
				// With bounds.bottom = 800, titleY is 320 and valueY 464, so a touch at y = 400 is
				// treated as 464.
				if(y < valueY)
					y = valueY;
				if(ready) {
					final boolean upDown;
					if(y > bottomLeft.y)
						y = bottomLeft.y;
					// ACTION_DOWN has no break and falls into default, so down and move both set
					// upDown. Only ACTION_UP records upPos and clears it.
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if(touching == false) {
								downPos[0] = downPos[1] = 0;
								touching = true;
							}
						default:
							upDown = true;
							break;
						case MotionEvent.ACTION_UP:
							upPos[0] = x;
							upPos[1] = y;
							upDown = false;
							break;
					}
					updateTouch(x - downPos[0], y - downPos[1]);
					// Assigned after updateTouch, which clears suppressClick when it starts.
					suppressClick = upDown;
					hit = true;
				} else
					v.performClick();
			}

		return hit;
	}

	@Override
	public boolean performClick() {
		// While a drag is in progress the click is reported as handled without firing.
		return (suppressClick == false) ?
			super.performClick() :
			true; // suppressed
	}

	public final void setTennisPlayer(ServeSpeedModel player) {
		if(player == null)
			this.tennisPlayer = null;
		else {
			// The new model copies the current one's state before it replaces it, and reset then
			// stops the fade and redraws.
			player.copyFrom(this.tennisPlayer);
			this.tennisPlayer = player;
			reset();
		}
	}

}
