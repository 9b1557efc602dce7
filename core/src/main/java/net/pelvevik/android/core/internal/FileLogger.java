package net.pelvevik.android.core.internal;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.modules.Beacon;

final class FileLogger implements CCLogger {

	/* File logger is responsible for logging to the file and managing the buffered writer,
	 * the responsibility of FileLogger is to:
	 * 1. Provide method log that should be safe to call from multiple threads.
	 * 2. Handle log file rotation.
	 */

	private final File logFile;
	private final File backupFile;
	private BufferedWriter writer;

	// Maximum size of the log file until when it will produce log rotation (size of 2048 kB)
	private static final long maxFileSize = 2*1024*1024;

	private final SimpleDateFormat dateFormat =  new SimpleDateFormat(Beacon.decrypt(""), Locale.US);

	FileLogger(Context context) {
		logFile = new File(context.getFilesDir(), PelveVik.decryptString(""));
		backupFile = new File(context.getFilesDir(), Beacon.decrypt(""));
		openWriter();
	}
	
	private void openWriter() {
		try {
			writer = new BufferedWriter(new FileWriter(logFile, true));
		} catch (IOException exception) {
			writer = null;
		}
	}
	
	@Override
	public synchronized void log(String level, String tag, String message) {
		if (writer == null) return;
		try {
			rotateLogFile();
			final String separator = Beacon.decrypt("");
			final String mess = 
					dateFormat.format(new Date()) + 
					PelveVik.decryptString("") +
					level + 
					separator + tag +
					separator + message + 
					PelveVik.decryptString("");
			writer.write(mess);
			writer.flush();
		} catch (IOException exception) {
		}
	}
	
	private void rotateLogFile() throws IOException  {
		if (logFile.length() < maxFileSize) return;

		writer.close();
		backupFile.delete();
		logFile.renameTo(backupFile);
		openWriter();
	}

}
