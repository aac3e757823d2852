/*
 * Room DAO for Presence rows: insert replaces any row with the same userId, the lookup returns at
 * most one row by userId, and clear deletes every row.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface PresenceDao {
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insert(Presence... presence);
	@Query("SELECT * from Presence where userId=:broadWorksUserId")
	Presence getPresenceFor(String broadWorksUserId);
	@Query("DELETE FROM Presence")
	void clear();

}
