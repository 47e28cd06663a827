/*
 * Writes MainActivity's screen to target/screen.png. A SurfaceView's content lives on a separate
 * surface that the decor view's draw leaves blank. So after drawing the window, the test shifts
 * and clips the canvas to the waveform's place and calls drawBuffer there.
 */
package de.quanerio.servespeed.common.hitpoint;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import de.quanerio.servespeed.app.R;
import de.quanerio.servespeed.free.MainActivity;

/**
 * Starts MainActivity in Robolectric and writes its screen to target/screen.png; the waveform's
 * surface is composed in by hand, as the device's compositor would.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void start() throws Exception {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final WaveformSurfaceView wave = activity.findViewById(R.id.viewWave);
    // Hands the view its measured size so that updateLayout can size the buffer. Idling the main
    // looper then runs the work posted during setup.
    shadowOf(wave).getFakeSurfaceHolder().emitSurfaceChanged(0, wave.getWidth(), wave.getHeight());
    ShadowLooper.idleMainLooper();
    final View screen = activity.getWindow().getDecorView();
    final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    screen.draw(canvas);
    final int[] at = new int[2];
    // getLocationInWindow gives the view's offset. Translating moves the buffer's origin there,
    // and the clip keeps its drawing inside the view's bounds.
    wave.getLocationInWindow(at);
    canvas.translate(at[0], at[1]);
    canvas.clipRect(0, 0, wave.getWidth(), wave.getHeight());
    wave.drawBuffer(canvas);
    // FileOutputStream throws if the target directory does not exist. try-with-resources closes
    // the file even when compress fails.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
