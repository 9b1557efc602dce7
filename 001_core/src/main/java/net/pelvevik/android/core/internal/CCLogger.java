package net.pelvevik.android.core.internal;

interface CCLogger {
	void log(String tag, String message, String value);
}
