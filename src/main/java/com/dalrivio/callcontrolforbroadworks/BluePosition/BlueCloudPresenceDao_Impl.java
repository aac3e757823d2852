/*
 * Implements BlueCloudPresenceDao on a Room database. Inserts go through an insertion adapter that
 * binds each BlueCloudPresence to one INSERT OR REPLACE, clear() runs a shared DELETE statement,
 * and the lookup runs a one-argument SELECT and maps the first row back into an object. Both
 * writes run inside a transaction on the same database, and every method gives back its statement
 * or cursor in a finally block.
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
public final class BlueCloudPresenceDao_Impl implements BlueCloudPresenceDao {
  /**
   * The database every statement runs against; the adapter and the shared statement are built on
   * it in the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused by every insert() call.
   */
  private final EntityInsertionAdapter<BlueCloudPresence> __insertionAdapterOfBlueCloudPresence;

  /**
   * Reused by every clear(); acquire() and release() hand out the compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public BlueCloudPresenceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBlueCloudPresence = new EntityInsertionAdapter<BlueCloudPresence>(__db) {
      @Override
      public String createQuery() {
        // A row with the same ScaleUserId replaces the old one instead of failing.
        return "INSERT OR REPLACE INTO `BlueCloudPresence` (`ScaleUserId`,`ContactId`,`BusyState`,`ExpectedIdleTime`,`Details`,`Source`,`error`) VALUES (?,?,?,?,?,?,?)";
      }

      // Parameters 1 to 7 follow the column order of the INSERT, and each null field is bound as
      // SQL NULL. Example: the requested placeholder from BlueCloud sets only ScaleUserId,
      // ContactId and BusyState, so parameters 4 to 7 get NULL.
      @Override
      public void bind(SupportSQLiteStatement stmt, BlueCloudPresence value) {
        if (value.ScaleUserId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.ScaleUserId);
        }
        if (value.ContactId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.ContactId);
        }
        if (value.BusyState == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.BusyState);
        }
        if (value.ExpectedIdleTime == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.ExpectedIdleTime);
        }
        if (value.Details == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.Details);
        }
        if (value.Source == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.Source);
        }
        if (value.error == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.error);
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BlueCloudPresence";
        return _query;
      }
    };
  }

  @Override
  public void insert(BlueCloudPresence... presences) {
    __db.assertNotSuspendingTransaction();
    // All given presences go in one transaction, so either all are stored or none.
    __db.beginTransaction();
    try {
      // Each presence of the varargs is inserted in turn within the single transaction; an empty
      // call writes nothing.
      __insertionAdapterOfBlueCloudPresence.insert(presences);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // Released in finally so later clears can reuse the statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      // Deletes every row; BlueCloud.logout() uses this so that presences are asked for again.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public BlueCloudPresence getBlueCloudPresence(String scaleUserId) {
    // A bound null never matches in SQL, so a null id returns null.
    final String _sql = "SELECT * FROM BlueCloudPresence WHERE scaleUserId == ?";
    // One argument slot; the lower-case column name still matches ScaleUserId because SQLite
    // compares column names without case. release() in finally gives the query object back to
    // Room.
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
      // Throws when one of these seven columns is missing, rather than reading a wrong column.
      final int _cursorIndexOfScaleUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "ScaleUserId");
      final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "ContactId");
      final int _cursorIndexOfBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "BusyState");
      final int _cursorIndexOfExpectedIdleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ExpectedIdleTime");
      final int _cursorIndexOfDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "Details");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "Source");
      final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
      final BlueCloudPresence _result;
      // Only the first matching row is used; no match returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpScaleUserId;
        _tmpScaleUserId = _cursor.getString(_cursorIndexOfScaleUserId);
        // The key goes to the constructor and the other six columns into the public fields; a
        // stored NULL comes back as null.
        _result = new BlueCloudPresence(_tmpScaleUserId);
        _result.ContactId = _cursor.getString(_cursorIndexOfContactId);
        _result.BusyState = _cursor.getString(_cursorIndexOfBusyState);
        _result.ExpectedIdleTime = _cursor.getString(_cursorIndexOfExpectedIdleTime);
        _result.Details = _cursor.getString(_cursorIndexOfDetails);
        _result.Source = _cursor.getString(_cursorIndexOfSource);
        _result.error = _cursor.getString(_cursorIndexOfError);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Cursor and query are released even when mapping the row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
