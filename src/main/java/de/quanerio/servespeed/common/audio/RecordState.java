/*
 * States of one recording: three error kinds, WORKING while it runs, and two ways of finishing.
 */
package de.quanerio.servespeed.common.audio;

public enum RecordState {
	ERR_INIT, ERR_IO, ERR_AUDIO, WORKING, DONE_USERREQ, DONE_AUTO
}
