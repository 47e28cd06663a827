/*
 * Records from an AudioRecord on its own thread, which the constructor starts only when a capture
 * buffer is given. run prepares the recorder through the capture, then reads chunks until the
 * progress state leaves WORKING. Each kept chunk goes both to the optional output stream and to
 * the capture. Another thread ends recording with requestStop, while failures set an error state.
 * Afterwards the recorder is released, the stream closed, the capture told to stop, and the
 * RecordProgress posted as the message payload.
 */
package de.quanerio.servespeed.common.audio;

import android.media.AudioRecord;
import android.util.Log;

import de.quanerio.servespeed.common.config.Settings;
import de.quanerio.servespeed.common.objects.AudioCapture;

import java.io.FileOutputStream;
import java.io.IOException;

public class RecordingThread extends MessageThread {

	private AudioRecord recorder = null;
	private int bufferSize = 0;
	private short[] samples = null;
	private FileOutputStream output = null;
	/**
	 * Its state field is both the read loop's condition and part of the final payload.
	 */
	private RecordProgress progress = new RecordProgress(this);
	private AudioCapture buffer = null;
	private short lastValue = 0;

	public RecordingThread(final AudioCapture buffer, final FileOutputStream targetWriter) {
		super(1211271);
		
		this.buffer = buffer;
		this.lastValue = 0;

		// With a null buffer no thread starts, so no message is ever posted.
		if (this.buffer != null) { 
			this.output = targetWriter;
			this.buffer.reset();
			start();
		} else {
			Log.e(tag, "INTERNAL ERROR: buffer=null!");
		}
	}

	/*
	 * Writes the read samples as 16 bit little endian PCM.
	 */
	private final void writeSamples(final int readCount) throws IOException {
		if (output != null && readCount > 0) {
			int i, idx = 0;
			// Two bytes per sample, so 512 samples need a 1024-byte array.
			byte[] buf = new byte[readCount * 2];

			for (i = 0; i < readCount; i++) {
				// Low byte first: 0x1234 gives 0x34 then 0x12, and -1 gives 0xff, 0xff.
				buf[idx++] = (byte) (samples[i] & 0x00ff);
				buf[idx++] = (byte) ((samples[i] >> 8) & 0x00ff);
			}

			output.write(buf);
			output.flush();
		}
	}

	/**
	 * Takes effect only after the current read returns, because the loop checks the state between
	 * reads.
	 */
	public final void requestStop() {
		progress.state = RecordState.DONE_USERREQ;
	}

	protected boolean readChunk(final int loop) throws IOException {
		boolean stopIt = false;

		final int noOfSamples = recorder.read(samples, 0, bufferSize);
		// A negative count is the recorder's error code; it ends the loop as an audio error.
		// Reads 0 to 2 are discarded and neither counted, written nor buffered.
		if (noOfSamples < 0) {
			progress.state = RecordState.ERR_AUDIO;
		} else if (loop > 2) { // the first three reads are discarded
			progress.processedSamples += noOfSamples;
			writeSamples(noOfSamples);
			buffer.appendSamples(samples, noOfSamples);
		}

		// Always false here, so only a stop request, a read error or an exception ends the loop.
		return stopIt;
	}

	protected boolean prepare() {
		boolean res = false;
		if (buffer != null) {
			recorder = buffer.openRecord(Settings.getAudioSource());
			if (recorder != null) {
				// read is later asked for up to this many shorts, which fill the array exactly.
				bufferSize = buffer.getMinBufferSize();
				samples = new short[bufferSize];
				res = true;
			}
		}
		return res;
	}

	protected final void cleanup() {
		if (output != null) {
			try {
				output.flush();
				output.close();
			} catch (Exception e) {
				Log.e(tag, e.getLocalizedMessage());
			}
			output = null;
		}
		if (buffer != null) {
			buffer.onStop();
		}
		sendPayload(progress);
	}

	@Override
	public void run() {
		try {
			if (!prepare()) {
				this.progress.state = RecordState.ERR_INIT;
			} else {
				buffer.onStart();
				recorder.startRecording();
				for (int loop = 0; this.progress.state == RecordState.WORKING; loop++) {
					if (readChunk(loop)) {
						progress.state = RecordState.DONE_AUTO;
					}
				}
			}
		} catch (IOException e) {
			this.progress.state = RecordState.ERR_IO;
			Log.e(tag, e.getLocalizedMessage());
		} catch (Exception e) {
			this.progress.state = RecordState.ERR_AUDIO;
			Log.e(tag, e.getLocalizedMessage());
		}
		// Runs after both success and exceptions, so the recorder is always released once
		// prepared.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}

		// Also runs when prepare failed, so the ERR_INIT progress still gets posted.
		cleanup();
		System.gc();
	}
}
