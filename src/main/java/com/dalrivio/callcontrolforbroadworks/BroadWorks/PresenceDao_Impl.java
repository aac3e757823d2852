/*
 * Implements PresenceDao against a RoomDatabase. An insertion adapter binds Presence fields to a
 * fixed column order, a shared DELETE statement clears the table, and the lookup copies cursor
 * columns back onto a new Presence. Each write runs in its own transaction, and all three methods
 * first assert that no suspending transaction is active. Booleans are stored as 1 or 0 integers
 * and null strings as SQL NULL.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.annotation.SuppressLint;
import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Suppresses lint warnings about restricted Room APIs used below.
 */
@SuppressLint("RestrictedApi")
public final class PresenceDao_Impl implements PresenceDao {
  private final RoomDatabase db;

  /**
   * Shared by every insert call; its query and bind method define the column mapping.
   */
  private final EntityInsertionAdapter<Presence> __insertionAdapterOfPresence;

  /**
   * Acquired for each clear call and released after it.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public PresenceDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfPresence = new EntityInsertionAdapter<Presence>(__db) {
      @Override
      public String createQuery() {
        // The column order fixes the bind indexes 1 to 9: error is bound 5th and attendantNumber
        // 8th, which differs from the field declaration order.
        return "INSERT OR REPLACE INTO `Presence` (`userId`,`presence`,`expirationTime`,`active`,`error`,`enableExpirationTime`,`enableTransferToAttendant`,`attendantNumber`,`ringSplash`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Presence value) {
        if (value.userId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.userId);
        }
        if (value.presence == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.presence);
        }
        if (value.expirationTime == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.expirationTime);
        }
        final int _tmp;
        // For example, active true is stored as 1 and false as 0.
        _tmp = value.active ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.error == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.error);
        }
        final int _tmp_1;
        _tmp_1 = value.enableExpirationTime ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.enableTransferToAttendant ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        if (value.attendantNumber == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.attendantNumber);
        }
        final int _tmp_3;
        _tmp_3 = value.ringSplash ? 1 : 0;
        stmt.bindLong(9, _tmp_3);
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Presence";
        return _query;
      }
    };
  }

  @Override
  public void insert(Presence... presence) {
    db.assertNotSuspendingTransaction();
    // All records passed in one call share one transaction; if any insert throws, endTransaction
    // runs without setTransactionSuccessful and the whole batch is rolled back.
    db.beginTransaction();
    try {
      __insertionAdapterOfPresence.insert(presence);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void clear() {
    db.assertNotSuspendingTransaction();
    // Acquired before the transaction begins and released in finally after it ends, so the
    // statement is returned even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public Presence getPresenceFor(String broadWorksUserId) {
    final String _sql = "SELECT * from Presence where userId=?";
    // A pooled query with one argument, released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, and "userId = NULL" matches no row in SQL, so this returns null.
    if (broadWorksUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, broadWorksUserId);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Columns are found by name, so the order of SELECT * does not matter; a missing column
      // throws.
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "presence");
      final int _cursorIndexOfExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expirationTime");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfError = CursorUtil.getColumnIndexOrThrow(_cursor, "error");
      final int _cursorIndexOfEnableExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "enableExpirationTime");
      final int _cursorIndexOfEnableTransferToAttendant = CursorUtil.getColumnIndexOrThrow(_cursor, "enableTransferToAttendant");
      final int _cursorIndexOfAttendantNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "attendantNumber");
      final int _cursorIndexOfRingSplash = CursorUtil.getColumnIndexOrThrow(_cursor, "ringSplash");
      final Presence _result;
      // Only the first row is read; as userId is the primary key, there is at most one.
      if(_cursor.moveToFirst()) {
        _result = new Presence();
        _result.userId = _cursor.getString(_cursorIndexOfUserId);
        _result.presence = _cursor.getString(_cursorIndexOfPresence);
        _result.expirationTime = _cursor.getString(_cursorIndexOfExpirationTime);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActive);
        // Any nonzero integer reads back as true.
        _result.active = _tmp != 0;
        _result.error = _cursor.getString(_cursorIndexOfError);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfEnableExpirationTime);
        _result.enableExpirationTime = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfEnableTransferToAttendant);
        _result.enableTransferToAttendant = _tmp_2 != 0;
        _result.attendantNumber = _cursor.getString(_cursorIndexOfAttendantNumber);
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfRingSplash);
        _result.ringSplash = _tmp_3 != 0;
      } else {
        // No row for this userId gives null, not an empty Presence.
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query here covers both the found and the not-found
      // path.
      _cursor.close();
      _statement.release();
    }
  }
}
