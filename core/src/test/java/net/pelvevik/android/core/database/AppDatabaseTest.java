/*
 * Builds an in-memory Room database and checks that path segments and beacons are read back
 * filtered by app key, that their fields survive the round trip, and that deleteAll empties each
 * table. Main-thread queries are allowed because the test calls the DAOs synchronously, which Room
 * otherwise rejects.
 */
package net.pelvevik.android.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import java.util.Arrays;
import java.util.List;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconType;
import net.pelvevik.android.core.modules.PathSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    @Test
    public void pathSegmentsAndBeaconsAreKeptPerAppKeyUntilDeleted() {
        final AppDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
                .allowMainThreadQueries()
                .build();

        // Each table gets one row under "app" and one under "other", so reading back a single row
        // shows that getAll filters by key rather than returning everything.
        db.pathSegmentDao().insertAll(Arrays.asList(new PathSegment("app", "s1", 2, 0, 0, 3, 4),
                new PathSegment("other", "s2", null, 1, 1, 2, 2)));
        db.beaconDao().insertAll(Arrays.asList(new Beacon("b1", "s1", "enc", 3, "app", BeaconType.IBEACON),
                new Beacon("b2", "s2", null, 0, "other", null)));

        final List<PathSegment> segments = db.pathSegmentDao().getAll("app");
        assertEquals(1, segments.size());
        assertEquals("s1", segments.get(0).getSurfaceId());
        assertEquals(3.0, segments.get(0).getX2(), 0.0);
        // A positive id shows that one was assigned when the row was inserted.
        assertTrue(segments.get(0).getId() > 0);
        final List<Beacon> beacons = db.beaconDao().getAll("app");
        assertEquals(1, beacons.size());
        assertEquals("b1", beacons.get(0).getRfid());
        assertEquals(BeaconType.IBEACON, beacons.get(0).getBeaconType());
        // a beacon with empty nullable columns compares as equal to itself once loaded
        assertEquals(new Beacon("b2", "s2", null, 0, "other", null), db.beaconDao().getAll("other").get(0));

        db.pathSegmentDao().deleteAll();
        db.beaconDao().deleteAll();
        // Reading the "other" key after deleteAll shows the delete is not limited to one app key.
        assertTrue(db.pathSegmentDao().getAll("other").isEmpty());
        assertTrue(db.beaconDao().getAll("other").isEmpty());
        db.close();
    }
}
