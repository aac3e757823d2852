/*
 * Stores and reads directory entries of type DirectoryDetails in the SQLite table
 * enterprise_directory through Room, implementing DirectoryDetailsDao. Writes go through the
 * insertion and deletion adapters or through one of thirteen reusable statements built in the
 * constructor. Each write runs in its own transaction on __db, and each shared statement is bound,
 * executed and handed back in a finally block. Reads take a pooled RoomSQLiteQuery, copy each
 * row's 29 columns onto a new DirectoryDetails, then close the cursor and release the query. Three
 * reads return LiveData whose query re-runs whenever enterprise_directory changes, and two accept
 * a query built by the caller, which the private converter maps while tolerating absent columns.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The class holds no mutable data of its own beyond the database handle and the statement holders
 * created once in the constructor. Every public method opens and closes its own transaction or
 * cursor, so no call depends on another having run first.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DirectoryDetailsDao_Impl implements DirectoryDetailsDao {
    // Every read, write and transaction in this class goes through this database. Each
    // beginTransaction on it is paired with an endTransaction in a finally block, so an exception
    // never leaves a transaction open.
    private final RoomDatabase __db;

    // Inserts a whole DirectoryDetails row, binding all 29 columns in the same order as the column
    // list in its SQL text. Used by both insert and insertAll.
    private final EntityInsertionAdapter<DirectoryDetails> __insertionAdapterOfDirectoryDetails;

    // Deletes one row by userId, the only value it reads from the entity. Used by delete.
    private final EntityDeletionOrUpdateAdapter<DirectoryDetails> __deletionAdapterOfDirectoryDetails;

    // Holder for the delete-by-source statement. acquire hands out a compiled statement and
    // release gives it back for reuse. The holder compiles its SQL the first time a method
    // acquires it.
    private final SharedSQLiteStatement __preparedStmtOfClear;

    // Holder for the statement that deletes every row whose source differs from the one argument,
    // used by clearAllExcept.
    private final SharedSQLiteStatement __preparedStmtOfClearAllExcept;

    // Holder for the delete that removes one source's rows but spares a single userId, used by
    // clearAllExceptSelf.
    private final SharedSQLiteStatement __preparedStmtOfClearAllExceptSelf;

    // Holder for the single-column hookStatus update keyed by userId.
    private final SharedSQLiteStatement __preparedStmtOfUpdateHookStatus;

    // Holder for the statement that takes no arguments and resets hook, busy and presence columns
    // on every row at once.
    private final SharedSQLiteStatement __preparedStmtOfClearAllHookStatusAndPresence;

    // Holder for the single-column callState update keyed by userId.
    private final SharedSQLiteStatement __preparedStmtOfUpdateCallState;

    // Holder for the dnd flag update. The flag is written as the integer 1 or 0.
    private final SharedSQLiteStatement __preparedStmtOfUpdateDND;

    // Holder for the update that writes only pa_active. It backs the two-argument updatePresence.
    private final SharedSQLiteStatement __preparedStmtOfUpdatePresence;

    // Holder for the update that writes pa_active, pa_presence and pa_expirationTime together. It
    // backs the four-argument updatePresence.
    private final SharedSQLiteStatement __preparedStmtOfUpdatePresence_1;

    // Holder for the bc_active flag update used by updateBlueCloudPresence.
    private final SharedSQLiteStatement __preparedStmtOfUpdateBlueCloudPresence;

    // Holder for the bc_BusyState text update used by updateBlueCloudBusyState.
    private final SharedSQLiteStatement __preparedStmtOfUpdateBlueCloudBusyState;

    // Holder for the favorite flag update. getFavorites and countFavorites read this column with
    // favorite=1.
    private final SharedSQLiteStatement __preparedStmtOfUpdateFavorite;

    // Holder for the isVirtualUser flag update. getFavorites filters on this column with
    // isVirtualUser=0.
    private final SharedSQLiteStatement __preparedStmtOfUpdateIsVirtual;

    // Builds the adapters and the thirteen statement holders around the given database. Only the
    // SQL text and the bind logic are supplied here. No statement is compiled until a method first
    // uses it, so constructing the object does no database work.
    public DirectoryDetailsDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDirectoryDetails = new EntityInsertionAdapter<DirectoryDetails>(__db) {
            @Override
            public String createQuery() {
                // REPLACE means an insert that collides with an existing row's key or unique
                // constraint removes that row and writes the new one. All 29 columns are replaced,
                // including favorite, hookStatus and presence, so a caller refreshing a user must
                // carry those values over. The column list and the placeholders must stay the same
                // length and order as the bind indexes below.
                return "INSERT OR REPLACE INTO `enterprise_directory` (`userId`,`firstName`,`lastName`,`groupId`,`serviceProvider`,`number`,`extension`,`additionalDetails_mobile`,`additionalDetails_department`,`additionalDetails_emailAddress`,`additionalDetails_title`,`dnd`,`bc_active`,`bc_ContactId`,`bc_BusyState`,`pa_active`,`pa_presence`,`pa_expirationTime`,`hookStatus`,`callState`,`displayName`,`sortName`,`alternate_sortName`,`isVirtualUser`,`source`,`searchdata`,`nameLooksLikeAPhoneNumber`,`favorite`,`phone_contact_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Binds one entity's fields to placeholders 1 through 29 in column-list order. Each
            // nullable text field takes a bindNull or bindString branch. The six boolean fields
            // become the integers 1 or 0.
            @Override
            public void bind(SupportSQLiteStatement stmt, DirectoryDetails value) {
                // Index 1 is userId. The deletion adapter and every keyed update match on this
                // column.
                if (value.userId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.userId);
                }
                if (value.firstName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.firstName);
                }
                if (value.lastName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.lastName);
                }
                if (value.groupId == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.groupId);
                }
                if (value.serviceProvider == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.serviceProvider);
                }
                if (value.number == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.number);
                }
                if (value.extension == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.extension);
                }
                if (value.additionalDetails_mobile == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.additionalDetails_mobile);
                }
                if (value.additionalDetails_department == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.additionalDetails_department);
                }
                if (value.additionalDetails_emailAddress == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.additionalDetails_emailAddress);
                }
                if (value.additionalDetails_title == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.additionalDetails_title);
                }
                // Booleans are stored as integers: true writes 1 and false writes 0. The readers
                // below turn any non-zero value back into true, so a stored 2 also reads as true.
                final int _tmp;
                _tmp = value.dnd ? 1 : 0;
                stmt.bindLong(12, _tmp);
                final int _tmp_1;
                // bc_active goes to index 13, directly after dnd at index 12. Reordering these
                // lines without changing the column list would swap the stored flags.
                _tmp_1 = value.bc_active ? 1 : 0;
                stmt.bindLong(13, _tmp_1);
                // Indexes 14 and 15 hold bc_ContactId and bc_BusyState. Only bc_BusyState is later
                // cleared by clearAllHookStatusAndPresence; bc_ContactId survives it.
                if (value.bc_ContactId == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.bc_ContactId);
                }
                if (value.bc_BusyState == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.bc_BusyState);
                }
                final int _tmp_2;
                // pa_active at index 16 sits before the two presence text columns, matching the
                // column list: pa_active, pa_presence, pa_expirationTime.
                _tmp_2 = value.pa_active ? 1 : 0;
                stmt.bindLong(16, _tmp_2);
                if (value.pa_presence == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.pa_presence);
                }
                if (value.pa_expirationTime == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.pa_expirationTime);
                }
                // hookStatus (19) and callState (20) are written here on insert. Afterwards they
                // change through updateHookStatus and updateCallState.
                if (value.hookStatus == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.hookStatus);
                }
                if (value.callState == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, value.callState);
                }
                if (value.displayName == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, value.displayName);
                }
                if (value.sortName == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, value.sortName);
                }
                if (value.alternate_sortName == null) {
                    stmt.bindNull(23);
                } else {
                    stmt.bindString(23, value.alternate_sortName);
                }
                final int _tmp_3;
                // isVirtualUser goes to index 24. getFavorites only returns rows where this stored
                // integer is 0.
                _tmp_3 = value.isVirtualUser ? 1 : 0;
                stmt.bindLong(24, _tmp_3);
                // source at index 25 is the column the clear, clearAllExcept, clearAllExceptSelf,
                // getAllExcept and countUsers(source) queries filter on. An entity with a null
                // source stores NULL, which none of those equality or inequality tests match.
                if (value.source == null) {
                    stmt.bindNull(25);
                } else {
                    stmt.bindString(25, value.source);
                }
                if (value.searchdata == null) {
                    stmt.bindNull(26);
                } else {
                    stmt.bindString(26, value.searchdata);
                }
                final int _tmp_4;
                // nameLooksLikeAPhoneNumber (27) and favorite (28) follow the same 1 or 0 encoding
                // as the other flags.
                _tmp_4 = value.nameLooksLikeAPhoneNumber ? 1 : 0;
                stmt.bindLong(27, _tmp_4);
                final int _tmp_5;
                _tmp_5 = value.favorite ? 1 : 0;
                stmt.bindLong(28, _tmp_5);
                // phone_contact_id at index 29 is bound with bindLong and has no null branch, so
                // this column always receives a number from inserts.
                stmt.bindLong(29, value.phone_contact_id);
            }
        };
        this.__deletionAdapterOfDirectoryDetails = new EntityDeletionOrUpdateAdapter<DirectoryDetails>(__db) {
            @Override
            public String createQuery() {
                // The delete matches on userId alone. Other fields of the passed entity are
                // ignored, so an entity carrying just the right userId is enough to remove the
                // row.
                return "DELETE FROM `enterprise_directory` WHERE `userId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DirectoryDetails value) {
                // A null userId binds NULL, and userId = NULL is never true in SQL, so deleting
                // such an entity removes nothing.
                if (value.userId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.userId);
                }
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every row whose source equals the argument. Rows with a NULL source are
                // never removed, because source=NULL does not evaluate to true.
                final String _query = "DELETE FROM enterprise_directory WHERE source=?";
                return _query;
            }
        };
        this.__preparedStmtOfClearAllExcept = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Keeps only rows whose source equals the argument. Rows whose source is NULL also
                // survive, since NULL!=x is not true. Example: with rows of source A, B and NULL,
                // clearAllExcept("A") deletes only the B row.
                final String _query = "DELETE FROM enterprise_directory WHERE source!=?";
                return _query;
            }
        };
        this.__preparedStmtOfClearAllExceptSelf = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Both conditions must hold. Rows of the given source are deleted unless their
                // userId equals the second argument, so one user's row can be kept while the rest
                // of that source is refreshed.
                final String _query = "DELETE FROM enterprise_directory WHERE source=? AND userId!=?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateHookStatus = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The new value is the first placeholder and the key the second. This
                // SET-then-WHERE order is shared by every keyed update in this constructor.
                final String _query = "UPDATE enterprise_directory SET hookStatus=? WHERE userId=? ";
                return _query;
            }
        };
        this.__preparedStmtOfClearAllHookStatusAndPresence = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // There is no WHERE clause, so this touches every row in the table. It clears
                // hookStatus, bc_BusyState and pa_presence to NULL and drops the dnd, bc_active
                // and pa_active flags to 0. callState, favorite, bc_ContactId and the identity
                // columns are left as they were.
                final String _query = "UPDATE enterprise_directory SET hookStatus=null, bc_BusyState=null, pa_active=0, bc_active=0, dnd=0, pa_expirationTime='', pa_presence=null";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateCallState = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Placeholder 1 is the call state text and placeholder 2 the userId. A null
                // callState stores NULL.
                final String _query = "UPDATE enterprise_directory SET callState=? WHERE userId=? ";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateDND = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // dnd receives the integer produced from the boolean argument. Only the row with
                // the matching userId changes.
                final String _query = "UPDATE enterprise_directory SET dnd=? WHERE userId=? ";
                return _query;
            }
        };
        this.__preparedStmtOfUpdatePresence = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Writes only the pa_active flag. pa_presence and pa_expirationTime keep whatever
                // they held before.
                final String _query = "UPDATE enterprise_directory SET pa_active=? WHERE userId=? ";
                return _query;
            }
        };
        this.__preparedStmtOfUpdatePresence_1 = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Four placeholders: the flag, the presence text, the expiration text, and finally
                // the userId in position 4. The four-argument updatePresence binds them in exactly
                // this order.
                final String _query = "UPDATE enterprise_directory SET pa_active=?, pa_presence=?, pa_expirationTime=? WHERE userId=? ";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateBlueCloudPresence = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Sets only bc_active. bc_BusyState is updated through its own statement.
                final String _query = "UPDATE enterprise_directory SET bc_active=? WHERE userId=? ";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateBlueCloudBusyState = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Stores the busy-state text as given, with NULL for a null argument.
                final String _query = "UPDATE enterprise_directory SET bc_BusyState=? WHERE userId=? ";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateFavorite = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // favorite is written as 1 or 0, which is what getFavorites and countFavorites
                // compare against with favorite=1.
                final String _query = "UPDATE enterprise_directory SET favorite=? WHERE userId=? ";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateIsVirtual = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Stored as 1 or 0. getFavorites excludes every row where this column is 1.
                final String _query = "UPDATE enterprise_directory SET isVirtualUser=? WHERE userId=? ";
                return _query;
            }
        };
    }

    // Inserts any number of entries in one transaction, so either all of them are written or none
    // are. An empty array opens and commits a transaction that writes nothing.
    @Override
    public void insert(final DirectoryDetails... users) {
        // Room rejects a blocking call made from a context tied to a suspending transaction.
        // Checking first makes such a call fail before any transaction is opened.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Each entry runs through the REPLACE insert, so existing rows for the same key are
            // overwritten in array order. If two entries share a key, the later one wins.
            __insertionAdapterOfDirectoryDetails.insert(users);
            // Marking the transaction successful only after every insert returns means a failure
            // partway through skips this line. endTransaction then rolls back the rows already
            // written.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Same all-or-nothing behaviour as insert, but takes a List. Both methods share the one
    // insertion adapter and its compiled statement.
    @Override
    public void insertAll(final List<DirectoryDetails> users) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfDirectoryDetails.insert(users);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Removes the row whose userId matches the entity's userId, inside its own transaction. The
    // count returned by handle is discarded, so a missing row is not reported.
    @Override
    public void delete(final DirectoryDetails user) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfDirectoryDetails.handle(user);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Deletes all rows of one source. It binds before opening the transaction, so a binding
    // failure never leaves a transaction behind.
    @Override
    public void clear(final String removeSource) {
        __db.assertNotSuspendingTransaction();
        // Takes the shared compiled statement. The matching release in the finally block must
        // always run; otherwise the holder stays marked in use and each later call compiles a
        // fresh statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        int _argIndex = 1;
        // A null source binds NULL, which matches no row, so clear(null) deletes nothing.
        if (removeSource == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, removeSource);
        }
        __db.beginTransaction();
        try {
            // executeUpdateDelete returns the number of rows removed, but this method discards it.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Release comes after endTransaction in the same finally block, so the statement is
            // returned even when the delete throws.
            __preparedStmtOfClear.release(_stmt);
        }
    }

    // Deletes every row not from keepSource, leaving rows with a NULL source in place. A null
    // keepSource deletes nothing, because source!=NULL is never true.
    @Override
    public void clearAllExcept(final String keepSource) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllExcept.acquire();
        int _argIndex = 1;
        if (keepSource == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, keepSource);
        }
        __db.beginTransaction();
        try {
            // Runs as a single statement, so the whole multi-row delete commits or rolls back
            // together.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClearAllExcept.release(_stmt);
        }
    }

    // Clears one source's rows except the row of safeUserId. If safeUserId is null, userId!=NULL
    // is never true, so nothing is deleted even though the source matches.
    @Override
    public void clearAllExceptSelf(final String removeSource, final String safeUserId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllExceptSelf.acquire();
        int _argIndex = 1;
        // Placeholder 1 is the source and placeholder 2 the spared userId, in the same order as
        // the parameters and the SQL text.
        if (removeSource == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, removeSource);
        }
        _argIndex = 2;
        if (safeUserId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, safeUserId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Returning the statement here lets the next clearAllExceptSelf call reuse the already
            // compiled SQL.
            __preparedStmtOfClearAllExceptSelf.release(_stmt);
        }
    }

    // The SET value is bound before the key because its placeholder comes first in the statement,
    // which is the reverse of the parameter order. Swapping the two binds would write the user id
    // into hookStatus. An unknown or null userId updates no row and raises no error.
    @Override
    public void updateHookStatus(final String userId, final String hookStatus) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateHookStatus.acquire();
        int _argIndex = 1;
        if (hookStatus == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, hookStatus);
        }
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
            // The affected-row count is dropped here, unlike in clearAllHookStatusAndPresence,
            // which returns it.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateHookStatus.release(_stmt);
        }
    }

    // Resets the hook, busy and presence columns of every row and returns how many rows the update
    // touched. An empty table returns 0.
    @Override
    public int clearAllHookStatusAndPresence() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllHookStatusAndPresence.acquire();
        __db.beginTransaction();
        try {
            // The count is captured before the transaction is marked successful. It is returned
            // only after the finally block has ended the transaction and released the statement.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfClearAllHookStatusAndPresence.release(_stmt);
        }
    }

    // Writes one user's callState. Binding follows the value-then-key placeholder order of its
    // SQL.
    @Override
    public void updateCallState(final String userId, final String callState) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCallState.acquire();
        int _argIndex = 1;
        if (callState == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, callState);
        }
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateCallState.release(_stmt);
        }
    }

    @Override
    public void updateDND(final String userId, final boolean dndActive) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDND.acquire();
        int _argIndex = 1;
        // Converts the flag to 1 or 0 before binding, matching how the insertion adapter stores
        // dnd.
        final int _tmp;
        _tmp = dndActive ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateDND.release(_stmt);
        }
    }

    @Override
    public void updatePresence(final String userId, final boolean presenceActive) {
        // Changes only pa_active for the user. Use the four-argument overload when the presence
        // text and expiration must change together.
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePresence.acquire();
        int _argIndex = 1;
        final int _tmp;
        // true becomes 1 and false becomes 0, the same encoding the readers decode with != 0.
        _tmp = presenceActive ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdatePresence.release(_stmt);
        }
    }

    // Updates the active flag, the presence text and the expiration text of one user in one
    // statement, so readers never see a mix of old and new presence values. Null texts are stored
    // as NULL.
    @Override
    public void updatePresence(final String userId, final boolean presenceActive,
            final String status, final String expires) {
        __db.assertNotSuspendingTransaction();
        // Uses the four-placeholder statement, not the one behind the two-argument overload.
        // Mixing them up would bind four values to a statement with two placeholders.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePresence_1.acquire();
        int _argIndex = 1;
        final int _tmp;
        _tmp = presenceActive ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (status == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, status);
        }
        _argIndex = 3;
        if (expires == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, expires);
        }
        // userId is the last parameter in the SQL's WHERE clause, so it is bound at index 4 even
        // though it is the first method argument.
        _argIndex = 4;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdatePresence_1.release(_stmt);
        }
    }

    // Sets bc_active for one user from the boolean, stored as 1 or 0. An unknown userId changes no
    // row.
    @Override
    public void updateBlueCloudPresence(final String userId, final boolean presenceActive) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBlueCloudPresence.acquire();
        int _argIndex = 1;
        final int _tmp;
        _tmp = presenceActive ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateBlueCloudPresence.release(_stmt);
        }
    }

    // Stores the busy-state text for one user. A null argument clears the column to NULL, the same
    // value clearAllHookStatusAndPresence leaves behind.
    @Override
    public void updateBlueCloudBusyState(final String userId, final String bcBusyState) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBlueCloudBusyState.acquire();
        int _argIndex = 1;
        if (bcBusyState == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, bcBusyState);
        }
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateBlueCloudBusyState.release(_stmt);
        }
    }

    // Marks or unmarks a user as a favorite. The stored 1 or 0 is what getFavorites and
    // countFavorites select on.
    @Override
    public void updateFavorite(final String userId, final boolean isFavorite) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFavorite.acquire();
        int _argIndex = 1;
        final int _tmp;
        _tmp = isFavorite ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateFavorite.release(_stmt);
        }
    }

    // Sets the isVirtualUser flag for one user. Setting it to true removes that user from
    // getFavorites results while leaving countFavorites unchanged.
    @Override
    public void updateIsVirtual(final String userId, final boolean isVirtualUser) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateIsVirtual.acquire();
        int _argIndex = 1;
        final int _tmp;
        _tmp = isVirtualUser ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, userId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateIsVirtual.release(_stmt);
        }
    }

    @Override
    public List<DirectoryDetails> getAll() {
        // Returns every row sorted by firstName, then lastName, then displayName. In SQLite an
        // ascending sort puts NULL before any text, so entries with no firstName come first.
        final String _sql = "SELECT * FROM enterprise_directory ORDER BY firstName, lastName, displayName";
        // A query with zero arguments, taken from Room's shared pool. It must be released in
        // finally so it can be handed out again.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // Runs the query directly on this thread and returns a cursor the method must close.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow
            // fails immediately if the table lacks a column, rather than silently skipping it.
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
            final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
            final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
            final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
            final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
            final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
            final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
            final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
            final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
            final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
            final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
            final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
            final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
            final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
            final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
            final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
            final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
            final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
            final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
            // The list is sized to the row count up front. An empty table yields an empty list,
            // never null.
            final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
            // Each row becomes a new DirectoryDetails. All 29 fields are copied, so the returned
            // objects do not depend on the cursor after it closes.
            while(_cursor.moveToNext()) {
                final DirectoryDetails _item;
                _item = new DirectoryDetails();
                _item.userId = _cursor.getString(_cursorIndexOfUserId);
                _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
                _item.lastName = _cursor.getString(_cursorIndexOfLastName);
                _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                _item.number = _cursor.getString(_cursorIndexOfNumber);
                _item.extension = _cursor.getString(_cursorIndexOfExtension);
                _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                final int _tmp;
                // Reads the stored integer and treats any non-zero value as true. This is the
                // reverse of the 1 or 0 written on insert and update.
                _tmp = _cursor.getInt(_cursorIndexOfDnd);
                _item.dnd = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                _item.bc_active = _tmp_1 != 0;
                _item.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                _item.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                _item.pa_active = _tmp_2 != 0;
                _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                _item.callState = _cursor.getString(_cursorIndexOfCallState);
                _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                _item.isVirtualUser = _tmp_3 != 0;
                _item.source = _cursor.getString(_cursorIndexOfSource);
                _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                _item.nameLooksLikeAPhoneNumber = _tmp_4 != 0;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfFavorite);
                _item.favorite = _tmp_5 != 0;
                // phone_contact_id is read as a long, mirroring the bindLong used on insert.
                _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the query is returned to the pool. Both steps sit in
            // finally, so they also run if a column lookup throws.
            _cursor.close();
            _statement.release();
        }
    }

    // Returns the rows whose source differs from keepSource, in no fixed order. Rows with a NULL
    // source are left out, and a null keepSource returns an empty list.
    @Override
    public List<DirectoryDetails> getAllExcept(final String keepSource) {
        final String _sql = "SELECT * FROM enterprise_directory WHERE source!=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The single placeholder holds keepSource. The statement was acquired from the pool with
        // room for exactly one argument.
        if (keepSource == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, keepSource);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
            final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
            final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
            final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
            final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
            final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
            final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
            final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
            final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
            final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
            final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
            final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
            final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
            final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
            final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
            final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
            final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
            final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
            final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
            final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
            // Same row mapping as getAll. Only the filter differs, and there is no ORDER BY.
            while(_cursor.moveToNext()) {
                final DirectoryDetails _item;
                _item = new DirectoryDetails();
                _item.userId = _cursor.getString(_cursorIndexOfUserId);
                _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
                _item.lastName = _cursor.getString(_cursorIndexOfLastName);
                _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                _item.number = _cursor.getString(_cursorIndexOfNumber);
                _item.extension = _cursor.getString(_cursorIndexOfExtension);
                _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDnd);
                _item.dnd = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                _item.bc_active = _tmp_1 != 0;
                _item.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                _item.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                _item.pa_active = _tmp_2 != 0;
                _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                _item.callState = _cursor.getString(_cursorIndexOfCallState);
                _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                _item.isVirtualUser = _tmp_3 != 0;
                _item.source = _cursor.getString(_cursorIndexOfSource);
                _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                _item.nameLooksLikeAPhoneNumber = _tmp_4 != 0;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfFavorite);
                _item.favorite = _tmp_5 != 0;
                _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Looks up one entry by userId and returns null when no row matches or when usersUserId is
    // null.
    @Override
    public DirectoryDetails getDetailsFor(final String usersUserId) {
        final String _sql = "SELECT * from enterprise_directory where userId=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null id binds NULL, and userId=NULL matches nothing, so the lookup falls through to
        // the null result.
        if (usersUserId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, usersUserId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
            final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
            final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
            final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
            final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
            final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
            final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
            final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
            final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
            final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
            final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
            final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
            final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
            final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
            final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
            final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
            final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
            final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
            final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
            final DirectoryDetails _result;
            // Only the first row is read. moveToFirst returning false means no match, which leads
            // to the null branch.
            if(_cursor.moveToFirst()) {
                _result = new DirectoryDetails();
                _result.userId = _cursor.getString(_cursorIndexOfUserId);
                _result.firstName = _cursor.getString(_cursorIndexOfFirstName);
                _result.lastName = _cursor.getString(_cursorIndexOfLastName);
                _result.groupId = _cursor.getString(_cursorIndexOfGroupId);
                _result.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                _result.number = _cursor.getString(_cursorIndexOfNumber);
                _result.extension = _cursor.getString(_cursorIndexOfExtension);
                _result.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                _result.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                _result.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                _result.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDnd);
                _result.dnd = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                _result.bc_active = _tmp_1 != 0;
                _result.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                _result.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                _result.pa_active = _tmp_2 != 0;
                _result.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                _result.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                _result.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                _result.callState = _cursor.getString(_cursorIndexOfCallState);
                _result.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                _result.sortName = _cursor.getString(_cursorIndexOfSortName);
                _result.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                _result.isVirtualUser = _tmp_3 != 0;
                _result.source = _cursor.getString(_cursorIndexOfSource);
                _result.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                _result.nameLooksLikeAPhoneNumber = _tmp_4 != 0;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfFavorite);
                _result.favorite = _tmp_5 != 0;
                _result.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
            } else {
                // Callers must handle null, which is what they get for any id that is not stored.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Finds one entry whose number or mobile contains key as a substring, or whose extension
    // equals key exactly. Returns null when nothing matches.
    @Override
    public DirectoryDetails getDetailsForUserMatching(final String key) {
        // The same key feeds three placeholders. Wrapping it in '%' makes the number and mobile
        // tests substring matches, while the extension test is exact. Example: key "12" matches
        // number "5551234" or extension "12", but not extension "120". Any % or _ inside key also
        // acts as a wildcard.
        final String _sql = "SELECT * from enterprise_directory WHERE number LIKE '%' || ? || '%' OR additionalDetails_mobile LIKE '%' || ? || '%' OR extension=?  LIMIT 1";
        // Three placeholders need three bound values, even though all three are the same key.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        // A null key binds NULL in all three places. '%' || NULL || '%' is NULL, and so is
        // extension=NULL, so no row can match and the method returns null.
        if (key == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, key);
        }
        _argIndex = 2;
        if (key == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, key);
        }
        _argIndex = 3;
        if (key == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, key);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
            final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
            final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
            final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
            final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
            final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
            final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
            final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
            final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
            final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
            final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
            final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
            final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
            final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
            final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
            final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
            final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
            final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
            final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
            final DirectoryDetails _result;
            // LIMIT 1 with no ORDER BY means that when several entries match, the one returned is
            // whichever row SQLite produces first.
            if(_cursor.moveToFirst()) {
                _result = new DirectoryDetails();
                _result.userId = _cursor.getString(_cursorIndexOfUserId);
                _result.firstName = _cursor.getString(_cursorIndexOfFirstName);
                _result.lastName = _cursor.getString(_cursorIndexOfLastName);
                _result.groupId = _cursor.getString(_cursorIndexOfGroupId);
                _result.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                _result.number = _cursor.getString(_cursorIndexOfNumber);
                _result.extension = _cursor.getString(_cursorIndexOfExtension);
                _result.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                _result.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                _result.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                _result.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDnd);
                _result.dnd = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                _result.bc_active = _tmp_1 != 0;
                _result.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                _result.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                _result.pa_active = _tmp_2 != 0;
                _result.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                _result.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                _result.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                _result.callState = _cursor.getString(_cursorIndexOfCallState);
                _result.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                _result.sortName = _cursor.getString(_cursorIndexOfSortName);
                _result.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                _result.isVirtualUser = _tmp_3 != 0;
                _result.source = _cursor.getString(_cursorIndexOfSource);
                _result.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                _result.nameLooksLikeAPhoneNumber = _tmp_4 != 0;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfFavorite);
                _result.favorite = _tmp_5 != 0;
                _result.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Returns up to five entries whose number, or mobile when number is NULL, matches the pattern,
    // or whose extension equals ext. The result is LiveData that refreshes whenever
    // enterprise_directory changes.
    @Override
    public LiveData<List<DirectoryDetails>> getAllDetailsForUserMatching(final String number,
            final String ext) {
        // The number pattern is used as given, with no added wildcards, so the caller must include
        // % for a partial match. Example: "%1234" matches a number ending in 1234. COALESCE
        // compares the mobile only when number is NULL: with number "100" and mobile "0711", only
        // "100" is tested.
        final String _sql = "SELECT * from enterprise_directory WHERE (COALESCE(number,additionalDetails_mobile) like ?) OR extension=? LIMIT 5";
        // Arguments are bound once, here, so every later refresh of the LiveData reruns the same
        // number and ext values.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (number == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, number);
        }
        _argIndex = 2;
        if (ext == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, ext);
        }
        // The callable runs when the LiveData becomes active and again after any write to
        // enterprise_directory, on Room's query executor rather than the caller's thread. Passing
        // false means each run is not wrapped in a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"enterprise_directory"}, false, new Callable<List<DirectoryDetails>>() {
            @Override
            public List<DirectoryDetails> call() throws Exception {
                // There is no suspending-transaction check inside the callable, because it runs on
                // Room's executor rather than on the thread that called this method.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
                    final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
                    final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
                    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
                    final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
                    final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
                    final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
                    final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
                    final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
                    final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
                    final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
                    final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
                    final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
                    final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
                    final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
                    final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
                    final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
                    final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
                    final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
                    final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
                    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
                    final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
                    final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
                    final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
                    final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
                    final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
                    final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
                    final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
                    final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
                    // Each refresh builds a new list of at most five entries. An empty list, not
                    // null, means no match.
                    final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final DirectoryDetails _item;
                        _item = new DirectoryDetails();
                        _item.userId = _cursor.getString(_cursorIndexOfUserId);
                        _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
                        _item.lastName = _cursor.getString(_cursorIndexOfLastName);
                        _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                        _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                        _item.number = _cursor.getString(_cursorIndexOfNumber);
                        _item.extension = _cursor.getString(_cursorIndexOfExtension);
                        _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                        _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                        _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                        _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfDnd);
                        _item.dnd = _tmp != 0;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                        _item.bc_active = _tmp_1 != 0;
                        _item.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                        _item.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                        _item.pa_active = _tmp_2 != 0;
                        _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                        _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                        _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                        _item.callState = _cursor.getString(_cursorIndexOfCallState);
                        _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                        _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                        _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                        _item.isVirtualUser = _tmp_3 != 0;
                        _item.source = _cursor.getString(_cursorIndexOfSource);
                        _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                        _item.nameLooksLikeAPhoneNumber = _tmp_4 != 0;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfFavorite);
                        _item.favorite = _tmp_5 != 0;
                        _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed after each run. The query object stays bound so
                    // the next invalidation can execute it again.
                    _cursor.close();
                }
            }

            // The pooled query is returned only when this callable object is finalized. Its life
            // therefore spans every refresh of the LiveData.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    // Observable list of entries from the source 'enterpriseDirectory' whose first and last names
    // differ, sorted by firstName then lastName. It re-emits after any write to the table.
    @Override
    public LiveData<List<DirectoryDetails>> fetchAllUsersAsLiveData() {
        // A row where either name is NULL is excluded, since firstName!=lastName is then not true.
        // Example: firstName "Reception" with lastName "Reception" is dropped, and so is firstName
        // "Ann" with a NULL lastName.
        final String _sql = "select * from enterprise_directory WHERE source = 'enterpriseDirectory' and (firstName!=lastName) ORDER BY firstName,lastName";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // No arguments are bound, so the same fixed query runs on every refresh until the callable
        // is finalized and releases it.
        return __db.getInvalidationTracker().createLiveData(new String[]{"enterprise_directory"}, false, new Callable<List<DirectoryDetails>>() {
            @Override
            public List<DirectoryDetails> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
                    final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
                    final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
                    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
                    final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
                    final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
                    final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
                    final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
                    final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
                    final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
                    final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
                    final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
                    final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
                    final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
                    final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
                    final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
                    final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
                    final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
                    final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
                    final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
                    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
                    final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
                    final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
                    final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
                    final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
                    final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
                    final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
                    final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
                    final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
                    final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final DirectoryDetails _item;
                        _item = new DirectoryDetails();
                        _item.userId = _cursor.getString(_cursorIndexOfUserId);
                        _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
                        _item.lastName = _cursor.getString(_cursorIndexOfLastName);
                        _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                        _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                        _item.number = _cursor.getString(_cursorIndexOfNumber);
                        _item.extension = _cursor.getString(_cursorIndexOfExtension);
                        _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                        _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                        _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                        _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfDnd);
                        _item.dnd = _tmp != 0;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                        _item.bc_active = _tmp_1 != 0;
                        _item.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                        _item.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                        _item.pa_active = _tmp_2 != 0;
                        _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                        _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                        _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                        _item.callState = _cursor.getString(_cursorIndexOfCallState);
                        _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                        _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                        _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                        _item.isVirtualUser = _tmp_3 != 0;
                        _item.source = _cursor.getString(_cursorIndexOfSource);
                        _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                        _item.nameLooksLikeAPhoneNumber = _tmp_4 != 0;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfFavorite);
                        _item.favorite = _tmp_5 != 0;
                        _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
                        _result.add(_item);
                    }
                    // The list reflects the table at the moment of this run. The next write to
                    // enterprise_directory triggers a new run and a new list.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    // Same name filter as fetchAllUsersAsLiveData, but for every source and without sorting. It
    // runs once on the calling thread and returns a plain list.
    @Override
    public List<DirectoryDetails> fetchAllUsersAsList() {
        // Rows with a NULL firstName or lastName are excluded, for the same reason as in the
        // LiveData variant.
        final String _sql = "select * from enterprise_directory WHERE  (firstName!=lastName)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
            final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
            final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
            final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
            final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
            final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
            final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
            final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
            final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
            final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
            final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
            final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
            final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
            final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
            final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
            final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
            final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
            final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
            final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
            final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DirectoryDetails _item;
                _item = new DirectoryDetails();
                _item.userId = _cursor.getString(_cursorIndexOfUserId);
                _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
                _item.lastName = _cursor.getString(_cursorIndexOfLastName);
                _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                _item.number = _cursor.getString(_cursorIndexOfNumber);
                _item.extension = _cursor.getString(_cursorIndexOfExtension);
                _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDnd);
                _item.dnd = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                _item.bc_active = _tmp_1 != 0;
                _item.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                _item.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                _item.pa_active = _tmp_2 != 0;
                _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                _item.callState = _cursor.getString(_cursorIndexOfCallState);
                _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                _item.isVirtualUser = _tmp_3 != 0;
                _item.source = _cursor.getString(_cursorIndexOfSource);
                _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                _item.nameLooksLikeAPhoneNumber = _tmp_4 != 0;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfFavorite);
                _item.favorite = _tmp_5 != 0;
                _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Returns favorites whose source is 'Enterprise' and that are not virtual users. The literal
    // here differs from the 'enterpriseDirectory' literal used by fetchAllUsersAsLiveData, so the
    // two queries select rows of different source values.
    @Override
    public List<DirectoryDetails> getFavorites() {
        // favorite=1 and isVirtualUser=0 match the exact integers stored by the update methods and
        // the insert. There is no ORDER BY, so the order of the result is not fixed.
        final String _sql = "select * from enterprise_directory WHERE favorite=1 and isVirtualUser=0 and source='Enterprise'";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
            final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
            final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
            final int _cursorIndexOfServiceProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceProvider");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
            final int _cursorIndexOfAdditionalDetailsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_mobile");
            final int _cursorIndexOfAdditionalDetailsDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_department");
            final int _cursorIndexOfAdditionalDetailsEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_emailAddress");
            final int _cursorIndexOfAdditionalDetailsTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails_title");
            final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
            final int _cursorIndexOfBcActive = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_active");
            final int _cursorIndexOfBcContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_ContactId");
            final int _cursorIndexOfBcBusyState = CursorUtil.getColumnIndexOrThrow(_cursor, "bc_BusyState");
            final int _cursorIndexOfPaActive = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_active");
            final int _cursorIndexOfPaPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_presence");
            final int _cursorIndexOfPaExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "pa_expirationTime");
            final int _cursorIndexOfHookStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "hookStatus");
            final int _cursorIndexOfCallState = CursorUtil.getColumnIndexOrThrow(_cursor, "callState");
            final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
            final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "sortName");
            final int _cursorIndexOfAlternateSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "alternate_sortName");
            final int _cursorIndexOfIsVirtualUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isVirtualUser");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfSearchdata = CursorUtil.getColumnIndexOrThrow(_cursor, "searchdata");
            final int _cursorIndexOfNameLooksLikeAPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "nameLooksLikeAPhoneNumber");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfPhoneContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_contact_id");
            final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DirectoryDetails _item;
                _item = new DirectoryDetails();
                _item.userId = _cursor.getString(_cursorIndexOfUserId);
                _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
                _item.lastName = _cursor.getString(_cursorIndexOfLastName);
                _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
                _item.serviceProvider = _cursor.getString(_cursorIndexOfServiceProvider);
                _item.number = _cursor.getString(_cursorIndexOfNumber);
                _item.extension = _cursor.getString(_cursorIndexOfExtension);
                _item.additionalDetails_mobile = _cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
                _item.additionalDetails_department = _cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
                _item.additionalDetails_emailAddress = _cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
                _item.additionalDetails_title = _cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDnd);
                _item.dnd = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfBcActive);
                _item.bc_active = _tmp_1 != 0;
                _item.bc_ContactId = _cursor.getString(_cursorIndexOfBcContactId);
                _item.bc_BusyState = _cursor.getString(_cursorIndexOfBcBusyState);
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfPaActive);
                _item.pa_active = _tmp_2 != 0;
                _item.pa_presence = _cursor.getString(_cursorIndexOfPaPresence);
                _item.pa_expirationTime = _cursor.getString(_cursorIndexOfPaExpirationTime);
                _item.hookStatus = _cursor.getString(_cursorIndexOfHookStatus);
                _item.callState = _cursor.getString(_cursorIndexOfCallState);
                _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
                _item.sortName = _cursor.getString(_cursorIndexOfSortName);
                _item.alternate_sortName = _cursor.getString(_cursorIndexOfAlternateSortName);
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsVirtualUser);
                _item.isVirtualUser = _tmp_3 != 0;
                _item.source = _cursor.getString(_cursorIndexOfSource);
                _item.searchdata = _cursor.getString(_cursorIndexOfSearchdata);
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
                _item.nameLooksLikeAPhoneNumber = _tmp_4 != 0;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfFavorite);
                _item.favorite = _tmp_5 != 0;
                _item.phone_contact_id = _cursor.getLong(_cursorIndexOfPhoneContactId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Counts every row regardless of source, favorite or virtual state.
    @Override
    public int countUsers() {
        final String _sql = "SELECT COUNT(*) from enterprise_directory";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) always yields one row, so the else branch returning 0 is only a fallback.
            // An empty table already returns 0 from the first branch.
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

    // Counts rows with favorite=1 across all sources and including virtual users. The result can
    // therefore be larger than the size of getFavorites().
    @Override
    public int countFavorites() {
        final String _sql = "SELECT COUNT(*) from enterprise_directory WHERE favorite=1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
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

    // Counts the rows of one source. A null sourceName binds NULL, which source=? never matches,
    // so the result is 0.
    @Override
    public int countUsers(final String sourceName) {
        final String _sql = "SELECT COUNT(*) from enterprise_directory WHERE source=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (sourceName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, sourceName);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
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

    // Returns the stored displayName for one userId, or null when there is no such row.
    @Override
    public String getDisplayName(final String uid) {
        final String _sql = "SELECT displayName from enterprise_directory WHERE userId=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (uid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, uid);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final String _result;
            // Column 0 is displayName, the only column selected. A row whose displayName is NULL
            // also yields null, so null does not prove the user is absent.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getString(0);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public String getHookStatus(final String userId) {
        // userId is compared against the userId column. A missing row and a stored NULL hookStatus
        // both come back as null.
        final String _sql = "SELECT hookStatus from enterprise_directory WHERE userId=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (userId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final String _result;
            // Only the first row is consulted. getString on column 0 returns the stored text or
            // null.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getString(0);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Maps a caller-supplied query to DirectoryDetails and returns LiveData that re-runs it after
    // each write to enterprise_directory. Only that table is watched, so changes to other tables a
    // custom query reads do not trigger a refresh.
    @Override
    public LiveData<List<DirectoryDetails>> filterUsersAsLiveData(final SupportSQLiteQuery query) {
        return __db.getInvalidationTracker().createLiveData(new String[]{"enterprise_directory"}, false, new Callable<List<DirectoryDetails>>() {
            @Override
            public List<DirectoryDetails> call() throws Exception {
                // The caller's query object is executed as is, on every refresh. Its bound
                // arguments stay fixed for the life of the LiveData.
                final Cursor _cursor = DBUtil.query(__db, query, false, null);
                try {
                    final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        // Uses the tolerant converter because a custom query may select only some
                        // columns. Fields whose column is absent keep their default values.
                        final DirectoryDetails _item = __entityCursorConverter_comDalrivioCallcontrolforbroadworksBroadWorksDirectoryDetails(_cursor);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    // Runs a caller-built query once on the calling thread and maps every row with the tolerant
    // converter. A query that returns no rows yields an empty list.
    @Override
    public List<DirectoryDetails> filterUsersAsList(final SupportSQLiteQuery query) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
            final List<DirectoryDetails> _result = new ArrayList<DirectoryDetails>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DirectoryDetails _item = __entityCursorConverter_comDalrivioCallcontrolforbroadworksBroadWorksDirectoryDetails(_cursor);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Only the cursor is closed here. The query object belongs to the caller and is not
            // released to any pool.
            _cursor.close();
        }
    }

    // Builds one DirectoryDetails from the cursor's current row, without moving the cursor.
    // Callers advance it with moveToNext before each call.
    private DirectoryDetails __entityCursorConverter_comDalrivioCallcontrolforbroadworksBroadWorksDirectoryDetails(
            Cursor cursor) {
        // getColumnIndex returns -1 for a column the result set lacks, rather than throwing. Each
        // lookup is checked against -1 before its field is read.
        final int _cursorIndexOfUserId = cursor.getColumnIndex("userId");
        final int _cursorIndexOfFirstName = cursor.getColumnIndex("firstName");
        final int _cursorIndexOfLastName = cursor.getColumnIndex("lastName");
        final int _cursorIndexOfGroupId = cursor.getColumnIndex("groupId");
        final int _cursorIndexOfServiceProvider = cursor.getColumnIndex("serviceProvider");
        final int _cursorIndexOfNumber = cursor.getColumnIndex("number");
        final int _cursorIndexOfExtension = cursor.getColumnIndex("extension");
        final int _cursorIndexOfAdditionalDetailsMobile = cursor.getColumnIndex("additionalDetails_mobile");
        final int _cursorIndexOfAdditionalDetailsDepartment = cursor.getColumnIndex("additionalDetails_department");
        final int _cursorIndexOfAdditionalDetailsEmailAddress = cursor.getColumnIndex("additionalDetails_emailAddress");
        final int _cursorIndexOfAdditionalDetailsTitle = cursor.getColumnIndex("additionalDetails_title");
        final int _cursorIndexOfDnd = cursor.getColumnIndex("dnd");
        final int _cursorIndexOfBcActive = cursor.getColumnIndex("bc_active");
        final int _cursorIndexOfBcContactId = cursor.getColumnIndex("bc_ContactId");
        final int _cursorIndexOfBcBusyState = cursor.getColumnIndex("bc_BusyState");
        final int _cursorIndexOfPaActive = cursor.getColumnIndex("pa_active");
        final int _cursorIndexOfPaPresence = cursor.getColumnIndex("pa_presence");
        final int _cursorIndexOfPaExpirationTime = cursor.getColumnIndex("pa_expirationTime");
        final int _cursorIndexOfHookStatus = cursor.getColumnIndex("hookStatus");
        final int _cursorIndexOfCallState = cursor.getColumnIndex("callState");
        final int _cursorIndexOfDisplayName = cursor.getColumnIndex("displayName");
        final int _cursorIndexOfSortName = cursor.getColumnIndex("sortName");
        final int _cursorIndexOfAlternateSortName = cursor.getColumnIndex("alternate_sortName");
        final int _cursorIndexOfIsVirtualUser = cursor.getColumnIndex("isVirtualUser");
        final int _cursorIndexOfSource = cursor.getColumnIndex("source");
        final int _cursorIndexOfSearchdata = cursor.getColumnIndex("searchdata");
        final int _cursorIndexOfNameLooksLikeAPhoneNumber = cursor.getColumnIndex("nameLooksLikeAPhoneNumber");
        final int _cursorIndexOfFavorite = cursor.getColumnIndex("favorite");
        final int _cursorIndexOfPhoneContactId = cursor.getColumnIndex("phone_contact_id");
        final DirectoryDetails _item;
        _item = new DirectoryDetails();
        // Assigning only when the column exists lets a query such as SELECT userId, displayName
        // fill two fields and leave the other 27 untouched.
        if (_cursorIndexOfUserId != -1) {
            _item.userId = cursor.getString(_cursorIndexOfUserId);
        }
        if (_cursorIndexOfFirstName != -1) {
            _item.firstName = cursor.getString(_cursorIndexOfFirstName);
        }
        if (_cursorIndexOfLastName != -1) {
            _item.lastName = cursor.getString(_cursorIndexOfLastName);
        }
        if (_cursorIndexOfGroupId != -1) {
            _item.groupId = cursor.getString(_cursorIndexOfGroupId);
        }
        if (_cursorIndexOfServiceProvider != -1) {
            _item.serviceProvider = cursor.getString(_cursorIndexOfServiceProvider);
        }
        if (_cursorIndexOfNumber != -1) {
            _item.number = cursor.getString(_cursorIndexOfNumber);
        }
        if (_cursorIndexOfExtension != -1) {
            _item.extension = cursor.getString(_cursorIndexOfExtension);
        }
        if (_cursorIndexOfAdditionalDetailsMobile != -1) {
            _item.additionalDetails_mobile = cursor.getString(_cursorIndexOfAdditionalDetailsMobile);
        }
        if (_cursorIndexOfAdditionalDetailsDepartment != -1) {
            _item.additionalDetails_department = cursor.getString(_cursorIndexOfAdditionalDetailsDepartment);
        }
        if (_cursorIndexOfAdditionalDetailsEmailAddress != -1) {
            _item.additionalDetails_emailAddress = cursor.getString(_cursorIndexOfAdditionalDetailsEmailAddress);
        }
        if (_cursorIndexOfAdditionalDetailsTitle != -1) {
            _item.additionalDetails_title = cursor.getString(_cursorIndexOfAdditionalDetailsTitle);
        }
        // Boolean columns use the same non-zero test as the fixed queries. When dnd is absent, the
        // field keeps the value set by the DirectoryDetails constructor.
        if (_cursorIndexOfDnd != -1) {
            final int _tmp;
            _tmp = cursor.getInt(_cursorIndexOfDnd);
            _item.dnd = _tmp != 0;
        }
        if (_cursorIndexOfBcActive != -1) {
            final int _tmp_1;
            _tmp_1 = cursor.getInt(_cursorIndexOfBcActive);
            _item.bc_active = _tmp_1 != 0;
        }
        if (_cursorIndexOfBcContactId != -1) {
            _item.bc_ContactId = cursor.getString(_cursorIndexOfBcContactId);
        }
        if (_cursorIndexOfBcBusyState != -1) {
            _item.bc_BusyState = cursor.getString(_cursorIndexOfBcBusyState);
        }
        if (_cursorIndexOfPaActive != -1) {
            final int _tmp_2;
            _tmp_2 = cursor.getInt(_cursorIndexOfPaActive);
            _item.pa_active = _tmp_2 != 0;
        }
        if (_cursorIndexOfPaPresence != -1) {
            _item.pa_presence = cursor.getString(_cursorIndexOfPaPresence);
        }
        if (_cursorIndexOfPaExpirationTime != -1) {
            _item.pa_expirationTime = cursor.getString(_cursorIndexOfPaExpirationTime);
        }
        if (_cursorIndexOfHookStatus != -1) {
            _item.hookStatus = cursor.getString(_cursorIndexOfHookStatus);
        }
        if (_cursorIndexOfCallState != -1) {
            _item.callState = cursor.getString(_cursorIndexOfCallState);
        }
        if (_cursorIndexOfDisplayName != -1) {
            _item.displayName = cursor.getString(_cursorIndexOfDisplayName);
        }
        if (_cursorIndexOfSortName != -1) {
            _item.sortName = cursor.getString(_cursorIndexOfSortName);
        }
        if (_cursorIndexOfAlternateSortName != -1) {
            _item.alternate_sortName = cursor.getString(_cursorIndexOfAlternateSortName);
        }
        if (_cursorIndexOfIsVirtualUser != -1) {
            final int _tmp_3;
            _tmp_3 = cursor.getInt(_cursorIndexOfIsVirtualUser);
            _item.isVirtualUser = _tmp_3 != 0;
        }
        if (_cursorIndexOfSource != -1) {
            _item.source = cursor.getString(_cursorIndexOfSource);
        }
        if (_cursorIndexOfSearchdata != -1) {
            _item.searchdata = cursor.getString(_cursorIndexOfSearchdata);
        }
        if (_cursorIndexOfNameLooksLikeAPhoneNumber != -1) {
            final int _tmp_4;
            _tmp_4 = cursor.getInt(_cursorIndexOfNameLooksLikeAPhoneNumber);
            _item.nameLooksLikeAPhoneNumber = _tmp_4 != 0;
        }
        if (_cursorIndexOfFavorite != -1) {
            final int _tmp_5;
            _tmp_5 = cursor.getInt(_cursorIndexOfFavorite);
            _item.favorite = _tmp_5 != 0;
        }
        // phone_contact_id is read only when selected. Otherwise it keeps the value set by the
        // constructor.
        if (_cursorIndexOfPhoneContactId != -1) {
            _item.phone_contact_id = cursor.getLong(_cursorIndexOfPhoneContactId);
        }
        // The returned object is new on every call, so the caller may keep it after the cursor
        // moves on or closes.
        return _item;
    }
}
