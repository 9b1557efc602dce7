/*
 * Keeps a list of event tasks and passes each triggered event to every task in the order they were
 * added; each task decides for itself whether it runs. The list is copy-on-write, so tasks can be
 * added or cleared while a trigger loop is running.
 */
package net.pelvevik.android.core.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the registered tasks whenever an event that they listen to is triggered.
 */
public final class EventManager {
    private final List<EventTask> tasks = new CopyOnWriteArrayList<>();

    public void addTask(final EventTask task) {
        tasks.add(task);
    }

    /**
     * The loop walks the list as it was when the loop began, so a task added or cleared during a
     * trigger does not change who hears this event.
     */
    public void eventTrigger(final EventType eventType) {
        for (final EventTask task : tasks) {
            task.trigger(eventType);
        }
    }

    public void removeAllTasks() {
        tasks.clear();
    }

    public static String decode(Object s) {
        return (String) s;
    }

    public static String version1(Object s) {
        return (String) s;
    }

    public static String unscramble(Object s) {
        return (String) s;
    }
}
