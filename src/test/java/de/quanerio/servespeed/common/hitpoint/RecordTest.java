/*
 * Records whole takes through MainActivity, with Device's Microphone as the AudioRecord source,
 * and checks what appears on screen. A take with clicks at 0.40 and 1.00 s gets markers at those
 * samples, a hit count and a speed that matches the model. A single click keeps "---" and shows a
 * hint toast. A failing read ends the recording.
 */
package de.quanerio.servespeed.common.hitpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import de.quanerio.servespeed.Device;
import de.quanerio.servespeed.app.R;
import de.quanerio.servespeed.common.objects.MarkerSet;
import de.quanerio.servespeed.common.objects.ServeSpeedModel;
import de.quanerio.servespeed.free.MainActivity;
import de.quanerio.servespeed.views.HitpointView;

/** A serve recorded through the microphone gets its markers and its speed. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

  @After
  public void clear() {
    // The recorder source is static, so clearing it keeps a later test from reading this test's
    // microphone.
    ShadowAudioRecord.clearSource();
  }

  @Test
  public void recordsServeAndShowsItsSpeed() throws Exception {
    final MainActivity activity = Device.start();
    Device.record(activity, Device.take(1.5f, 0.40, 1.00));
    final TextView speed = activity.findViewById(R.id.txtSpeed);
    Device.waitFor(() -> !speed.getText().toString().equals("---"));

    final MarkerSet markers = ((WaveformSurfaceView) activity.findViewById(R.id.viewWave)).getAudioBuffer().selectionModel;
    // 0.40 s × 44100 = 17640 samples, and 1.00 s = 44100. The 441-sample tolerance is 10 ms, the
    // detector's STRIDE.
    assertEquals(17640, markers.getStart().getPosition(), 441);
    assertEquals(44100, markers.getEnd().getPosition(), 441);
    assertEquals("2 hits", ((TextView) activity.findViewById(R.id.txtFileInfo)).getText().toString());
    final ServeSpeedModel model = ((HitpointView) activity.findViewById(R.id.viewHitarea)).getTennisPlayer();
    // 600 matches the markers' flight time in ms: (44100 − 17640) × 1000 / 44100 = 600.
    model.calcSpeed(600);
    assertTrue(model.speedFor(true) > 10);
    // The speed field shows speedFor(true) rounded to a whole number.
    assertEquals(String.valueOf(Math.round(model.speedFor(true))), speed.getText().toString());
  }

  @Test
  public void takeWithoutPairKeepsNoSpeed() throws Exception {
    final MainActivity activity = Device.start();
    Device.record(activity, Device.take(1.5f, 0.40));
    final TextView hits = activity.findViewById(R.id.txtFileInfo);
    // The hit count is posted even when no pair is found, so the test waits for that text instead
    // of the speed.
    Device.waitFor(() -> hits.getText().length() > 0);
    assertEquals("1 hits", hits.getText().toString());
    assertEquals("---", ((TextView) activity.findViewById(R.id.txtSpeed)).getText().toString());
    assertTrue(ShadowToast.showedToast(activity.getString(R.string.str_noimp1)));
  }

  @Test
  public void aReadErrorEndsTheRecording() throws Exception {
    final MainActivity activity = Device.start();
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        // Every read fails with a negative AudioRecord error code, so the recorder never receives
        // any samples.
        return AudioRecord.ERROR_DEAD_OBJECT;
      }
    });
    activity.findViewById(R.id.btnRecord).performClick();
    Device.waitFor(() -> !activity.isRecording());
    assertFalse(activity.isRecording());
    // Once the recording has ended, the Record button is visible again.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRecord).getVisibility());
  }
}
