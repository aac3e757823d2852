/*
 * Writes the Personal Assistant assigned call-to numbers in the background through the shared
 * XSIActionRequest, whose call takes no arguments, so any execute arguments are ignored; the
 * string result is returned and logged.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsWritePAAssignedCallToNumbersTask extends AsyncTask<String, Void, String> 
{
	 String TAG = "ccbw.XSIActionsWritePAAssignedCallToNumbersTask"; // logging tag
	 
	 /**
	  * Read only by the onPostExecute log line.
	  */
	 String mExclusionName = null;
	 
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {

		Log.d(TAG, "doInBackground(), calling writePAAssignedCallToNumbers()");
		
		String rslt = XSIActionRequest.getInstance().writePAAssignedCallToNumbers();
		
		Log.d(TAG, "doInBackground(), writePAExclusion() returned: "+rslt);
		
		return rslt; 
	}

	@Override
	protected void onPostExecute(String rslt) {
		Log.d(TAG, "onPostExecute(), result for writePAExclusion("+mExclusionName+"): "+rslt);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}
}
