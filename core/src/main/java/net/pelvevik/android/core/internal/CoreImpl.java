package net.pelvevik.android.core.internal;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.Callback;
import net.pelvevik.android.core.Configuration;
import net.pelvevik.android.core.Location;
import net.pelvevik.android.core.LocationTrackingMode;
import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;

import org.json.JSONObject;

final class CoreImpl extends Core {
    private final LocationTrackingMode trackingMode;
    private final Map<String, Module> modules;
    private final Callback callback;

    private final KinesisSender kinesisSender;
    private final EventManager eventManager;
    private final TimeHandler timeHandler;

    private boolean modulesStarted = false;
    private final Context context;
    private boolean active;
    private boolean debugEnabled;
    private boolean foreground = true;
    private final Persistence persistence;

    private final API api;
    private Map<String, Surface> surfaces = new HashMap<>();
    private SnapNetwork snapNetwork;
    private List<GeoZone> geoZones = new ArrayList<>();

    private boolean navigationRunning = false;

    private Position lastGpsPosition = null;
    private Position lastIpsPosition = null;
    private Location lastLocation = null;

    private final AppDatabaseWrapper database;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Poller poller;
    private final Map<String, Long> aliasTimestamps = new HashMap<>();

    /**
     * The constructor for the Core.
     *
     * @param context        The application context
     * @param config         The object that encapsulates configuration details from the app
     * @param kinesisSender  An object to use for sending to the cloud
     * @param api            An object responsible for the communication with the cloud
     * @param database       The database.
     * @param persistence    An object to use for storing SDK data in non volatile memory.
     * @param poller         A poller to handle modules and sending to the cloud
     * @param timeHandler    A time handler to keep a consistent timeline
     */
    CoreImpl(final Context context,
             final API api,
             final Configuration config,
             final AppDatabaseWrapper database,
             final KinesisSender kinesisSender,
             final Persistence persistence,
             final TimeHandler timeHandler,
             final Poller poller) {
        this.api = api;
        this.trackingMode = config.getTrackingMode();
        this.callback = config.getCallback();
        this.modules = config.getModules();
        this.eventManager = new EventManager();
        this.database = database;
        this.kinesisSender = kinesisSender;
        this.persistence = persistence;
        this.snapNetwork = new SnapNetwork(new ArrayList<>(), null);

        this.context = context;
        this.timeHandler = timeHandler;
        this.poller = poller;
    }

    /**
     * Sets whether the app is in the foreground.
     */
    public void setForeground(final boolean foreground) {
        this.foreground = foreground;
    }

    /**
     * Returns whether the app is in the foreground.
     */
    public boolean isForeground() {
        return foreground;
    }

    /**
     * Returns the time handler for updating and retrieving time.
     */
    @Override
    public TimeHandler getTimeHandler() {
        return timeHandler;
    }

    /**
     * Starts the modules, and their navigation if it is running, or sends them a heartbeat if
     * they are already started and navigating.
     */
    public void startModules() {
        if (!modulesStarted) {
            for (final Module module : modules.values()) {
                module.start(context, this);
                if (navigationRunning) {
                    module.startNavigation();
                }
            }
            modulesStarted = true;
        } else if (navigationRunning) {
            for (final Module module : modules.values()) {
                module.heartbeat();
            }
        }
        refreshSdkStatus();
    }

    /**
     * Sends a heartbeat to all modules.
     */
    public void heartbeat() {
        for (final Module module : modules.values()) {
            module.heartbeat();
        }
    }

    public void stopModules() {
        if (modulesStarted) {
            for (final Module module : modules.values()) {
                module.stop();
            }
            modulesStarted = false;
        }
    }


    void applyNavigationState(boolean navigationStopped) {
        if (navigationStopped) {
            stopNavigation();
        } else {
            startNavigation();
        }
    }

    /**
     * In low power mode the modules' navigation is stopped; out of it, it runs again.
     */
    void setLowPowerMode(boolean lowPowerMode) {
        applyNavigationState(lowPowerMode);
    }

    /**
     * Used to start modules for navigation
     */
    public void startNavigation() {
        for (final Module module : modules.values()) {
            module.startNavigation();
        }
        navigationRunning = true;
    }

    /**
     * Used to stop modules for navigation
     */
    public void stopNavigation() {
        for (final Module module : modules.values()) {
            module.stopNavigation();
        }
        navigationRunning = false;
    }

    public boolean isNavigationRunning() {
        return navigationRunning;
    }

    /**
     * Sends recorded positions to the cloud.
     */
    @Override
    public void sendPositions() {
        kinesisSender.sendPositions();
    }

