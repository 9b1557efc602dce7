package net.pelvevik.android.ips;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

final class BeaconParser {

    private BeaconParser() {
        // static utility class
    }

    public static String parseBeacon(final byte[] data) {
        int inc = 0;
        boolean headerSuccess = false;

        try {
            while (!headerSuccess && (inc + 6) < data.length) {
                if (data[inc + 1] == -1 && data[inc + 2] == 76 && data[inc + 3] == 0 && data[inc + 4] == 2 && data[inc + 5] == 21) {
                    headerSuccess = true;
                    inc += 6;
                } else {
                    inc += (data[inc] & 0xFF) + 1;
                }
            }
            if (!headerSuccess) {
                return null;
            }

            int major = ((data[inc + 16] & 255) * 256) + (data[inc + 17] & 255);
            int minor = ((data[inc + 18] & 255) * 256) + (data[inc + 19] & 255);

            byte[] uuidBuffer = Arrays.copyOfRange(data, inc, inc + 16);

            ByteBuffer bb = ByteBuffer.wrap(uuidBuffer);
            UUID uuid = new UUID(bb.getLong(), bb.getLong());

            return uuid.toString() + StringDecoder.decode("")
                    + major + StringDecoder.decode("")
                    + minor;
        } catch (ArrayIndexOutOfBoundsException ex) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
    }


    /**
     * Parses the data advertised by the beacon and extracts the battery level out of it
     * <p/>
     * This function relies directly on the structure of the advertising data on the beacon.
     *
     * @param data The data advertised by the beacon
     * @return The battery level as an int between 1 and 100, or -1 if the level could not be read
     */
    public static int getBatteryLevel(final byte[] data) {

        int batteryLevel = -1;
        if (data.length == 31 || data.length == 62) {
            batteryLevel = data[30] & 0xff;
        }

        if (batteryLevel <= 0 || batteryLevel > 100) {
            batteryLevel = -1;
        }

        return batteryLevel;
    }
}
