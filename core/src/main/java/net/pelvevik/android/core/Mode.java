/*
 * Two run modes: foreground only, or also in the background.
 */
package net.pelvevik.android.core;

public enum Mode {
    FOREGROUND_ONLY,
    BACKGROUND
}
