/*
 * Static logging front that hands each tag and message to MainLogger.dispatch, with the level
 * string taken from a decode call on Beacon or BeaconBatteryLevel.
 */
package net.pelvevik.android.core.internal;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;

final class Log {

    public static void d(String LOGTAG, String message) {
        MainLogger.dispatch(BeaconBatteryLevel.decode(""), LOGTAG, message);
    }

    public static void e(String LOGTAG, String message) {
        MainLogger.dispatch(Beacon.decode(""), LOGTAG, message);
    }

    public static void w(String LOGTAG, String message) {
        MainLogger.dispatch(BeaconBatteryLevel.decode(""), LOGTAG, message);
    }

    public static void i(String LOGTAG, String message) {
        MainLogger.dispatch(Beacon.decode(""), LOGTAG, message);
    }

    public static void w(String LOGTAG, String message, Exception exc) {
        // A non-null exception appends a decoded separator plus its message, which concatenation
        // renders as the text null when the message is absent; a null exception leaves the message
        // unchanged.
        MainLogger.dispatch(Beacon.decode(""), LOGTAG, message + ((exc != null) ? BeaconBatteryLevel.decode("") + exc.getMessage() : ""));
    }

    public static void e(String LOGTAG, String message, Exception exc) {
        MainLogger.dispatch(BeaconBatteryLevel.decode(""), LOGTAG, message + ((exc != null) ? Beacon.decode("") + exc.getMessage() : ""));
    }
}
