/*
 * Checks how BaseActivity routes messages through its static post and sendWhat calls. While the
 * pump is paused, two posts with the same what leave only the later one in queuedMessage, and a
 * post with another what lands in pendingMessage. After the activity itself is paused, every call
 * reports false and nothing is queued.
 */
package de.quanerio.servespeed.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.quanerio.servespeed.Device;
import de.quanerio.servespeed.free.MainActivity;

/** How BaseActivity routes messages: the pump's two slots, and nothing while paused. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

  private static Message message(int what) {
    final Message m = new Message();
    m.what = what;
    return m;
  }

  @Test
  public void pumpKeepsLatestPlayerAndPendingShot() throws InterruptedException {
    final BaseActivity activity = Device.start();
    // the pump stops reading its slots
    activity.paused = true;
    Thread.sleep(250);
    final Message first = message(4211271);
    final Message latest = message(4211271);
    final Message shot = message(3211271);
    assertTrue(BaseActivity.post(first));
    assertTrue(BaseActivity.post(latest));
    assertTrue(BaseActivity.post(shot));
    // assertSame checks identity. The second post of 4211271 must have replaced the first, and a
    // copy of the message would fail here.
    assertSame(latest, activity.queuedMessage);
    assertSame(shot, activity.pendingMessage);
  }

  @Test
  public void nothingIsPostedWhilePaused() {
    final ActivityController<MainActivity> controller = Device.startController();
    // Pausing through the controller runs the activity's onPause. From then on isReady is false,
    // and each entry point below refuses its message.
    controller.pause();
    assertFalse(BaseActivity.isReady());
    assertFalse(BaseActivity.post(message(4211271)));
    assertFalse(BaseActivity.post(message(3211271)));
    assertFalse(BaseActivity.post(message(9211271)));
    assertFalse(BaseActivity.sendWhat(8211271));
    assertNull(((BaseActivity) controller.get()).queuedMessage);
  }
}
