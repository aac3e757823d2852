/*
 * Turns system connectivity changes into one of two app-wide broadcasts. Each received intent is
 * checked against the active network: when it is connected, the user is signed in and the
 * XSIEvents singleton reports no connection, RECONNECT is broadcast; when there is no active
 * network at all, NO_INTERNET is broadcast. Whoever registers for those actions does the actual
 * reconnect or sign-out.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

public class CCBWConnectivityUpdateReceiver extends BroadcastReceiver {
	private static final String TAG = "ccbw.CCBWConnectivityUpdateReceiver";
	
	public static final String RECONNECT					= "RECONNECT";
	public static final String NO_INTERNET					= "NO_INTERNET";
	public static final String CONNECTIVITY_ACTION_LOLLIPOP	= "com.dalrivio.callcontrolforbroadworks.CONNECTIVITY_CHANGE_LOLLIPOP";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On API 21 and above only the system CONNECTIVITY_ACTION is dropped; an intent with
			// any other action still runs the checks below.
			if(intent != null && intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// API 21+: ignore the system connectivity broadcast

				Log.d(TAG, "onReceive() - ignoring - sdk is " + Build.VERSION.SDK_INT + " and intent is " + intent.toString());
				return;
			}
		}
		
		ConnectivityManager cm = null;
		if(context != null) {
			cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		NetworkInfo networkInfo = null;
		// getActiveNetworkInfo() returns null when there is no default network, which sends
		// control to the NO_INTERNET branch.
		if(cm != null && cm.getActiveNetworkInfo() != null) {
			networkInfo = cm.getActiveNetworkInfo();
		}

		if(networkInfo != null) {
			Log.d(TAG, "onReceive() - getActiveNetworkInfo(): " + networkInfo.toString());
			Log.d(TAG, "onReceive() - networkInfo.isConnected(): " + networkInfo.isConnected() + ", XSIEvents.isConnected: " + XSIEvents.getInstance(context).isConnected() +", isSignedIn(): " + Preferences.getInstance(context).isSignedIn());
		
			// If we're connected (by WiFi or data) and we're signed in, try to reconnect if needed
			if(networkInfo.isConnected() && Preferences.getInstance(context).isSignedIn() && !XSIEvents.getInstance(context).isConnected()) {
				Log.d(TAG, "onReceive() - we have internet and should be signed in - doing a XSIEvents reconnect now...");
				
				// The intent carries only an action, so any receiver registered for RECONNECT gets
				// it.
				Intent newIntent = new Intent();
				newIntent.setAction(RECONNECT);
				context.sendBroadcast(newIntent);
			}
		}
		else {
			// Sent whenever no active network is found, whatever the sign-in state.
			Log.d(TAG, "onReceive() - no networkInfo - signing out");
			Intent newIntent = new Intent();
			newIntent.setAction(NO_INTERNET);
		    context.sendBroadcast(newIntent);
		}
	}
}
