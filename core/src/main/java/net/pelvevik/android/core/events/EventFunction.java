package net.pelvevik.android.core.events;

/**
 * What an {@link EventTask} runs when one of its events is triggered.
 */
public interface EventFunction {
    /**
     * Gets the event type that fired, so one function can serve every type its task lists.
     */
    void run(EventType eventType);
}
