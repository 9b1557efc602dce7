/*
 * Stores and reads BluetoothObservation rows through a Room database. insert writes one object
 * through a prepared insertion adapter, getBatch turns every row its query returns into a new
 * object, deleteItems removes rows matching a caller-supplied id list, and count returns one
 * integer. Each SQL text comes from a decode call, not a literal. Writes run between
 * beginTransaction and endTransaction so an exception rolls them back, and every read closes its
 * cursor and releases its pooled query in a finally block.
 */
package net.pelvevik.android.core.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Surface;

public final class BluetoothObservationDao_Impl implements BluetoothObservationDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<BluetoothObservation> insertionAdapter;

    public BluetoothObservationDao_Impl(RoomDatabase database) {
        this.database = database;
        // Binds five parameters in a fixed order: 1 sequence number, 2 observed id (NULL when
        // absent), 3 observation timestamp, 4 process timestamp, 5 RSSI. The insert SQL returned
        // by createQuery must list its placeholders in this same order.
        this.insertionAdapter = new EntityInsertionAdapter<BluetoothObservation>(database) {
            @Override
            public String createQuery() {
                return Surface.decode("");
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, BluetoothObservation value) {
                stmt.bindLong(1, value.getSequenceNumber());
                if (value.getObservedId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getObservedId());
                }
                stmt.bindLong(3, value.getObservationTimestamp());
                stmt.bindLong(4, value.getProcessTimestamp());
                stmt.bindLong(5, value.getRssi());
            }
        };
    }

    @Override
    public void insert(BluetoothObservation bluetoothScan) {
        // Room's check that this blocking call is not made while a suspending transaction is open;
        // it runs before any transaction is started.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertionAdapter.insert(bluetoothScan);
            // Reached only when the insert did not throw; without it, endTransaction in the
            // finally block rolls the insert back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<BluetoothObservation> getBatch() {
        // the decoded value is not used
        BeaconBatteryLevel.decode("");
        final String _sql = EventTask.decode("");
        // Zero bind arguments; release() in the finally block returns the pooled query even if
        // reading throws.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Each lookup throws if the result lacks that column, so a schema mismatch fails
            // before any row is read.
            final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.decode(""));
            final int _cursorIndexOfObservedId = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
            final int _cursorIndexOfObservationTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.decode(""));
            final int _cursorIndexOfProcessTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, EventTask.decode(""));
            final int _cursorIndexOfRssi = CursorUtil.getColumnIndexOrThrow(_cursor, BeaconBatteryLevel.decode(""));
            final List<BluetoothObservation> _result = new ArrayList<BluetoothObservation>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final BluetoothObservation _item;
                final int _tmpSequenceNumber;
                _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
                final String _tmpObservedId;
                if (_cursor.isNull(_cursorIndexOfObservedId)) {
                    _tmpObservedId = null;
                } else {
                    _tmpObservedId = _cursor.getString(_cursorIndexOfObservedId);
                }
                final long _tmpObservationTimestamp;
                _tmpObservationTimestamp = _cursor.getLong(_cursorIndexOfObservationTimestamp);
                final long _tmpProcessTimestamp;
                _tmpProcessTimestamp = _cursor.getLong(_cursorIndexOfProcessTimestamp);
                final int _tmpRssi;
                _tmpRssi = _cursor.getInt(_cursorIndexOfRssi);
                // The constructor takes the sequence number last, unlike the order the columns are
                // read above.
                _item = new BluetoothObservation(_tmpObservedId,_tmpObservationTimestamp,_tmpProcessTimestamp,_tmpRssi,_tmpSequenceNumber);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteItems(List<Integer> idList) {
        database.assertNotSuspendingTransaction();
        // The SQL is a prefix, one comma-separated placeholder per list element, then a suffix;
        // three ids give "?,?,?". idList must not be null, since size() is called on it.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append(EventTask.decode(""));
        StringUtil.appendPlaceholders(_stringBuilder, idList.size());
        _stringBuilder.append(BeaconBatteryLevel.decode(""));
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
        // Bind indices start at 1; a null element binds SQL NULL instead of failing on unboxing.
        int _argIndex = 1;
        for (Integer _item : idList) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item.intValue());
            }
            _argIndex ++;
        }
        // Compiling and binding happen outside the transaction; only the execution is wrapped, and
        // it is rolled back if executeUpdateDelete throws.
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public int count() {
        // the decoded value is not used
        EventTask.decode("");
        final String _sql = BeaconBatteryLevel.decode("");
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _result;
            // With no row in the cursor the result is 0; otherwise it is column 0 of the first
            // row.
            if (_cursor.moveToFirst()) {
                final int _tmp;
                _tmp = _cursor.getInt(0);
                _result = _tmp;
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * No type converters are needed because every field is moved with plain int, long or string
     * cursor and statement calls.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
