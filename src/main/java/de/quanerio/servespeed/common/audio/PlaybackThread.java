/*
 * Plays an AudioCapture once through a static-mode AudioTrack on its own thread, which the
 * constructor starts. run waits up to about a second for the track to initialize, lets the capture
 * fill it, plays, and polls every 128 ms. Polling ends when the head reaches the notification
 * marker, when playing is cleared, or when the track stops playing. The listener callbacks forward
 * head positions to the capture, and onMarkerReached reports -1 guarded by markerReached. run
 * forces that end report if it has not happened, then stops and releases the track and posts a
 * message whose obj holds any error.
 */
package de.quanerio.servespeed.common.audio;

import android.media.AudioTrack;
import android.os.Message;
import android.util.Log;

import de.quanerio.servespeed.common.objects.AudioCapture;

public class PlaybackThread extends MessageThread implements AudioTrack.OnPlaybackPositionUpdateListener {

	private AudioTrack track = null;
	private AudioCapture buffer = null;
	private volatile boolean markerReached = false;
	private volatile boolean playing = false;

	public PlaybackThread(final AudioCapture buffer, final int streamType, final int sampleRateDivisor) {
		super(2211271);

		this.buffer = buffer;
		// The rate is divided by sampleRateDivisor, so a 44100 Hz capture with divisor 2 plays at
		// 22050 Hz, that is at half speed. A divisor of 0 throws ArithmeticException. The buffer
		// size equals the capture's byte capacity, so the static track holds all of it.
		track = new AudioTrack(streamType, this.buffer.getSampleRate() / sampleRateDivisor, 
				this.buffer.getChannelCount(), this.buffer.getEncoding(), this.buffer.getByteCapacity(), AudioTrack.MODE_STATIC);
		track.setPlaybackPositionUpdateListener(this);
		track.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());

		// Set before start() so the first check in the run loop does not exit at once.
		playing = true;
		start();
	}

	/**
	 * Clearing playing makes the run loop exit at its next poll. join then blocks the caller until
	 * the track is released and the final message is posted.
	 */
	public void stopPlayback() {
		playing = false;

		if (this.isAlive()) {
			try {
				join();
			} catch (Exception e) {
				Log.d(tag, "INFO: tread join broken", e);
			}
		}
	}

	@Override
	public void onMarkerReached(AudioTrack track) {
		if (!markerReached) {
			playing = false;
			markerReached = true;
			if (buffer != null) {
				buffer.onSamples(-1);
			}
		}
	}

	@Override
	public void onPeriodicNotification(AudioTrack track) {
		// Positions are reported while playback is flagged or until the end has been reported.
		if (playing || (!markerReached)) {
			if (track != null) {
				try {
					if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
						final int pos = track.getPlaybackHeadPosition();
						if (buffer != null) {
							buffer.onSamples(pos);
						}
					}
				} catch (Exception e) {
					Log.w(tag, "onPeriodicNotification", e);
					// A failure while reading the position is treated as the end of playback.
					onMarkerReached(track);
				}
			}
		}
	}

	@Override
	public void run() {
		final Message m = new Message();
		boolean mustStop = false;

		try {
			// Ten tries of 100 ms each, about one second in all.
			for (int i = 0; i < 10; i ++) {
				sleepQuietly(100);
				if (track.getState() != AudioTrack.STATE_UNINITIALIZED) {
					break;
				}
			}
			if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
				throw new IllegalStateException("Can't init audio playback!");
			}
			
			buffer.process(track);
			track.play();
			// Set only after play(), so stop() is called only on a track that was started.
			mustStop = true;
			int limit = track.getNotificationMarkerPosition();
			do {
				if (!playing || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
					break;
				}
				sleep(128);
			} while (track.getPlaybackHeadPosition() < limit);
		} catch (InterruptedException e) {
			Log.i(tag, "interrupted!");
		} catch (Exception e) {
			Log.e(tag, "PLAY-ERROR", e);
			m.obj = e;
		}
		sleepQuietly(64);
		
		if (!markerReached) {
			try {
				onMarkerReached(track);
			} catch (Exception e) {
				Log.e(tag, "MARK-ERROR", e);
			}
		}

		if (mustStop) {
			try {
				track.stop();
			} catch (Exception e) {
				Log.e(tag, "STOP-ERROR", e);
			}
		}

		try {
			track.release();
		} catch (Exception e) {
			Log.e(tag, "REL-ERROR", e);
		}

		sendMessage(m);
	}
}
