/*
 * Asks the server for an IMRN for an outgoing call in the background and logs what came back.
 * doInBackground picks the calling party from an explicit argument or from service data already
 * held in BroadworksSettings, then passes both addresses to the shared XSIActionRequest. It both
 * stores and returns the BroadWorksIMRNInfo, and onPostExecute only logs it.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;

public class XSIActionsGetIMRNTask extends AsyncTask<String, Void, BroadWorksIMRNInfo> 
{
	 String TAG = "ccbw.XSIActionsGetIMRNTask"; // logging tag
	 
	 BroadWorksIMRNInfo imrnInfo = null;
	 
	 String mCallingPartyAddress = null;
	 String mCalledPartyAddress = null;
	 
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected BroadWorksIMRNInfo doInBackground(String... params) {
		
		// The called number comes from the second argument, so execute needs at least two;
		// separator characters are stripped before the request.
		mCalledPartyAddress = PhoneNumberUtils.stripSeparators(params[1]);
		
		// Calling party precedence is a third argument, else the first Anywhere location's number,
		// else the primary mobile identity's number; if none applies it stays null and is sent
		// that way.
		if(params.length > 2)
		{
			mCallingPartyAddress = params[2];
		}
		else if(BroadworksSettings.getInstance().isAssigned("BroadWorks Anywhere") && BroadworksSettings.mAnywhere != null && BroadworksSettings.mAnywhere.locations != null && BroadworksSettings.mAnywhere.locations.size() > 0)
		{
			mCallingPartyAddress = BroadworksSettings.mAnywhere.locations.get(0).phoneNumber;
		}
		else if(BroadworksSettings.getInstance().isAssigned("BroadWorks Mobility") && BroadworksSettings.mMobility != null && BroadworksSettings.mMobility.primaryMobileIdentity != null && BroadworksSettings.mMobility.primaryMobileIdentity.mobileNumber != null)
		{
			mCallingPartyAddress = BroadworksSettings.mMobility.primaryMobileIdentity.mobileNumber;
		}
			
		Log.d(TAG, "doInBackground(), calling getIMRN("+mCalledPartyAddress+","+mCallingPartyAddress+")");
		
		imrnInfo = XSIActionRequest.getInstance().getIMRN(mCalledPartyAddress, mCallingPartyAddress);
		
		return imrnInfo; 
	}

	@Override
	protected void onPostExecute(BroadWorksIMRNInfo imrnInfo) 
	{
		if(imrnInfo != null)
		{
			Log.d(TAG, "doInBackground(), getIMRN("+mCalledPartyAddress+","+mCallingPartyAddress+") returned: "+imrnInfo.imrn+"("+imrnInfo.error+")");
		}
		else
		{
			Log.d(TAG, "doInBackground(), getIMRN("+mCalledPartyAddress+","+mCallingPartyAddress+") returned nada!");
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}
}
