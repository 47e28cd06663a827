/*
 * Records a short sound clip, shows its waveform and hit points, and displays a serve speed
 * computed from them. Button callbacks start a RecordingThread or a PlaybackThread on the shared
 * audioBuffer. updateControls then switches the visible controls between the INIT, RECORDING,
 * PLAYING and NORMAL modes. Worker results and dialog events come back as Handler messages to
 * handleMessage, which updates the hit count, active player, flight time or profile and then calls
 * refreshDisplay to recompute the speed. While the activity exists the music stream is set to 80
 * percent of its maximum, and while it is paused a notification is posted; onPause restores the
 * volume and onResume and onDestroy cancel the notification.
 */
package de.quanerio.servespeed.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.quanerio.servespeed.app.R;
import de.quanerio.servespeed.common.BaseActivity;
import de.quanerio.servespeed.common.audio.IdleTask;
import de.quanerio.servespeed.common.audio.PlaybackThread;
import de.quanerio.servespeed.common.audio.RecordProgress;
import de.quanerio.servespeed.common.audio.RecordingThread;
import de.quanerio.servespeed.common.config.BitmapLoader;
import de.quanerio.servespeed.common.config.DisplayConfig;
import de.quanerio.servespeed.common.config.Settings;
import de.quanerio.servespeed.common.objects.ServeSpeedModel;
import de.quanerio.servespeed.common.objects.TennisPlayerProfile;
import de.quanerio.servespeed.views.HintOverlayView;
import de.quanerio.servespeed.views.HitpointView;
import de.quanerio.servespeed.views.WaveFormView;

public class MainActivity extends BaseActivity implements DialogInterface.OnClickListener, View.OnTouchListener {
	
  /**
   * splashButtonIds lists the splash views that are enabled only after the splash-finished message
   * arrives.
   */
  final static int[]            splashViewIds     	= {R.id.txtSplashVersionTypeDescr2, R.id.txtSplashVersionTypeDescr3, R.id.txtSplashVersionTypeDescr4}; 
  final static int[]            splashButtonIds     = {R.id.btnSplashCancel, R.id.btnSplashHelp, R.id.chkNoSplash, R.id.txtNoSplash};
		  
  /**
   * Indexed by the model's serve type masked to the range 0 to 3, so the array must keep exactly
   * four entries.
   */
  final static private int[]    serveTypeShortNames = {
      R.string.str_player_serve_shorttype0,
      R.string.str_player_serve_shorttype1, 
      R.string.str_player_serve_shorttype2, 
      R.string.str_player_serve_shorttype3};

  private AudioManager                audioManager   = null;

  private Button                      helpButton   = null;
  private Button                      loadButton   = null;
  private Button                      playButton   = null;
  private Button                      playAltButton= null;
  private Button                      playersButton= null;
  private Button                      recordButton = null;
  private Button                      saveButton   = null;
  private Button                      stopButton   = null;

  protected HintOverlayView           audioBuffer = null;  
  
  private Button                      splashCancelButton = null;
  
  Dialog                              splashDialog = null;
  
  protected int                       hitCount = 0;

  private HelpFragment                helpFragment = null;
  private PlayerProfileDialog         playerFragment = null;
  
  protected boolean                   dialogPending = false;
  
  protected HitpointView              hitpointView = null;
  private   ImageView                 metricsImage = null;
  
  protected boolean                   hasSamples = false;

  private View                        controlView = null; 
  
  /**
   * Non-null while a playback is active; onClickPlay refuses to start another until the
   * playback-stopped message clears it.
   */
  private PlaybackThread              playback = null;
  /**
   * Replaced by the active-player message and read by refreshDisplay and calculateSpeed; onCreate
   * hands the same object to hitpointView.
   */
  private volatile ServeSpeedModel             tennisPlayer = new ServeSpeedModel("?");
  
  private ProgressBar                 progressBar = null;
  
  private boolean                     hintShown = false;
  
  /**
   * Non-null exactly while recording; isRecording tests this field, and stopAndReset and the
   * record-finished message clear it.
   */
  private RecordingThread             recorder = null;

  protected boolean                   saveEnabled = false;
  
	boolean 				            helpShown = false;
	
	/**
	 * Last mode passed to updateControls, reused when a hit-count update redraws the controls.
	 */
	private AppMode                     playState = AppMode.INIT;
	
