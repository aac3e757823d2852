/*
 * Creates the EnterpriseDirectorySyncAuthenticator once in onCreate and returns its getIBinder()
 * binder from every onBind, so all clients that bind to this service share one authenticator
 * instance.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EnterpriseDirectorySyncAuthenticatorService extends Service {

    private static final String TAG = "ccbw.SyncAuthenticatorService";
    private EnterpriseDirectorySyncAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate() ");
        mAuthenticator = new EnterpriseDirectorySyncAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind() ");
        return mAuthenticator.getIBinder();
    }
}
