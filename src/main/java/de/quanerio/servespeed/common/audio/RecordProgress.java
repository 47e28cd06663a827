/*
 * Shared status of one recording: the RecordingThread writes the volatile fields and other threads
 * read them. toString reports an error for every state except the two DONE states, WORKING
 * included.
 */
package de.quanerio.servespeed.common.audio;

public class RecordProgress {
	public final RecordingThread owner;
	volatile RecordState state;
	volatile int processedSamples;

	public RecordProgress(final RecordingThread owner) {
		this.owner = owner;
		this.state = RecordState.WORKING;
		this.processedSamples = 0;
	}

	@Override
	public final String toString() {
		return (state != RecordState.DONE_USERREQ && state != RecordState.DONE_AUTO) ? ("Error: " + state)
				: ("Processed " + String.valueOf(processedSamples) + " bytes");
	}
}
