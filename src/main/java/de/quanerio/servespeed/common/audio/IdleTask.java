/*
 * Provides a MessageThread with what code 0, an empty run method and a factory that returns null.
 */
package de.quanerio.servespeed.common.audio;

import android.content.Context;

public class IdleTask extends MessageThread {

	protected IdleTask() {
		super(0);
	}

	@Override
	public void run() {
	}
	
	public static IdleTask create(Context context, int type, String value) {
		return null; // default impl.
	}

}
