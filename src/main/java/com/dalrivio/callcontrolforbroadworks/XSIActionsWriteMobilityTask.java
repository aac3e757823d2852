/*
 * Writes the BroadWorks Mobility settings in the background, then the mobile identity settings,
 * and logs the result on the UI thread.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsWriteMobilityTask extends AsyncTask<String, Void, String> 
{
	 String TAG = "ccbw.XSIActionsWriteMobilityTask"; // logging tag
	 
	 String mService = null;
	 
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		
		String rslt = null; mService = "BroadWorks Mobility";
		
		Log.d(TAG, "doInBackground(), calling writeSettingsFor("+mService+")");
		
		rslt = XSIActionRequest.getInstance().writeSettingsFor(mService);
		// The identity write runs only after the first write returned null; mService then names
		// whichever write produced the returned value, and onPostExecute logs it.
		if(rslt == null)
		{
			mService = "BroadWorksMobilityMobileIdentity";
			rslt = XSIActionRequest.getInstance().writeSettingsFor(mService);
		}
		
		return rslt; 
	}

	@Override
	protected void onPostExecute(String rslt) {
		Log.d(TAG, "onPostExecute(), result for writeSettingsFor("+mService+"): "+rslt);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}
}
