/*
 * Fetches settings in the background through the shared XSIActionRequest. The first argument names
 * a service, and the name BroadWorksAnywhereLocation switches to fetching one Anywhere location
 * whose URI is the second argument. The string result is returned and logged on the UI thread.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsGetTask extends AsyncTask<String, Void, String> 
{
	 String TAG = "ccbw.XSIActionsGetTask"; // logging tag
	 
	 String mService = null;
	 String mLocationUri = null;
	 
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		
		mService = params[0];

		String rslt = null;
		
		Log.d(TAG, "doInBackground(), calling getSettingsFor("+mService+")");
		
		if(mService.equals("BroadWorksAnywhereLocation"))
		{
			mLocationUri = params[1];
		    rslt = XSIActionRequest.getInstance().getAnywhereLocation( mLocationUri );
			Log.d(TAG, "doInBackground(), getAnywhereLocation("+mLocationUri+") returned: "+rslt);
		}
		else
		{
		     rslt = XSIActionRequest.getInstance().getSettingsFor( mService );
		}
		
		return rslt; 
	}

	@Override
	protected void onPostExecute(String rslt) 
	{
		// mService was set in doInBackground, which finishes before this callback, so the same
		// branch choice is repeated here for the log.
		if(mService.equals("BroadWorksAnywhereLocation"))
		{
			Log.d(TAG, "onPostExecute(), getAnywhereLocation("+mLocationUri+") returned: "+rslt);
		}
		else
		{
			Log.d(TAG, "onPostExecute(), result for getSettingsFor("+mService+"): "+rslt);
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}
}
