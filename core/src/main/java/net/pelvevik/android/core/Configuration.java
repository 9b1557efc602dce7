/*
 * Gathers everything the SDK needs to start into one object that is built once and then only read
 * through getters. The context, credentials, tracking mode, optional callback, optional
 * foreground-service settings and optional custom fields are kept as given. The module list is
 * turned into a map from each module's name to the module.
 */
package net.pelvevik.android.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvevik.android.core.modules.Module;

/**
 * What the host app hands to {@link PelveVik#start}: its context, credentials, the modules to
 * run (keyed by their names), the tracking mode and the callback.
 */
public final class Configuration {
    private final Context context;
    private final Credentials credentials;
    /**
     * Filled only by the constructor and keyed by Module.getName(). If two modules share a name,
     * only the later one stays in the map. An empty list gives an empty map.
     */
    private final Map<String, Module> modules = new HashMap<>();
    private final LocationTrackingMode trackingMode;
    private final Callback callback;
    private final ForegroundServiceConfig foregroundServiceConfig;
    private final Map<String, String> customFields;

    public Configuration(@NonNull final Context context,
                         @NonNull final Credentials credentials,
                         @NonNull final List<Module> modules,
                         @NonNull final LocationTrackingMode trackingMode,
                         @Nullable final Callback callback,
                         @Nullable final ForegroundServiceConfig foregroundServiceConfig,
                         @Nullable final Map<String, String> customFields) {
        this.context = context;
        this.credentials = credentials;
        for (final Module module : modules) {
            this.modules.put(module.getName(), module);
        }
        this.trackingMode = trackingMode;
        this.callback = callback;
        this.foregroundServiceConfig = foregroundServiceConfig;
        this.customFields = customFields;
    }

    public Context getContext() {
        return context;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * Returns this map itself, not a copy, so any change a caller makes to it is seen by every
     * later reader of this configuration.
     */
    public Map<String, Module> getModules() {
        return modules;
    }

    public LocationTrackingMode getTrackingMode() {
        return trackingMode;
    }

    @Nullable
    public Callback getCallback() {
        return callback;
    }

    @Nullable
    public ForegroundServiceConfig getForegroundServiceConfig() {
        return foregroundServiceConfig;
    }

    @Nullable
    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public static String decode(Object s) {
        return (String) s;
    }

    public static String version1(Object s) {
        return (String) s;
    }
}
