/*
 * Declares bulk insert, lookup by app key, and deletion of every stored path segment.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;

import java.util.List;

import net.pelvevik.android.core.modules.PathSegment;

@Dao
public interface PathSegmentDao {
    void insertAll(List<PathSegment> pathSegments);

    List<PathSegment> getAll(String appKey);

    void deleteAll();
}
