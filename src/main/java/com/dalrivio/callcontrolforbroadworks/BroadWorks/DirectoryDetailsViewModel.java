package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.app.Application;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.sqlite.db.SimpleSQLiteQuery;

import com.dalrivio.callcontrolforbroadworks.CCBWDatabase;
import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;

import java.util.List;

/**
 * Serves directory rows to the UI as LiveData. enterpriseDirectory always holds the last LiveData
 * handed out, so size() and the no-argument getter reflect the most recent query.
 */
public class DirectoryDetailsViewModel extends AndroidViewModel {
    private static final String TAG = MainActivity.TAG_PREFIX + DirectoryDetailsViewModel.class.getSimpleName();
    private CCBWDatabase mDB;
    private LiveData<List<DirectoryDetails>> enterpriseDirectory;
    private IdCallback mCallback ;
    public interface IdCallback {
        void onUserUpdated(String id);
    }
    public DirectoryDetailsViewModel(@NonNull Application application) {
        super(application);
        Log.d(TAG, "init()");
        mDB = CCBWDatabase.getInstance(application.getApplicationContext());
        enterpriseDirectory = mDB.detailsDao().fetchAllUsersAsLiveData();
    }

    /**
     * filter is inserted as raw SQL text, so it must be a complete condition such as one of
     * DirectoryDetails.AV_filter_*. Rows whose last name starts with "_" and rows flagged
     * nameLooksLikeAPhoneNumber are hidden. Only "Firstname, LastName" sorts by sortName; any
     * other value sorts by alternate_SortName. Sort names are upper case and compared as they
     * are, so a sortName given a leading "_" comes after Z.
     */
    public LiveData<List<DirectoryDetails>> getEnterpriseDirectory(String filter, String sortOrder) {
        String q = "SELECT * from enterprise_directory WHERE " + filter +
                " AND (lastName is null OR lastName NOT LIKE '\\_%' ESCAPE '\\')" +
                " AND ( nameLooksLikeAPhoneNumber=0 ) " +
                "  ORDER BY " + ("Firstname, LastName".equals(sortOrder) ? "sortName" : "alternate_SortName")  +
                " ASC";
        Log.d(TAG, "getEnterpriseDirectory("+filter+") -> "+q);
       // On an SQL error the previous LiveData is returned unchanged.
       try {
           enterpriseDirectory = mDB.detailsDao().filterUsersAsLiveData(new SimpleSQLiteQuery(q, null));
        } catch (SQLiteException e) {
           Log.e(TAG, "getEnterpriseDirectory("+filter+") -> "+"SQLiteException: " + e.getMessage() );
       } catch (SQLException e) {
            Log.e(TAG, "getEnterpriseDirectory("+filter+") -> "+"SQLException: " + e.getMessage() );
        }
        return enterpriseDirectory;
    }

    /** Search for a specific phone number or extension.
     */
    public LiveData<List<DirectoryDetails>> getAllDetailsForUserMatching(String search) {
        String q = "SELECT * from enterprise_directory " +
                "WHERE extension=? LIMIT 5";
        Object[] args = new Object[]{search};
        // Searches of up to three characters match the extension exactly. Longer ones also match
        // the number as a substring, or the mobile when number is null. Example: "204" checks the
        // extension only, while "5550" also finds numbers containing 5550.
        if ( search != null && search.length()> 3 ) {
             q = "SELECT * from enterprise_directory " +
                "WHERE (COALESCE(number,additionalDetails_mobile) like '%' || ? || '%')" +
                " OR extension=? LIMIT 5";
             args = new Object[]{search, search};
        }
        Log.d(TAG, "getAllDetailsForUserMatching("+search+") -> "+q);
        enterpriseDirectory = mDB.detailsDao().filterUsersAsLiveData(new SimpleSQLiteQuery(q, args));
        return enterpriseDirectory;
    }

    /**
     * Counts only the last delivered value and returns 0 before the LiveData has emitted.
     */
    public int size() {
        if (enterpriseDirectory != null && enterpriseDirectory.getValue() != null)
            return enterpriseDirectory.getValue().size();
        else
            return 0;

    }
    public LiveData<List<DirectoryDetails>> getEnterpriseDirectory() {
        Log.d(TAG, "getEnterpriseDirectory()");
        return enterpriseDirectory;
    }
}
