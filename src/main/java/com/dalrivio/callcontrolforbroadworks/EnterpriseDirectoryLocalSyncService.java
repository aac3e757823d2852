/*
 * Hosts one process-wide adapter, created lazily under a static lock in onCreate, and returns its
 * binder to the sync framework in onBind; the static field keeps that single adapter across
 * service instances.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EnterpriseDirectoryLocalSyncService extends Service {
	private static final String TAG = "ccbw.SyncServiceLocal";

	private static final Object sSyncAdapterLock = new Object();
	private static EnterpriseDirectoryLocalSyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate()");

		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new EnterpriseDirectoryLocalSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind()");
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
