/*
 * Immutable value carrying one on/off flag, fixed at construction and exposed read-only.
 */
package net.pelvevik.android.core.modules;

public final class NavigationSettings implements Transferable {

    private final boolean on;

    public boolean isOn() {
        return on;
    }

    public NavigationSettings(boolean isOn) {
        this.on = isOn;
    }
}