    /**
     * Sends recorded positions to the cloud along with the recorded Bluetooth observations
     */
    public void sendObservations() {
        kinesisSender.sendPositions();
        kinesisSender.sendObservations();
    }

    /**
     * Adds bluetooth observations to be sent later.
     */
    @Override
    public void addKinesisSenderData(BluetoothObservation bluetoothObservation) {
        kinesisSender.add(bluetoothObservation);
    }

    /**
     * Adds step data to be sent later via the kinesis sender
     */
    @Override
    public void addKinesisSenderData(Step step) {
        kinesisSender.add(step);
    }

    /**
     * Whether the app is active.
     *
     * @return true if active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Whether the app should be in debug mode.
     * <p>
     * The device id must be in the debug list, and global debug should be true.
     *
     * @return True if in debug mode
     */
    public boolean getDebug() {
        return debugEnabled;
    }

    /**
     * Get the tracking mode
     *
     * @return the location tracking mode
     */
    public LocationTrackingMode getLocationTrackingMode() {
        return trackingMode;
    }

    /**
     * Send alias information to the cloud
     *
     * @param key   String - alias key
     * @param value String - alias value
     */
    public void setAlias(final String key, final String value) {
        final String fullKey = key + BeaconLastSeen.version1("") + value;
        Log.i(EventManager.version1(""), BeaconLastSeen.version1("") + fullKey);

        final Long previousTimestamp = aliasTimestamps.put(fullKey, System.currentTimeMillis());
        boolean success = false;

        // Only sent if the key was not set within the last 15 minutes
        if (previousTimestamp == null
                || (System.currentTimeMillis() - previousTimestamp) > 900000L) {
            Log.i(EventManager.version1(""), BeaconLastSeen.version1("") + fullKey);
            success = getApi().sendAlias(key, value);
        }

        if (!success) {
            Log.i(EventManager.version1(""), BeaconLastSeen.version1("") + fullKey);
            persistence.persistAlias(key, value);
        }

        persistence.addStoredAliasKey(key);

        refreshSdkStatus();
    }

    /**
     * Sends the SDK status to the cloud if it differs from the stored one, and stores it once sent
     */
    void refreshSdkStatus() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String deviceId = persistence.getStoredDeviceId();
                final SDKStatus oldStatus = getDatabase().sdkStatusDao().get(deviceId);
                final SDKStatus newStatus = new SDKStatus(context,
                        trackingMode,
                        modules.keySet(),
                        deviceId,
                        persistence);

