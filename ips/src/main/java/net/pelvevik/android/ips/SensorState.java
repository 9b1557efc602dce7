/*
 * Mutable holder for yaw, pitch, roll, heading, a moving flag and a timestamp, each with a plain
 * getter and setter. It enforces no units, ranges or validation and has no synchronization.
 */
package net.pelvevik.android.ips;

final class SensorState {

    /**
     * moving starts false; the timestamp and all angles start at 0 until set.
     */
    private boolean moving = false;
    private long timestamp;

    private double yaw;
    private double pitch;
    private double roll;
    private double heading;

    public double getYaw() {
        return yaw;
    }

    public void setYaw(final double yaw) {
        this.yaw = yaw;
    }

    public double getPitch() {
        return pitch;
    }

    public void setPitch(final double pitch) {
        this.pitch = pitch;
    }

    public double getRoll() {
        return roll;
    }

    public void setRoll(final double roll) {
        this.roll = roll;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(final double heading) {
        this.heading = heading;
    }

    public boolean isMoving() {
        return moving;
    }

    public void setMoving(final boolean moving) {
        this.moving = moving;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }
}
