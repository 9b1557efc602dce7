/*
 * Callback for log output, taking a level, a tag and a message as plain strings.
 */
package net.pelvevik.android.core.internal;

interface CCLogger {
	void log(String level, String tag, String message);
}