  protected TextView                  fileInfoLabel = null;
  private   TextView                  fileNameLabel = null;

  private TextView                    playerInfoLabel = null;
  private TextView                    playerNameLabel = null;
  
  protected TextView                  speedLabel = null;

  /**
   * Flight time in ms passed to calcSpeed; set by the flight-time message and reset to 0 by
   * setAudioBuffer.
   */
  private int                         flightTime = 0;
  
  /**
   * -1 means no volume has been saved yet, so onPause leaves the stream volume alone.
   */
  private int                         savedVolume = -1;  
  
  protected WaveFormView              waveView = null;
  
  @SuppressWarnings("deprecation")
  private final int                   audioStream = AudioManager.STREAM_MUSIC;
  
  
  protected void  beforeLayout() {
  }
  
  /**
   * Stops playback and recording before building the dialog, so no audio runs behind it. A button
   * id of 0 leaves that button out, and every button reports to this activity's onClick.
   */
  @SuppressWarnings("deprecation")
private final void  showAlert(int title, int msgId, int positiveButton, int neutralButton, int negativeButton) {
    AlertDialog.Builder  builder = new AlertDialog.Builder(this);
    stopPlayback();
    stopAndReset();
    builder.setTitle(title);
    builder.setMessage(msgId);
    if (positiveButton != 0) {
      builder.setPositiveButton(positiveButton, this);
    }
    if (neutralButton != 0) {
      builder.setNeutralButton(neutralButton, this);
    }
    if (negativeButton != 0) {
      builder.setNegativeButton(negativeButton, this);
    }
    builder.setIcon(R.drawable.ic_launcher);
    builder.setCancelable(true).create().show();
  }
  
  /**
   * Math.round gives the nearest whole number, so 187.5 shows as "188" with no unit and no
   * decimals.
   */
  private final String formatSpeed(float speed) {
    return String.valueOf(Math.round(speed));
  }

  /**
   * Posts the hint message to handleMessage after the delay, unless the stop hint was already
   * shown since the last pause.
   */
  void  scheduleHint(int delayMillis) {
    if (!hintShown) {
      final Handler handler = new Handler(this);
      // hint message
      handler.sendEmptyMessageDelayed(8211271, delayMillis);     
    }     
  }

  /**
   * Falls back to the hitpoint view's model when none is set. Any exception from the model is
   * logged and yields 0, which refreshDisplay shows as no speed.
   */
  private final float  calculateSpeed() {
    float speed = 0f;
    if (tennisPlayer == null && hitpointView != null) {
       tennisPlayer = hitpointView.getTennisPlayer();
    }

    try {
      tennisPlayer.calcSpeed(flightTime);
      speed = tennisPlayer.speedFor(Settings.isMetricSpeed());
    }
    catch (Exception e) {
      Log.w("MAIN", "calcSpeed", e);
    }
    return speed;
  }

