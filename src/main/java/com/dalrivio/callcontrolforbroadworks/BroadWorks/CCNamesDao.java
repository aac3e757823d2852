/*
 * Declares the CCName table operations: insert rows (replacing any with the same serviceUserId),
 * delete every row, and look up one name by its serviceUserId.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface CCNamesDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(CCName... names);

    @Query("DELETE FROM CCName")
    void clear();

    @Query("SELECT name FROM CCName WHERE serviceUserId=:serviceUserId")
    String getNameFor(String serviceUserId);
}
