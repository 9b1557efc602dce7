/*
 * Holds the outcome of SnapNetwork's snap as an immutable value: whether the point snapped, the
 * resulting coordinates, the distance moved, and the position along and length of the chosen
 * segment.
 */
package net.pelvevik.android.core.internal;

final class SnapResult {
    private final boolean snapped;
    private final double x;
    private final double y;
    private final double distanceM;
    private final double alongM;
    private final double segmentLengthM;

    SnapResult(boolean snapped, double x, double y, double distanceM, double alongM, double segmentLengthM) {
        this.snapped = snapped;
        this.x = x;
        this.y = y;
        this.distanceM = distanceM;
        this.alongM = alongM;
        this.segmentLengthM = segmentLengthM;
    }

    /**
     * Returns the input point unchanged with all distances at zero. A snapped point lying exactly
     * on a segment also has distance zero, so check isSnapped() instead.
     */
    static SnapResult unsnapped(double x, double y) {
        return new SnapResult(false, x, y, 0.0, 0.0, 0.0);
    }

    public boolean isSnapped() { return snapped; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getDistanceM() { return distanceM; }
    public double getAlongM() { return alongM; }
    public double getSegmentLengthM() { return segmentLengthM; }
}
