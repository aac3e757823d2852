/*
 * Holds the app's single Room database, stored in one file, and hands out its six DAOs. Callers go
 * through getInstance, which builds the database on first use and returns the same object
 * afterwards.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudCalendarAppointmentDao;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContactDao;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudPresenceDao;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.CCNamesDao;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetailsDao;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.PresenceDao;

public abstract class CCBWDatabase extends RoomDatabase {
    private static volatile CCBWDatabase mInstance;

    private static final String kDatabase = "ccbw.db";
    
    public abstract PresenceDao presenceDao();
    public abstract DirectoryDetailsDao detailsDao();
    public abstract CCNamesDao ccNamesDao();
    public abstract BlueCloudContactDao blueCloudContactDao();
    public abstract BlueCloudPresenceDao blueCloudPresenceDao();
    public abstract BlueCloudCalendarAppointmentDao blueCloudCalendarAppointmentDao();

    /**
     * Being synchronized means two threads calling this at once cannot build two databases. The
     * context only matters on the first call; later calls ignore it.
     */
    public synchronized static CCBWDatabase getInstance(Context context) {
        if(mInstance == null) {
            mInstance = create(context);
        }
        return mInstance;
    }

    private static CCBWDatabase create(final Context context) {
        // The application context keeps the singleton from holding on to an Activity.
        // fallbackToDestructiveMigration drops and recreates the tables when the schema version
        // changes without a migration, so stored data is lost. allowMainThreadQueries stops Room
        // from throwing when DAOs are called on the UI thread.
        return Room.databaseBuilder(
            context.getApplicationContext(),
            	CCBWDatabase.class,
            		kDatabase).fallbackToDestructiveMigration().allowMainThreadQueries().build();
    }
}
