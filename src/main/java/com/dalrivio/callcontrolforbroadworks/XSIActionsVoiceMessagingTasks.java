/*
 * Runs one voice-messaging command against the XSI Actions server in the background, returning
 * null on success or an error string. The command in the first argument, with an optional message
 * URI in the second, is mapped to an HTTP method and URL and sent through the shared
 * XSIActionRequest. A retrieve stores the message list in BroadworksSettings, and a get-message
 * stores the single message there; onPostExecute only logs.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONObject;

public class XSIActionsVoiceMessagingTasks extends AsyncTask<String, Void, String> 
{
	 String TAG = "ccbw.XSIActionsVoiceMessagingTasks"; // logging tag
	 
	 /**
	  * Command, method and URL live in fields so onPostExecute can log them; mMethod stays POST
	  * for any command no branch below matches.
	  */
	 String mCommand = null;
	 
	 String mUrl = null;
	 String mMethod = "POST";

	public final static String kError = "error";

	public final static String kGetMessage = "voicemessagingmessages.GetMessage";
	private final static String kRetrieve = "voicemessagingmessages.Retrieve";
	public final static String kDeleteMessage = "voicemessagingmessages.DeleteMessage";
	/**
	 * The two MarkAll names are appended to the base collection path, while MarkAsRead and
	 * MarkAsUnread are appended to a single message's URI.
	 */
	private final static String kMarkAllAsRead = "MarkAllAsRead";
	private final static String kMarkAllAsUnread = "MarkAllAsUnread";
	private final static String kMarkAsRead = "MarkAsRead";
	private final static String kMarkAsUnread = "MarkAsUnread";

	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		
	     // Without visual voicemail the task returns null at once and sends nothing.
	     if(!BroadworksSettings.getInstance().haveVisualVoicemail())
	     {
			return null;
	     }

		 for(int i = 0; i < params.length; i++)
		 {
			 Log.d(TAG, (i+1)+" => "+params[i]);
		 }
		
		String error = null;
		
		mCommand = params[0];
		
		if(mCommand != null)
		{
		    // Base collection URL on the redirected XSI Actions host; Retrieve uses it as is and
		    // the MarkAll commands extend it.
		    mUrl = Preferences.getInstance().getRedirectedToXSIActionsHostname()+Preferences.getInstance().xsi_actions_prefix()+"/v2.0/user/"+Preferences.getInstance().getUsername()+"/voicemessagingmessages/";
		    
			if( mCommand.equals(kRetrieve) )
			{
			   mMethod = "GET";
			}
			
			if(mCommand.equals(kMarkAllAsRead)||mCommand.equals(kMarkAllAsUnread))
			{
			    mMethod = "PUT";
			    mUrl = mUrl+mCommand;
			}
			
			if(mCommand.equals(kGetMessage))
			{
				mMethod = "GET";
				
				if(params.length == 2)
				{
				   // Unlike the other commands this uses getHostname, not the redirected host; the
				   // URL-decoded second argument must already hold the path after the XSI prefix.
				   mUrl = Preferences.getInstance().getHostname()+Preferences.getInstance().xsi_actions_prefix()+Uri.decode(params[1]);
				} else
					{
						error = mCommand+" parameter error";
					}
			}
			
			if(mCommand.equals(kDeleteMessage))
			{
				mMethod = "DELETE";
				
				if(params.length == 2)
				{
				   mUrl = Preferences.getInstance().getRedirectedToXSIActionsHostname()+Preferences.getInstance().xsi_actions_prefix()+Uri.decode(params[1]);
				} else
					{
						error = mCommand+" parameter error";
					}
			}
			
			if(mCommand.equals(kMarkAsRead)||mCommand.equals(kMarkAsUnread))
			{
			    mMethod = "PUT";
				
				if(params.length == 2)
				{
					String uri = Uri.decode(params[1]);
					// A slash is added only when missing, so both .../42 and .../42/ become
					// .../42/MarkAsRead.
					if(!uri.endsWith("/"))
					{
						uri = uri+"/";
					}
					uri = uri+mCommand;
					
				   mUrl = Preferences.getInstance().getRedirectedToXSIActionsHostname()+Preferences.getInstance().xsi_actions_prefix()+uri;
				   
				} else
					{
					   error = mCommand+" parameter error";
					}
			}
		}
		
		XSIActionRequest.Result rslt = null;
		
		// A parameter error skips the request and is returned unchanged.
		if(error == null)
		{
		  try
		  {
			if(mCommand.equals(kGetMessage))
			{
		      rslt = XSIActionRequest.getInstance().request(mMethod, mUrl, true);
		    } else
		    	{
		    	   rslt = XSIActionRequest.getInstance().request(mMethod, mUrl);
		    	}

		    error = rslt.error;
		    
		    if(error == null)
		    {
		    	// A request without a transport error can still carry an error key in its JSON;
		    	// for Retrieve this also empties both cached voice-message collections, so no
		    	// earlier list remains.
		    	if(rslt.json != null && rslt.json.has(kError))
		    	{
		    		error = rslt.json.optString(kError);

		    		Log.d(TAG, "request("+mUrl+"), have error:  "+error);
		    		
		    		if(mCommand.equals(kRetrieve))
		    		{
		    			BroadworksSettings.getInstance().mVoiceMessages.clear();
		    			BroadworksSettings.getInstance().mVoiceMessageInfos.clear();
		    		}
		    	} else
		    	{
		    		Log.d(TAG, "request("+mUrl+"), got  "+rslt.answer.length()+" bytes");
		    		
		    		if(mCommand.equals(kRetrieve) && rslt.json != null)
		    		{
		    		    // A Retrieve answer lacking a VoiceMessagingMessages object counts as an
		    		    // error although the request itself succeeded.
		    		    JSONObject voiceMessages = rslt.json.optJSONObject("VoiceMessagingMessages");
		    		    if(voiceMessages!=null)
		    		    {
		    			   BroadworksSettings.getInstance().setVoiceMessages(voiceMessages);
		    		    } else
		    		    {
		    		    	error = "no VoiceMessagingMessages in "+mUrl+" answer";
				    		Log.d(TAG, "request("+mUrl+"), answer does not contain VoiceMessagingMessages");
		    		    }
		    		} 
		    		else
		    		if(mCommand.equals(kGetMessage))
		    		{
		    			// A body starting with an XML declaration is stored as raw text; any other
		    			// answer is stored through the JSON overload.
		    			if(rslt.answer.startsWith("<?xml"))
		    			{	
		    		       BroadworksSettings.getInstance().setVoiceMessage(rslt.answer);
		    			} else
		    			{
			    		   BroadworksSettings.getInstance().setVoiceMessage(rslt.json);
		    			}	
		    		}
		    	}
		    } else	
		    {
		    	Log.d(TAG, "request("+mUrl+"), iznogood - error: "+error+" from "+mUrl);
		    }
		  } catch(Exception ee)
		  {
		    	// The exception is logged, and if no error was recorded yet it becomes the error.
		    	Log.d(TAG, "request("+mUrl+") caused exception: ee.getLocalizedMessage():"+ee.getLocalizedMessage());
		    	if(error == null)
		    	{
		    		error = "request("+mUrl+") exception: "+ee.toString();
		    	}
		  }
		}
		 
	    Log.d(TAG, "doInBackground(), request("+mMethod+","+mUrl+") returned: "+error);
		
		// null means success; a non-null string describes the first error found.
		return error; 
	}

	@Override
	protected void onPostExecute(String rslt) 
	{
		Log.d(TAG, "onPostExecute(), request("+mMethod+","+mUrl+"): "+rslt);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}
}