  /**
   * The dialog and its button listeners are built only on the first call, guarded by splashDialog
   * and splashCancelButton. Later calls reuse them and only start a new animation thread.
   */
  private void  showSplash() {
    if (splashDialog == null) {
      final Dialog    dialog = new Dialog(this, R.style.FullHeightDialog);
  
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.fragment_splash);
      dialog.setCancelable(false);
      splashDialog = dialog;
    }
    if (splashCancelButton == null) {
      splashCancelButton = (Button) splashDialog.findViewById(R.id.btnSplashCancel);
      splashCancelButton.setOnClickListener(new DialogCloseListener(this));
      final Button  helpButton = (Button) splashDialog.findViewById(R.id.btnSplashHelp);
      if (helpButton != null) {
        helpButton.setOnClickListener(new HelpClickListener(this));
      }
      final Button  rateButton = (Button) splashDialog.findViewById(R.id.btnSplashRate);
      if (rateButton != null) {
        rateButton.setOnClickListener(new RateMeClickListener(this));
      }
    }
    try {
      // The thread is created before show and started after it, so its first step reaches a dialog
      // that is already on screen.
      SplashAnimationThread iThread = new SplashAnimationThread(this, this, splashDialog);      
      splashDialog.show();
      iThread.start();
    }
    catch (Exception e) {
      Log.e("MAIN", "splash error", e);
    }
}

  /**
   * The reference is cleared even when stopping throws, so a new playback can always be started
   * afterwards.
   */
  private final void  stopPlayback() {
      if (playback != null) {
        try {
          playback.stopPlayback();
        }
        catch (Exception e) {
          Log.e("MAIN", "stopPlayback", e);
        }
        playback = null;
      }
    }

  /**
   * Always ends in NORMAL mode with the record button text reset, even when nothing was recording.
   */
  private final void  stopAndReset() {
    if (isRecording()) {
      try {
        recorder.requestStop();
      }
      catch (Exception myErr) {
        Log.e("MAIN", "stopRecording", myErr);
      }
      recorder = null;
    }
    if (recordButton != null) {
      recordButton.setText(R.string.str_start);
    }
    updateControls(AppMode.NORMAL);
  }

  @SuppressWarnings("deprecation")  
  protected final void showSpeed(float speed) {
    speedLabel.setText(formatSpeed(speed));
  }
  
  protected final void showInfo(int txtId, int msgId) {
    showAlert(txtId, msgId, 0, R.string.str_btn_cancel, 0);    
  }

  /**
   * Each mode first sets the main buttons. The help button then copies the record button's
   * visibility, and the info labels copy the load, save and players buttons, so a label never
   * shows without its button. Example: NORMAL with saveEnabled false hides save and therefore
   * fileNameLabel, and the play button shows only when waveView holds data.
   */
  @SuppressWarnings("deprecation")
  protected final void updateControls(AppMode state) {
    int helpVisibility = View.INVISIBLE;
    final int playVisibility = (waveView != null && !waveView.isEmpty()) ? View.VISIBLE : View.INVISIBLE;
    
    playState = state;
    switch(state) {
    case RECORDING:
      recordButton.setEnabled(false);
      loadButton.setVisibility(View.INVISIBLE);
      playButton.setVisibility(View.INVISIBLE);
      saveButton.setVisibility(View.INVISIBLE);
      playersButton.setVisibility(View.INVISIBLE);
      speedLabel.setVisibility(View.INVISIBLE);
      metricsImage.setVisibility(View.INVISIBLE);
      recordButton.setVisibility(View.INVISIBLE);

      stopButton.setVisibility(View.VISIBLE);
      stopButton.setEnabled(true);
      break;
    case PLAYING:
      stopButton.setEnabled(false);
      stopButton.setVisibility(View.INVISIBLE);
      loadButton.setVisibility(View.INVISIBLE);
      playButton.setVisibility(View.INVISIBLE);
      saveButton.setVisibility(View.INVISIBLE);
      playersButton.setVisibility(View.INVISIBLE);
      speedLabel.setVisibility(View.VISIBLE);
      metricsImage.setVisibility(View.VISIBLE);

      recordButton.setVisibility(View.VISIBLE);
      recordButton.setEnabled(true);
      break;

    case NORMAL:
      stopButton.setEnabled(false);
      stopButton.setVisibility(View.INVISIBLE);
      // The load button appears only once samples exist and at least one hit was counted, so
      // hitCount 0 keeps it hidden.
      loadButton.setVisibility((hasSamples && hitCount > 0) ? View.VISIBLE : View.INVISIBLE);
      saveButton.setVisibility(saveEnabled ? playVisibility : View.INVISIBLE);
      playButton.setVisibility(View.VISIBLE);
      playersButton.setVisibility(View.VISIBLE);
      speedLabel.setVisibility(View.VISIBLE);
      metricsImage.setVisibility(View.VISIBLE);

      recordButton.setVisibility(View.VISIBLE);
      playButton.setVisibility(playVisibility);

      recordButton.setVisibility(View.VISIBLE);
      recordButton.setEnabled(true);
      break;

    case INIT:
      recordButton.setEnabled(false);
      stopButton.setEnabled(false);
      stopButton.setVisibility(View.INVISIBLE);
      saveButton.setVisibility(View.INVISIBLE);
      playersButton.setVisibility(View.INVISIBLE);
      speedLabel.setVisibility(View.VISIBLE);
      metricsImage.setVisibility(View.VISIBLE);

      recordButton.setVisibility(View.VISIBLE);
      playButton.setVisibility(View.INVISIBLE);

      loadButton.setVisibility(View.INVISIBLE);
      recordButton.setVisibility(View.VISIBLE);

      break;
    default:
    }
    // The second play button, which plays with two channels, follows the play button only in debug
    // mode.
    if (playAltButton != null) {
      if (Settings.isDebug()) {
        playAltButton.setVisibility(playButton.getVisibility());
      } else {
        playAltButton.setVisibility(View.INVISIBLE);
      }
    }
    if (recordButton != null) {
      helpVisibility = recordButton.getVisibility();
    }
    if (helpButton != null) {
      helpButton.setVisibility(helpVisibility);
    }
    if (fileInfoLabel != null) {
      fileInfoLabel.setVisibility(loadButton.getVisibility());
    }
    if (fileNameLabel != null) {
      fileNameLabel.setVisibility(saveButton.getVisibility());
    }
    if (playerInfoLabel != null) {
      playerInfoLabel.setVisibility(playersButton.getVisibility());
    }
    if (playerNameLabel != null) {
      playerNameLabel.setVisibility(playersButton.getVisibility());
    }

    // Ends by recomputing the speed and the unit image, so the display matches the new mode.
    refreshDisplay();
  }
  
  /**
   * Installs a new buffer in the waveform view and clears the hit points, the speed text and the
   * flight time, so no speed from the previous clip remains.
   */
  protected void  setAudioBuffer(HintOverlayView newBuffer) {
    audioBuffer = newBuffer;
    waveView.setAudioBuffer(audioBuffer);
    
    hitpointView.reset();
    speedLabel.setText(R.string.str_nospeed);
    
    flightTime = 0;
  }
  
  protected void  resetCount(int newCount) {
    hitCount = 0;
  }
  
  protected final void  showConfirm(int txtId, int msgId) {
    showAlert(txtId, msgId, R.string.str_btn_yes, R.string.str_btn_rate, R.string.str_btn_no);
  }
 
  /**
   * Handles the splash messages that handleMessage does not know. It returns false for any other
   * code so the caller reports it as unhandled.
   */
  protected boolean  handleUiMessage(Message msg) {
    boolean handled = false;
    
    if (msg != null) {
      if (msg.what == 7211271) {
        // show splash
        showSplash();
        handled = true;
      } else if (msg.what == 22334455) {
        // splash animation step
        if (msg.obj instanceof View) {
           final View splashView = (View) msg.obj;

           // Each animation step makes the delivered view fully opaque and moves the progress bar
           // to arg2, if the bar is visible.
           splashView.setAlpha(1f);
           splashView.invalidate();
           if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
             progressBar.setProgress(msg.arg2);
           }
           handled = true;
        }
      } else if (msg.what == 22334466) {
        // splash animation finished
        if (splashDialog != null && splashDialog.isShowing()) {
          // Once the animation ends, the splash becomes cancelable and its buttons are enabled.
          splashDialog.setCancelable(true);
          for (int i = 0; i < splashButtonIds.length; ++i) {
            final View    button = splashDialog.findViewById(splashButtonIds[i]);
            if (button != null) {
              button.setEnabled(true);
            }
          }
          if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
          }
        }
        handled = true;
      }
    }
    return handled;
  }

  
  public final boolean  isRecording() {
    return recorder != null;
  }
  
  /**
   * Request code 2 is matched in onActivityResult, which reloads settings when the settings screen
   * closes.
   */
  protected final void  openSettings() {
    Intent          myIntent = new Intent(this, SettingsActivity.class);
    startActivityForResult(myIntent, 2);
  }

  protected void  restoreState() {
  }
  
  /**
   * Posts the show-splash message after 100 ms, and only when Settings says the splash should
   * appear.
   */
  protected void  scheduleSplash() {
    if (Settings.shouldShowSplash(this)) {
      final Handler handler = new Handler(this);
      if (handler != null) {
        handler.sendEmptyMessageDelayed(7211271, 100);
      }
    }
  }
 
  // -------------- message handling ----------------------------------------------------------
  @Override
  public boolean handleMessage(Message msg) {
    // Some branches return early and skip the final control update: profile, info toast, hint, and
    // playback stopped while recording. All other handled codes fall through and switch the
    // controls to NORMAL unless a recording runs. Unknown codes go to handleUiMessage.
    if (msg.what == 9311271) {
      // exception
      if (msg.obj instanceof String) {
        showToast((String) msg.obj, false);
      } else if (msg.obj instanceof Exception) {
        showToast(((Exception) msg.obj).getLocalizedMessage(), false);
      } else {
        Log.e("MAIN", "unexpected type of exception msg: " + msg);
      }
    } else if (msg.what == 9411271) {
       // player profile changed
       if (msg.obj instanceof TennisPlayerProfile) {
         // Saves the profile, then applies it to the activity's model. It is also applied to the
         // hitpoint view's model when that is a different object, so a shared model is not updated
         // twice.
         final TennisPlayerProfile  profile = (TennisPlayerProfile) msg.obj;
         
         Settings.savePlayerProfile(this, profile);
         if (tennisPlayer != null) {
           tennisPlayer.applyProfile(profile);
         }
         if (hitpointView != null) {
           final ServeSpeedModel player = hitpointView.getTennisPlayer();
           if (player != null && player != tennisPlayer) {
             player.applyProfile(profile);
           }
           hitpointView.refresh(false);
         }
         refreshDisplay();
       }
       return true;
    } else if (msg.what == 9211271) {
      // info toast
      if (!isPaused()) {
        // A non-zero arg1 is a string resource id and takes priority over a text in obj. Whether
        // arg2 is greater than 0 is passed as the toast's boolean flag.
        if (msg.arg1 != 0) {
          showToastId(msg.arg1, msg.arg2 > 0);
        } else if (msg.obj instanceof String) {
          showToast((String) msg.obj, msg.arg2 > 0);
        }
      }
      return true;
    } else if (msg.what == 8211271) {
      // hint
      if (!isPaused()) {
        showToastId(R.string.str_hint_record, true);
      }
      return true;
    } else if (msg.what == 1211271) {
      // recording finished
      Log.i("MAIN", "record finished: " + msg.obj);
      // A recording that ended by itself still holds its recorder; a newer recorder stays.
      if (msg.obj instanceof RecordProgress && ((RecordProgress) msg.obj).owner == recorder) {
        recorder = null;
      }
      hasSamples = !waveView.isEmpty();
      if (hitpointView != null) {
        hitpointView.resetAndShow(true);
      }
      showToastId(R.string.str_on_rec_stop, true); 
    } else if (msg.what == 6211271) {
       onClickHelp(controlView);
    } else if (msg.what == 2211271) {
      // playback stopped
      playback = null;
      if (msg.obj instanceof Exception) {
        String errMsg = ((Exception) msg.obj).getLocalizedMessage();
        showToast(errMsg == null || errMsg.length() == 0 ? msg.obj.getClass().getSimpleName() : errMsg, true);
      }
      // While recording, returning here keeps the controls in RECORDING mode.
      if (isRecording()) {
        return true;
      }
    } else if (msg.what == 3211271) {
      // flight time
      if (msg.obj instanceof Integer) {
        flightTime = ((Integer) msg.obj).intValue();
        if (hitpointView != null) {
          hitpointView.refresh(false);
        }
        refreshDisplay();
      }
    } else if (msg.what == 4211271) {
      // active player
      if (!tennisPlayer.equals(msg.obj)) {
        if (msg.obj instanceof ServeSpeedModel) {
          tennisPlayer = (ServeSpeedModel) msg.obj;
        }
      }
      refreshDisplay();
    } else if (msg.what == 5211271) {
      // hit count update
      if (msg.obj instanceof Integer) {
        // A non-Integer payload counts as zero hits. The label becomes the count followed by a
        // suffix string, so 3 gives "3 " plus that text.
        hitCount = ((Integer) msg.obj).intValue();
      } else {
        hitCount = 0;
      }
      if (fileInfoLabel != null) {
        final String info = String.valueOf(hitCount);
      
        try {
          fileInfoLabel.setText(info + " " + fileInfoLabel.getContext().getResources().getString(R.string.str_std_fileinfo2));
        }
        catch (Exception e) {
          Log.e("MAIN", "can't set label", e);
        }
      }
      // Reapplies the current mode so the load button and the file label react to the new count.
      if (!isRecording()) {
        updateControls(playState);
      }
     } else {
      return handleUiMessage(msg);
    }
    if (! isRecording()
        ) {
      updateControls(AppMode.NORMAL);
    }
    return true;
  }
  
	/**
	 * Picks the unit image from the metric setting and shows the shot name and the player height.
	 * It then recomputes the speed.
	 */
	protected final void refreshDisplay() {
	  if (Settings.isMetricSpeed()) {
	    if (metricsImage != null) {
	      metricsImage.setImageResource(R.drawable.v_kmh);
	    }
	  } else {
	    if (metricsImage != null) {
	      metricsImage.setImageResource(R.drawable.v_mph);
	    }
	  }
    if (playerNameLabel != null) {
      // Masking with 3 keeps the index in the range 0 to 3: type 5 gives 1, and type -1 gives 3.
      playerNameLabel.setText(serveTypeShortNames[tennisPlayer.getServeType() & 3]);
    }
    if (playerInfoLabel != null) {
	    if (tennisPlayer != null) {
        playerInfoLabel.setText(tennisPlayer.getHeightText());
	    } else if (playerInfoLabel != null) {
	      playerInfoLabel.setText("");
	    }
	  }
	  final float speed = calculateSpeed();
	    
	  // Speeds above 260 show the bad-speed text and speeds below 10 show the no-speed text. For
	  // example, 0 from a failed calculation shows no speed, and 150.4 shows "150".
	  if (speed > 260) {
	    speedLabel.setText(R.string.str_badspeed);
	  } else if (speed < 10) {
      speedLabel.setText(R.string.str_nospeed);
	  } else {
	    showSpeed(speed);
	  }
	}
  
  // ================= activity handling ============================================
  @Override
  protected void  onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Request code 2 comes from openSettings; settings are reloaded and the views redrawn so the
    // new settings reach the hit points and the speed label.
    super.onActivityResult(requestCode, resultCode, intent);
    switch(requestCode) {
    case 2:
      // returned from settings
      Settings.load(this);
      if (hitpointView != null) {
        hitpointView.refresh(true);
      }
      refreshDisplay();
      if (playerInfoLabel != null && tennisPlayer != null) {
        playerInfoLabel.setText(tennisPlayer.getHeightText());
      }
      break;
    default:
    }
  }

  @Override
  public void onBackPressed() {
    // During a recording, back only stops it; otherwise a quit confirmation appears.
    if (isRecording()) {
      stopAndReset();
    } else {
      cancelToast();
      showConfirm(R.string.str_confirm, R.string.str_msg_quit);
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The positive button finishes the activity and returns before the control update. Neutral
    // opens the store page, and negative just closes the dialog.
    switch(which) {
    case DialogInterface.BUTTON_POSITIVE:
      dialog.dismiss();
      finish();
      return;
    case DialogInterface.BUTTON_NEUTRAL:
      onClickRateMe(null);
      break;
    case DialogInterface.BUTTON_NEGATIVE:
      dialog.cancel();
      break;
    default:
      break;
    }
    updateControls(AppMode.NORMAL);
  }

  // ----------------- button handling ---------------------------------------------
  public void onClickCtrl(View ctrl) {
    // Shared click handler: the header and the settings button open settings. Tapping the speed,
    // the unit image or imgQuanerio toggles units and redraws.
    switch(ctrl.getId()) {
    case R.id.btnSplashRate:
      onClickRateMe(ctrl);
      break;
	case R.id.header:
    case R.id.btnSettings:
      openSettings();
      break;
    case R.id.txtSpeed:
    case R.id.imgMetrics:
    case R.id.imgQuanerio:
      Settings.toggleUnits(this);
      refreshDisplay();
      if (hitpointView != null) {
        hitpointView.refresh(true);
      }
      break;
    default:
    }
  }
	
  /**
   * Dismisses a visible splash first. The help fragment is created once and shown again on later
   * calls.
   */
  public void  onClickHelp(View controlView) {
    if (splashDialog != null && splashDialog.isShowing()) {
      splashDialog.dismiss();
    }
    dialogPending = false;
    if (helpFragment == null) {
      helpFragment = new HelpFragment();
    }
    if (helpFragment != null) {
      helpFragment.show(getFragmentManager(), "help");
    }
  }
  
  /**
   * Acts only with an active network connection. The thumb index is 1 to 3 for the known like
   * buttons and 0 otherwise.
   */
  public void onClickLike(View thumb) {
    ConnectivityManager conMgr =  (ConnectivityManager)getSystemService (Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
    if (netInfo != null && netInfo.isConnected()) {
      int thumbIndex = 0;
      switch(thumb.getId()) {
      case R.id.btnLikeG: thumbIndex = 1; break;
      case R.id.btnLikeF: thumbIndex = 2; break;
      case R.id.btnLikeT: thumbIndex = 3; break;
      }
      IdleTask.create(this, thumbIndex, "https://play.google.com/store/apps/details?id=com.example.servespeed");
    } else {
      showToastId(R.string.str_noinet, true);
    }
  }
  
  public void   onClickLoad(View view) {
    showInfo(R.string.str_title_info, R.string.str_free_info);
  }
  
  /**
   * Starts only when nothing is recording or playing and a buffer exists. The alternate play
   * button asks for two channels and the main one for one.
   */
  public void   onClickPlay(View view) {
    if (recorder == null && waveView != null && playback == null && audioBuffer != null) {
     final int channels = view == playAltButton ? 2 : 1; 
      playback = new PlaybackThread(audioBuffer, audioStream, channels);
      updateControls(AppMode.PLAYING);
    }
  }
  
  /**
   * Same pattern as onClickHelp, using the player profile dialog.
   */
  public void  onClickPlayer(View controlView) {
    if (splashDialog != null && splashDialog.isShowing()) {
      splashDialog.dismiss();
    }
    dialogPending = false;
    if (playerFragment == null) {
      playerFragment = new PlayerProfileDialog();
    }
    if (playerFragment != null) {
      playerFragment.show(getFragmentManager(), "player");
    }
  }
  
  /**
   * Opens the store entry for this package through a market URI. When no app can handle it, a
   * toast reports the error.
   */
  public void  onClickRateMe(View controlView) {
    final String      descr = "market://details?id=" + getPackageName(); 
    
    try {
      final Uri           uri      = Uri.parse(descr);
      final Intent        myIntent = new Intent(Intent.ACTION_VIEW, uri);

      Log.i("MAIN", "starting " + descr);
      startActivity(myIntent);
    }
    catch (ActivityNotFoundException myErr) {
      Log.e("MAIN", "can't start market", myErr);
      showToastId(R.string.str_err_market, true);
    }
  }

  /**
   * Toggles recording. With no recorder it stops playback, creates a fresh buffer and recorder,
   * and enters RECORDING; otherwise it stops and resets. The stop hint is shown once until the
   * next pause.
   */
  public void   onClickRecord(View view) {
    if (recorder == null) {
      stopPlayback();
      try {
        audioBuffer   = new HintOverlayView(3.0f);
        recorder      = new RecordingThread(audioBuffer, null);
        setAudioBuffer(audioBuffer);
        updateControls(AppMode.RECORDING);
        if (!hintShown) {
          hintShown = true;
          showToastId(R.string.str_hint_stop, true);
        }
        Settings.recordStat(this);
      } catch (Exception e) {
        Log.e("MAIN", e.toString());
      }
    } else {
      stopAndReset();
    }
  }
  
  public void   onClickSave(View view) {
    showInfo(R.string.str_title_info, R.string.str_free_save);
  }

  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Wires the views, sets up the initial buffer and the stream volume, and loads settings and
    // the saved profile. It then refreshes the display and enters NORMAL mode.
    Log.d("MAIN", "onCreate: " + savedInstanceState);
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.activity_main);
    DisplayConfig.initDisplay(this);
    BitmapLoader.getInstance(this);
    beforeLayout();

    helpButton = (Button) findViewById(R.id.btnHelp);
    loadButton = (Button) findViewById(R.id.btnLoad);
    saveButton = (Button) findViewById(R.id.btnSave);
    playButton = (Button) findViewById(R.id.btnPlay);
    playAltButton = (Button) findViewById(R.id.btnPlay2);
    playersButton = (Button) findViewById(R.id.btnPlayers);
    stopButton = (Button) findViewById(R.id.btnStop);
    recordButton = (Button) findViewById(R.id.btnRecord);
    speedLabel = (TextView) findViewById(R.id.txtSpeed);
    if (speedLabel != null) {
      try {
        final Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Segment7Standard.otf");
        speedLabel.setTypeface(typeFace);
      }
      catch (Exception myErr) {
        Log.w("MAIN", "can't setup typeface - using default one..", myErr);
      }
    }
    metricsImage = (ImageView) findViewById(R.id.imgMetrics);

    waveView = (WaveFormView) findViewById(R.id.viewWave);
    hitpointView = (HitpointView) findViewById(R.id.viewHitarea);
    // The same model object is shared with the hitpoint view until a message replaces the
    // activity's copy.
    hitpointView.setTennisPlayer(tennisPlayer);
    controlView = findViewById(R.id.viewCtrl);
    // INIT is applied before the info labels are looked up, so their null checks skip them here;
    // the later NORMAL call sets them.
    updateControls(AppMode.INIT);
    audioBuffer = new HintOverlayView(3.0f);
    waveView.setAudioBuffer(audioBuffer);
    fileInfoLabel = (TextView) findViewById(R.id.txtFileInfo);
    fileNameLabel = (TextView) findViewById(R.id.txtFileName);
   
    playerInfoLabel = (TextView) findViewById(R.id.txtPlayerInfo);
    playerNameLabel = (TextView) findViewById(R.id.txtPlayerName);
    
    this.audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE); 
    // Integer arithmetic sets 80 percent of the maximum, so a maximum of 15 gives 15 * 8 / 10 =
    // 12. The old level is kept for onPause.
    savedVolume = this.audioManager.getStreamVolume(this.audioStream);
    this.audioManager.setStreamVolume(
        this.audioStream,
        this.audioManager.getStreamMaxVolume(this.audioStream) * 8 / 10,
        0);
    // The touch listener stops recording when the finger is released, then performs the click.
    stopButton.setOnTouchListener(this);
		if (savedInstanceState != null) {
			restoreState();
		}
		Settings.load(this);
		
		if (tennisPlayer == null) {
		  this.tennisPlayer = new ServeSpeedModel(null);
		}
		tennisPlayer.applyProfile(Settings.getPlayerProfile());
		
		// In debug mode the saved unit choice is flipped on every start.
		if (Settings.isDebug()) {
	    Settings.toggleUnits(this);
	  }
	  refreshDisplay();
	  
		updateControls(AppMode.NORMAL);
		// The splash is scheduled on a fresh start, not when the activity is recreated with saved state.
		if (savedInstanceState == null) {
      scheduleSplash();
		}
	}

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }
  
  @Override
  protected void  onDestroy() {
    // Removes the pause notification posted under the same tag and id in onPause.
    final NotificationManager   manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    
    manager.cancel("TSSPME", 0);
  
    super.onDestroy();
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // Every item returns true, including unknown ones.
    case -2112:
      openSettings();
      break;
    case R.id.action_exit:
      finish();
      break;
    default:
      break;
    }
    return true;
  }
  
  // --------- activity handling  -----------------------------------------------------------------
  @Override
  protected void onPause() {
    // Resetting hintShown lets the stop hint show again after resume. Recording is stopped before
    // the activity leaves the foreground.
    this.hintShown = false;
    stopAndReset();
    if (hitpointView != null) {
      hitpointView.stopAnimator();
    }
  
    if (isFinishing()) {
      Log.d("MAIN", "----- finish");
    } else {
      Log.d("MAIN", "----- pause ..");
      // When not finishing, posts a notification whose tap reopens this activity with its
      // launching intent. onResume and onDestroy cancel it by the same tag and id.
      Intent                      intent = getIntent();
      
      final Notification          notification = new NotificationCompat.Builder(this)
        .setContentTitle(getResources().getString(R.string.str_noti_title))
        .setContentText(getResources().getString(R.string.str_noti_action))
        .setSmallIcon(R.drawable.ic_launcher) 
        .getNotification();
      
      notification.contentIntent = PendingIntent.getActivity(this, 0, intent, 16384);
      notification.flags = Notification.FLAG_AUTO_CANCEL;      
      
      final NotificationManager   manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      
      manager.notify("TSSPME", 0, notification);
    }
    super.onPause();
    
    // Restores the stream volume saved in onCreate, after the superclass pause.
    if (this.audioManager != null && savedVolume >= 0) {
      this.audioManager.setStreamVolume(audioStream, savedVolume, 0);   
    }
  }

  @Override
  protected void onResume() {
    Log.d("MAIN", "----- resume ..");

    final NotificationManager   manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancels the pause notification before resuming.
    manager.cancel("TSSPME", 0);
    
    super.onResume();

    if (hitpointView != null) {
      hitpointView.endTouch();
    }
    resetCount(1000);
  }

  //-----------------------------------------------------
  @Override
  public boolean onTouch(View view, MotionEvent e) {
    // Returning true on release consumes the event, so performClick is called here to still
    // deliver the click.
    if (e.getAction() == MotionEvent.ACTION_UP) {
      stopAndReset();
      view.performClick();
      return true;
    }
    return false;
  }
}
