package net.pelvevik.android.ips;

final class CWrapper {
    private final Object handle;

    public CWrapper() throws InitException {
        System.loadLibrary(Constants.decode(""));
        handle = a();
        if (handle == null) {
            throw new InitException();
        }
    }

    /**
     * Creates the native engine with its starting tx power and the minimum numbers of beacons and
     * observations that a position needs.
     */
    public CWrapper(double startingTx, int minBeaconCount, int minObsCount) throws PositionerException {
        System.loadLibrary(Constants.decode(""));
        handle = a(startingTx, minBeaconCount, minObsCount);
        if (handle == null) {
            throw new PositionerException();
        }
    }

    // Creates the native engine handle
    public native Object a();

    // Creates the native engine handle with the given parameters
    public native Object a(double startingTx, int minBeaconCount, int minObsCount);

    // Resets the native engine
    public native int g(Object handle);

    // Updates the native engine to the given time
    public native int d(Object handle, long timestamp);

    // Feeds a Bluetooth observation to the native engine
    public native int b(Object handle, String encryptedId, int powerLevel, long timestamp, double rssi);

    // Feeds a step with its heading to the native engine
    public native int c(Object handle, long timestamp, double angle);

    // Current x coordinate
    public native double e(Object handle);

    // Current y coordinate
    public native double f(Object handle);

    // Surface id of the current position
    public native String h(Object handle);

    // Quality score of the current position
    public native int i(Object handle);

    // Filtered RSSI of the strongest beacon
    public native double j(Object handle);

    // x coordinate of the strongest beacon
    public native double k(Object handle);

    // y coordinate of the strongest beacon
    public native double l(Object handle);

    // Surface id of the strongest beacon
    public native String m(Object handle);

    // Number of surfaces observed
    public native int n(Object handle);

    public Object getHandle() {
        return handle;
    }

    public Object getJavaPositioner() {
        return handle;
    }
}
