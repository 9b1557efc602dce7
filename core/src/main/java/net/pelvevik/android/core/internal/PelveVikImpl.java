/*
 * Runs the process-wide singleton that starts, stops and simulates the SDK, with all lifecycle
 * work queued on one background thread. start checks the configuration's declared permissions and
 * service setup, then boot registers the device if needed, loads settings from Room or the API,
 * attaches a process lifecycle observer and starts the authenticator, poller, modules and
 * navigation. stop and tearDown undo that, mostly in reverse. The static instance and running flag
 * are only changed inside executor tasks that hold lock, while isRunning and the simulation log
 * line read them without the lock. Simulation sessions reroute data to modules that implement the
 * simulation sink interfaces until the session is stopped.
 */
package net.pelvevik.android.core.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.Configuration;
import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.ErrorCode;
import net.pelvevik.android.core.ForegroundServiceConfig;
import net.pelvevik.android.core.Location;
import net.pelvevik.android.core.LocationTrackingMode;
import net.pelvevik.android.core.SimulationCallback;
import net.pelvevik.android.core.database.AppDatabase;
import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.GpsSimulationSink;
import net.pelvevik.android.core.modules.IpsSimulationSink;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.Settings;

public final class PelveVikImpl extends PelveVik {

    /**
     * A single worker thread runs start, stop, setAlias and the simulation tasks one at a time, in
     * the order they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Object lock = new Object();

    /**
     * Volatile so that readers outside lock, such as activateSimulation's first log line, see the
     * latest value written by an executor task.
     */
    private static volatile PelveVikImpl instance = null;
    /**
     * Set to true only at the end of a successful boot and cleared by resetInstance; isRunning
     * returns it directly.
     */
    private static volatile boolean running = false;

