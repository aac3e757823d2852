/*
 * Runs one XSI Actions call-control request on a background thread. execute takes the command name
 * first, then its arguments, builds a URL under the user's /calls/ path and sends it through
 * XSIActionRequest.handleCallsUrl. The method defaults to PUT, with POST for New, imrn and
 * Conference and DELETE for Release. An error found while building is returned and no request is
 * sent; otherwise the request's own error string is returned. mUrl and mMethod keep the final
 * request for the log in onPostExecute.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;

public class XSIActionsCallsTask extends AsyncTask<String, Void, String>
{
	private static final String TAG = "ccbw.XSIActionsCalls";
	// Calls Constants for XSI Actions
	public static final String kRelease = "Release"; // + callId
	public static final String kNew = "New"; // + destination
	public static final String kBlindTransfer = "BlindTransfer"; // + destination
	public static final String kConsultTransfer = "ConsultTransfer"; // + callIds
	public static final String kTalk = "Talk";// + callId
	public static final String kHold = "Hold";// + callId
	/**
	 * Conference needs no call id: the URL ends in /calls/Conference.
	 */
	public static final String kConference = "Conference";
	public static final String kRecord = "Record";// + callId
	public static final String kStopRecording = "StopRecording";// + callId
	public static final String kResumeRecording = "ResumeRecording";// + callId
	public static final String kPauseRecording = "PauseRecording";// + callId
	/**
	 * Path segment for the imrn request, which is sent with calledPartyAddress and
	 * callingPartyAddress query parameters.
	 */
	public static final String kIMRN = "imrn";

    String mCommand = null;
    String mUrl = null;
    String mMethod = "POST";

    @Override
    protected void onPreExecute()
    {
    }
    
    @Override
    protected String doInBackground(String... commands)
    {
    	String error = null, callingPartyAddress;
		String param1 = null, param2 = null;

        for (int i = 0; i < commands.length; i++) {
            Log.d(TAG, (i + 1) + " => " + commands[i]);
        }
        String method = "PUT";
        mCommand = commands[0];
        if (mCommand!=null)
        {
	        mUrl = Preferences.getInstance().getRedirectedToXSIActionsHostname()+Preferences.getInstance().xsi_actions_prefix()+"/v2.0/user/"+Preferences.getInstance().getUsername()+"/calls/";
	        // Recording commands take the call id as commands[1]; for example ("Record", "c1")
	        // gives .../calls/c1/Record sent with PUT.
	        if (mCommand.equals(kResumeRecording) || mCommand.equals(kPauseRecording) || mCommand.equals(kRecord) || mCommand.equals(kStopRecording))
	        	mUrl+= Uri.encode(commands[1])+"/"+mCommand;
	        if (mCommand.equals(kIMRN))
	        {
	        	// Separators are stripped from the called number before encoding.
	        	mUrl+= mCommand+"?calledPartyAddress="+Uri.encode(PhoneNumberUtils.stripSeparators(commands[1]));
	        	// A third argument sets the calling party. Otherwise the first Anywhere location's
	        	// number is used, then the primary mobile number, in that order.
	        	if (commands.length>2)
	        		callingPartyAddress = commands[2];
	        	else
	        	{
			        if (BroadworksSettings.getInstance().isAssigned("BroadWorks Anywhere") && BroadworksSettings.mAnywhere!=null && BroadworksSettings.mAnywhere.locations!=null && BroadworksSettings.mAnywhere.locations.size()>0)
			        	callingPartyAddress = BroadworksSettings.mAnywhere.locations.get(0).phoneNumber;	// use the first location
			        else if (BroadworksSettings.getInstance().isAssigned("BroadWorks Mobility") && BroadworksSettings.mMobility!=null && BroadworksSettings.mMobility.primaryMobileIdentity!=null && BroadworksSettings.mMobility.primaryMobileIdentity.mobileNumber!=null)
			        	callingPartyAddress = BroadworksSettings.mMobility.primaryMobileIdentity.mobileNumber;
			        else
			        	callingPartyAddress = null;
	        	}
	        	// Without a calling party the error is returned and no request is sent.
	        	if (callingPartyAddress==null)
	        	{
	        		error = "no callingPartyAddress for IRMN request";
	        		method = "POST";
	        	}
	        	else
	        	{
	        		mUrl+= "&callingPartyAddress="+Uri.encode(PhoneNumberUtils.stripSeparators(callingPartyAddress));
	        		method = "POST";
	        	}
	        }

	        if (mCommand.equals(kNew))
	        {
	        	// Uri.encode escapes spaces, so ("New", "555 1234") yields New?address=555%201234;
	        	// a third argument is added as clid.
	        	mUrl+= mCommand+"?address="+Uri.encode(commands[1]);	//note: separators not stripped
	        	if (commands.length>2)
					mUrl+= "&clid="+Uri.encode(commands[2]);
	        	method = "POST";
	        }
	        if (mCommand.equals(kRelease))
	        {
	        	// Release deletes the call resource .../calls/{callId}.
	        	method = "DELETE";
	        	mUrl+= Uri.encode(commands[1]);
	        }
	        
	        if (mCommand.equals(kBlindTransfer))
	        {
	        	callingPartyAddress = null;
	        	// With two arguments the destination is stripped of separators and the active call
	        	// is transferred. With three, the given call id and destination are used as they
	        	// are, and any other count sets an error.
	        	if (commands.length==2)	// only the destination given, transfer the active call
	        	{
	        		callingPartyAddress = PhoneNumberUtils.stripSeparators(commands[1]);
	        		Call c = Calls.getInstance().getActiveCall();
	        		if (c != null)
	        			param1 = c.callId;
	        		else
	        			error = "no active call for BlindTransfer";
	        	}
	        	else if (commands.length==3)
	        	{
		        	param1 = commands[1];	// callId
		        	callingPartyAddress = commands[2];	//note: separators not stripped
	        	}
	        	else
	        		error = "BlindTransfer parameter error";
				// The URL is still built on the error paths, but the error stops the request
				// below.
				mUrl+= Uri.encode(param1)+"/"+mCommand+"?address="+Uri.encode(callingPartyAddress);
	        }
	        
	        if (mCommand.equals(kConsultTransfer))
	        {
	        	// Three arguments give both call ids explicitly, so ("ConsultTransfer", "c1",
	        	// "c2") gives c1/ConsultTransfer/c2; exactly two arguments are rejected.
	        	if (commands.length==3)
		        {
		        	param1 = commands[1];
		        	param2 = commands[2];
		        }	// a lone command is accepted only with exactly two active calls, and transfers the first two listed
		        else if (commands.length!=1 || Calls.getInstance().getActiveCallCount()!=2)
		        	error = "need two active callIds for ConsultTransfer";
		        else
		        {
		        	param1 = Calls.getInstance().getCalls().get(0).callId;
		        	param2 = Calls.getInstance().getCalls().get(1).callId;
		        }
				mUrl+= Uri.encode(param1)+"/"+mCommand+"/"+Uri.encode(param2);
	        }
	        	        
	        // Talk and Hold use PUT on {callId}/Talk or {callId}/Hold.
	        if (mCommand.equals(kTalk)||mCommand.equals(kHold))
	        	mUrl+= Uri.encode(commands[1])+"/"+mCommand;
	        
	        if (mCommand.equals(kConference))
	        {
	        	mUrl+= mCommand;
	        	method = "POST";	//conference uses POST
	        }
        }

    	mMethod = method;
    	// An error found while building the URL skips the network call entirely.
    	if (error == null)
    		error = XSIActionRequest.getInstance().handleCallsUrl(method, mUrl);
        Log.d(TAG, "doInBackground(), handleCallsUrl(" + method + "," + mUrl + ") returned: "+error);
        return error;
    }

    @Override
    protected void onProgressUpdate(Void... callId) {
    }

    @Override
    protected void onPostExecute(String error) {
        Log.d(TAG, "onPostExecute(), handleCallsUrl(" + mMethod + "," + mUrl + "): "+error);
    }
}
