package net.pelvevik.android.core.internal;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A principal logger that forwards messages to all registered {@link CCLogger}s.
 */
final class MainLogger {

    /**
     * Current loggers
     */
    private static final CopyOnWriteArrayList<CCLogger> loggers = new CopyOnWriteArrayList<>();

    /**
     * Remove all file loggers and, if enabled, add a new one
     */
    public static void fileLogging(boolean fileLoggingEnabled, Context context) {
        List<CCLogger> cache = new ArrayList<>();
        for (CCLogger logger : loggers) {
            if (logger instanceof FileLogger) {
                cache.add(logger);
            }
        }
        loggers.removeAll(cache);
        if (fileLoggingEnabled) {
            loggers.add(new FileLogger(context));
        }
    }

    /**
     * Add logger
     *
     * @param logger a {@link CCLogger}
     */
    static void addLogger(CCLogger logger) {
        loggers.add(logger);
    }

    /**
     * Dispatch the log via all contained loggers
     *
     * @param level   Log level
     * @param tag     Tag of the message
     * @param message Message to be logged
     */
    public static void dispatch(String level, String tag,
                                String message) {
        for (CCLogger logger : loggers) {
            try {
                logger.log(level, tag, message);
            } catch (final Exception e) {
               /* failures of a single logger are ignored */
            }
        }
    }

    /**
     * Remove logger
     *
     * @param logger a {@link CCLogger} to remove
     */
    static void removeLogger(CCLogger logger) {
        loggers.remove(logger);
    }
}
