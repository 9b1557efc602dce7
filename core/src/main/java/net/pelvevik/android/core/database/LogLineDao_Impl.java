/*
 * Implements LogLineDao against a Room database, with each SQL text taken from a decode call.
 * insert goes through an insertion adapter inside a transaction, getBatch maps each returned row
 * to a new LogLine, deleteItems builds a statement with one placeholder per id and runs it inside
 * a transaction, and count reads a single integer. Reads close their cursor and release their
 * pooled query in finally blocks.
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

import net.pelvevik.android.core.SqlStrings;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.LogLine;

public final class LogLineDao_Impl implements LogLineDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<LogLine> insertionAdapter;

    public LogLineDao_Impl(RoomDatabase database) {
        this.database = database;
        // Binds three parameters in order: 1 sequence number, 2 log text (NULL when absent), 3
        // timestamp; the decoded insert SQL must match this order.
        this.insertionAdapter = new EntityInsertionAdapter<LogLine>(database) {
            @Override
            public String createQuery() {
                return SqlStrings.decode("");
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LogLine value) {
                stmt.bindLong(1, value.getSequenceNumber());
                if (value.getLog() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getLog());
                }
                stmt.bindLong(3, value.getTimestamp());
            }
        };
    }

    @Override
    public void insert(LogLine logLine) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertionAdapter.insert(logLine);
            // Skipped when the insert throws, so endTransaction then rolls the write back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<LogLine> getBatch() {
        // the decoded value is not used
        SqlStrings.decode("");
        final String _sql = Beacon.decode("");
        // No bind arguments; the pooled query is released in the finally block even on failure.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Throws if a column is missing from the result, so a schema mismatch surfaces before
            // any row is mapped.
            final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, SqlStrings.decode(""));
            final int _cursorIndexOfLog = CursorUtil.getColumnIndexOrThrow(_cursor, Beacon.decode(""));
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, SqlStrings.decode(""));
            final List<LogLine> _result = new ArrayList<LogLine>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final LogLine _item;
                final int _tmpSequenceNumber;
                _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
                final String _tmpLog;
                if (_cursor.isNull(_cursorIndexOfLog)) {
                    _tmpLog = null;
                } else {
                    _tmpLog = _cursor.getString(_cursorIndexOfLog);
                }
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                // The sequence number is passed last to the constructor, though it is read first.
                _item = new LogLine(_tmpLog,_tmpTimestamp,_tmpSequenceNumber);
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
        // Builds the SQL as prefix, one comma-separated placeholder per id, then suffix; two ids
        // give "?,?". A null idList throws on size().
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append(Beacon.decode(""));
        StringUtil.appendPlaceholders(_stringBuilder, idList.size());
        _stringBuilder.append(SqlStrings.decode(""));
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
        // Indices start at 1; null elements bind SQL NULL.
        int _argIndex = 1;
        for (Integer _item : idList) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item.intValue());
            }
            _argIndex ++;
        }
        // Only the execution runs inside the transaction; an exception skips
        // setTransactionSuccessful and the delete is rolled back.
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
        Beacon.decode("");
        final String _sql = SqlStrings.decode("");
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _result;
            // An empty cursor yields 0; otherwise column 0 of the first row is returned.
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
     * No type converters are needed: the three fields use only int, long and string bindings.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
