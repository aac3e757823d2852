/*
 * Fetches BroadWorks XSI Actions settings and call center data, and stores the answers in
 * BroadworksSettings and the CCBWDatabase name table. Callers start this IntentService with a
 * command extra through the static helpers. onHandleIntent rebuilds the shared Basic auth header,
 * runs the matching fetch and broadcasts the outcome. Each URL is the redirected XSI Actions host,
 * then the XSI Actions prefix, then a service path, and the JSON answer carries an "error" key on
 * failure. A "Call Center" fetch chains per-center threads that fetch profiles, then DNIS lists,
 * then each DNIS's details.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.CCName;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/*
	Do all the accessing of BroadWorks XSI Actions
 */

public class XSIActions extends IntentService
{
	private static final String TAG = "ccbw.XSIActions";

	/**
	 * Intent extra keys and values: kCommand selects the action in onHandleIntent and kService
	 * names the settings service; only kCommand_get leads to a fetch there.
	 */
	private static final String kCommand = "kCommand";
	private static final String kCommand_get = "get";
	private static final String kCommand_login = "login";
	private static final String kService = "kService";
	public static int kStatus_running = 0x00, kStatus_done = 0x01, kStatus_error = 0x02;
	/**
	 * auth_header is rebuilt from the stored credentials at the start of every handled intent, so
	 * changed credentials apply from the next command on.
	 */
	static String auth_header, mRedirectedToHostname;
	static int timeout = 10*1000;
	
	public static String redirectedToHostname() { return mRedirectedToHostname;}
	
	/**
	 * Queues a fetch of one service's settings. The IntentService handles queued intents one at a
	 * time on its worker thread, and the outcome arrives by broadcast, not as a return value.
	 */
	public static void getSettingsFor (Context context, String serviceName)
	{
		Intent intent = null;
		intent = new Intent(Intent.ACTION_SYNC,null, context, XSIActions.class);
		intent.putExtra(kCommand, kCommand_get);
		intent.putExtra(kService, serviceName);
		context.startService(intent);
		Log.d(TAG, "getSettingsFor(context, serviceName), serviceName: "+serviceName);
	}

	/**
	 * onHandleIntent runs no fetch for "registerForPush"; it only broadcasts the command back with
	 * a null result.
	 */
	public static void xxxregisterForPush (Context context)
	{
		Intent intent = null;
		intent = new Intent(Intent.ACTION_SYNC,null, context, XSIActions.class);
		intent.putExtra(kCommand, "registerForPush");
		context.startService(intent);
		Log.d(TAG, "registerForPush(context)");
	}

	public static void xxxunregisterForPush (Context context)
	{
		Intent intent = null;
		intent = new Intent(Intent.ACTION_SYNC,null, context, XSIActions.class);
		intent.putExtra(kCommand, "unregisterForPush");
		context.startService(intent);
		Log.d(TAG, "unregisterForPush(context)");
	}

	// one get task per service
	private static void getAllSettings(Context context)
	{
		List<String> services = BroadworksSettings.getInstance().assigned_supported_services();
			
		if (services!=null)
		{
			for (int i=0; i<services.size(); i++)
			{
				String serviceName = services.get(i);
				if (serviceName!=null)
				{
					new XSIActionsGetTask() {}.execute(new String[]{serviceName});
					// Voice Messaging User also starts tasks for the mail server and the
					// greetings, so a list holding only that service starts three tasks.
					if (services.get(i).equals("Voice Messaging User"))
					{
						new XSIActionsGetTask() {}.execute(new String[]{"VoiceMessagingMailServer"});
						new XSIActionsGetTask() {}.execute(new String[]{"VoiceMessagingGreetings"});
					}
				}
			}
			// Call Center is fetched only when call centers are present, independent of the
			// assigned list.
			if (BroadworksSettings.getInstance().have_callcenters())
				new XSIActionsGetTask() {}.execute(new String[]{"Call Center"});
			
			// The FIXED task runs when the Preferences check passes and mONEAppConfig exists;
			// MOBILE is added only when that config reports a mobile device.
			if (Preferences.getInstance().isVodafoneOne() && BroadworksSettings.getInstance().mONEAppConfig!=null)
			{
				new ONEAppServiceGetTask() {}.execute(new String[]{"FIXED"});
				if(BroadworksSettings.getInstance().mONEAppConfig.haveMobileDevice())
					new ONEAppServiceGetTask() {}.execute(new String[]{"MOBILE"});
			}
		}
		else
			Log.d(TAG, "getSettingsAssignedServices(), but no services found");
	}
	
