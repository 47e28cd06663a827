package de.quanerio.servespeed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.quanerio.servespeed.app.R;
import de.quanerio.servespeed.free.MainActivity;

/** What the device does around the app in the tests: its screen, its microphone, its clock. */
public final class Device {

  /** On a device a toast of an app with this target SDK (25) has its own view, visible once shown. */
  @Implements(Toast.class)
  public static class ToastWithView extends ShadowToast {
    private View view;

    @Implementation
    @Override
    protected View getView() {
      if (view == null) {
        view = new TextView(RuntimeEnvironment.getApplication());
      }
      return view;
    }
  }

  /** Starts MainActivity as the launcher does. */
  public static ActivityController<MainActivity> start(Bundle saved) {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    if (saved == null) {
      controller.setup();
    } else {
      controller.setup(saved);
    }
    drawScreen(controller.get());
    return controller;
  }

  public static MainActivity start() {
    return start(null).get();
  }

  /** Runs the main looper until done holds, for at most six seconds. */
  public static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(20);
    }
    ShadowLooper.idleMainLooper();
  }

  /** The display draws the window once. */
  public static void drawScreen(android.app.Activity activity) {
    final View screen = activity.getWindow().getDecorView();
    screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
  }

  /** A microphone whose take has sharp clicks at the given seconds over low noise, then silence. */
  public static ShadowAudioRecord.AudioRecordSource take(float seconds, double... clicks) {
    return take(seconds, 20000, clicks);
  }

  public static ShadowAudioRecord.AudioRecordSource take(float seconds, int loudness, double... clicks) {
    final short[] take = new short[Math.round(44100 * seconds)];
    final Random noise = new Random(7);
    for (int i = 0; i < take.length; i++) {
      take[i] = (short) (noise.nextGaussian() * 60);
    }
    for (double at : clicks) {
      final int start = (int) Math.round(at * 44100);
      for (int i = 0; i < 220; i++) {
        take[start + i] += (short) (loudness * Math.exp(-i / 40.0) * Math.sin(2 * Math.PI * 3000 * i / 44100));
      }
    }
    return new ShadowAudioRecord.AudioRecordSource() {
      int reads = 0;
      int pos = 0;

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        // The recorder drops its first three reads.
        if (reads++ < 3) {
          return size;
        }
        final int n = Math.min(size, take.length - pos);
        System.arraycopy(take, pos, data, offset, n);
        pos += n;
        return n;
      }
    };
  }

  /** Records the take with the Record button and releases Stop once it is in. */
  public static void record(MainActivity activity, ShadowAudioRecord.AudioRecordSource source) throws InterruptedException {
    ShadowAudioRecord.setSource(source);
    activity.findViewById(R.id.btnRecord).performClick();
    Thread.sleep(300);
    final long now = SystemClock.uptimeMillis();
    activity.findViewById(R.id.btnStop).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
  }
}
