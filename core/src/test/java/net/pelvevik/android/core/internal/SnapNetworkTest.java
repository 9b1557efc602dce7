/*
 * Checks snapping onto two parallel horizontal segments on one surface. A point within the radius
 * moves onto the nearest segment; a point beyond the radius, on another surface, or with no radius
 * keeps its coordinates and is reported unsnapped.
 */
package net.pelvevik.android.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.pelvevik.android.core.modules.PathSegment;

import org.junit.Test;

public class SnapNetworkTest {

    // Two parallel corridors on surface "s1", 4 m apart
    private static final List<PathSegment> SEGMENTS = Arrays.asList(
            new PathSegment("app", "s1", 0, 0, 0, 10, 0),
            new PathSegment("app", "s1", 0, 0, 4, 10, 4));

    @Test
    public void aPointNearASegmentOnItsSurfaceIsSnappedOntoTheNearestOne() {
        final SnapNetwork network = new SnapNetwork(SEGMENTS, 2.0);

        // (5, 1) is 1 m from y=0 and 3 m from y=4, so it lands at (5, 0).
        final SnapResult result = network.snap(5, 1, "s1");
        assertTrue(result.isSnapped());
        assertEquals(5, result.getX(), 1e-9);
        assertEquals(0, result.getY(), 1e-9);

        // (7, 3) is 1 m from y=4 and 3 m from y=0, so the upper corridor wins.
        final SnapResult upper = network.snap(7, 3, "s1");
        assertTrue(upper.isSnapped());
        assertEquals(7, upper.getX(), 1e-9);
        assertEquals(4, upper.getY(), 1e-9);
    }

    @Test
    public void aPointBeyondTheRadiusOnAnotherSurfaceOrWithNoRadiusIsNotSnapped() {
        // With radius 1, (5, 2) is 2 m from both lines, so it comes back unchanged.
        final SnapResult beyond = new SnapNetwork(SEGMENTS, 1.0).snap(5, 2, "s1");
        assertFalse(beyond.isSnapped());
        assertEquals(5, beyond.getX(), 1e-9);
        assertEquals(2, beyond.getY(), 1e-9);

        assertFalse(new SnapNetwork(SEGMENTS, 2.0).snap(5, 1, "s2").isSnapped());
        assertFalse(new SnapNetwork(SEGMENTS, null).snap(5, 1, "s1").isSnapped());
    }
}
