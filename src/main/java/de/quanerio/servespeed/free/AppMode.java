/*
 * Modes the app can be in, starting from INIT.
 */
package de.quanerio.servespeed.free;

/**
 * Active modes.
 */
public enum AppMode {

    INIT,
    NORMAL,
    PLAYING,
    RECORDING
}
