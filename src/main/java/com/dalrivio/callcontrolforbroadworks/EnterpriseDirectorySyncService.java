package com.dalrivio.callcontrolforbroadworks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Defines a Service that returns an IBinder for the
 * sync adapter class, allowing the sync adapter framework to call
 * onPerformSync().
 */
public class EnterpriseDirectorySyncService extends Service {
    private static final String TAG = "ccbw.SyncService";
    // Storage for an instance of the sync adapter
    private static EnterpriseDirectorySyncAdapter sSyncAdapter = null;
    // Object to use as a thread-safe lock
    private static final Object sSyncAdapterLock = new Object();

    /*
     * Instantiate the sync adapter object.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                // The application context is used because the adapter is static and outlives this
                // Service instance.
                sSyncAdapter = new EnterpriseDirectorySyncAdapter(getApplicationContext(), true);
            }
        }
    }
    /**
     * Return an object that allows the system to invoke
     * the sync adapter.
     *
     */
    @Override
    public IBinder onBind(Intent intent) {
        // onBind() runs after onCreate(), so sSyncAdapter is already set here and is read without
        // the lock.
        Log.d(TAG, "onBind()");
        /*
         * Get the object that allows external processes
         * to call onPerformSync().
         */
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
