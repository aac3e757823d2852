/*
 * Deletes one BroadWorks Anywhere location off the UI thread: the location URI given as the first
 * execute argument goes to the shared XSIActionRequest instance, and its string result is returned
 * and then logged in onPostExecute.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsDeleteAnywhereLocationTasks extends AsyncTask<String, Void, String> 
{
	 String TAG = "ccbw.XSIActionsDeleteAnywhereLocationTasks"; // logging tag
	 
	 /**
	  * Set in doInBackground so onPostExecute can name the same location in its log line.
	  */
	 String mLocationUri = null;
	 
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		
		mLocationUri = params[0];
		 
	    Log.d(TAG, "doInBackground(), calling deleteAnywhereLocation("+mLocationUri+")");
		
	    String rslt = XSIActionRequest.getInstance().deleteAnywhereLocation( mLocationUri );
		
		Log.d(TAG, "doInBackground(), deleteAnywhereLocation("+mLocationUri+") returned: "+rslt);
		
		return rslt; 
	}

	@Override
	protected void onPostExecute(String rslt) {
		Log.d(TAG, "onPostExecute(), result for deleteAnywhereLocation("+mLocationUri+"): "+rslt);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}
}
