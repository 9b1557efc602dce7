/*
 * Stores one straight path segment as a Room row: the end points (x1, y1) and (x2, y2) on a
 * surface, tied to an app key, a surface id and an optional floor. The id is filled in by Room on
 * insert, so a newly built segment carries id 0 until it is saved. All the other fields can be
 * changed afterwards through setters.
 */
package net.pelvevik.android.core.modules;

import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public final class PathSegment {

    /**
     * With autoGenerate, Room treats an id of 0 as unset on insert and gives the row a new id; the
     * constructor never sets it, so new segments start at 0.
     */
    @PrimaryKey(autoGenerate = true) private long id;
    @ColumnInfo(name = "appKey") private String appKey;
    @ColumnInfo(name = "surfaceId") private String surfaceId;
    /**
     * Boxed and nullable so a segment can be stored with no floor at all, which a plain int could
     * not express.
     */
    @ColumnInfo(name = "floor") private @Nullable
    Integer floor;
    /**
     * The first end point is (x1, y1) and the second is (x2, y2); nothing here orders them or
     * checks that they differ.
     */
    @ColumnInfo(name = "x1") private double x1;
    @ColumnInfo(name = "y1") private double y1;
    @ColumnInfo(name = "x2") private double x2;
    @ColumnInfo(name = "y2") private double y2;

    public PathSegment(String appKey, String surfaceId, @Nullable Integer floor, double x1,
                       double y1, double x2, double y2) {
        this.appKey = appKey;
        this.surfaceId = surfaceId;
        this.floor = floor;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public long getId() {
        return id;
    }

    public String getSurfaceId() {
        return surfaceId;
    }

    public void setX1(double x1) {
        this.x1 = x1;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setX2(double x2) {
        this.x2 = x2;
    }

    public void setY1(double y1) {
        this.y1 = y1;
    }

    public void setY2(double y2) {
        this.y2 = y2;
    }

    public void setSurfaceId(String surfaceId) {
        this.surfaceId = surfaceId;
    }

    public double getX1() {
        return x1;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Setting a non-zero id before an insert makes Room use that value instead of generating one.
     */
    public void setId(long id) {
        this.id = id;
    }

    public double getY1() {
        return y1;
    }

    public double getX2() {
        return x2;
    }

    public double getY2() {
        return y2;
    }

    @Nullable
    public Integer getFloor() {
        return floor;
    }

    public void setFloor(@Nullable Integer floor) {
        this.floor = floor;
    }
}
