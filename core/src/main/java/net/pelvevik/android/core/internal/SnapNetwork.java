package net.pelvevik.android.core.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvevik.android.core.modules.PathSegment;

final class SnapNetwork {
    private static final String TAG = "SnapNetwork";
    // when search radius m <= 0 we can short circuit work
    private final double searchRadiusM;

    // Segments are grouped by map surface so we only snap to the map the point is actually on.
    private final Map<String, SurfaceIndex> surfaces = new HashMap<>();
    private static final double MIN_CELL_SIZE_M = 0.5;

    SnapNetwork(List<PathSegment> segments, Double searchRadiusM) {
        this.searchRadiusM = searchRadiusM == null ? 0.0 : searchRadiusM;
        if (segments == null || segments.isEmpty() || this.searchRadiusM <= 0) {
            // this leaves the surface map empty meaning every point falls through to
            // SnapResult.unsnapped
            return;
        }

        Map<String, List<PathSegment>> bySurface = new HashMap<>();
        for (PathSegment segment : segments) {
            List<PathSegment> list = bySurface.get(segment.getSurfaceId());
            if (list == null) {
                list = new ArrayList<>();
                bySurface.put(segment.getSurfaceId(), list);
            }
            list.add(segment);
        }

        // Grid cell size is tied to the search radius because if you are searching up to
        // searchRadiusM away from a point to find the best match, any segment farther than
        // searchRadiusM can't possibly be the best match. Therefore, when you look up a point,
        // all you need to check is:
        //      - the cell the point is in.
        //      - the 3*3 block of cells directly around it.
        //      ( Any segment outside the block has to be at least one cell away from where the
        //      point is, and therefore farther than searchRadiusM)
        double cellSize = Math.max(this.searchRadiusM, MIN_CELL_SIZE_M);
        for (Map.Entry<String, List<PathSegment>> entry : bySurface.entrySet()) {
            surfaces.put(entry.getKey(),
                    new SurfaceIndex(entry.getKey(), entry.getValue(), cellSize));
        }
    }

    SnapResult snap(double x, double y, String surfaceId) {
        SurfaceIndex index = surfaceId == null ? null : surfaces.get(surfaceId);
        if (index == null) {
            return SnapResult.unsnapped(x, y);
        }
        return index.snap(x, y, searchRadiusM);
    }

    private static final class SurfaceIndex {
        private final String surfaceId;
        private final List<PathSegment> segments;
        private final double cellSize;

        // For each grid cell, the indices of the segments that pass through it. Packing
        // the (x,y) grid coordinate into one long is just a cheap way to use a single map key
        private final Map<Long, List<Integer>> cells = new HashMap<>();

        SurfaceIndex(String surfaceId, List<PathSegment> segments, double cellSize) {
            this.surfaceId = surfaceId;
            this.segments = segments;
            this.cellSize = cellSize;
            for (int i = 0; i < segments.size(); i++) {
                PathSegment segment = segments.get(i);
                // Use the bounding box to find the cells the segment passes through.
                int minX = cellIndex(Math.min(segment.getX1(), segment.getX2()));
                int maxX = cellIndex(Math.max(segment.getX1(), segment.getX2()));
                int minY = cellIndex(Math.min(segment.getY1(), segment.getY2()));
                int maxY = cellIndex(Math.max(segment.getY1(), segment.getY2()));
                for (int cx = minX; cx <= maxX; cx++) {
                    for (int cy = minY; cy <= maxY; cy++) {
                        long key = cellKey(cx, cy);
                        List<Integer> bucket = cells.get(key);
                        if (bucket == null) {
                            bucket = new ArrayList<>();
                            cells.put(key, bucket);
                        }
                        bucket.add(i);
                    }
                }
            }
        }

        SnapResult snap(double x, double y, double searchRadiusM) {
            int cx = cellIndex(x);
            int cy = cellIndex(y);

            // Tracks the closest segment found so far and the snapped point on it
            int bestIndex = -1;
            double bestDistance = Double.MAX_VALUE;
            double bestX = x, bestY = y;
            double bestAlongM = 0.0;
            double bestSegmentLengthM = 0.0;
            int candidates = 0;

            // Only look at segments in the 3x3 block of cells around the point.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    List<Integer> bucket = cells.get(cellKey(cx + dx, cy + dy));
                    if (bucket == null) {
                        continue;
                    }
                    candidates += bucket.size();
                    for (int index : bucket) {
                        PathSegment s = segments.get(index);
                        SegmentProjection projection = projectOnto(x, y, s);
                        if (projection.distance < bestDistance) {
                            bestDistance = projection.distance;
                            bestIndex = index;
                            bestX = projection.x;
                            bestY = projection.y;
                            bestAlongM = projection.alongM;
                            bestSegmentLengthM = projection.segmentLengthM;
                        }
                    }
                }
            }
            // The closest segment may still be farther than the searchRadiusM m allowed.
            // If so, give up and return unsnapped
            if (bestIndex == -1 || bestDistance > searchRadiusM) {
                return SnapResult.unsnapped(x, y);
            }

            return new SnapResult(true, bestX, bestY, bestDistance,
                    bestAlongM, bestSegmentLengthM);
        }


        // Distance from (x,y) to the closest point on any segment, full brute force.
        private double distanceToSegments(double x, double y) {
            double best = Double.MAX_VALUE;
            for (PathSegment s : segments) {
                SegmentProjection projection = projectOnto(x, y, s);
                if (projection.distance < best) {
                    best = projection.distance;
                }
            }
            return best;
        }

        // Returns the closest point on a segment to (x,y), how far along the segment that point is,
        // the distance between the point and the segment, and the segment length.
        private SegmentProjection projectOnto(double x, double y, PathSegment s) {
            double x1 = s.getX1(), y1 = s.getY1(), x2 = s.getX2(), y2 = s.getY2();
            double dx = x2 - x1, dy = y2 - y1;
            double lengthSq = dx * dx + dy * dy;
            double t;
            if (lengthSq <= 0) {
                t = 0.0;
            } else {
                t = ((x - x1) * dx + (y - y1) * dy) / lengthSq;
            }
            t = Math.max(0.0, Math.min(1.0, t));
            double px = x1 + t * dx;
            double py = y1 + t * dy;
            return new SegmentProjection(px, py, Math.hypot(x - px, y - py),
                    t * Math.sqrt(lengthSq), Math.sqrt(lengthSq));
        }

        // Grid cell to which v belongs
        private int cellIndex(double v) {
            return (int) Math.floor(v / cellSize);
        }

        // Packs two cell indices into a single long, to use as a map key.
        // Method guarantees every possible cell a unique key.
        // Lets me use a HashMap as the grid, keyed by cell coordinates
        private long cellKey(int cx, int cy) {
            // x goes into the upper bits and y stays in the lower bits.
            return (((long) cx) << 32) ^ (cy & 0xffffffffL);
        }

        private static final class SegmentProjection {
            private final double x;
            private final double y;
            private final double distance;
            private final double alongM;
            private final double segmentLengthM;

            SegmentProjection(double x, double y, double distance, double alongM,
                              double segmentLengthM) {
                this.x = x;
                this.y = y;
                this.distance = distance;
                this.alongM = alongM;
                this.segmentLengthM = segmentLengthM;
            }
        }
    }
}
