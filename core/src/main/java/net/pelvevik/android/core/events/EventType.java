/*
 * Defines seven event kinds and a helper that lists them all.
 */
package net.pelvevik.android.core.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum EventType {
    POLL,
    ACCELEROMETER,
    ROTATION_VECTOR,
    BT_OBS,
    BT_CYCLE,
    STEP,
    GEO_OBS;

    /**
     * Builds a new modifiable list on each call, ordered as the constants are declared.
     */
    public static List<EventType> all() {
        return new ArrayList<>(Arrays.asList(POLL, ACCELEROMETER, ROTATION_VECTOR, BT_OBS,
                BT_CYCLE, STEP, GEO_OBS));
    }
}
