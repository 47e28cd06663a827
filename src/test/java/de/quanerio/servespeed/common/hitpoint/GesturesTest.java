/*
 * Sends touch sequences to a recorded take's waveform through dispatchTouchEvent and checks what
 * follows. A horizontal drag moves viewStart, and a two-finger spread changes the view span. A
 * vertical fling near a hit moves the start marker and the speed, while a fling far from any hit
 * shows a toast that depends on its direction. A tap without movement shows the touch hint. Every
 * test records first and waits until the view has zoomed to the markers.
 */
package de.quanerio.servespeed.common.hitpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.quanerio.servespeed.Device;
import de.quanerio.servespeed.app.R;
import de.quanerio.servespeed.free.MainActivity;

/** Gestures on the waveform of a recorded take. */
@RunWith(RobolectricTestRunner.class)
public class GesturesTest {

  private MainActivity activity;
  private WaveformSurfaceView view;
  private WaveformView wave;
  /**
   * Kept between calls to touch so that each MOVE and UP event belongs to the gesture begun by the
   * last DOWN.
   */
  private long downTime;

  @After
  public void stop() {
    ShadowAudioRecord.clearSource();
    // Clearing running ends the loop of the render thread that record started through
    // surfaceCreated, so the thread does not outlive the test.
    view.running = false;
  }

  /** Records a take with the window focused and the surface up, so the render thread applies ranges. */
  private void record(int[] loudness, double... clicks) throws InterruptedException {
    activity = Device.start();
    view = activity.findViewById(R.id.viewWave);
    final SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
    // Calling surfaceCreated on each registered callback starts the view's render thread.
    // emitSurfaceChanged then gives the view its size for updateLayout, and the focus change sets
    // hasFocus.
    for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
    }
    shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, view.getWidth(), view.getHeight());
    activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
    Device.record(activity, Device.take(1.5f, loudness, clicks));
    final TextView speed = activity.findViewById(R.id.txtSpeed);
    // The speed text leaves "---" only once the analysed take has produced a result.
    Device.waitFor(() -> !speed.getText().toString().equals("---"));
    wave = view.getAudioBuffer();
    // the view zooms to the markers' window with a margin of 200 ms
    final int from = wave.selectionModel.getStart().getPosition() - 8820;
    final int to = wave.selectionModel.getEnd().getPosition() + 8820;
    // The render thread applies the new range later, so the test polls until both bounds match.
    Device.waitFor(() -> wave.viewStart == from && wave.viewEnd == to);
  }

  private void touch(int action, float x, float y, long at) {
    if (action == MotionEvent.ACTION_DOWN) {
      downTime = SystemClock.uptimeMillis();
    }
    // The event time is downTime plus at, so at is the number of milliseconds since the DOWN.
    view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + at, action, x, y, 0));
  }

  private float xOf(int position) {
    // Maps a sample position linearly onto the view's pixels. viewStart maps to 0, viewEnd maps to
    // viewWidth, and the midpoint maps to half the width.
    return (position - wave.viewStart) * wave.viewWidth / (float) (wave.viewEnd - wave.viewStart);
  }

  @Test
  public void horizontalDragSeeks() throws Exception {
    record(new int[] {20000, 20000}, 0.40, 1.00);
    final int start = wave.viewStart;
    // A 100 px leftward drag over 40 ms. The test then waits, because the shift reaches viewStart
    // through the render thread.
    touch(MotionEvent.ACTION_DOWN, 200, 50, 0);
    touch(MotionEvent.ACTION_MOVE, 100, 50, 20);
    touch(MotionEvent.ACTION_UP, 100, 50, 40);
    Device.waitFor(() -> wave.viewStart != start);
    assertNotEquals(start, wave.viewStart);
  }

  @Test
  public void pinchZooms() throws Exception {
    record(new int[] {20000, 20000}, 0.40, 1.00);
    final int span = wave.viewEnd - wave.viewStart;
    final MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
    pointers[1].id = 1;
    final long down = SystemClock.uptimeMillis();
    // A single-pointer DOWN comes first, then a POINTER_DOWN for pointer index 1. Ten moves
    // follow, and the fingers spread from 20 px apart (150 and 170) to 220 px apart (50 and 270).
    for (int step = 0; step <= 10; step++) {
      final MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
      at[0].x = 150 - step * 10;
      at[1].x = 170 + step * 10;
      at[0].y = at[1].y = 50;
      final int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
      if (step == 0) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, pointers, at, 0, 0, 1, 1, 0, 0, 0, 0));
      }
      view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, action, 2, pointers, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }
    Device.waitFor(() -> wave.viewEnd - wave.viewStart != span);
    assertNotEquals(span, wave.viewEnd - wave.viewStart);
  }

  @Test
  public void verticalFlingPicksNearHitOrHints() throws Exception {
    // Clicks at 0.40, 0.80 and 1.05 s with loudness 20000, 14000 and 17000. The end marker lands
    // on the last one, at 46305 samples, within 441 samples (10 ms).
    record(new int[] {20000, 14000, 17000}, 0.40, 0.80, 1.05);
    assertEquals(46305, wave.selectionModel.getEnd().getPosition(), 441);
    final String speed = ((TextView) activity.findViewById(R.id.txtSpeed)).getText().toString();
    // A 130 px upward fling in 30 ms at the 0.80 s click, sample 35280. That hit lies before the
    // end marker, so it becomes the new start, and the new flight time changes the speed text.
    final float x = xOf(35280);
    touch(MotionEvent.ACTION_DOWN, x, 150, 0);
    touch(MotionEvent.ACTION_UP, x + 1, 20, 30);
    assertEquals(35280, wave.selectionModel.getStart().getPosition(), 441);
    Device.waitFor(() -> !((TextView) activity.findViewById(R.id.txtSpeed)).getText().toString().equals(speed));
    assertNotEquals(speed, ((TextView) activity.findViewById(R.id.txtSpeed)).getText().toString());

    // 26460 samples is 0.60 s, where there is no click, so no hit is within tolerance. The upward
    // fling shows str_noimp1, and the downward one shows str_noimp2.
    final float away = xOf(26460);
    touch(MotionEvent.ACTION_DOWN, away, 150, 0);
    touch(MotionEvent.ACTION_UP, away + 1, 20, 30);
    // Toasts are posted to the main looper, so the looper must idle before the latest toast can be
    // read.
    ShadowLooper.idleMainLooper();
    assertEquals(activity.getString(R.string.str_noimp1), ShadowToast.getTextOfLatestToast());
    touch(MotionEvent.ACTION_DOWN, away, 20, 0);
    touch(MotionEvent.ACTION_UP, away + 1, 150, 30);
    ShadowLooper.idleMainLooper();
    assertEquals(activity.getString(R.string.str_noimp2), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void tapWithoutMoveIsAnAbortedGesture() throws Exception {
    record(new int[] {20000, 20000}, 0.40, 1.00);
    // DOWN and UP at the same spot with no movement in between.
    touch(MotionEvent.ACTION_DOWN, 100, 50, 0);
    touch(MotionEvent.ACTION_UP, 100, 50, 30);
    ShadowLooper.idleMainLooper();
    assertTrue(ShadowToast.showedToast(activity.getString(R.string.str_touch_hint)));
  }
}
