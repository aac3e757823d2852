/*
 * Adds one Personal Assistant exclusion number on a background thread through
 * XSIActionRequest.addPAExclusion and logs the returned result; only the first argument passed to
 * execute is used.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsAddPAExclusionTask extends AsyncTask<BroadWorksPersonalAssistantExclusionNumberEntry, Void, String>
{
	String TAG = "ccbw.XSIActionsAddPAExclusionTask";
	String mExclusionName = null;
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(BroadWorksPersonalAssistantExclusionNumberEntry[] p)
	{
		String result = null;
		BroadWorksPersonalAssistantExclusionNumberEntry e = p[0];
		// A null entry skips the request and the task returns null.
		if (e!=null)
		{
			// The number/description label is kept in a field so onPostExecute can log the same
			// label.
			mExclusionName = e.number+"/"+e.description;
			Log.d(TAG, "doInBackground(), calling addPAExclusion("+mExclusionName+")");
			result = XSIActionRequest.getInstance().addPAExclusion(e);
			Log.d(TAG, "doInBackground(), addPAExclusion("+mExclusionName+") returned: "+result);
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(Void... progress) {}

	@Override
	protected void onPostExecute(String result) {
		Log.d(TAG, "onPostExecute(), result for writePAExclusion("+mExclusionName+"): "+result);
	}
}