    /**
     * Room runs this when an existing database is at schema version 7; it executes one SQL
     * statement and then logs.
     */
    private static final Migration migration7to8 = new Migration(7, 8) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL(EventTask.decode(""));
            Log.i(ForegroundServiceConfig.decode(""), EventTask.decode(""));
        }
    };

    private final TimeHandler timeHandler;

    private final Poller poller;
    private final Persistence persistence;
    private final IAMAuthenticator authenticator;
    private final CoreImpl core;
    private SimulationSession simulationSession;
    private final Configuration configuration;
    private final ApplicationObserver applicationObserver;
    /**
     * Bound to the main looper so ProcessLifecycleOwner observers can be added and removed from
     * the executor thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void start(@NonNull final Configuration configuration) {
        executor.submit(() -> {
            synchronized (lock) {
                // File logging is set from a stored flag before the running check, so it is
                // applied even when this start is then rejected.
                final SharedPreferences prefs = configuration.getContext().getSharedPreferences(
                                Location.decode(""),
                        Context.MODE_PRIVATE);

                final boolean enabled = prefs.getBoolean(Constants.decode(""), false);
                MainLogger.fileLogging(enabled, configuration.getContext());

                if (running) {
                    failStart(configuration, ErrorCode.ALREADY_RUNNING);
                    return;
                }

                if (!checkConfiguration(configuration)) return;

                // An existing instance is reused only if it was never cleared; a failed boot nulls
                // it below, so the next start builds a fresh one.
                if (instance == null) {
                    instance = new PelveVikImpl(configuration);
                }

                if (!instance.boot()) {
                    instance = null;
                }
            }
        });
    }

    /**
     * If tearDown throws, resetInstance is skipped, so instance and running keep their values; the
     * finally block only logs.
     */
    public static void stop() {
        executor.submit(() -> {
            synchronized (lock) {
                try {
                    if(instance == null) return;
                    instance.removeLifecycleObserver();
                    instance.tearDown();
                    resetInstance();
                } catch (Exception e) {
                    Log.e(Location.decode(""),
                            BeaconLastSeen.decode(""), e);
                } finally {
                    Log.d(Location.decode(""), BeaconLastSeen.decode(""));
                }
            }
        });
    }

    private void removeLifecycleObserver() {
        try {
            mainHandler.post(() -> ProcessLifecycleOwner.get().getLifecycle().removeObserver(applicationObserver));
        } catch (Exception e) {
            Log.e(Location.decode(""),
                    BeaconLastSeen.decode(""), e);
        }
    }

    @Override
    public boolean setAlias(@NonNull String key, @NonNull String value) {
        // Returns true once the alias work is queued, before core.setAlias has actually run on the
        // executor.
        if (key.isEmpty() || value.isEmpty()) return false;

        if (!isRunning()) return false;

        executor.submit(() -> core.setAlias(key, value));

        return true;
    }

    /**
     * Reads the stored settings plus the beacon, surface, zone and path segment lists for the
     * current app key, and uses them only when stored settings exist and are fresh. Otherwise it
     * fetches a configuration from the API, applies it and saves it; a null fetch result makes
     * boot fail with FAILED_TO_LOAD_SETTINGS.
     */
    private boolean loadSettings() {

        final Settings settings = core.getDatabase().settingsDao().get(configuration.getCredentials().getAppKey());
        final List beacons = core.getDatabase().beaconDao().getAll(configuration.getCredentials().getAppKey());
        final List surfaces = core.getDatabase().surfaceDao().getAll(configuration.getCredentials().getAppKey());
        final List zones = core.getDatabase().zoneDao().getAll(configuration.getCredentials().getAppKey());
        final List pathSegments = core.getDatabase().pathSegmentDao().getAll(configuration.getCredentials().getAppKey());

        final SDKConfiguration config = new SDKConfiguration(settings, beacons, zones, surfaces, pathSegments, persistence.getMaxSnapDistance());

        // Exit early and return true if we load the settings from the database
        if (settings != null && isSettingsWithinRange()) {
            core.transferConfig(config);
            return true;
        }

        // Otherwise, return true if we load the fallback settings
        Log.i(BeaconLastSeen.decode(""),
                Location.decode(""));
        final SDKConfiguration _config = core.getApi().fetchConfiguration();
        if (_config == null) {
            return false;
        }
        core.transferConfig(_config);
        core.save(_config);
        return true;
    }

    protected boolean isSettingsWithinRange() {
        final long currentTime = timeHandler.getCurrentTime();
        // The window is 1000 * 60 * 60 * 24 = 86,400,000 in the units of getCurrentTime, which
        // still fits in an int. With a current time of 100,000,000, the minimum is 13,600,000, and
        // a stored timestamp of 50,000,000 passes.
        final long minimumAcceptedTime = currentTime - 1000 * 60 * 60 * 24;

        return isInRange(persistence.getSettingsTimestamp(), minimumAcceptedTime, currentTime);
    }

    private boolean isInRange(Long seconds, long minimum, long maximum) {
        // A missing stored timestamp counts as out of range, so loadSettings falls back to the
        // API.
        if (seconds == null) return false;

        // Both bounds are inclusive, so a timestamp exactly one full window old still passes.
        return ((seconds >= minimum) && (seconds <= maximum));
    }

    /**
     * Returns false on the first failed check, after failStart has logged the error and called
     * onStartFailure, so only one error code is reported per start. The checks run in a fixed
     * order: modules, base permissions, background-only permissions, then Bluetooth permissions by
     * Android version.
     */
    private static boolean checkConfiguration(final Configuration configuration) {
        if (configuration == null) return false;

        final Context context = configuration.getContext().getApplicationContext();

        if (!configuration.getModules().containsKey(BeaconLastSeen.decode("")) &&
                !configuration.getModules().containsKey(Location.decode(""))) {
            return failStart(configuration, ErrorCode.NO_MODULES_ENABLED);
        }

        final PackageManager packageManager = context.getPackageManager();

        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // Requested permissions come from the manifest; when none are declared the list is
            // empty, so the first contains check fails.
            final List<String> permissions = packageInfo.requestedPermissions != null ? Arrays.asList(packageInfo.requestedPermissions) : Collections.emptyList();

            if(!permissions.contains(BeaconLastSeen.decode(""))) {
                return failStart(configuration, ErrorCode.MISSING_COARSE_LOCATION_PERMISSION);
            }

            if(!permissions.contains(Location.decode(""))) {
                return failStart(configuration, ErrorCode.MISSING_FINE_LOCATION_PERMISSION);
            }

            if(!permissions.contains(BeaconLastSeen.decode(""))) {
                return failStart(configuration, ErrorCode.MISSING_INTERNET_PERMISSION);
            }

            // The background-only checks below apply only when the tracking mode equals
            // LocationTrackingMode.BACKGROUND.
            final boolean isBackgroundTracking = configuration.getTrackingMode().equals(LocationTrackingMode.BACKGROUND);
            final boolean beaconEnabled = configuration.getModules().containsKey(Location.decode(""));

            if (isBackgroundTracking && !permissions.contains(BeaconLastSeen.decode(""))) {
                return failStart(configuration, ErrorCode.MISSING_FOREGROUND_SERVICE_PERMISSION);
            }

            if (isBackgroundTracking && !permissions.contains(Location.decode(""))) {
                return failStart(configuration, ErrorCode.MISSING_FOREGROUND_SERVICE_LOCATION_PERMISSION);
            }

            // From Android 12 (S) on, these two checks run only when the module looked up in
            // beaconEnabled is configured; before S, the two checks that follow run for every
            // configuration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && beaconEnabled && !permissions.contains(BeaconLastSeen.decode(""))) {
                return failStart(configuration, ErrorCode.MISSING_BLUETOOTH_SCAN_PERMISSION);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && beaconEnabled && !permissions.contains(Location.decode(""))) {
                return failStart(configuration, ErrorCode.MISSING_BLUETOOTH_CONNECT_PERMISSION);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !permissions.contains(BeaconLastSeen.decode(""))) {
                return failStart(configuration, ErrorCode.MISSING_BLUETOOTH_PERMISSION);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !permissions.contains(Location.decode(""))) {
                return failStart(configuration, ErrorCode.MISSING_BLUETOOTH_ADMIN_PERMISSION);
            }

            // Foreground tracking needs no service declaration or notification, so it passes here.
            if (!isBackgroundTracking) return true;

            try {
                // The service class is loaded by name and then looked up in the manifest; a
                // missing class and a missing declaration both give MISSING_SERVICE_DECLARATION.
                packageManager.getServiceInfo(
                        new ComponentName(context, Class.forName(BeaconLastSeen.decode(""))),
                        0
                );
            } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                return failStart(configuration, ErrorCode.MISSING_SERVICE_DECLARATION);
            }

            // An icon resource id of 0 is treated the same as having no foreground service
            // configuration at all.
            if(configuration.getForegroundServiceConfig() == null ||
                    configuration.getForegroundServiceConfig().getNotificationIcon() == 0) {
                return failStart(configuration, ErrorCode.MISSING_SERVICE_NOTIFICATION);
            }

        } catch (PackageManager.NameNotFoundException e) {
            return failStart(configuration, ErrorCode.FAILED_PERMISSIONS_CHECK);
        }

        return true;
    }

    /**
     * Always returns false so callers can write return failStart(...) to report and abort in one
     * step.
     */
    static boolean failStart(final Configuration configuration, final ErrorCode error) {
        Log.e(BeaconLastSeen.decode(""), error.getMessage());
        if (configuration.getCallback() != null) configuration.getCallback().onStartFailure(error);
        return false;
    }

    /**
     * Uses the application context throughout. Construction order follows the dependencies: the
     * authenticator needs persistence, the API needs the authenticator, time handler and
     * persistence, and core needs the API, database, sender and poller.
     */
    private PelveVikImpl(final Configuration configuration) {
        final Context context = configuration.getContext().getApplicationContext();
        this.configuration = configuration;

        persistence = new Persistence(context);
        poller = new Poller(context);
        timeHandler = new TimeHandler();
        authenticator = new IAMAuthenticator(configuration, persistence);

        final API api = new API(context, authenticator, configuration, timeHandler, persistence);

        // fallbackToDestructiveMigration makes Room rebuild the database, dropping its data, for
        // any version change that has no registered migration; only 7 to 8 is provided.
        final AppDatabase db = Room
                .databaseBuilder(context, AppDatabase.class, Location.decode(""))
                .addMigrations(migration7to8)
                .fallbackToDestructiveMigration()
                .build();

        core = new CoreImpl(context, api, configuration, new AppDatabaseWrapper(db),
                new KinesisSender(configuration.getCredentials().getAppKey(), authenticator, persistence),
                persistence, timeHandler, poller);

        applicationObserver = new ApplicationObserver(core);
    }

    /**
     * A new app key, or no stored device id, clears the stored AWS credentials and SDK status rows
     * and resets the authenticator before registering again. Each later step can abort with its
     * own error code; running is set, and success reported, only after modules and navigation have
     * started.
     */
    boolean boot() {
        final String persistedAppKey = persistence.getStoredAppKey();
        final boolean isChangeOfDeploymentKey = !configuration.getCredentials().getAppKey().equals(persistedAppKey);

        if (isChangeOfDeploymentKey || persistence.getStoredDeviceId() == null) {
            Log.i(Location.decode(""),
                    BeaconLastSeen.decode(""));

            persistence.removeAWSCredentials();
            persistence.persistAppKey(configuration.getCredentials().getAppKey());
            authenticator.reset();
            core.getDatabase().sdkStatusDao().deleteAll();

            if (!registerDevice()) {
                failStart(configuration, ErrorCode.FAILED_TO_REGISTER_DEVICE);
                return false;
            }
        }

        if (!loadSettings()) {
            failStart(configuration, ErrorCode.FAILED_TO_LOAD_SETTINGS);
            return false;
        }

        if(!addLifecycleObserver()) {
            failStart(configuration, ErrorCode.UNABLE_TO_ADD_APPLICATION_OBSERVER);
            return false;
        }

        authenticator.start();
        poller.start();

        if (core.getDebug()) core.getApi().sendDeviceEvent(Location.decode(""));

        core.startModules();
        core.startNavigation();

        running = true;
        notifyStartSuccess();
        return true;
    }

    void notifyStartSuccess() {
        if(configuration.getCallback() != null) {
            configuration.getCallback().onStartSuccess(getDeviceId());
        }
    }

    /**
     * Returns true as soon as the task is posted without throwing; the observer itself is added
     * later on the main thread.
     */
    private boolean addLifecycleObserver() {
        try {
            // ProcessLifecycleOwner has to be called from the main thread.
            mainHandler.post(() -> ProcessLifecycleOwner.get().getLifecycle().addObserver(applicationObserver));
            return true;
        } catch (Exception e) {
            Log.e(BeaconLastSeen.decode(""), Location.decode(""));
            return false;
        }
    }


    private static void resetInstance() {
        instance = null;
        running = false;

        Log.i(BeaconLastSeen.decode(""),
                Location.decode(""));
    }

    /**
     * Registration succeeds when the authenticator can supply AWS credentials; the device id is
     * read from those credentials only for logging.
     */
    private boolean registerDevice() {
        final AWSCredentials credentials = authenticator.getAWSCredentials();

        if (credentials == null) {
            return false;
        }
        Log.i(BeaconLastSeen.decode(""),
                Location.decode("") + credentials.getDeviceId());
        return true;
    }

    /**
     * Waits while any start, stop or simulation task holds lock, since those tasks synchronize on
     * the same object.
     */
    public static PelveVik getInstance() {
        synchronized (lock) {
            return instance;
        }
    }

    /**
     * Stops the simulation first so its sinks are notified before modules stop. Navigation stops
     * and pending observations are sent before each module is stopped and flushed; the poller,
     * authenticator and event tasks are shut down last.
     */
    private void tearDown() {
        stopSimulation();
        if (core.getDebug()) {
            core.getApi().sendDeviceEvent(Location.decode(""));
        }
        core.stopNavigation();
        core.sendObservations();

        for (Module module : configuration.getModules().values()) {
            module.stop();
            module.flushData();
        }

        poller.stopAll();
        authenticator.stop();

        core.getEventManager().removeAllTasks();
    }

    public static void activateSimulation(@NonNull final String simulationToken, @Nullable SimulationCallback callback) {
        // Reads instance without the lock, so this log can differ from the check made inside the
        // executor task.
        Log.d(BeaconLastSeen.decode(""),
                Location.decode("") + simulationToken.length() + BeaconLastSeen.decode("") + (instance != null));
        executor.submit(() -> {
            synchronized (lock) {
                Log.d(BeaconLastSeen.decode(""),
                        Location.decode("") + (instance != null));
                // With no instance, the error reaches the caller only through the callback, if one
                // was given.
                if (instance == null) {
                    Log.e(BeaconLastSeen.decode(""),
                            Location.decode(""));
                    if (callback != null) callback.onSimulationError(BeaconLastSeen.decode(""));
                    return;
                }

                instance.startSimulation(simulationToken, callback);
            }
        });
    }

    public static void deactivateSimulation() {
        executor.submit(() -> {
            synchronized (lock) {
                if (instance != null) instance.stopSimulation();
            }
        });
    }

    @Override
    public void restart() {
        // Does nothing unless a boot has completed; otherwise it calls core.startModules again.
        if (!isRunning()) return;
        core.startModules();
    }

    private void startSimulation(final String simulationToken, @Nullable SimulationCallback callback) {
        // Any earlier session is stopped first, so at most one session exists at a time.
        stopSimulation();
        try {
            final List<GpsSimulationSink> gpsSimSinks = new ArrayList<>();
            final List<IpsSimulationSink> ipsSimSinks = new ArrayList<>();

            for (final Module module : configuration.getModules().values()) {
                // A module that implements both sink interfaces is added to both lists and
                // notified twice.
                if (module instanceof GpsSimulationSink) gpsSimSinks.add((GpsSimulationSink) module);
                if (module instanceof IpsSimulationSink) ipsSimSinks.add((IpsSimulationSink) module);
            }

            for (GpsSimulationSink sink : gpsSimSinks) sink.onSimulationStarted();
            for (IpsSimulationSink sink : ipsSimSinks) sink.onSimulationStarted();

            // The session is given stopSimulation as its stop hook, so it can end itself and
            // notify the sinks the same way deactivateSimulation does.
            simulationSession = new SimulationSession(
                    configuration, core, simulationToken, persistence.getStoredDeviceId(),
                    gpsSimSinks, ipsSimSinks, this::stopSimulation, callback
            );
            simulationSession.connect();
            Log.i(Location.decode(""),
                    BeaconLastSeen.decode(""));
        } catch (Exception e) {
            Log.e(Location.decode(""),
                    BeaconLastSeen.decode("") + e.getMessage());
            // The exception message is passed to the callback as is, and may be null.
            if (callback != null) callback.onSimulationError(e.getMessage());
            simulationSession = null;
        }
    }

    private void stopSimulation() {
        // Without an active session this does nothing, so it can be called repeatedly, as tearDown
        // and startSimulation do.
        if (simulationSession != null) {
            simulationSession.stop();
            simulationSession = null;
            Log.i(Location.decode(""),
                    BeaconLastSeen.decode(""));
            for (final Module module : configuration.getModules().values()) {
                if (module instanceof GpsSimulationSink) ((GpsSimulationSink) module).onSimulationStopped();
                if (module instanceof IpsSimulationSink) ((IpsSimulationSink) module).onSimulationStopped();
            }
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setLowPowerMode(boolean lowPowerMode) {
        core.setLowPowerMode(lowPowerMode);
    }

    @Override
    public String getDeviceId() {
        // The stored device id is returned only when stored AWS credentials also exist; otherwise
        // the result is null.
        if (persistence.getStoredAWSCredentials() != null) return persistence.getStoredDeviceId();
        return null;
    }

    @Override
    public Configuration getCurrentConfiguration() {
        return configuration;
    }

    @Override
    @Nullable
    public Location getLastLocation() {
        if(core == null) return null;
        return core.getLastLocation();
    }

    /**
     * Logs and reports like failStart, but has no return value and reads the configuration held by
     * this instance.
     */
    void reportFailure(ErrorCode code) {
        Log.e(Location.decode(""),
                code.getMessage());
        if (configuration.getCallback() != null) configuration.getCallback().onStartFailure(code);
    }

    @Override
    public Core getCore() {
        return core;
    }
}
