/*
 * Keeps an in-memory cache of the user's service settings and hands it out through one eagerly
 * created instance; much of the state sits in static fields that every caller shares.
 * cacheSettingsFor is the entry point for settings responses. It turns a setting name into a JSON
 * key, then either builds a typed model into a static field or stores the raw inner JSON in db,
 * and finally broadcasts the setting name. Readers use the typed fields directly, or use
 * getAttribute, isActive and the BadgerFish helpers over db. isAssigned, haveVisualVoicemail and
 * the call center count answer false or zero until setAssignedServices has supplied the assigned
 * services. Voicemail lists, call logs and anywhere locations are merged or rebuilt here as new
 * data arrives.
 */
package com.dalrivio.callcontrolforbroadworks;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorksService;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.CallRecording;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadworksSettings {

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking to
     * create the instance.
     */
    private static BroadworksSettings ourInstance = new BroadworksSettings();
    /**
     * Maps a setting name, such as "Call Center" with spaces, to the inner JSON object for that
     * setting. Only the generic branch of cacheSettingsFor and "Voice Messaging User" write to it,
     * and setAttribute and setIsActive write back to it. A stored value may be null.
     */
    private static Map<String, JSONObject> db = new HashMap<String, JSONObject>();
    public static Map<String, BroadWorksDNDInfo> mDND = new HashMap<String, BroadWorksDNDInfo>();
    public static Map<String, String> cc_names = new HashMap<String, String>();
    public static Map<String, BroadWorksDNISInfo> cc_dnis = new HashMap<String, BroadWorksDNISInfo>();
    /**
     * The static model fields below are filled by cacheSettingsFor and stay null until the
     * matching setting has been cached. Because they are static, reads through getInstance() reach
     * the same values.
     */
    public static Profile profile = null;
    public static BroadWorksAccessDevices mAccessDevices = null;
    public static BroadWorksCallCenter callCenter = null;
    public static BroadWorksSRP mSRP = null;
    public static BroadWorksVoiceMessaging mVoiceMessaging = null;
    public static BroadWorksThirdPartyVoiceMailSupport mThirdPartyVoiceMailSupport = null;
    public static BroadWorksVoiceMessagingMailServer mVoiceMessagingMailServer = null;
    public static BroadWorksVoiceMessagingGreetings mVoiceMessagingGreetings = null;
    public static BroadWorksCommPilotExpress mCommPilotExpress = null;
    public static BroadworksAnywhere mAnywhere = null;
    public static BroadWorksMobility mMobility = null;
    public static BroadWorksMWIDeliveryToMobileEndpoint mMWIDeliveryToMobileEndpoint = null;
    public static BroadWorksPersonalAssistant mPersonalAssistant = null;
    public static BroadWorksPersonalAssistantExclusionNumberList mPersonalAssistantExclusionNumberList = null;
    public static BroadWorksPersonalAssistantAvailableCallToNumbers mPersonalAssistantAvailableCallToNumbers = null;
    public static int enterprise_directory_totalAvailableRecords = 0;
    public static CallRecording mBroadWorksCallRecording = null;
    String TAG = "ccbw.BroadworksSettings";
    /**
     * Rebuilt in place by the "Basic Call Logs" branch of cacheSettingsFor, which holds
     * mCallLogsEntryListLock while doing so. It is sorted in descending order of time, so the
     * newest entry comes first.
     */
    public List<BroadWorksCallLogsEntry> mCallLogsEntryList = new ArrayList<>();

    private final Object mCallLogsEntryListLock = new Object();



    /**
     * setServiceProviders appends to this list and never clears it, so calling it twice keeps the
     * first batch as well.
     */
    public List<CCBWServiceProvider> mCCBWServiceProviders = new ArrayList<>();
    /**
     * Full voicemail messages, matched by message id. mVoiceMessageInfos is the current summary
     * list, and setVoiceMessages removes any message here whose id is no longer in that list.
     */
    public ArrayList<BroadWorksVoiceMessage> mVoiceMessages = new ArrayList<>();
    public ArrayList<BroadWorksMessageInfo> mVoiceMessageInfos = new ArrayList<>();
    public ONEAppConfig mONEAppConfig = null;

    /**
     * Filled by setAssignedServices with the service names that are both assigned and handled by
     * this app. clearAssignedService can remove names from it afterwards.
     */
    private List<String> mAssignedSupportedServices = new ArrayList<>();
    private boolean mHaveCallCenters = false;
    /**
     * Starts empty rather than null, so isAssigned returns false before setAssignedServices is
     * called.
     */
    private HashMap<String, BroadWorksService> mAssignedServices = new HashMap<>();



    private BroadworksSettings() {
    }

    public static BroadworksSettings getInstance() {
        return ourInstance;
    }


    /**
     * Returns true only when all of the following hold. "Voice Messaging User" is assigned. A mail
     * server user id exists for the chosen server: groupMailServerUserId when the selection is
     * exactly "Group Mail Server", personalMailServerUserId for any other selection. Voice
     * messaging is active, and its processing is exactly "Unified Voice and Email Messaging". At
     * least one of the Preferences checks isCCBW, isTDCA or isQSC is true.
     */
    public boolean haveVisualVoicemail() {
        boolean have_mailserver = false;
        if (getInstance().isAssigned("Voice Messaging User")) {
            if (getInstance().mVoiceMessagingMailServer != null) {
                if (getInstance().mVoiceMessagingMailServer.mailServerSelection != null) {
                    if (getInstance().mVoiceMessagingMailServer.mailServerSelection.equals("Group Mail Server") &&
                            getInstance().mVoiceMessagingMailServer.groupMailServerUserId != null) {
                        have_mailserver = true;
                    } else if (!getInstance().mVoiceMessagingMailServer.mailServerSelection.equals("Group Mail Server") &&
                            getInstance().mVoiceMessagingMailServer.personalMailServerUserId != null) {
                        have_mailserver = true;
                    }
                }
            }
        }
        // The mail server check comes first, so have_mailserver stays false when
        // mVoiceMessagingMailServer or its selection is null.
        return ((getInstance().mVoiceMessaging != null) &&
                (getInstance().mVoiceMessaging.active) &&
                (getInstance().mVoiceMessaging.processing.equals("Unified Voice and Email Messaging")) &&
                have_mailserver) &&
                (Preferences.getInstance().isCCBW() || Preferences.getInstance().isTDCA() || Preferences.getInstance().isQSC());
    }

    /**
     * Returns the count only after setAssignedServices has found a Call Center service and the
     * "Call Center" setting has been cached. Otherwise it returns 0, even if a list was loaded.
     */
    public int getNumberOfCallCenters() {
        if (mHaveCallCenters) {
            if ((BroadworksSettings.callCenter != null) && (BroadworksSettings.callCenter.callCenterList != null)) {
                return BroadworksSettings.callCenter.callCenterList.size();
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Scans the cached call center list for the first entry whose serviceUserId equals the
     * argument. Returns null when nothing matches or no list is loaded.
     */
    public BroadWorksCallCenterDetails getCallCenterDetails(String for_service_user_id) {
        BroadWorksCallCenterDetails details = null;

        if ((BroadworksSettings.callCenter != null) && (BroadworksSettings.callCenter.callCenterList != null)) {
            for (int i = 0; (i < BroadworksSettings.callCenter.callCenterList.size()) && (details == null); i++) {
                if (for_service_user_id.equals(BroadworksSettings.callCenter.callCenterList.get(i).serviceUserId)) {
                    details = BroadworksSettings.callCenter.callCenterList.get(i);
                }
            }
        }
        return details;
    }

    /**
     * Replaces an existing message when either id contains the other, so "msg-12" and "12" count
     * as the same message; otherwise the message is appended. The loop stops at the first match. A
     * broadcast follows every non-null message, whether it replaced or added.
     */
    public void setVoiceMessage(BroadWorksVoiceMessage voiceMessage) {
        if (voiceMessage != null) {
            boolean match_found = false;
            for (int i = 0; (i < mVoiceMessages.size()) && !match_found; i++) {
                if (voiceMessage.messageInfo.messageId.contains(mVoiceMessages.get(i).messageInfo.messageId)
                        || mVoiceMessages.get(i).messageInfo.messageId.contains(voiceMessage.messageInfo.messageId)) {
                    mVoiceMessages.set(i, voiceMessage);
                    match_found = true;
                }
            }

            if (!match_found) {
                mVoiceMessages.add(voiceMessage);
            }

            CCBWBroadcast.sendBroadcast(null, TAG, "BroadcastFromXSIActions", "voicemessagingmessages.GetMessage", null, null, null);
        }
    }

    /**
     * Uses the same two-way substring test as setVoiceMessage and returns the index of the first
     * match, or -1. For example, with stored ids ["a-7", "b-9"], the argument "9" returns 1.
     */
    public int getVoiceMessageIndex(String messageId) {
        int index = -1;
        if (messageId != null) {
            boolean match_found = false;
            for (int i = 0; (i < mVoiceMessages.size()) && !match_found; i++) {
                if (messageId.contains(mVoiceMessages.get(i).messageInfo.messageId)
                        || mVoiceMessages.get(i).messageInfo.messageId.contains(messageId)) {
                    index = i;
                    match_found = true;
                }
            }
        }
        return index;
    }

    /**
     * Parses the raw response text into a message and merges it through setVoiceMessage.
     */
    public void setVoiceMessage(String voiceMessageDataString) {
        BroadWorksVoiceMessage voiceMessage = new BroadWorksVoiceMessage(voiceMessageDataString);

        setVoiceMessage(voiceMessage);
    }

    /**
     * Same as the String overload, starting from JSON that has already been parsed.
     */
    public void setVoiceMessage(JSONObject voiceMessageDataJson) {
        BroadWorksVoiceMessage voiceMessage = new BroadWorksVoiceMessage(voiceMessageDataJson);

        setVoiceMessage(voiceMessage);
    }

    /**
     * Counts entries in the summary list mVoiceMessageInfos, not in mVoiceMessages, so the result
     * is correct before any full message has been fetched.
     */
    public int getUnreadVoicemailCount() {
        int unreadVoicemails= 0;
        for (int i = 0; i < mVoiceMessageInfos.size(); i++) {
            if (! mVoiceMessageInfos.get(i).read)
                unreadVoicemails++;
        }
        return unreadVoicemails;
    }

    /**
     * Does nothing, and sends no broadcast, when "messageInfoList" is missing. Otherwise the
     * summary list is cleared and rebuilt, so an empty list ends up with no infos.
     */
    public void setVoiceMessages(JSONObject voiceMessagesJson) {
        JSONObject messageInfoList = voiceMessagesJson.optJSONObject("messageInfoList");
        if (messageInfoList != null) {
            mVoiceMessageInfos.clear();

            // "messageInfo" is either a single object or an array of objects
            Object messagesObject = messageInfoList.optJSONObject("messageInfo");
            // The optJSONObject call is tried first, so a single message is wrapped below into a
            // one-element array and both shapes go through the same loop.
            if (messagesObject == null) {
                messagesObject = messageInfoList.optJSONArray("messageInfo");
            }

            if (messagesObject != null) {
                JSONArray incomingMessages;
                if (messagesObject instanceof JSONArray)
                {
                    incomingMessages = (JSONArray) messagesObject;
                }
                else {
                    JSONObject json = (JSONObject)messagesObject;
                    incomingMessages = new JSONArray();
                    incomingMessages.put(json);
                }
                for (int i = 0; i < incomingMessages.length(); i++) {
                    BroadWorksMessageInfo messageInfo = new BroadWorksMessageInfo(incomingMessages.optJSONObject(i));
                    mVoiceMessageInfos.add(messageInfo);
                    // Looked up before the fetch decision, so a known message keeps its downloaded
                    // content and only receives the fresh info.
                    final int index = getVoiceMessageIndex(messageInfo.messageId);

                    // Requests the full message when it is unknown, or when it is known but has no
                    // media content yet. The callback only logs; the result itself is expected to
                    // come back through setVoiceMessage.
                    if ((index == -1) || (mVoiceMessages.get(index).messageMediaContent == null)) {
                        BroadWorks.getInstance().voicemail("voicemessagingmessages.GetMessage", messageInfo.messageId, new BroadWorks.DoneCallback() {
                            @Override
                            public void done(String data) {
                                if ((data == null) || (data.isEmpty())) {
                                    Log.d(TAG, "voicemail(voicemessagingmessages.GetMessage).done");
                                } else {
                                    Log.d(TAG, "voicemail(voicemessagingmessages.GetMessage).done, result : " + data);
                                }
                            }
                        });
                    } else {
                        BroadWorksVoiceMessage message = mVoiceMessages.get(index);
                        message.messageInfo = messageInfo;
                        mVoiceMessages.set(index, message);
                    }
                }
                // Walks backwards so that remove(i) does not shift entries that have not been
                // checked yet. The test here is exact equality, unlike the substring match used
                // for merging.
                for (int i = mVoiceMessages.size() - 1; i >= 0; i--) {
                    if (! VoiceMessagesInfosContain(mVoiceMessages.get(i).messageInfo.messageId))
                        mVoiceMessages.remove(i);
                }
            }
            CCBWBroadcast.sendBroadcast(null, TAG, "BroadcastFromXSIActions", "voicemessagingmessages", null, null, null);
        }
    }
    /**
     * Exact, case-sensitive id comparison against the current summary list. Entries with a null id
     * are skipped.
     */
    boolean VoiceMessagesInfosContain(String messageId) {
        boolean match_found = false;
        for (int i = 0; (i < mVoiceMessageInfos.size()) && !match_found; i++) {
            if ((mVoiceMessageInfos.get(i).messageId != null)
                    && (mVoiceMessageInfos.get(i).messageId.equals(messageId))) {
                     match_found = true;
            }
        }


        return match_found;
    }

    /**
     * Each provider name gets its country appended in parentheses, for example "Name" with country
     * "XX" becomes "Name (XX)". If an exception occurs partway through, the providers added before
     * it stay in the list.
     */
    public void setServiceProviders(JSONObject sp_data) {
        try {
            JSONArray array = sp_data.getJSONArray("sp_list");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    CCBWServiceProvider sp = new CCBWServiceProvider((JSONObject) array.get(i));
                    sp.providername += " (" + sp.country + ")";
                    mCCBWServiceProviders.add(sp);
                    Log.d(TAG, "setServiceProviders, sp:" + sp.toString());
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "setServiceProviders, json caused JSONException:" + e.getLocalizedMessage());
        } catch (NullPointerException e) {
            Log.d(TAG, "setServiceProviders, json caused NullPointerException:" + e.getLocalizedMessage());
        } catch (Exception e) {
            Log.d(TAG, "setServiceProviders, json caused Exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * Accepts "callLogsEntry" as either a single object or an array and adds one entry per object,
     * tagged with callType. A JSONException is logged and ends the loop, leaving the entries added
     * so far.
     */
    private void addCallLog(JSONObject callLogs, String callType, List<BroadWorksCallLogsEntry> theCallLog) {
        try {
            JSONArray array = null;
            Object callLogsObject = callLogs.optJSONObject("callLogsEntry");
            if (callLogsObject == null) {
                callLogsObject = callLogs.optJSONArray("callLogsEntry");
            }

            if (callLogsObject != null) {
                if (callLogsObject instanceof JSONArray)
                {
                    array = (JSONArray) callLogsObject;
                }
                else {
                    JSONObject json = (JSONObject)callLogsObject;
                    array = new JSONArray();
                    array.put(json);
                }

                if (array != null) {
                    for (int i= 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        theCallLog.add(new BroadWorksCallLogsEntry(obj, callType));
                    }
                }
            } else {
                Log.d(TAG, "addCallLog(" + callType + "), json did not contain a callLogsEntry  - json: " + callLogs.toString());
            }


        } catch (JSONException e) {
            Log.d(TAG, "addCallLog(" + callType + "), json caused :" + e.getLocalizedMessage());
        }
    }

    /**
     * The JSON key is the setting name with spaces removed, e.g. "Call Center" becomes
     * "CallCenter". Three names use keys that differ from that rule. Settings with a typed model
     * go to static fields. Only names falling to the last branch, and "Voice Messaging User", are kept
     * in db, so getAttribute, setAttribute and isActive see only those.
     */
    public void cacheSettingsFor(String setting_name, JSONObject json) {
        // The default key drops every space, for example "Call Center" becomes "CallCenter" and
        // "BroadWorks Mobility" becomes "BroadWorksMobility".
        String json_name = setting_name.replace(" ", "");

        if (setting_name.equals("Third-Party Voice Mail Support"))
            json_name = "ThirdPartyVoiceMailSupport";
        if (setting_name.equals("Voice Messaging User"))
            json_name = "VoiceMessaging";
        if (setting_name.equals("MWI Delivery to Mobile Endpoint"))
            json_name = "MWIDeliveryToMobileEndpoint";

        Log.d(TAG, "cacheSettingsFor(" + setting_name + ")");

        // The two Personal Assistant list names contain no spaces, so json_name equals
        // setting_name for them.
        if (setting_name.equals("PersonalAssistantAvailableCallToNumbers")) {
            Log.d(TAG, "cacheSettingsFor(" + setting_name + "), json: " + json.toString());
            mPersonalAssistantAvailableCallToNumbers = new BroadWorksPersonalAssistantAvailableCallToNumbers(json.optJSONObject(json_name));

            if (mPersonalAssistantAvailableCallToNumbers != null) {
                Log.d(TAG, "cacheSettingsFor(" + setting_name + "), mPersonalAssistantAvailableCallToNumbers.size(): " + mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.size());
            } else {
                Log.d(TAG, "cacheSettingsFor(" + setting_name + "), mPersonalAssistantAvailableCallToNumbers is empty/null");
            }
        } else
            if (setting_name.equals("PersonalAssistantExclusionNumberList")) {
                Log.d(TAG, "cacheSettingsFor(" + setting_name + "), json: " + json.toString());
                mPersonalAssistantExclusionNumberList = new BroadWorksPersonalAssistantExclusionNumberList(json.optJSONObject(json_name));

                if (mPersonalAssistantExclusionNumberList != null) {
                    Log.d(TAG, "cacheSettingsFor(" + setting_name + "), mPersonalAssistantExclusionNumberList.size(): " + mPersonalAssistantExclusionNumberList.exclusionNumberList.size());


                } else {
                    Log.d(TAG, "cacheSettingsFor(" + setting_name + "), mPersonalAssistantExclusionNumberList is empty/null");
                }
        } else
        if (setting_name.equals("Voice Messaging User")) {
            // Also stored in db, so getAttribute and isActive work for this setting alongside the
            // typed model.
            mVoiceMessaging = new BroadWorksVoiceMessaging(json.optJSONObject(json_name));
            db.put(setting_name, json.optJSONObject(json_name));
            Log.d(TAG, "cacheSettingsFor(" + setting_name + "), active: " + mVoiceMessaging.active);
        } else
        if (setting_name.equals("Third-Party Voice Mail Support")) {
            Log.d(TAG, "cacheSettingsFor(" + setting_name + "), json: " + json.toString());
            mThirdPartyVoiceMailSupport = new BroadWorksThirdPartyVoiceMailSupport(json.optJSONObject(json_name));
            Log.d(TAG, "cacheSettingsFor(" + setting_name + "), mThirdPartyVoiceMailSupport: " + mThirdPartyVoiceMailSupport.toString());

        } else
        if (setting_name.equals("VoiceMessagingMailServer")) {
            // Read by haveVisualVoicemail to decide which mail server user id must be present.
            mVoiceMessagingMailServer = new BroadWorksVoiceMessagingMailServer(json.optJSONObject(json_name));
            Log.d(TAG, "cacheSettingsFor(" + setting_name + "), mailServerSelection: " + mVoiceMessagingMailServer.mailServerSelection);
        } else
        if (setting_name.equals("VoiceMessagingGreetings")) {
            mVoiceMessagingGreetings = new BroadWorksVoiceMessagingGreetings(json.optJSONObject(json_name));
            Log.d(TAG, "cacheSettingsFor(" + setting_name + "), json: " + json.toString());
            Log.d(TAG, "cacheSettingsFor(" + setting_name + "), noAnswerNumberOfRings: " + mVoiceMessagingGreetings.noAnswerNumberOfRings);
            Log.d(TAG, "cacheSettingsFor(" + setting_name + "), noAnswerAnnouncementSelection: " + mVoiceMessagingGreetings.noAnswerAnnouncementSelection);
        } else
        if (setting_name.equals("Profile")) {
            Log.d(TAG, "cacheSettingsFor(" + setting_name + "), don't know what to do with json: " + json.toString());


        } else
        if (setting_name.equals("Device")) {

            // This model is built from the whole response rather than from an inner key.
            mAccessDevices = new BroadWorksAccessDevices(json);
            Log.d(TAG, "cacheSettingsFor(" + setting_name + "): " + json.toString());
            Log.d(TAG, "cacheSettingsFor(" + setting_name + ") mAccessDevices: " + mAccessDevices.toString());

            if ((mAccessDevices != null) && (mAccessDevices.AccessDevices != null)) {
                final BroadWorksAccessDevice primary_device = mAccessDevices.getPrimaryDevice();

                // When the device list contains that device, its deviceName is mapped to a user id
                // through Preferences and saved as the mobile username.
                BroadWorksAccessDevice vfmobile_device = mAccessDevices.getVFMobileDevice();
                if ((vfmobile_device != null) && (vfmobile_device.deviceName != null)) {
                    String vf_mobile_id = Preferences.getInstance().getBroadWorksUserId(vfmobile_device.deviceName);
                    Log.d(TAG, "cacheSettingsFor(" + setting_name + ")  VodafoneMobile: " + vf_mobile_id);
                    Preferences.getInstance().setMobileUsername(vf_mobile_id);
                }

                Log.d(TAG, "cacheSettingsFor(" + setting_name + "), mAccessDevices.AccessDevices.size(): " + mAccessDevices.AccessDevices.size());

                if (primary_device != null) {
                    Log.d(TAG, "cacheSettingsFor(" + setting_name + "), primary_device:  " + primary_device.toString());
                    // The background download needs the URL and the credentials, so a primary
                    // device missing any of them is only logged.
                    if ((primary_device.deviceTypeUrl != null) && (primary_device.userName != null) && (primary_device.password != null)) {
                        // fetch the ONEApp device file for the primary device in the background
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                String data = DMS.getInstance().getFile(primary_device.deviceTypeUrl + "ONEAppDeviceFile.txt", primary_device.userName, primary_device.password);
                                // The mONEAppConfig field is replaced only when
                                // the parsed config is initialized, so a failed or empty download
                                // keeps the previous config.
                                ONEAppConfig parsedConfig = null;
                                if ((data != null) && (data.length() > 0)) {
                                    parsedConfig = new ONEAppConfig(data);
                                }
                                if ((parsedConfig != null) && (parsedConfig.initialized)) {
                                    getInstance().mONEAppConfig = parsedConfig;
                                    Log.d(TAG, "DMS.getFile(" + primary_device.deviceTypeUrl + "ONEAppDeviceFile.txt).run(), mONEAppConfig: " + getInstance().mONEAppConfig.toString());
                                    // The fixed caller id is always requested after a new config
                                    // is stored; the mobile one only when the config reports a
                                    // mobile device.
                                    ONEAppService.getInstance().getCLID("FIXED");
                                    if (parsedConfig.haveMobileDevice())
                                        ONEAppService.getInstance().getCLID("MOBILE");
                                } else {
                                    Log.e(TAG, "DMS.getFile(" + primary_device.deviceTypeUrl + "ONEAppDeviceFile.txt).run(), could not get a ONEAppConfig for primary_device in response:  " + data);
                                }
                            }
                        });
                        executor.shutdown();

                    } else {
                        Log.d(TAG, "cacheSettingsFor(" + setting_name + "), skipped getting ONEAppDeviceFile for primary_device:  " + primary_device.toString());

                    }
                }
            }




        } else
        if (setting_name.equals("CommPilot Express")) {
           // Like most typed branches, this one passes the possibly null inner object straight to
           // the model constructor.
           mCommPilotExpress =  new BroadWorksCommPilotExpress(json.optJSONObject(json_name));
           Log.d(TAG, "cacheSettingsFor(" + setting_name + "), profile: " + mCommPilotExpress.profile);
        } else
        if (setting_name.equals("BroadWorks Mobility")) {
            mMobility =  new BroadWorksMobility(json.optJSONObject(json_name));
            Log.d(TAG, "cacheSettingsFor(" + setting_name + "), active: " + mMobility.active);
        } else
        if (setting_name.equals("Personal Assistant") && Preferences.getInstance().shouldUsePersonalAssistant()) {
            mPersonalAssistant = new BroadWorksPersonalAssistant(json.optJSONObject(json_name));
            Log.d(TAG, "cacheSettingsFor(" + setting_name + "), PersonalAssistant json: " + json.toString());
            Log.d(TAG, "cacheSettingsFor(" + setting_name + "), mPersonalAssistant: " + mPersonalAssistant.toString());
            // Requests the two dependent lists by the same names that the branches at the top of
            // this method store.
            BroadWorks.getInstance(MainActivity.getAppContext()).getSettingsFor("PersonalAssistantExclusionNumberList", null);
            BroadWorks.getInstance(MainActivity.getAppContext()).getSettingsFor("PersonalAssistantAvailableCallToNumbers", null);
        } else
        if (setting_name.equals("Device")) {
            Log.d(TAG, "cacheSettingsFor(" + setting_name + ") mAccessDevices: " + mAccessDevices.toString());
        } else
        if (setting_name.equals("BroadWorks Anywhere")) {
            mAnywhere =  new BroadworksAnywhere(json.optJSONObject(json_name));
            Log.d(TAG, "cacheSettingsFor(" + setting_name + "), alertAllLocationsForClickToDialCalls: " + mAnywhere.alertAllLocationsForClickToDialCalls +
            ", locations: " + mAnywhere.locations.size());
        } else
        if (setting_name.equals("Simultaneous Ring Personal")) {

            JSONObject srp_json = json.optJSONObject(json_name);

            // A missing inner object leaves the previous mSRP in place.
            if (srp_json != null) {
                BroadWorksSRP srp = new BroadWorksSRP(srp_json);
                mSRP = srp;
                if ((srp != null) && (srp.simRingLocations != null))
                    Log.d(TAG, "cacheSettingsFor(" + setting_name + ") -  srp, active:" + mSRP.active + ", srp.incomingCalls: " + mSRP.incomingCalls + ", srp.simRingLocations.size(): " + mSRP.simRingLocations.size());
                else
                    Log.d(TAG, "cacheSettingsFor(" + setting_name + ") -  srp, active:" + mSRP.active + ", srp.incomingCalls: " + mSRP.incomingCalls);
            }
        } else
        if (setting_name.equals("Call Center")) {
            JSONObject cc_json = json.optJSONObject(json_name);

            if (cc_json != null) {
                // Each call center's name comes from the local database, keyed by serviceUserId,
                // before sorting. The comparator below depends on those names.
                callCenter = new BroadWorksCallCenter(cc_json);
                Log.d(TAG, "cacheSettingsFor(" + setting_name + ") -  cc_json: " + cc_json.toString());
                Log.d(TAG, "cacheSettingsFor(" + setting_name + ") -  callCenter: " + callCenter.toString());

                if ((callCenter != null) && (callCenter.callCenterList != null)) {

                    for (int i = 0; i < callCenter.callCenterList.size(); i++) {
                        callCenter.callCenterList.get(i).name = CCBWDatabase.getInstance(MainActivity.getAppContext())
                                .ccNamesDao()
                                .getNameFor(callCenter.callCenterList.get(i).serviceUserId);

                    }
                    // sort by name when both have one, by service user id when neither has, named ones first
                    Collections.sort(callCenter.callCenterList, new Comparator<BroadWorksCallCenterDetails>() {
                        @Override
                        public int compare(BroadWorksCallCenterDetails call_center, BroadWorksCallCenterDetails call_center2) {
                            boolean named = (call_center.name != null) && (call_center.name.length() > 0);
                            boolean named2 = (call_center2.name != null) && (call_center2.name.length() > 0);
                            if (named && named2) {
                                return (call_center.name.compareTo(call_center2.name));
                            }
                            // Named entries come before unnamed ones. For example, entries named
                            // "Sales" and "" with ids "u2" and "u1" sort as "Sales" first, then
                            // "u1", with the empty name counting as unnamed.
                            if (named != named2) {
                                return (named ? -1 : 1);
                            }
                            return (call_center.serviceUserId.compareTo(call_center2.serviceUserId));
                        }
                    });
                }
            }



        } else
        if (setting_name.equals("Basic Call Logs")) {
            final String TYPE_PLACED = "placed";
            final String TYPE_MISSED = "missed";
            final String TYPE_RECEIVED = "received";

            // This setting reads the fixed key "CallLogs" rather than json_name, which would be
            // "BasicCallLogs".
            JSONObject callLogs = json.optJSONObject("CallLogs");

            JSONObject placedCallLogs = callLogs.optJSONObject(TYPE_PLACED);
            JSONObject missedCallLogs = callLogs.optJSONObject(TYPE_MISSED);
            JSONObject receivedCallLogs = callLogs.optJSONObject(TYPE_RECEIVED);

            // Clearing, refilling and sorting all happen under the lock, so another block holding
            // it never sees a half-built list.
            synchronized (mCallLogsEntryListLock) {

                mCallLogsEntryList.clear();

                // Placed, missed and received entries are merged into one list, and the sort that
                // follows interleaves them by time.
                addCallLog(placedCallLogs, TYPE_PLACED, mCallLogsEntryList);
                addCallLog(missedCallLogs, TYPE_MISSED, mCallLogsEntryList);
                addCallLog(receivedCallLogs, TYPE_RECEIVED, mCallLogsEntryList);


                Collections.sort(mCallLogsEntryList, new CallLogsEntryComparator());
                Log.d(TAG, "cacheSettingsFor(" + setting_name + ") -  mCallLogsEntryList.size():" + mCallLogsEntryList.size());
            }


        } else if (setting_name.equals("MWI Delivery to Mobile Endpoint")) {
            JSONObject mwi_json = json.optJSONObject(json_name);
            // A missing key keeps the previous model and is only logged.
            if (mwi_json != null) {
                mMWIDeliveryToMobileEndpoint = new BroadWorksMWIDeliveryToMobileEndpoint(mwi_json);

                Log.d(TAG, "cacheSettingsFor(" + setting_name + ") -  active:" + mMWIDeliveryToMobileEndpoint.active + ", mobilePhoneNumber: " + mMWIDeliveryToMobileEndpoint.mobilePhoneNumber);
            } else {
                Log.d(TAG, "cacheSettingsFor(" + setting_name + ") - key " + json_name + " not found in " + json.toString());

            }


        }
        else {
            // Stores the inner object even when it is null, which replaces any earlier cached
            // value for this name with null.
            JSONObject settings_json = json.optJSONObject(json_name);

            try {
                // toString(1) pretty-prints with an indent of one space.
                Log.d(TAG, "cacheSettingsFor(" + setting_name + "): " + ((settings_json != null) ? settings_json.toString(1) : "null"));
            } catch (JSONException e) {
                Log.d(TAG, "cacheSettingsFor(" + setting_name + "), json caused :" + e.getLocalizedMessage());
            }

            db.put(setting_name, settings_json);
        }
        // Sent after every branch, with the original setting name, so listeners can re-read
        // whichever field or db entry just changed.
        CCBWBroadcast.sendBroadcast(null, TAG, "BroadcastFromXSIActions", "get", null, setting_name, null);
    }

    /**
     * Returns the live list itself, not a copy.
     */
    List<BroadWorksCallLogsEntry> getCallLog() {
        return (mCallLogsEntryList);
    }

    /**
     * Walks the newest-first list and returns the dialstring of the first "placed" entry whose
     * dialstring is non-empty. Returns "" when there is none.
     */
    public String getLastCalledNumber() {
        String number = "";


        if (mCallLogsEntryList != null && mCallLogsEntryList.size() > 0) {

            for (int i = 0; ((i < mCallLogsEntryList.size()) && (number.length() == 0)); i++) {
                BroadWorksCallLogsEntry entry = mCallLogsEntryList.get(i);
                if ((entry == null) || (entry.type == null) || !entry.type.equals("placed"))
                    continue;


                if (entry.dialstring != null)
                    number = entry.dialstring;

            }
        }
        return (number);
    }

    /**
     * Returns the stored object itself, so changes to it also change the cache. Returns null for
     * names that were never cached or were stored as null.
     */
    public JSONObject getSettingsFromCacheFor(String setting_name) {
        return (db.get(setting_name));
    }

    public List<String> assigned_supported_services() {
        return(mAssignedSupportedServices);
    }

    public boolean have_callcenters() {
        return(mHaveCallCenters);
    }

    /**
     * Rebuilds the supported list in a fixed order from the new map. "Call Waiting" and
     * "Third-Party Voice Mail Support" are also gated by Preferences. The call center flag is set
     * when any of the three Call Center tiers is assigned.
     */
    public void setAssignedServices(HashMap<String, BroadWorksService> assignedServices) {
        mAssignedServices = assignedServices;
        mAssignedSupportedServices.clear();

        if (mAssignedServices != null) {
            if (isAssigned("Personal Assistant"))
                mAssignedSupportedServices.add("Personal Assistant");
            if (isAssigned("MWI Delivery to Mobile Endpoint"))
                mAssignedSupportedServices.add("MWI Delivery to Mobile Endpoint");
            if (isAssigned("Do Not Disturb"))
                mAssignedSupportedServices.add("Do Not Disturb");
            if (isAssigned("Remote Office"))
                mAssignedSupportedServices.add("Remote Office");
            if (isAssigned("BroadWorks Mobility"))
                mAssignedSupportedServices.add("BroadWorks Mobility");
            if (isAssigned("BroadWorks Anywhere"))
                mAssignedSupportedServices.add("BroadWorks Anywhere");
            if (isAssigned("CommPilot Express"))
                mAssignedSupportedServices.add("CommPilot Express");
            if (isAssigned("Call Forwarding No Answer"))
                mAssignedSupportedServices.add("Call Forwarding No Answer");
            if (isAssigned("Call Forwarding Busy"))
                mAssignedSupportedServices.add("Call Forwarding Busy");
            if (isAssigned("Call Forwarding Always"))
                mAssignedSupportedServices.add("Call Forwarding Always");
            if (isAssigned("Call Forwarding Not Reachable"))
                mAssignedSupportedServices.add("Call Forwarding Not Reachable");
            if (isAssigned("Call Recording"))
                mAssignedSupportedServices.add("Call Recording");
            if (isAssigned("Calling Line ID Delivery Blocking"))
                mAssignedSupportedServices.add("Calling Line ID Delivery Blocking");
            if (isAssigned("Simultaneous Ring Personal"))
                mAssignedSupportedServices.add("Simultaneous Ring Personal");
            if (isAssigned("Voice Messaging User"))
                mAssignedSupportedServices.add("Voice Messaging User");
            if (isAssigned("Selective Call Acceptance"))
                mAssignedSupportedServices.add("Selective Call Acceptance");
            if ((isAssigned("Call Waiting")) && Preferences.getInstance().shouldShowCallWaiting())
                mAssignedSupportedServices.add("Call Waiting");
            if ((isAssigned("Third-Party Voice Mail Support")) && Preferences.getInstance().shouldShowThirdPartyVoiceMailSupport())
                mAssignedSupportedServices.add("Third-Party Voice Mail Support");
            mHaveCallCenters = false;
            if (isAssigned("Call Center - Basic") || isAssigned("Call Center - Standard") || isAssigned("Call Center - Premium")) {
                mHaveCallCenters = true;
            }
        }
    }

    /**
     * Parses the BadgerFish text value as an int. Missing, null-flagged, empty or unparsable
     * values give 0; for example {"n":{"$":"12"}} gives 12 and {"n":{"$":"x"}} gives 0.
     */
    public int getBadgerFishIntIn(JSONObject json, String attributeName) {
        String badgerFishValue = getBadgerFishValueIn(json, attributeName);
        int value = 0;
        if (badgerFishValue != null)
            try {
                if (badgerFishValue.length() > 0) {
                    value = Integer.parseInt(badgerFishValue);
                }
            } catch (Exception e) {
                Log.d(TAG, "getBadgerFishIntIn() failed - " + e.getLocalizedMessage());
            }
            return (value);
    }

    /**
     * Same rules as getBadgerFishIntIn, but parsed as a long.
     */
    public long getBadgerFishLongIn(JSONObject json, String attributeName) {
        String badgerFishValue = getBadgerFishValueIn(json, attributeName);
        long value = 0;
        if (badgerFishValue != null)
            try {
                if (badgerFishValue.length() > 0) {
                    value = Long.parseLong(badgerFishValue);
                }
            } catch (Exception e) {
                Log.d(TAG, "getBadgerFishLongIn() failed - " + e.getLocalizedMessage());
            }
            return (value);
    }

    public String getBadgerFishValueIn(JSONObject json, String attributeName) {
        String value = null;

        try {
            if (json != null) {
                if (json.optJSONObject(attributeName) != null) {
                    String nil_value = json.optJSONObject(attributeName).optString("@xsi:nil");
                    if ((nil_value.isEmpty()) || nil_value.equals("false")) {
                        value = json.optJSONObject(attributeName).optString("$");

                        // With no "$" text, the attribute object's own JSON text is used after
                        // re-encoding: its characters are taken as ISO-8859-1 bytes and decoded as
                        // UTF-8. An empty object {} therefore yields "".
                        if (value.isEmpty()) {
                            value = json.optString(attributeName);
                            value = new String(json.optString(attributeName).getBytes("ISO-8859-1"), "UTF-8");
                            if (value.equalsIgnoreCase("{}")) {
                                value = "";
                            }

                        }


                    }
                }
            }


        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        return(value);
    }
    /**
     * Returns true only for the text "true". A missing attribute, or a null json through the
     * caught exception, gives default_value. For example {"active":{"$":"false"}} gives false, and
     * {} gives default_value.
     */
    public boolean getBadgerFishBooleanIn(JSONObject json, String attributeName, boolean default_value) {
        String value = null;

        try {
            if (json.optJSONObject(attributeName) != null) {

                value = json.optJSONObject(attributeName).optString("$");
                // When "$" is empty, the object's JSON text, such as "{}", is compared instead,
                // which gives false rather than the default.
                if (value.isEmpty()) {
                    value = json.optString(attributeName);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage());
        }

        return ((value != null) ? value.equals("true") : default_value);
    }



    /**
     * Removes both the spaced and the unspaced form, for example "Call Waiting" and "CallWaiting".
     */
    public void clearAssignedService(String serviceName) {
        mAssignedSupportedServices.remove(serviceName);
        serviceName = serviceName.replace(" ", "");
        mAssignedSupportedServices.remove(serviceName);
    }

    /**
     * Returns true when the name is a key in the assigned map with a non-null value. For "Personal
     * Assistant" it returns false when isTDCA is true and the username starts with "kwtest".
     */
    public boolean isAssigned(String serviceName) {
        boolean assigned = (mAssignedServices.get(serviceName) != null);
        return (((serviceName.equals("Personal Assistant")) && (Preferences.getInstance().isTDCA()) && (Preferences.getInstance().getUsername().startsWith("kwtest"))) ? false : assigned);
    }

    /**
     * Wraps the value as a BadgerFish text node: true becomes {"$":true}.
     */
    JSONObject makeBadgerFishValue(boolean boolean_value) {
        JSONObject badger_value = new JSONObject();
        try {
            badger_value.put("$", boolean_value);
        } catch (JSONException e) {
            Log.d(TAG, "makeBadgerFishValue(), json caused :" + e.getLocalizedMessage());
        }
        return (badger_value);
    }

    /**
     * String form of the wrapper: "x" becomes {"$":"x"}.
     */
    JSONObject makeBadgerFishValue(String string_value) {
        JSONObject badger_value = new JSONObject();
        try {
            badger_value.put("$", string_value);
        } catch (JSONException e) {
            Log.d(TAG, "makeBadgerFishValue(), json caused :" + e.getLocalizedMessage());
        }
        return (badger_value);
    }

    /**
     * Reads only from db, so settings held in typed fields return null here.
     */
    public String getAttribute(String setting_name, String attributeName) {
        JSONObject json = getSettingsFromCacheFor(setting_name);
        return (getBadgerFishValueIn(json, attributeName));
    }

    /**
     * Reverses the natural order of time, so entries sort in descending time.
     */
    public class CallLogsEntryComparator implements Comparator<BroadWorksCallLogsEntry> {
        @Override
        public int compare(BroadWorksCallLogsEntry b1, BroadWorksCallLogsEntry b2)
        {
            return (b2.time.compareTo(b1.time));
        }
    }

    /**
     * Changes the cached object in place, then puts it back. When nothing was cached, null is
     * stored under the name.
     */
    public void setAttribute(String setting_name, String attributeName, String value) {
        JSONObject json = getSettingsFromCacheFor(setting_name);
        try {
            if (json != null) {
                Log.d(TAG, "json before " + setting_name + ":" + json.toString(1));
                json.put(attributeName, makeBadgerFishValue(value));
                Log.d(TAG, "json after " + setting_name + ":" + json.toString(1));
            } else {
                Log.d(TAG, "setAttribute(), no json for " + setting_name);
            }
        } catch (JSONException e) {
            Log.d(TAG, "setAttribute(), json caused :" + e.getLocalizedMessage());
        }
        db.put(setting_name, json);
    }
    /**
     * Stores a boolean under "$". isActive still works, because optString turns true into "true".
     */
    public void setIsActive(String setting_name, boolean is_active) {
        JSONObject json = getSettingsFromCacheFor(setting_name);
        try {
            if (json != null) {
                Log.d(TAG, "json before " + setting_name + ":" + json.toString(1));
                json.put("active", makeBadgerFishValue(is_active));
                Log.d(TAG, "json after " + setting_name + ":" + json.toString(1));
            } else {
                Log.d(TAG, "isActive(), no json for " + setting_name);
            }
        } catch (JSONException e) {
            Log.d(TAG, "isActive(), json caused :" + e.getLocalizedMessage());
        }
        db.put(setting_name, json);
    }
    /**
     * Looks at db only and treats a missing setting, a missing "active" value or any text other
     * than "true" as inactive.
     */
    public boolean isActive(String setting_name)  {
        boolean active_value = false;
        JSONObject json = getSettingsFromCacheFor(setting_name);
        if (json != null) {
            String boolean_string = getBadgerFishValueIn(json, "active");
            if ((boolean_string != null) && boolean_string.equals("true"))
                active_value = true;
        } else {
            Log.d(TAG, "isActive(), no json for " + setting_name);
        }

        return (active_value);
    }

    void updateVoiceMessageAt(int index, BroadWorksMessageInfo messageInfo) {

    }

    /**
     * Delegates to the shared instance with no extra logic.
     */
    public String getUriFor(String uriName) {
        return (BroadWorks.getInstance().getUriFor(uriName));

    }

    /**
     * Replaces the location with the same locationUri, or appends it when none matches. Does
     * nothing when the argument, its URI or the cached Anywhere locations are null.
     */
    public void updateAnywhereLocation(BroadworksAnywhereLocation anywhereLocation) {
        if ((anywhereLocation != null) && (anywhereLocation.locationUri != null) && (mAnywhere != null) && (mAnywhere.locations != null)) {
            boolean already_exists = false;
            for (int i = 0; (i < mAnywhere.locations.size()) && (!already_exists); i++) {
                if (anywhereLocation.locationUri.equals(mAnywhere.locations.get(i).locationUri)) {
                    mAnywhere.locations.set(i, anywhereLocation);
                    already_exists = true;
                }
            }
            if (!already_exists) {
                mAnywhere.locations.add(anywhereLocation);
            }
        }

    }

    /**
     * When isVodafoneOne is true, the licence depends on "Classmark" being assigned; otherwise it
     * is always true.
     */
    public boolean isLicensed() {
        return Preferences.getInstance().isVodafoneOne() ? isAssigned("Classmark") : true;
    }
}
