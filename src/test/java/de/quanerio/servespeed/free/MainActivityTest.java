/*
 * Drives MainActivity under Robolectric the way a user would, through taps, touches, back presses
 * and lifecycle calls, and checks labels, toasts, dialogs, started intents and stored preferences.
 * The Device helper starts the screen, feeds recorded takes to the shadow recorder and polls until
 * a condition holds. recorded() is the common start for tests that need a measured speed. State
 * outlives a test in Settings statics, the shadow audio source, shadow toasts and dialogs, and
 * HitpointView's static alpha, so the after-method and some tests reset it.
 */
package de.quanerio.servespeed.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.quanerio.servespeed.Device;
import de.quanerio.servespeed.app.R;
import de.quanerio.servespeed.common.audio.RecordingThread;
import de.quanerio.servespeed.common.config.Settings;
import de.quanerio.servespeed.common.objects.TennisPlayerProfile;
import de.quanerio.servespeed.views.HitpointView;
import de.quanerio.servespeed.views.WaveFormView;

/** What the main screen offers, each run from MainActivity the way a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Settings keeps its values in statics, which outlive a test's preferences. A stopped recorder
   * ends after its current read and reports back; that report is handled before the next test.
   */
  @After
  public void resetSettings() throws InterruptedException {
    // Joins every recorder thread still alive so its final report is already queued on the main
    // looper before the looper is idled.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread instanceof RecordingThread) {
        thread.join();
      }
    }
    ShadowLooper.idleMainLooper();
    // Without this, the next test's recorder would read the take left over from this one.
    ShadowAudioRecord.clearSource();
    // The default profile is what startShowsScreenInNormalMode expects, shown as Flat and 182cm.
    Settings.savePlayerProfile(RuntimeEnvironment.getApplication(), new TennisPlayerProfile());
    // toggleUnits flips the setting, so it is called only when the units are not metric; calling
    // it unconditionally would switch a metric state to imperial.
    if (!Settings.isMetricSpeed()) {
      Settings.toggleUnits(RuntimeEnvironment.getApplication());
    }
  }

  private static String text(MainActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static MainActivity recorded() throws InterruptedException {
    final MainActivity activity = Device.start();
    Device.record(activity, Device.take(1.5f, 0.40, 1.00));
    // The label shows "---" until a speed is computed from the take, so leaving that text marks
    // the end of the measurement.
    Device.waitFor(() -> !text(activity, R.id.txtSpeed).equals("---"));
    return activity;
  }

  private static void touch(View view, int action, float x, float y) {
    final long now = SystemClock.uptimeMillis();
    // Down time and event time are the same instant and meta state is 0; the event goes straight
    // to the view's dispatch, with no window in between.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  @Test
  public void startShowsScreenInNormalMode() {
    final MainActivity activity = Device.start();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    assertTrue(activity.findViewById(R.id.viewWave) instanceof WaveFormView);
    assertTrue(activity.findViewById(R.id.viewHitarea) instanceof HitpointView);
    assertEquals("---", text(activity, R.id.txtSpeed));
    assertNotNull(((TextView) activity.findViewById(R.id.txtSpeed)).getTypeface());
    // The units icon is identified by the drawable resource it was created from; km/h is the
    // metric default.
    assertEquals(R.drawable.v_kmh, shadowOf(((ImageView) activity.findViewById(R.id.imgMetrics)).getDrawable()).getCreatedFromResId());
    assertEquals("Flat", text(activity, R.id.txtPlayerName));
    assertEquals("182cm", text(activity, R.id.txtPlayerInfo));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRecord).getVisibility());
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnStop).getVisibility());
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnPlay).getVisibility());
  }

  @Test
  public void createSetsMusicTo80Percent() {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
    final AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    // Integer arithmetic: with a maximum of 15 the expected volume is 15 * 8 / 10 = 12.
    assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 8 / 10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
  }

  @Test
  public void recordCountsUsageAndBackStopsIt() {
    final MainActivity activity = Device.start();
    // The recorder reads this take once Record is pressed.
    ShadowAudioRecord.setSource(Device.take(3f));
    activity.findViewById(R.id.btnRecord).performClick();
    assertTrue(activity.isRecording());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.btnStop).getVisibility());
    assertEquals(activity.getString(R.string.str_hint_stop), ShadowToast.getTextOfLatestToast());
    // One press of Record adds one to this usage counter in the default preferences.
    assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("STAT_R_MIC", 0));
    activity.onBackPressed();
    assertFalse(activity.isRecording());
    // Back while recording only stops the recording; no quit dialog appears, unlike
    // backAsksBeforeQuitting.
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void playPlaysTheTakeAndReturnsToNormal() throws Exception {
    final MainActivity activity = recorded();
    final View play = activity.findViewById(R.id.btnPlay);
    assertEquals(View.VISIBLE, play.getVisibility());
    // The second play button stays hidden unless the debug preference is set.
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnPlay2).getVisibility());
    play.performClick();
    // Play hides itself while playback runs and reappears when it ends, which the wait below
    // relies on.
    assertEquals(View.INVISIBLE, play.getVisibility());
    Device.waitFor(() -> play.getVisibility() == View.VISIBLE);
    assertEquals(View.VISIBLE, play.getVisibility());
    assertEquals(activity.getString(R.string.str_on_rec_stop), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void play2ShowsInDebugModeOnly() throws Exception {
    // Committed before recorded() starts the activity, so the debug flag is already stored when
    // the screen is built.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_key_debug", true).commit();
    final MainActivity activity = recorded();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlay2).getVisibility());
    activity.findViewById(R.id.btnPlay2).performClick();
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnPlay2).getVisibility());
    Device.waitFor(() -> activity.findViewById(R.id.btnPlay2).getVisibility() == View.VISIBLE);
    assertEquals(activity.getString(R.string.str_on_rec_stop), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void draggingTheBounceRecomputesSpeed() throws Exception {
    final MainActivity activity = recorded();
    final String before = text(activity, R.id.txtSpeed);
    final View court = activity.findViewById(R.id.viewHitarea);
    // A tap low on the court, at 30% of the width and 90% of the height, moves the bounce, and the
    // speed is recomputed from the new distance.
    touch(court, MotionEvent.ACTION_DOWN, court.getWidth() * 0.3f, court.getHeight() * 0.9f);
    touch(court, MotionEvent.ACTION_UP, court.getWidth() * 0.3f, court.getHeight() * 0.9f);
    Device.waitFor(() -> !text(activity, R.id.txtSpeed).equals(before));
    assertNotEquals(before, text(activity, R.id.txtSpeed));

    touch(court, MotionEvent.ACTION_DOWN, court.getWidth() * 0.5f, court.getHeight() * 0.2f);
    // The toast only shows after the main looper runs the work the touch queued, and the assertion
    // would fail without idling.
    ShadowLooper.idleMainLooper();
    assertEquals(activity.getString(R.string.str_free_pos_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void speedLabelKeepsToItsLimits() {
    final MainActivity activity = Device.start();
    final View court = activity.findViewById(R.id.viewHitarea);
    // Sets a bounce point first so the model has a distance to turn flight times into speeds.
    touch(court, MotionEvent.ACTION_DOWN, court.getWidth() * 0.6f, court.getHeight() * 0.7f);
    touch(court, MotionEvent.ACTION_UP, court.getWidth() * 0.6f, court.getHeight() * 0.7f);
    // Paired with the labels below: 600 ms gives a number above 10, 251 ms gives "Err", and both
    // 250 ms and 9000 ms give "---".
    final int[] flightTimes = {600, 251, 250, 9000};
    final String[] shown = {null, "Err", "---", "---"};
    for (int i = 0; i < flightTimes.length; i++) {
      final Message flight = new Message();
      // The message code the activity handles as a measured flight time, with the time in
      // milliseconds as an Integer in obj.
      flight.what = 3211271;
      flight.obj = flightTimes[i];
      activity.handleMessage(flight);
      if (shown[i] != null) {
        assertEquals(shown[i], text(activity, R.id.txtSpeed));
      } else {
        assertTrue(Integer.parseInt(text(activity, R.id.txtSpeed)) > 10);
      }
    }
  }

  @Test
  public void theTargetFadesOnEveryTouch() throws Exception {
    // Courts of earlier tests were never paused; their animators would fade the shared alpha too.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Interrupting and joining each such animator stops it before this test reads the shared
      // alpha.
      if (thread.getClass().getSimpleName().equals("HitPointAnimator")) {
        thread.interrupt();
        thread.join();
      }
    }
    final MainActivity activity = Device.start();
    final View court = activity.findViewById(R.id.viewHitarea);
    touch(court, MotionEvent.ACTION_DOWN, court.getWidth() * 0.6f, court.getHeight() * 0.7f);
    touch(court, MotionEvent.ACTION_UP, court.getWidth() * 0.6f, court.getHeight() * 0.7f);
    // The alpha reaching 0 shows the first touch's fade has finished.
    Device.waitFor(() -> HitpointView.getHitpointAlphaValue() == 0);
    touch(court, MotionEvent.ACTION_DOWN, court.getWidth() * 0.5f, court.getHeight() * 0.8f);
    touch(court, MotionEvent.ACTION_UP, court.getWidth() * 0.5f, court.getHeight() * 0.8f);
    Thread.sleep(60);
    // After a short pause the alpha is above 0 again, so the second touch restarted the fade
    // instead of leaving the target hidden.
    assertTrue(HitpointView.getHitpointAlphaValue() > 0);
  }

  /** Opens Players, sets 190 cm and the third serve type, and leaves with the given button. */
  private static Dialog editProfile(MainActivity activity, int button) {
    // The dialog belongs to the fragment tagged "player" and is only there after the looper has
    // run the show request.
    activity.findViewById(R.id.btnPlayers).performClick();
    ShadowLooper.idleMainLooper();
    final Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("player")).getDialog();
    // The default profile shows 182 cm with its feet value before any change.
    assertEquals("182cm / 5.97ft", ((TextView) dialog.findViewById(R.id.txtPlayerHeightVal)).getText().toString());
    ((SeekBar) dialog.findViewById(R.id.seekPlayerHeight)).setProgress(50);
    dialog.findViewById(R.id.serve2).performClick();
    dialog.findViewById(button).performClick();
    // Idling lets the button's dismissal run, so the returned dialog is already closed.
    ShadowLooper.idleMainLooper();
    return dialog;
  }

  @Test
  public void playerProfileOkSavesAndCancelOnlyCloses() {
    final MainActivity activity = Device.start();
    // Cancel closes the dialog and leaves the profile shown on the main screen unchanged.
    assertFalse(editProfile(activity, R.id.btnPlayerCancel).isShowing());
    assertEquals("182cm", text(activity, R.id.txtPlayerInfo));
    assertFalse(editProfile(activity, R.id.btnPlayerOk).isShowing());
    assertEquals("190cm", text(activity, R.id.txtPlayerInfo));
    assertEquals("Kick", text(activity, R.id.txtPlayerName));
    // OK writes the new height to the default preferences as well as to the screen.
    assertEquals(190, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_def_player_height", 0));
  }

  @Test
  public void tappingTheSpeedTogglesUnits() throws Exception {
    final MainActivity activity = recorded();
    final int kmh = Integer.parseInt(text(activity, R.id.txtSpeed));
    activity.findViewById(R.id.txtSpeed).performClick();
    // The mph label is rounded, so a tolerance of 1 is allowed, e.g. 120 km/h gives 74.56 and the
    // label may read 75.
    assertEquals(Math.round(kmh * 0.6213712f), Integer.parseInt(text(activity, R.id.txtSpeed)), 1);
    assertEquals(R.drawable.v_mph, shadowOf(((ImageView) activity.findViewById(R.id.imgMetrics)).getDrawable()).getCreatedFromResId());
    // The unit choice is stored, not just shown.
    assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_key_speed_amer", false));
    // The units icon toggles too, and it returns the label to the same km/h number.
    activity.findViewById(R.id.imgMetrics).performClick();
    assertEquals(kmh, Integer.parseInt(text(activity, R.id.txtSpeed)));
  }

  @Test
  public void settingsOpenAndReloadOnReturn() {
    final MainActivity activity = Device.start();
    activity.findViewById(R.id.btnSettings).performClick();
    // Settings is started for a result, which is what lets the result below reach the activity.
    final Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

    final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    assertEquals("1.0", ((TextView) settings.findViewById(R.id.txtSettingVersionValue)).getText().toString());
    // The settings list holds four preference rows.
    assertEquals(4, settings.getListView().getAdapter().getCount());
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_key_speed_amer", true).commit();
    // Delivering RESULT_OK makes the activity reload the stored settings, so the imperial flag
    // written just above takes effect.
    shadowOf(activity).receiveResult(intent, android.app.Activity.RESULT_OK, null);
    assertFalse(Settings.isMetricSpeed());
    assertEquals(R.drawable.v_mph, shadowOf(((ImageView) activity.findViewById(R.id.imgMetrics)).getDrawable()).getCreatedFromResId());

    // The header also starts an activity for a result.
    activity.findViewById(R.id.header).performClick();
    assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  /** Taps Help and returns the help dialog's button. */
  private static View helpButton(MainActivity activity, int id) {
    activity.findViewById(R.id.btnHelp).performClick();
    ShadowLooper.idleMainLooper();
    // The latest dialog is the help dialog shown after the looper runs the Help click.
    return ShadowDialog.getLatestDialog().findViewById(id);
  }

  @Test
  public void helpOpensHelpFragment() {
    final MainActivity activity = Device.start();
    assertNotNull(helpButton(activity, R.id.btnLikeG));
    assertNotNull(activity.getFragmentManager().findFragmentByTag("help"));
  }

  @Test
  public void rateOpensStoreOrSaysThereIsNone() {
    final MainActivity activity = Device.start();
    final View rate = helpButton(activity, R.id.btnRate);
    rate.performClick();
    // With activities unchecked, the store intent is simply recorded as started with the app's
    // market address.
    assertEquals("market://details?id=de.quanerio.servespeed.app", shadowOf(activity).getNextStartedActivity().getDataString());

    // From here on a start with no matching activity fails, so the second Rate click ends in the
    // no-store toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    rate.performClick();
    assertEquals(activity.getString(R.string.str_err_market), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void likeNeedsNetwork() {
    final MainActivity activity = Device.start();
    final View like = helpButton(activity, R.id.btnLikeF);
    like.performClick();
    // With the default active network, Like shows no toast.
    assertNull(ShadowToast.getTextOfLatestToast());
    shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    like.performClick();
    assertEquals(activity.getString(R.string.str_noinet), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void loadAndSaveShowInfo() throws Exception {
    final MainActivity activity = recorded();
    final View load = activity.findViewById(R.id.btnLoad);
    assertEquals(View.VISIBLE, load.getVisibility());
    load.performClick();
    // In this version Load and Save each open an information dialog instead of a file action.
    assertEquals(activity.getString(R.string.str_free_info), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    activity.findViewById(R.id.btnSave).performClick();
    assertEquals(activity.getString(R.string.str_free_save), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
  }

  @Test
  public void backAsksBeforeQuitting() {
    final MainActivity activity = Device.start();
    activity.onBackPressed();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.str_msg_quit), shadowOf(dialog).getMessage().toString());
    // Negative closes the quit dialog and keeps the activity running.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.isShowing());
    assertFalse(activity.isFinishing());

    activity.onBackPressed();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://"));

    activity.onBackPressed();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void splashFadesInThenCancelShowsHint() throws Exception {
    final MainActivity activity = Device.start();
    // About 150 ms after start the splash is showing, with Cancel still disabled.
    ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    final Dialog splash = activity.splashDialog;
    assertTrue(splash.isShowing());
    final Button cancel = splash.findViewById(R.id.btnSplashCancel);
    assertFalse(cancel.isEnabled());
    Device.waitFor(() -> activity.helpShown);
    // Five more seconds of looper time finish the fade-in, which enables Cancel and leaves the
    // last description line fully opaque.
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    assertTrue(cancel.isEnabled());
    assertEquals(1f, splash.findViewById(R.id.txtSplashVersionTypeDescr4).getAlpha(), 0f);

    splash.findViewById(R.id.btnSplashRate).performClick();
    assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://"));
    ((CheckBox) splash.findViewById(R.id.chkNoSplash)).setChecked(true);
    assertFalse(Settings.shouldShowSplash(activity));
    cancel.performClick();
    assertFalse(splash.isShowing());
    // About two seconds after the splash closes, the hint to record appears.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertEquals(activity.getString(R.string.str_hint_record), ShadowToast.getTextOfLatestToast());
    Device.start();
    ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    // A second start shows no new splash, so the latest dialog is still the one from the first
    // start.
    assertTrue(ShadowDialog.getLatestDialog() == splash);
    // Settings statics outlive this test, so the splash choice made above is written back here.
    Settings.saveSplashState(activity, false);
  }

  @Test
  public void splashHelpOpensHelp() throws Exception {
    final MainActivity activity = Device.start();
    ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    Device.waitFor(() -> activity.helpShown);
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    activity.splashDialog.findViewById(R.id.btnSplashHelp).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(activity.splashDialog.isShowing());
    assertNotNull(activity.getFragmentManager().findFragmentByTag("help"));
  }

  @Test
  public void pauseNotifiesAndResumeCancels() {
    final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    // Set before start so the check after pause can tell the previous volume was put back in place
    // of the 80% set on create.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
    final ActivityController<MainActivity> controller = Device.startController();
    final MainActivity activity = controller.get();
    final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    ShadowAudioRecord.setSource(Device.take(3f));
    activity.findViewById(R.id.btnRecord).performClick();
    controller.pause();
    assertFalse(activity.isRecording());
    // Pausing stops recording and posts a notification tagged "TSSPME" with id 0 whose tap reopens
    // MainActivity.
    final PendingIntent reopen = shadowOf(manager).getNotification("TSSPME", 0).contentIntent;
    assertEquals(MainActivity.class.getName(), shadowOf(reopen).getSavedIntent().getComponent().getClassName());
    assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    controller.resume();
    // Resume cancels that notification.
    assertNull(shadowOf(manager).getNotification("TSSPME", 0));
    controller.pause().stop().destroy();
    // A full pause, stop and destroy leaves no notification behind.
    assertNull(shadowOf(manager).getNotification("TSSPME", 0));
  }

  @Test
  public void menuExitFinishes() {
    final MainActivity activity = Device.start();
    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_exit));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void touchOnEmptyWaveformShowsRecordHint() {
    final MainActivity activity = Device.start();
    final WaveFormView wave = activity.findViewById(R.id.viewWave);
    // A touch on a waveform with no recording shows the record hint.
    touch(wave, MotionEvent.ACTION_DOWN, 10, 10);
    ShadowLooper.idleMainLooper();
    assertEquals(activity.getString(R.string.str_hint_record), ShadowToast.getTextOfLatestToast());
    wave.setAudioBuffer(null);
    // Resetting the toasts keeps the first hint from satisfying the second check, which covers a
    // waveform whose buffer was set to null.
    ShadowToast.reset();
    touch(wave, MotionEvent.ACTION_DOWN, 10, 10);
    ShadowLooper.idleMainLooper();
    assertEquals(activity.getString(R.string.str_hint_record), ShadowToast.getTextOfLatestToast());
  }
}
