/*
 * Runs the splash dialog's fade-in sequence from a background thread. The constructor, which runs
 * on the caller's thread, makes the dialog non-cancellable, dims each listed text view to a third
 * of full opacity, disables the listed buttons and attaches the no-splash checkbox listener. run
 * then posts one delayed message per found view to a Handler that uses the handler activity as its
 * callback, one second apart. A closing message follows last. Setting activity.helpShown first is
 * what lets DialogCloseListener dismiss the dialog.
 */
package de.quanerio.servespeed.free;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.quanerio.servespeed.app.R;

class SplashAnimationThread extends Thread {

    final MainActivity activity;
    private TextView[] alphaViews = null;
    private Handler handler = null;

    protected SplashAnimationThread(MainActivity activity, MainActivity handlerActivity, Dialog splashDialog) {
        super();
        this.activity = activity;
        handler = new Handler(handlerActivity);
        if (splashDialog != null) {
            splashDialog.setCancelable(false);
            // Sized to splashViewIds so that index i in run matches the same view id; ids not
            // found stay null and are skipped.
            alphaViews = new TextView[MainActivity.splashViewIds.length];
            for (int i = 0; i < MainActivity.splashViewIds.length; i++) {
                alphaViews[i] = (TextView) splashDialog.findViewById(MainActivity.splashViewIds[i]);
                if (alphaViews[i] != null) {
                    alphaViews[i].setAlpha(0.33f);
                }
            }
            for (int i = 0; i < MainActivity.splashButtonIds.length; i++) {
                View button = splashDialog.findViewById(MainActivity.splashButtonIds[i]);
                if (button != null) {
                    button.setEnabled(false);
                }
            }
        }
        ((CheckBox) activity.splashDialog.findViewById(R.id.chkNoSplash)).setOnCheckedChangeListener(new NoSplashCheckListener(this));
    }

    @Override
    public void run() {
        // Each queued message adds one second, so views are staggered at 1000, 2000, 3000 ms and
        // so on.
        int delay = 1000;
        try {
            // scheduling a lot of animations with delays:
            for (int i = 0, size = MainActivity.splashViewIds.length; i < size; i++) {
                TextView view = alphaViews[i];
                int idx = i + 1;
                if (view != null) {
                    if (handler != null) {
                        Message message = new Message();
                        message.what = 22334455;
                        message.obj = view;
                        message.arg1 = 0;
                        // arg2 is a progress percentage: with 4 views, i=0 gives 100/4=25 at 1000
                        // ms and i=3 gives 100 at 4000 ms; the closing message then goes at 5000
                        // ms.
                        message.arg2 = idx * 100 / size;
                        handler.sendMessageDelayed(message, delay);
                        delay += 1000;
                    } else {
                        // Without a handler, the view is shown at full opacity directly and the
                        // thread sleeps one second per view.
                        view.setAlpha(1.0f);
                        sleep(1000);
                        Log.w("MAIN", "handler not available - sleeping ..");
                    }
                }
            }
            activity.helpShown = true;
            handler.sendEmptyMessageDelayed(22334466, delay);
        } catch (Exception e) {
            Log.e("MAIN", "ignored err", e);
            activity.helpShown = true;
            handler.sendEmptyMessageDelayed(22334466, delay);
        }
    }
}
