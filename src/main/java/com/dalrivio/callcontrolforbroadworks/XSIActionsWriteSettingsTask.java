/*
 * Writes the settings of the service named by the first execute argument in the background through
 * the shared XSIActionRequest and returns its string result unchanged; onPostExecute logs it under
 * the same service name.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsWriteSettingsTask extends AsyncTask<String, Void, String> 
{
	 String TAG = "ccbw.XSIActionsWriteSettingsTask"; // logging tag
	 
	 String mService = null;
	 
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		
		mService = params[0];
		
		Log.d(TAG, "doInBackground(), calling writeSettingsFor("+mService+")");
		
		return XSIActionRequest.getInstance().writeSettingsFor(mService);
	}

	@Override
	protected void onPostExecute(String rslt) {
		Log.d(TAG, "onPostExecute(), result for writeSettingsFor("+mService+"): "+rslt);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}
}
