/*
 * Room-backed implementation of the appointment store over the BlueCloudCalendarAppointment table.
 * The constructor builds an insertion adapter that binds each object's fields to an INSERT OR
 * REPLACE statement, plus a shared DELETE statement. Each write runs in its own transaction. Each
 * read acquires a pooled query and releases it and the cursor in finally.
 */
package com.dalrivio.callcontrolforbroadworks.BluePosition;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class BlueCloudCalendarAppointmentDao_Impl implements BlueCloudCalendarAppointmentDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BlueCloudCalendarAppointment> __insertionAdapterOfBlueCloudCalendarAppointment;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public BlueCloudCalendarAppointmentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Positions 1 to 8 in bind follow this column list, so adding a column means changing both.
    // TAG is an instance field of the appointment, so it is written as a column too. A row that
    // clashes with an existing one on a unique key replaces it.
    this.__insertionAdapterOfBlueCloudCalendarAppointment = new EntityInsertionAdapter<BlueCloudCalendarAppointment>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `BlueCloudCalendarAppointment` (`TAG`,`ScaleUserId`,`StartTime`,`EndTime`,`Subject`,`BusyState`,`duration`,`timeofday`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BlueCloudCalendarAppointment value) {
        // Null strings are bound as SQL NULL rather than passed to bindString.
        if (value.TAG == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.TAG);
        }
        if (value.ScaleUserId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.ScaleUserId);
        }
        if (value.StartTime == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.StartTime);
        }
        if (value.EndTime == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.EndTime);
        }
        if (value.Subject == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.Subject);
        }
        // BusyState is a primitive int, so it is never null and is always stored as an integer.
        stmt.bindLong(6, value.BusyState);
        if (value.duration == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.duration);
        }
        if (value.timeofday == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.timeofday);
        }
      }
    };
    // Built once and reused; each use acquires it and releases it afterwards.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BlueCloudCalendarAppointment";
        return _query;
      }
    };
  }

  @Override
  public void insert(BlueCloudCalendarAppointment... appointments) {
    // All appointments in the call go in one transaction. If any insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBlueCloudCalendarAppointment.insert(appointments);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released only after it ends, inside
    // finally, so it goes back to the pool even on failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT count(*) FROM BlueCloudCalendarAppointment";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // An empty cursor yields 0.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<BlueCloudCalendarAppointment> getBlueCloudCalendarAppointments(String scaleUserId) {
    // SQLite column names ignore case, so scaleUserId matches the ScaleUserId column. A null
    // argument binds NULL, and NULL == NULL is not true in SQLite, so no rows come back and the
    // list is empty.
    final String _sql = "SELECT * FROM BlueCloudCalendarAppointment WHERE scaleUserId == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (scaleUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, scaleUserId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each lookup throws IllegalArgumentException if the table lacks that column.
      final int _cursorIndexOfTAG = CursorUtil.getColumnIndexOrThrow(_cursor, "TAG");
      final int _cursorIndexOfScaleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "ScaleUserId");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "StartTime");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "EndTime");
      final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "Subject");
      final int _cursorIndexOfBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "BusyState");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfTimeofday = CursorUtil.getColumnIndexOrThrow(_cursor, "timeofday");
      // The list is sized from the row count, and moveToNext from the start position visits each
      // row once.
      final List<BlueCloudCalendarAppointment> _result = new ArrayList<BlueCloudCalendarAppointment>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BlueCloudCalendarAppointment _item;
        // Uses the empty constructor and sets fields directly, so duration and timeofday come back
        // as stored and nothing is parsed or recomputed.
        _item = new BlueCloudCalendarAppointment();
        _item.TAG = _cursor.getString(_cursorIndexOfTAG);
        _item.ScaleUserId = _cursor.getString(_cursorIndexOfScaleUserId);
        _item.StartTime = _cursor.getString(_cursorIndexOfStartTime);
        _item.EndTime = _cursor.getString(_cursorIndexOfEndTime);
        _item.Subject = _cursor.getString(_cursorIndexOfSubject);
        _item.BusyState = _cursor.getInt(_cursorIndexOfBusyState);
        _item.duration = _cursor.getString(_cursorIndexOfDuration);
        _item.timeofday = _cursor.getString(_cursorIndexOfTimeofday);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
