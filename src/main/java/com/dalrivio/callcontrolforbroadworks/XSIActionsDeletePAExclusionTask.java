/*
 * Removes one Personal Assistant exclusion number in the background by passing the first execute
 * argument to the shared XSIActionRequest instance, then logs the returned string on the UI
 * thread.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsDeletePAExclusionTask extends AsyncTask<String, Void, String> 
{
	 String TAG = "ccbw.XSIActionsDeletePAExclusionTask"; // logging tag
	 
	 /**
	  * Kept from doInBackground for the onPostExecute log line; execute needs at least one
	  * argument or reading params[0] throws.
	  */
	 String mExclusionNumber = null;
	 
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		
		mExclusionNumber = params[0];

		Log.d(TAG, "doInBackground(), calling deletePAExclusion("+mExclusionNumber+")");
		
	    String rslt = XSIActionRequest.getInstance().deletePAExclusion( mExclusionNumber );
		
		Log.d(TAG, "doInBackground(), deletePAExclusion("+mExclusionNumber+") returned: "+rslt);
		
		return rslt; 
	}

	@Override
	protected void onPostExecute(String rslt) {
		Log.d(TAG, "onPostExecute(), result for deletePAExclusion("+mExclusionNumber+"): "+rslt);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}
}
