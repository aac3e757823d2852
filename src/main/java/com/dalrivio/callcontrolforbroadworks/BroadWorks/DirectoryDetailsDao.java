/*
 * Room DAO for the enterprise_directory table. Each query string is built from the
 * DirectoryDetails constants, so column names stay in step with the entity. LiveData methods emit
 * again when the table changes, while list and scalar methods return once. Most update methods
 * change one or two columns of the row whose userId equals the argument named extension.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import static com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails.AV_filter_favorites;
import static com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails.A_SortName;
import static com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails.A_extension;
import static com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails.A_name;
import static com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails.A_source;
import static com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails.A_userId;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.Transaction;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

@Dao
public interface DirectoryDetailsDao {
    /**
     * Returns null when no row has this userId.
     */
    @Query("SELECT * FROM enterprise_directory WHERE " + A_userId + "= :userId" + " LIMIT 1")
    DirectoryDetails getDetailsFor(String userId);
    @Query("SELECT * FROM enterprise_directory WHERE " + A_userId + "!= :userId")
    List<DirectoryDetails> getAllExcept(String userId);
    @Query("SELECT * FROM enterprise_directory")
    LiveData<List<DirectoryDetails>> fetchAllUsersAsLiveData();
    @Query("SELECT * FROM enterprise_directory")
    List<DirectoryDetails> fetchAllUsersAsList();
    /**
     * Removes every row except the user's own.
     */
    @Query("DELETE FROM enterprise_directory WHERE " + A_userId + "!= :selfid")
    void clearAllExcept(String selfid);
    /**
     * Keeps the user's own row and the rows of the given source. The explicit null test is needed
     * because source != value gives NULL, not true, for a null source, so without it null-source
     * rows would survive.
     */
    @Query("DELETE FROM enterprise_directory WHERE " + A_userId + "!= :selfid AND  ( " + A_source + " != :sourceEnum OR " + A_source + " is null) ")
    void clearAllExceptSelf(String selfid, String sourceEnum);
    /**
     * Runs as one transaction; a row with an existing userId is replaced whole, so columns such as
     * favorite take the new object's values.
     */
    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<DirectoryDetails> users);
    /**
     * Existing rows with the same userId are kept unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(DirectoryDetails... users);
    @Delete()
    void delete(DirectoryDetails users);
    @Query("SELECT * FROM enterprise_directory")
    List<DirectoryDetails> getAll();
    // the following query will query the underlying database directly
    @RawQuery(observedEntities = DirectoryDetails.class)
    LiveData<List<DirectoryDetails>> filterUsersAsLiveData(SupportSQLiteQuery query);
    /**
     * Without observedEntities this returns a one-time list that is not observed.
     */
    @androidx.room.RawQuery()
    List<DirectoryDetails> filterUsersAsList(SupportSQLiteQuery query);
    @Query("SELECT count(*) FROM enterprise_directory WHERE " + AV_filter_favorites )
    int countFavorites();
    @Query("SELECT count(*) FROM enterprise_directory" )
    int countUsers();
    @Query("SELECT count(*) FROM enterprise_directory WHERE " + A_source + " = :sourceId" )
    int countUsers(String sourceId);
    @Query("SELECT * FROM enterprise_directory WHERE " + AV_filter_favorites)
    List<DirectoryDetails> getFavorites();
    @Query("UPDATE enterprise_directory SET favorite = :favorite " + " WHERE  " + A_userId + "  = :extension")
    void updateFavorite(String extension, boolean favorite);
    @Query("UPDATE enterprise_directory SET DoNotDisturb = :dnd " + " WHERE  " + A_userId + "  = :extension")
    void updateDND(String extension, boolean dnd);
    @Query("UPDATE enterprise_directory SET pa_Presence = :presence " + " WHERE  " + A_userId + "  = :extension")
    void updatePresence(String extension, boolean active, String presence, String expirationTime);
    /**
     * Blanks presence on rows that are inactive or match the given userId, and skips rows that are
     * already blank; rows with null presence are blanked too.
     */
    @Query("UPDATE enterprise_directory SET pa_Presence ='' " + " WHERE (pa_Presence is null OR pa_Presence !='') AND   (  pa_Active = 0 OR  " + A_userId + "  = :extension)")
    void updatePresence(String extension, boolean active);
    /**
     * Setting the busy state also marks the row active in the same statement.
     */
    @Query("UPDATE enterprise_directory SET bc_BusyState = :busy, bc_Active = 1 " + " WHERE  " + A_userId + "  = :extension")
    void updateBlueCloudBusyState(String extension, String busy);
    @Query("UPDATE enterprise_directory SET bc_Active = :active " + " WHERE  " + A_userId + "  = :extension")
    void updateBlueCloudPresence(String extension, boolean active);
    @Query("UPDATE enterprise_directory SET isVirtualUser = :isVirtual " + " WHERE  " + A_userId + "  = :extension")
    void updateIsVirtual(String extension, boolean isVirtual);
    @Query("UPDATE enterprise_directory SET hookStatus = :hookStatus " + " WHERE  " + A_userId + "  = :extension")
    void updateHookStatus(String extension, String hookStatus);
    @Query("SELECT hookStatus FROM enterprise_directory WHERE  " + A_userId + "  = :extension")
    String getHookStatus(String extension);
    /**
     * NULLIF turns empty strings into NULL, so COALESCE picks the first non-empty value of name,
     * SortName and userId; a name of '' with SortName "ANNLEE" gives "ANNLEE". Returns null when
     * no row matches.
     */
    @Query("SELECT   COALESCE( NULLIF(" + A_name + ", ''), NULLIF(" + A_SortName + ", ''), " + A_userId + ")   FROM enterprise_directory WHERE  " + A_userId + "  = :extension")
    String getDisplayName(String extension);
    @Query("UPDATE enterprise_directory SET callstate = :callState " + " WHERE  " + A_userId + "  = :extension")
    void updateCallState(String extension, String callState);
    /**
     * Returns how many rows were updated; this statement touches every row.
     */
    @Query("UPDATE enterprise_directory SET hookStatus = '', pa_Presence = ''")
    int clearAllHookStatusAndPresence();
    @Query("SELECT * FROM enterprise_directory WHERE " + A_userId + " = :userId")
    LiveData<List<DirectoryDetails>> getAllDetailsForUserMatching(String userId, String source);
    /**
     * Matches a substring of number or mobile, or the exact extension; Room returns only the first
     * of up to five rows, or null. Example: the search "1234" matches the number "555 1234".
     */
    @Query("SELECT * FROM enterprise_directory WHERE (number like '%' || :search || '%' OR additionalDetails_mobile like '%' || :search || '%') OR " + A_extension +" = :search LIMIT 5")
    DirectoryDetails getDetailsForUserMatching(String search);
    /**
     * Rows with a null source are never deleted here.
     */
    @Query("DELETE FROM enterprise_directory WHERE " + A_source + " is not null AND " + A_source + " = :sourceEnum")
    void clear(String sourceEnum);
}
