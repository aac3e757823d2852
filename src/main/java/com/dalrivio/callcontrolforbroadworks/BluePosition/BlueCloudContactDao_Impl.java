/*
 * Room-backed implementation of the contact store over the BlueCloudContact table, storing the
 * four presence flags as 1 or 0. Writes run inside a transaction that rolls back if anything
 * throws. Reads acquire a pooled query and release it with the cursor in finally. Lookup by
 * ScaleUserId returns at most one contact.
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

@SuppressWarnings("unchecked")
public final class BlueCloudContactDao_Impl implements BlueCloudContactDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BlueCloudContact> __insertionAdapterOfBlueCloudContact;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public BlueCloudContactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds ScaleUserId, Id and the four flags in the order of the column list. A row clashing on
    // a unique key is replaced.
    this.__insertionAdapterOfBlueCloudContact = new EntityInsertionAdapter<BlueCloudContact>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `BlueCloudContact` (`ScaleUserId`,`Id`,`CalendarPresence`,`CallPresence`,`ExtendedPresence`,`JobPrivatePresence`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BlueCloudContact value) {
        if (value.ScaleUserId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.ScaleUserId);
        }
        if (value.Id == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.Id);
        }
        // Booleans become 1 for true and 0 for false, the values that the reader and the cursor
        // constructor turn back into flags.
        final int _tmp;
        _tmp = value.CalendarPresence ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.CallPresence ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.ExtendedPresence ? 1 : 0;
        stmt.bindLong(5, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.JobPrivatePresence ? 1 : 0;
        stmt.bindLong(6, _tmp_3);
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BlueCloudContact";
        return _query;
      }
    };
  }

  @Override
  public void insert(BlueCloudContact... contacts) {
    // The whole batch is one transaction. An exception skips setTransactionSuccessful, so
    // endTransaction discards every row of the call.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBlueCloudContact.insert(contacts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is released after the transaction ends, inside finally, so it returns
    // to the pool on failure too.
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
    final String _sql = "SELECT count(*) FROM BlueCloudContact";
    // The pooled query object must be released; the finally block does this after closing the
    // cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // With no result row, the count is 0.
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
  public BlueCloudContact getBlueCloudContact(String scaleUserId) {
    // SQLite matches column names without regard to case. A null argument binds NULL, which equals
    // nothing, so the method returns null.
    final String _sql = "SELECT * FROM BlueCloudContact WHERE scaleUserId == ?";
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
      // Each lookup throws IllegalArgumentException when the column is absent from the result.
      final int _cursorIndexOfScaleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "ScaleUserId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfCalendarPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "CalendarPresence");
      final int _cursorIndexOfCallPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "CallPresence");
      final int _cursorIndexOfExtendedPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "ExtendedPresence");
      final int _cursorIndexOfJobPrivatePresence = CursorUtil.getColumnIndexOrThrow(_cursor, "JobPrivatePresence");
      final BlueCloudContact _result;
      // Only the first matching row is read and any further rows are ignored; with no row, the
      // method returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpScaleUserId;
        _tmpScaleUserId = _cursor.getString(_cursorIndexOfScaleUserId);
        // Starts from the ScaleUserId constructor, then sets Id and the flags, where any nonzero
        // integer means true.
        _result = new BlueCloudContact(_tmpScaleUserId);
        _result.Id = _cursor.getString(_cursorIndexOfId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCalendarPresence);
        _result.CalendarPresence = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfCallPresence);
        _result.CallPresence = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfExtendedPresence);
        _result.ExtendedPresence = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfJobPrivatePresence);
        _result.JobPrivatePresence = _tmp_3 != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