                if (!newStatus.equals(oldStatus)) {
                    if (getApi().sendStatus(newStatus)) {
                        Log.i(EventManager.version1(""), BeaconLastSeen.version1(""));
                        getDatabase().sdkStatusDao().insert(newStatus);
                    } else {
                        Log.i(EventManager.version1(""), BeaconLastSeen.version1(""));
                    }
                }
            }
        });

    }

    @Override
    public void processPosition(final Position p) {
        if (p != null) {
            Log.i(EventManager.version1(""), BeaconLastSeen.version1("") + p);
            boolean utilisable = isUtilisable(lastGpsPosition, lastIpsPosition, p);
            p.setUtilise(utilisable);

            if (p.getType().equals(EventManager.version1(""))) {
                lastIpsPosition = p;
                if (persistence.ipsGenerated()) {
                    refreshSdkStatus();
                }
            } else if (p.getType().equals(BeaconLastSeen.version1(""))) {
                lastGpsPosition = p;
                if (persistence.gpsGenerated()) {
                    refreshSdkStatus();
                }
                if (!persistence.getGpsInZoneGenerated()) {
                    for (GeoZone zone : geoZones) {
                        double distance = distanceMetres(p.getLat(), p.getLng(), zone.getLat(), zone.getLng());
                        if (distance < zone.getRadius2() && persistence.gpsInZoneGenerated()) {
                            refreshSdkStatus();
                        }
                    }
                }
            }

            if (shouldSend(p)) {
                kinesisSender.add(p);
            } else {
                Log.i(EventManager.version1(""), BeaconLastSeen.version1(""));
            }

            if (utilisable && callback != null) {
                final Location location = p.getLocation();
                Surface surfaceObj = surfaces == null ? null : surfaces.get(location.getSurfaceId());
                final SnapResult snapResult = snapNetwork.snap(
                        location.getXMetres(), location.getYMetres(), location.getSurfaceId());
                if (snapResult.isSnapped()) {
                    location.setXMetres(snapResult.getX());
                    location.setYMetres(snapResult.getY());

                    if (surfaceObj != null && surfaceObj.isGeoConversion()) {
                        final double lat = surfaceObj.getOriginLat()
                                + location.getYMetres()
                                / surfaceObj.getYCorrectionScale()
                                / surfaceObj.getLatScale();

                        final double lng = surfaceObj.getOriginLng()
                                + location.getXMetres()
                                / surfaceObj.getXCorrectionScale()
                                / surfaceObj.getLngScale();

                        location.setLatitude(lat);
                        location.setLongitude(lng);
                    }
                }

                if (surfaceObj != null
                        && surfaceObj.getXScalingFactor() != null
                        && surfaceObj.getYScalingFactor() != null
                        && surfaceObj.getXScalingFactor() != 0d
                        && surfaceObj.getYScalingFactor() != 0d) {
                    location.setXPixels(location.getXMetres() / surfaceObj.getXScalingFactor());
                    location.setYPixels(location.getYMetres() / surfaceObj.getYScalingFactor());
                    Log.i(EventManager.version1(""), BeaconLastSeen.version1("") + location);
                }

                lastLocation = location;
                callback.onUpdateLocation(lastLocation);
            }
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Whether the position should be used for location updates
     */
    private boolean isUtilisable(Position lastGpsPosition, Position lastIpsPosition, Position currentPosition) {
        if (currentPosition.getType().equals(EventManager.version1(""))
                && (lastIpsPosition == null
                || timeHandler.getCurrentTime() - lastIpsPosition.getTimestamp() > 10000L
                || currentPosition.getPosition_quality() >= lastIpsPosition.getPosition_quality())) {
            return true;
        }
        if (currentPosition.getType().equals(BeaconLastSeen.version1(""))) {
            return !(lastGpsPosition != null
                    && (timeHandler.getCurrentTime() - lastGpsPosition.getTimestamp()) <= 30000L
                    && currentPosition.getPosition_quality() < lastGpsPosition.getPosition_quality());
        }

        return false;
    }

    private boolean shouldSend(Position position) {
        return position.getType().equals(EventManager.version1("")) || position.getSend();
    }

    /**
     * Transfer the given config to the internal modules
     *
     * @param config the SDKConfig object to take settings, zones and surface objects from
     */
    public void transferConfig(final SDKConfiguration config) {
        final Settings settings = config.getSettings();

        active = settings.getActive();
        for (Module module : modules.values()) {
            module.transferConfig(config, foreground);
        }

        debugEnabled = settings.getDebugEnabled() != null
                && settings.getDebugEnabled()
                && settings.getDebugDeviceIdList() != null
                && settings.getDebugDeviceIdList().contains(persistence.getStoredDeviceId());
        getApi().setTestMode(debugEnabled);

        surfaces = new HashMap<>();
        for (final Surface surface : config.getSurfaces()) {
            surfaces.put(surface.getSurfaceId(), surface);
        }

        geoZones = config.getZones();
        snapNetwork = new SnapNetwork(config.getPathSegments(), config.getMaxSnapDistance());

        if (settings.getPollingFrequency() != null) {
            poller.setPollIntervalMins(settings.getPollingFrequency());
        }
    }

    /**
     * @return the surfaces received from the cloud
     */
    public List<Surface> getSurfaces() {
        return new ArrayList<>(surfaces.values());
    }

    /**
     * Send the beacon battery levels to the cloud
     *
     * @param beaconBatteryLevels List of BeaconBatteryLevels - Beacon battery objects to send to cloud
     */
    @Override
    public void sendBeaconBatteryLevels(final List<BeaconBatteryLevel> beaconBatteryLevels) {
        if (beaconBatteryLevels != null && !beaconBatteryLevels.isEmpty()) {
            Log.i(BeaconLastSeen.version1(""), EventManager.version1(""));
            api.sendBeaconBatteryLevels(beaconBatteryLevels);
        }
    }

    /**
     * Send the beacon last seen info to the cloud
     *
     * @param beaconLastSeens List of BeaconLastSeen - Beacon last seen objects to send to cloud
     */
    @Override
    public void sendBeaconLastSeen(final List<BeaconLastSeen> beaconLastSeens) {
        if (beaconLastSeens != null && !beaconLastSeens.isEmpty()) {
            Log.i(BeaconLastSeen.version1(""), EventManager.version1(""));
            api.sendLastSeen(beaconLastSeens);
        }
    }

    public void sendMonitoringInfo() {
        for (Module module : modules.values()) {
            final MonitoringInfo monitoringInfo = module.getMonitoringInfo();
            if (monitoringInfo != null &&
                    monitoringInfo.getBeaconBatteryLevels() != null &&
                    !monitoringInfo.getBeaconBatteryLevels().isEmpty()) {

                sendBeaconBatteryLevels(monitoringInfo.getBeaconBatteryLevels());
            }

            if (monitoringInfo != null &&
                    monitoringInfo.getBeaconsLastSeen() != null &&
                    !monitoringInfo.getBeaconsLastSeen().isEmpty()) {

                sendBeaconLastSeen(monitoringInfo.getBeaconsLastSeen());
            }
        }
    }

    @Override
    public long getBTLastSeen() {
        final Module btModule = modules.get(EventManager.version1(""));
        if (btModule != null && btModule.getMonitoringInfo() != null) {
            return btModule.getMonitoringInfo().getLatestBt();
        }

        return 0L;
    }

    /**
     * Stores the given configuration in the database and persistence.
     */
    public void save(final SDKConfiguration sdkConfiguration) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                getDatabase().beaconDao().deleteAll();
                getDatabase().settingsDao().deleteAll();
                getDatabase().zoneDao().deleteAll();
                getDatabase().surfaceDao().deleteAll();
                getDatabase().pathSegmentDao().deleteAll();

                getDatabase().settingsDao().insert(sdkConfiguration.getSettings());
                getDatabase().zoneDao().insertAll(sdkConfiguration.getZones());
                getDatabase().surfaceDao().insertAll(sdkConfiguration.getSurfaces());
                getDatabase().beaconDao().insertAll(sdkConfiguration.getBeacons());
                if (sdkConfiguration.getPathSegments() != null) {
                    getDatabase().pathSegmentDao().insertAll(sdkConfiguration.getPathSegments());
                }
            }
        });
        persistence.persistMaxSnapDistance(sdkConfiguration.getMaxSnapDistance());
        persistence.persistSettingsTimestamp(timeHandler.getCurrentTime());
    }


    /**
     * Get the event manager.
     *
     * @return the event manager
     */
    @Override
    public EventManager getEventManager() {
        return eventManager;
    }

    /**
     * Whether the module is included in the App's configuration
     *
     * @param key - the key of the module
     * @return true if the module exists in the configuration, false if not
     */
    public boolean hasModule(String key) {
        return modules.containsKey(key);
    }

    /**
     * Returns the distance between two points
     *
     * @param lat1  The lat in degrees of the first point
     * @param lng1  The lng in degrees of the first point
     * @param lat2  The lat in degrees of the second point
     * @param lng2  The lng in degrees of the second point
     * @return The distance, in metres
     */
    private double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6371.0088;
        double dLat = toRadians(lat2 - lat1);
        double dLng = toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = sindLat * sindLat
                + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * sindLng * sindLng;
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double dist = earthRadius * c;
        return dist * 1000;
    }

    private double toRadians(double deg) {
        return deg * Math.PI / 180;
    }

    public boolean inGeoZone() {
        if (geoZones == null || geoZones.isEmpty()) {
            return false;
        }

        Module gpsModule;
        if ((gpsModule = modules.get(BeaconLastSeen.version1(""))) == null) {
            return  false;
        }

        MonitoringInfo monitoringInfo;
        if ((monitoringInfo = gpsModule.getMonitoringInfo()) == null) {
            return false;
        }

        for (GeoZone geoZone : geoZones) {
            double distance = distanceMetres(monitoringInfo.getLatestLat(), monitoringInfo.getLatestLng(), geoZone.getLat(), geoZone.getLng());
            if (distance < geoZone.getRadius2()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Send the stored device aliases to the cloud
     * <p>
     * Attempts to send every stored alias and clears the storage if all of them were sent.
     */
    public void sendStoredAliases() {
        final String storedAliases = persistence.getStoredAliases();

        if (storedAliases != null) {
            boolean success = true;


            for (String aliasPair : storedAliases.split(EventManager.version1(""))) {
                final String[] aliasObj = aliasPair.split(BeaconLastSeen.version1(""));
                final boolean sent = getApi().sendAlias(aliasObj[0], aliasObj[1]);
                success = success && sent;
            }

            if (success) {
                persistence.clearAliases();
            }
        }
    }

    API getApi() {
        return api;
    }

    AppDatabaseWrapper getDatabase() {
        return database;
    }

    JSONObject getSdkStatusJson() {
        try {
            final SDKStatus sdkStatus = new SDKStatus(context,
                    trackingMode,
                    modules.keySet(),
                    persistence.getStoredDeviceId(),
                    persistence);

            return sdkStatus.toJson();
        } catch (Exception e) {
            Log.e(BeaconLastSeen.version1(""), EventManager.version1(""), e);
            return new JSONObject();
        }
    }
}
