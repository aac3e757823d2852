/*
 * Sends one changed Personal Assistant exclusion entry to the server in the background and logs
 * the string result; a null entry skips the request and yields null.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsUpdatePAExclusionTask extends AsyncTask<BroadWorksPersonalAssistantExclusionNumberEntry, Void, String> 
{
	 String TAG = "ccbw.XSIActionsUpdatePAExclusionTask"; // logging tag
	 
	 String mExclusionName = null;
	 
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(BroadWorksPersonalAssistantExclusionNumberEntry... params) {
		
		BroadWorksPersonalAssistantExclusionNumberEntry entry = params[0];
		
		String rslt = null;
		
		if(entry != null)
		{
			// Label of the form number/description used only in log lines, e.g. 5551234/Boss; it
			// stays null when no entry was given, so onPostExecute then logs null.
			mExclusionName = entry.number+"/"+entry.description;
			
			Log.d(TAG, "doInBackground(), calling writePAExclusion("+mExclusionName+")");
			
			rslt = XSIActionRequest.getInstance().updatePAExclusion( entry );
			
			Log.d(TAG, "doInBackground(), writePAExclusion("+mExclusionName+") returned: "+rslt);
		}
		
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
