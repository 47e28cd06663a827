package de.quanerio.servespeed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.quanerio.servespeed.app.R;
import de.quanerio.servespeed.free.MainActivity;

/**
 * Stand-in for the device around the app in the tests (Robolectric has none): its display, microphone,
 * speaker, toasts and clock.
 */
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

  /** The device's speaker takes 16-bit samples as they are written. */
  @Implements(AudioTrack.class)
  public static class Speaker extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
      return size;
    }
  }

  /** Starts MainActivity as the launcher does. */
  public static ActivityController<MainActivity> startController() {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    drawScreen(controller.get());
    return controller;
  }

  public static MainActivity start() {
    return startController().get();
  }

  /** Lets time pass, on the device's clock too, until done holds, for at most six seconds. */
  public static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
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
  public static Microphone take(float seconds, double... clicks) {
    final int[] loudness = new int[clicks.length];
    java.util.Arrays.fill(loudness, 20000);
    return take(seconds, loudness, clicks);
  }

  public static Microphone take(float seconds, int[] loudness, double... clicks) {
    return new Microphone(samples(seconds, loudness, clicks));
  }

  /** Hands out its take at the pace of a real microphone, after the three reads the recorder drops. */
  public static class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final short[] take;
    private int reads = 0;
    private volatile int pos = 0;

    Microphone(short[] take) {
      this.take = take;
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
      try {
        Thread.sleep(size * 1000L / 44100);
      } catch (InterruptedException e) {
        return 0;
      }
      if (reads++ < 3) {
        return size;
      }
      final int n = Math.min(size, take.length - pos);
      System.arraycopy(take, pos, data, offset, n);
      pos += n;
      return n;
    }

    boolean done() {
      return pos == take.length;
    }
  }

  /** Low noise with a sharp click of the given loudness at each given second. */
  public static short[] samples(float seconds, int[] loudness, double... clicks) {
    final short[] take = new short[Math.round(44100 * seconds)];
    final Random noise = new Random(7);
    for (int i = 0; i < take.length; i++) {
      take[i] = (short) (noise.nextGaussian() * 60);
    }
    for (int c = 0; c < clicks.length; c++) {
      final int start = (int) Math.round(clicks[c] * 44100);
      for (int i = 0; i < 220; i++) {
        take[start + i] += (short) (loudness[c] * Math.exp(-i / 40.0) * Math.sin(2 * Math.PI * 3000 * i / 44100));
      }
    }
    return take;
  }

  /** Records the take with the Record button and releases Stop once it is in. */
  public static void record(MainActivity activity, Microphone microphone) throws InterruptedException {
    ShadowAudioRecord.setSource(microphone);
    activity.findViewById(R.id.btnRecord).performClick();
    waitFor(microphone::done);
    final long now = SystemClock.uptimeMillis();
    activity.findViewById(R.id.btnStop).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
  }
}
