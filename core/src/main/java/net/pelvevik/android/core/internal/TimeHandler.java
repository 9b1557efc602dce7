package net.pelvevik.android.core.internal;

import android.os.SystemClock;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.pelvevik.android.core.Credentials;
import net.pelvevik.android.core.PelveVik;

/**
 * <p>Class encapsulating logic for determining "correct" Android device time.</p>
 */
public final class TimeHandler {
    /**
     * Allow the device clock to be up to +- 4 seconds (plus half the round trip) off from server time.
     */
    private static final long TOLERANCE_MILLIS = 4000;
    /**
     * The {@link SimpleDateFormat simple date format} to use for time.
     */
    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat(Credentials.unscramble(""), Locale.US);
    private long clockOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    /**
     * Default constructor.
     */
    public TimeHandler() {
    }

    /**
     * <p>Returns the current timestamp relative to the calculated clock offset.</p>
     *
     * @return the current time in milliseconds
     */
    public long getCurrentTime() {
        return SystemClock.elapsedRealtime() + clockOffset;
    }

    /**
     * <p>Adjust the clock offset if more than {@link #TOLERANCE_MILLIS} different to server.</p>
     *
     * @param dateString      the server's date string
     * @param roundTripMillis the round-trip time of the request in milliseconds
     */
    void adjustClock(String dateString, long roundTripMillis) {
        try {
            long serverTime = dateFormat.parse(dateString).getTime();
            if (Math.abs(serverTime - getCurrentTime())
                    > TOLERANCE_MILLIS + roundTripMillis / 2) {
                clockOffset = serverTime + roundTripMillis / 2 - SystemClock.elapsedRealtime();
            }
        } catch (NullPointerException | ParseException e) {
            Log.e(PelveVik.unscramble(""), Credentials.unscramble(""), e);
        }
    }

    /**
     * <p>Calculates when an observation occurred, based on its elapsedRealtimeNanos.</p>
     *
     * @param timestamp the observation's elapsedRealtimeNanos timestamp
     * @return the observation time in milliseconds
     */
    public long getObservationTime(long timestamp) {
        return getCurrentTime() - ((SystemClock.elapsedRealtimeNanos() - timestamp) / 1000000);
    }
}
