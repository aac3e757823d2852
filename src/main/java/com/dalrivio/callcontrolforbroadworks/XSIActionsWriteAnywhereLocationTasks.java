/*
 * Creates or updates one Anywhere location in the background by passing the given
 * BroadworksAnywhereLocation to the shared XSIActionRequest, then logs the string result on the UI
 * thread; a null location skips the request and returns null.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsWriteAnywhereLocationTasks extends AsyncTask<BroadworksAnywhereLocation, Void, String> 
{
	 String TAG = "ccbw.XSIActionsWriteAnywhereLocationTasks"; // logging tag
	 
	 String mLocationName = null;
	 
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(BroadworksAnywhereLocation... params) {
		
		BroadworksAnywhereLocation locationInfo = params[0];
		
		String rslt = null;
		
		if(locationInfo != null)
		{
			// Log label is number/description by default, replaced by the location URI when one is
			// set, so a location with a URI logs that URI instead of something like 5551234/Home.
			mLocationName = locationInfo.phoneNumber+"/"+locationInfo.description;
				
			if(locationInfo.locationUri != null)
			{
				mLocationName = locationInfo.locationUri;
			}
			
			Log.d(TAG, "doInBackground(), calling writeAnywhereLocation("+mLocationName+")");
			
			rslt = XSIActionRequest.getInstance().writeAnywhereLocation( locationInfo );
			
			Log.d(TAG, "doInBackground(), writeAnywhereLocation("+mLocationName+") returned: "+rslt);
		}
		
		return rslt; 
	}

	@Override
	protected void onPostExecute(String rslt) {
		Log.d(TAG, "onPostExecute(), result for writeAnywhereLocation("+mLocationName+"): "+rslt);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}
}
