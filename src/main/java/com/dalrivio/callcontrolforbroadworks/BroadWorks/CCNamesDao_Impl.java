/*
 * Runs the CCName operations on a RoomDatabase. The constructor builds the insertion adapter and
 * the delete statement once so they can be reused, while each lookup acquires and releases its own
 * query object. Writes run inside a transaction, and the lookup is a single read.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("unchecked")
public final class CCNamesDao_Impl implements CCNamesDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CCName> __insertionAdapterOfCCName;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public CCNamesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCCName = new EntityInsertionAdapter<CCName>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a second insert with an existing serviceUserId overwrite that row's
        // name instead of failing.
        return "INSERT OR REPLACE INTO `CCName` (`serviceUserId`,`name`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CCName value) {
        if (value.serviceUserId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.serviceUserId);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM CCName";
        return _query;
      }
    };
  }

  @Override
  public void insert(final CCName... names) {
    __db.assertNotSuspendingTransaction();
    // All rows passed in one call share a transaction: if any insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCCName.insert(names);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The shared statement is released for reuse only after the transaction ends, whether it
      // succeeded or not.
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public String getNameFor(final String serviceUserId) {
    final String _sql = "SELECT name FROM CCName WHERE serviceUserId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serviceUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serviceUserId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // Only the first row is read. serviceUserId is the primary key, so at most one row matches,
      // and no match gives null.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and query are released even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }
}