    public XSIActions()
    {
        super("XSIActions");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	String result, command, user, service;
    	command = intent.getStringExtra(kCommand);
    	service = intent.getStringExtra(kService);
    	user = intent.getStringExtra("userId");
    	// A missing or empty userId extra falls back to the stored username, which is used here
    	// only in the broadcast.
    	if (user==null || user.length()==0)
    		user = Preferences.getInstance().getUsername();
    	
		Log.d(TAG, "onHandleIntent(), command: "+command+", service: "+service);
    	result = null;
    	
    	Bundle b = new Bundle();
    	auth_header = makeAuthHeader();
    	if (command!=null)
    	{
        	b.putString(kCommand, command);
    		if (command.equals(kCommand_get))
    		{
        		try {
    				// service must be non-null here: a null extra makes equals throw, and the
    				// catch below records that exception under EXTRA_TEXT.
    				if (service.equals("CallCenterDirectory"))
    				{
    					Log.d(TAG, "onHandleIntent(), calling getCallCenterDirectory()");
    					result = getCallCenterDirectory();
    				}
    				else
    				{
        				Log.d(TAG, "onHandleIntent(), calling getSettingsFor("+service+")");
    					result = getSettingsFor(service);
    				}
					b.putString(kService, service);
					// The string "OK" counts as success and null as no error; any other result is
					// stored as the error.
					if (result != null && result.equals("OK")==false)
	        			b.putString("error", result);
				} catch (Exception e)
				{
		    		b.putString(Intent.EXTRA_TEXT, e.toString());
				}
    		}
        	// Sent for every non-null command, including failed and non-get ones, with the raw
        	// result; a null command produces no broadcast.
        	CCBWBroadcast.sendBroadcast(this, TAG, "BroadcastFromXSIActions", command, service, user, result);
    	}
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "onCreate()");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

