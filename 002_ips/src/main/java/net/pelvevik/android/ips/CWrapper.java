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

    // Creates the native engine handle
    public native Object a();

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

    public Object getHandle() {
        return handle;
    }
}
