/*
 * Base thread that stamps each outgoing Message with the fixed what code given to its constructor
 * and posts it through BaseActivity. When BaseActivity.isReady() is false, the message is dropped
 * with a warning and false is returned. Subclasses call sendMessage or sendPayload from their run
 * method. The tag is replaced by the runtime subclass's simple name, so log lines name the
 * concrete thread.
 */
package de.quanerio.servespeed.common.audio;

import android.os.Message;
import android.util.Log;

import de.quanerio.servespeed.common.BaseActivity;

public abstract class MessageThread extends Thread {

	protected String tag = "BAC"; // usually class-simple-name ...
	private int what;

	public MessageThread(final int what) {
		this.what = what;
		tag = getClass().getSimpleName();
	}
	
	/**
	 * Returns false instead of throwing when the sleep is interrupted or fails, so callers can
	 * simply carry on.
	 */
	public static final boolean sleepQuietly(final int msec) {
		boolean ok = true;
		try {
			sleep(msec);
		} catch (Exception e) {
			Log.w("Sleep", "interruped sleep", e);
			ok = false;
		}
		return ok;
	}

	/*
	 * Sets this thread's what value and posts the message; ignored when no
	 * context is active.
	 */
	protected final boolean sendMessage(Message m) {
		boolean ok = false;
		if (BaseActivity.isReady()) {
			if (m == null) {
				// A null message becomes an empty one, so the what code alone still works as a
				// bare completion signal.
				m = new Message();
			}
			m.what = what;
			ok = BaseActivity.post(m);
		} else {
			Log.w(tag, "send message on inactive context ignored!");
		}
		return ok;
	}

	protected final boolean sendPayload(final Object o) {
		final Message m = new Message();
		m.obj = o;
		return sendMessage(m);
	}
}