	public String makeAuthHeader()
	{
	    String base64login = "";
	    try {
			// Encodes "username:password" as ASCII Base64 without line wrapping, so "u:p" gives
			// "dTpw" and the header "Basic dTpw". If encoding fails, the header is just "Basic "
			// with an empty value.
			base64login = Base64.encodeToString((Preferences.getInstance().getUsername()+":"+Preferences.getInstance().getPassword()).getBytes("US-ASCII"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e)
		{
			Log.d(TAG, Preferences.getInstance().getUsername()+":*** caused an exception: "+e.getLocalizedMessage());
		}
	    return "Basic "+base64login.replace("\n", "").trim();
	}

	public String getSettingsFor(String serviceName)
	{
		String error = null;
		// Basic Call Logs is never requested here and returns null, meaning no error.
		if (serviceName.equals("Basic Call Logs"))
		{
			Log.d(TAG, "getSettingsFor("+serviceName+"), aborted - use new BroadWorks module.");
		}
		else if (BroadWorks.getInstance(this).getUriFor(serviceName)!=null)
		{
			// The request runs synchronously on the calling thread and is reached only when
			// BroadWorks knows a URI for the service.
			String url = Preferences.getInstance().getRedirectedToXSIActionsHostname()+Preferences.getInstance().xsi_actions_prefix()+BroadworksSettings.getInstance().getUriFor(serviceName);
			Log.d(TAG, "getSettingsFor("+serviceName+"), calling get("+url+")");
			JSONObject json = XSIActionRequest.getInstance().get(url);
			try
			{
				if (json!=null)
				{
					// A server error also calls clearAssignedService for the service and is
					// returned; a null answer is only logged and returns null.
					if (json.has("error"))
					{
						error = json.optString("error");
						Log.d(TAG, "getSettingsFor("+serviceName+"), have error:  "+error);
						BroadworksSettings.getInstance().clearAssignedService(serviceName);
					}
					else
					{
						Log.d(TAG, "getSettingsFor("+serviceName+"), got answer");
						// The follow-ups below read the static fields
						// BroadworksSettings.callCenter and mMobility after this caching call.
						BroadworksSettings.getInstance().cacheSettingsFor(serviceName, json);
						if (serviceName.equals("Call Center"))
						{
							if (BroadworksSettings.callCenter!=null && BroadworksSettings.callCenter.callCenterList!=null)
							{
								Log.d(TAG, "getSettingsFor("+serviceName+"), callCenter: "+BroadworksSettings.callCenter.toString());
								for (int i=0; i<BroadworksSettings.callCenter.callCenterList.size(); i++)
								{
									// The id is copied to a final local so each thread works on
									// its own call center; one thread is started per center.
									final String serviceUserId = BroadworksSettings.callCenter.callCenterList.get(i).serviceUserId;
									new Thread(new Runnable() {

										@Override
										public void run()
										{
											String name = CCBWDatabase.getInstance(MainActivity.getAppContext()).ccNamesDao().getNameFor(serviceUserId);
											// The profile, which stores the name, is fetched only
											// when no real name is stored: missing, empty, or
											// equal to the id itself.
											if (name==null || name.isEmpty() || name.equals(serviceUserId))
											{
												Log.d(TAG, "getSettingsFor(Call Center), calling getCallCenterProfileFor("+serviceUserId+")");
												getCallCenterProfileFor(serviceUserId);
											}
											// Subscribes to Call Center Monitoring only for
											// centers not already in cc_status, so repeated
											// settings fetches do not subscribe twice.
											if (XSIEvents.getInstance(getApplicationContext()).cc_status.indexOf(serviceUserId)==-1)
												XSIEvents.getInstance(getApplicationContext()).subscribe("Call Center Monitoring", serviceUserId,null);// no response handling here
										}
									}).start();
								}
							}
						}
						else if (serviceName.equals("BroadWorks Mobility"))	// fetch the primary mobile identity
						{
							// The primary mobile identity is requested only when every link down
							// to identityUri is present.
							if (BroadworksSettings.mMobility!=null && BroadworksSettings.mMobility.primaryMobileIdentity!=null && BroadworksSettings.mMobility.primaryMobileIdentity.identityUri!=null)
								XSIActionRequest.getInstance().getMobileIdentity(BroadworksSettings.mMobility.primaryMobileIdentity.identityUri);
						}
						else if (serviceName.equals("Basic Call Logs"))
							;	// ignore
						else if (serviceName.equalsIgnoreCase("VoiceMessagingMailServer") && BroadworksSettings.getInstance().haveVisualVoicemail() && BroadworksSettings.getInstance().isActive("Voice Messaging User"))
							BroadWorks.getInstance(XSIActions.this).getVoiceMessages(null);
					}
				}
				else
					Log.d(TAG, "iznogood - json==null from "+url);
			} catch (Exception e)
			{
				// Exceptions from parsing or from the follow-ups are only logged. The method still
				// returns error, which stays null unless the server reported one.
				Log.e(TAG, "getSettingsFor("+serviceName+"), Exception, e.getLocalizedMessage():"+e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		else
			Log.e(TAG, "getSettingsFor("+serviceName+") - no url found or not assigned - aborting");
		return error;
	}
	
	public String getCallCenterDNISDetailsFor(BroadWorksDNISInfo dnis)
	{
		String encoded_name = null;
		try
		{
			// Changes the caller's dnis by removing the "(Primary)" marker before encoding. "Sales
			// Line (Primary)" becomes "Sales Line " with its trailing space kept. URLEncoder then
			// gives "Sales+Line+", and the replace below yields "Sales%20Line%20".
			dnis.name = dnis.name.replace("(Primary)", "");
			encoded_name = URLEncoder.encode(dnis.name, "UTF-8");
			encoded_name = encoded_name.replace("+", "%20");// encode spaces as %20 instead of +
			String url = Preferences.getInstance().getRedirectedToXSIActionsHostname()+Preferences.getInstance().xsi_actions_prefix()+"/v2.0/callcenter/"+dnis.serviceUserId+"/profile/dnis/"+encoded_name;
			Log.d(TAG, "getCallCenterDNISDetailsFor("+dnis.serviceUserId+", "+encoded_name+"), calling get("+url+")");
			JSONObject j = XSIActionRequest.getInstance().get(url);
			if (j!=null)
			{
				BroadWorksACDDNISKey k = new BroadWorksACDDNISKey(j);
				if (k.allowOutgoingACDCall)
				{
					// The entry is kept in cc_dnis, keyed by its encoded name, only when the DNIS
					// allows outgoing ACD calls.
					BroadworksSettings.getInstance().cc_dnis.put(encoded_name, dnis);
				}
			}
			Log.d(TAG, "getCallCenterDNISDetailsFor("+dnis.serviceUserId+", "+encoded_name+"), got answer: "+j.toString());
		} catch (Exception e)
		{
			Log.d(TAG, "getCallCenterDNISDetailsFor("+dnis.serviceUserId+", "+encoded_name+"), gace exception: "+e.getMessage());
		}
		// Always returns null; the only effects are the cc_dnis entry and the logging.
		return null;
	}
	
	public String getCallCenterDNISFor(String serviceUserId)
	{
		// Returns null on success, or else the server error or a description of the null answer or
		// the exception.
		String error = null;
		String url = Preferences.getInstance().getRedirectedToXSIActionsHostname()+Preferences.getInstance().xsi_actions_prefix()+"/v2.0/callcenter/"+serviceUserId+"/profile/dnis";
		Log.d(TAG, "getCallCenterDNISFor("+serviceUserId+"), calling get("+url+")");
		JSONObject json = XSIActionRequest.getInstance().get(url);
		try
		{
			if (json!=null)
			{
				if (json.has("error"))
				{
					error = json.optString("error");
					Log.d(TAG, "getCallCenterDNISFor("+serviceUserId+"), have error:  "+error+", json is: "+json.toString(1));
				}
				else
				{
					Log.d(TAG, "getCallCenterDNISFor("+serviceUserId+"), got answer: "+json.toString(1));
					BroadWorksACDDNIS acddnis = new BroadWorksACDDNIS(json);
					if (acddnis.dnisInfoList!=null)
					{
						Log.d(TAG, "getCallCenterDNISFor("+serviceUserId+"), ACDDNIS.dnisInfoList.size() "+acddnis.dnisInfoList.size());
						for (BroadWorksDNISInfo dnis : acddnis.dnisInfoList)
						{
							// Entries without a phone number are skipped. The center id is set
							// first because the detail URL is built from dnis.serviceUserId.
							if (dnis.phoneNumber!=null)
							{
								dnis.serviceUserId = serviceUserId;
								getCallCenterDNISDetailsFor(dnis);
							}
						}
						Log.d(TAG, "getCallCenterDNISFor("+serviceUserId+"), BroadworksSettings.callCenter.cc_dnis.size() "+BroadworksSettings.getInstance().cc_dnis.size());
					}
					else
						Log.d(TAG, "getCallCenterDNISFor("+serviceUserId+"), no ACDDNIS or empty dnisInfoList in "+json.toString(1));
				}
			}
			else
				error = "getCallCenterDNISFor("+serviceUserId+"), iznogood - json==null from "+url;
		} catch (Exception e)
		{
			error = "getCallCenterDNISFor("+serviceUserId+"), gave exception - e.getLocalizedMessage():"+e.getLocalizedMessage();
		}
		if (error!=null)
			Log.d(TAG, "getCallCenterDNISFor("+serviceUserId+"), will return error:  "+error);
		return error;
	}

	public String getCallCenterProfileFor(String serviceUserId)
	{
		// reads the name from ACDProfile/serviceInstanceProfile and the profile type from ACDProfile
		String error = null;
		String url = Preferences.getInstance().getRedirectedToXSIActionsHostname()+Preferences.getInstance().xsi_actions_prefix()+"/v2.0/callcenter/"+serviceUserId+"/profile";
		Log.d(TAG, "getCallCenterProfileFor("+serviceUserId+"), calling get("+url+")");
		JSONObject json = XSIActionRequest.getInstance().get(url);
		try
		{
			if (json!=null)
			{
				if (json.has("error"))
				{
					error = json.optString("error");
					Log.d(TAG, "getCallCenterProfileFor("+serviceUserId+"), have error:  "+error+", json is: "+json.toString(1));
				}
				else
				{
					
					JSONObject pro = json.optJSONObject("ACDProfile");
					if (pro!=null)
					{
						JSONObject serviceInstanceProfile = pro.optJSONObject("serviceInstanceProfile");
						if (serviceInstanceProfile!=null)
						{
							String name = BroadworksSettings.getInstance().getBadgerFishValueIn(serviceInstanceProfile, "name");
							String type = BroadworksSettings.getInstance().getBadgerFishValueIn(pro, "type");
							if (name!=null)
							{
								CCName ccname = new CCName(serviceUserId, name);
								// Storing the name here lets the Call Center thread in
								// getSettingsFor skip this fetch on later runs.
								CCBWDatabase.getInstance(XSIActions.this).ccNamesDao().insert(ccname);
								Log.d(TAG, "getCallCenterProfileFor("+serviceUserId+"), name is: "+name);
							}
							// Only Premium centers, and only when shouldShowCCCLID() is true, go
							// on to the DNIS fetch.
							if (type!=null && type.equals("Premium") && Preferences.getInstance().shouldShowCCCLID())
							{
								Log.d(TAG, "getCallCenterProfileFor("+serviceUserId+"), type is: "+type);
								getCallCenterDNISFor(serviceUserId);
							}
						}
					}
				}
			}
			else
				error = "getCallCenterProfileFor("+serviceUserId+"), iznogood - json==null from "+url;
		} catch (Exception e)
		{
			error = "getCallCenterProfileFor("+serviceUserId+"), gave exception - e.getLocalizedMessage():"+e.getLocalizedMessage();
		}
		if (error!=null)
			Log.d(TAG, "getCallCenterProfileFor("+serviceUserId+"), will return error:  "+error);
		return error;
	}

	public String getCallCenterDirectory()
	{
		String error = null;
		// Lists call centers with user=Agent for the logged-in user. The answer is only logged, so
		// success returns null and onHandleIntent reports no error.
		String url = Preferences.getInstance().getRedirectedToXSIActionsHostname()+Preferences.getInstance().xsi_actions_prefix()+"/v2.0/user/"+Preferences.getInstance().getUsername()+"/directories/CallCenters?user=Agent";
		Log.d(TAG, "getCallCenterDirectory(), calling get("+url+")");
		JSONObject json = XSIActionRequest.getInstance().get(url);
		try
		{
			if (json!=null)
			{
				if (json.has("error"))
				{
					error = json.optString("error");
					Log.d(TAG, "getCallCenterDirectory(), have error:  "+error);
				}
				else
					Log.d(TAG, "getCallCenterDirectory(), got answer: "+json.toString(1));
			}
			else
				error = "getCallCenterDirectory(), iznogood - json==null from "+url;
		} catch (Exception e)
		{
			error = "getCallCenterDirectory(), gave exception - e.getLocalizedMessage():"+e.getLocalizedMessage();
		}
		if (error!=null)
			Log.d(TAG, "getCallCenterDirectory(), will return error:  "+error);
		return error;
	}
}
