/*
 * Pairs a function with the event types it listens to. The manager calls trigger for every event,
 * and the function runs only when that event is in the list.
 */
package net.pelvevik.android.core.events;

import java.util.List;

/**
 * A named function that runs whenever one of the given events is triggered.
 */
public final class EventTask {
    private final String name;
    private final List<EventType> eventTypes;
    private final EventFunction function;

    public EventTask(final String name, final List<EventType> eventTypes, final EventFunction function) {
        this.name = name;
        // The caller's list is stored as it is, not copied, so later changes to it change which
        // events run the function.
        this.eventTypes = eventTypes;
        this.function = function;
    }

    void trigger(final EventType eventType) {
        // Membership is checked by contains, so a type listed twice still runs the function once
        // per trigger.
        if (eventTypes.contains(eventType)) {
            function.run(eventType);
        }
    }

    public static String decode(Object s) {
        return (String) s;
    }

    public static String version1(Object s) {
        return (String) s;
    }
}
