/*
 * Wraps the server's REST "actions" interface for the app: it turns logical names into URL paths,
 * sends the requests and stores what comes back. Each request method joins the hostname from
 * Preferences, the actions prefix and a path from getUriFor, then hands the request to
 * CCBWRequestQueue, so every result arrives later in a callback. Replies are written into shared
 * state: mServices, mCalllogs, mHookStatus, the static mProfile, BroadworksSettings and the
 * CCBWDatabase tables. getServices has to run first in a session. It resets the stored domain and
 * redirect hostnames, installs a fresh cookie jar and fills mServices, which getUriFor falls back
 * on for any name it does not hard-code.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.dalrivio.callcontrolforbroadworks.BroadWorksACDDNIS;
import com.dalrivio.callcontrolforbroadworks.BroadWorksACDDNISKey;
import com.dalrivio.callcontrolforbroadworks.BroadWorksDNISInfo;
import com.dalrivio.callcontrolforbroadworks.BroadWorksMobility;
import com.dalrivio.callcontrolforbroadworks.BroadworksSettings;
import com.dalrivio.callcontrolforbroadworks.CCBWBroadcast;
import com.dalrivio.callcontrolforbroadworks.CCBWDatabase;
import com.dalrivio.callcontrolforbroadworks.CCBWRequestQueue;
import com.dalrivio.callcontrolforbroadworks.Calls;
import com.dalrivio.callcontrolforbroadworks.ContactUtil;
import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;
import com.dalrivio.callcontrolforbroadworks.ONEAppServiceGetTask;
import com.dalrivio.callcontrolforbroadworks.Preferences;
import com.dalrivio.callcontrolforbroadworks.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Single shared instance. The constructor is private, so the instance must first be created
 * through getInstance(Context); the no-argument getInstance() returns null until that has
 * happened.
 */
public class BroadWorks {
    public static final String TAG = MainActivity.TAG_PREFIX + BroadWorks.class.getSimpleName();

    /**
     * Holds the application context rather than the context passed in, so the singleton does not
     * keep an activity alive after it is destroyed.
     */
    private Context mContext = null;

    /**
     * Set once by getInstance(Context) and never cleared here, so every later caller gets the same
     * object and the same shared maps and lists.
     */
    private static BroadWorks mInstance = null;

    /**
     * Maps each service name from the services XML to its entry. getServices clears and refills it
     * on success and clears it on error. getUriFor and isAssigned read it to resolve names that
     * have no fixed path.
     */
    public HashMap<String, BroadWorksService> mServices = new HashMap<String, BroadWorksService>();

    /**
     * A new jar is created on each getServices call and installed as the process-wide
     * CookieHandler. Once the services reply is in, its cookies are copied into XSIEvents as a
     * single header string.
     */
    public CookieManager mCookieManager;

    /**
     * Maps each queried userId to the latest hook status string. When a hook-status request fails,
     * the error summary is stored in place of a status.
     */
    private HashMap<String, String> mHookStatus = new HashMap<>();

    /**
     * One worker thread, so the database writes for hook status run off the reply thread and in
     * the order they were queued. Two quick updates for the same user therefore land in the order
     * their replies arrived.
     */
    private final ExecutorService mHookStatusExecutor = Executors.newSingleThreadExecutor();

    /**
     * Replaced wholesale by getCallLogs and sorted newest first. When parsing yields nothing it
     * becomes an empty list rather than null.
     */
    public List<CallLog.Entry> mCalllogs = new ArrayList<>();

    /**
     * Static, so it is shared by every holder of the class. getProfile sets it and copies the same
     * object to BroadworksSettings.profile.
     */
    public static Profile mProfile = null;

    /**
     * Reset to null at the start of getServices and set to the English error summary when that
     * request fails, so it describes only the latest login attempt.
     */
    public String mDisconnectReason;

    /**
     * Counts the follow-up page requests of getEnterpriseDirectory that have not been answered
     * yet. It is set to 0 when the first page arrives, raised once per queued page and lowered
     * once per page reply, whether success or error. When it reaches 0 the contact sync is
     * started.
     */
    private int mEnterpriseDirectoryRequestsInQueue = 0;


    public static final String kName     = "name";
    public static final String kPassword = "Password";
    public static final String kUri      = "uri";

    public static final String kXSIActionsPrefix_default        = "/com.broadsoft.xsi-actions";

    /**
     * Commands accepted by voicemail(). Each of these four is sent as a PUT and appended to the
     * URL as its last path segment.
     */
    public static final String kMarkAsRead               = "MarkAsRead";
    public static final String kMarkAsUnread             = "MarkAsUnread";
    public static final String kMarkAllAsRead       = "MarkAllAsRead";
    public static final String kMarkAllAsUnread = "MarkAllAsUnread";

    /**
     * Also used by voicemail(). GetMessage issues a GET on the decoded message path and stores the
     * reply; DeleteMessage issues a DELETE on the same path.
     */
    public static final String kGetMessage    = "voicemessagingmessages.GetMessage";
    public static final String kDeleteMessage = "voicemessagingmessages.DeleteMessage";

    /**
     * Element names for XML bodies. createXMLFor uses A_oldPassword and A_newPassword when it
     * builds the password body.
     */
    public static final String A_active               = "active";
    public static final String A_forwardToPhoneNumber = "forwardToPhoneNumber";
    public static final String A_newPassword          = "newPassword";
    public static final String A_numberOfRings        = "numberOfRings";
    public static final String A_oldPassword          = "oldPassword";
    public static final String A_remoteOfficeNumber   = "remoteOfficeNumber";

    /**
     * Returns null until getInstance(Context) has created the instance. Callers that might run
     * first should use the overload with a context.
     */
    public static synchronized BroadWorks getInstance() {
        return mInstance;
    }

    /**
     * Creates the instance on first use. The method is synchronized, so two threads calling at
     * once still get a single instance.
     */
    public static synchronized BroadWorks getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BroadWorks(context);
        }
        return mInstance;
    }

    private BroadWorks(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * True only when getServices has stored a service under exactly this name. It is false before
     * the first successful load and after a failed one, because both paths leave mServices empty.
     */
    public boolean isAssigned(String name) {
        return mServices.get(name) != null;
    }

    /**
     * Looks up the call-center display name that getCallCenterProfileFor stored in the ccNames
     * table. If none is stored, or it is empty, the id itself is returned, so a call center whose
     * profile was never fetched shows its raw service user id. The database query runs on the
     * calling thread.
     */
    public String getCCName(String userid) {
        String name = CCBWDatabase.getInstance(mContext).ccNamesDao().getNameFor(userid );

        if (name == null || name.isEmpty()) {
            name = userid;
        }

        return name;
    }

    /**
     * Resolves the name for the logged-in user, taking the username from Preferences.
     */
    public String getUriFor(String name) {
        return getUriFor(Preferences.getInstance(mContext).getUsername(), name);
    }

    /**
     * Returns a path relative to the actions prefix; callers add the hostname and prefix in front.
     * Fixed names are checked first and mServices only after them, so a service named like a fixed
     * key cannot override it. For example, userid "u1" with "HookStatus" gives
     * "/v2.0/user/u1/calls/hookstatus". A null name returns null at once, and a null userid
     * becomes "", which gives paths such as "/v2.0/user//profile".
     */
    public String getUriFor(String userid, String name) {
        String value = null;

        if (name == null) {
            Log.e(TAG, "getUriFor(" + userid + "," + name + ") - " + "returning null");
            return null;
        }

        if (userid == null) {
            userid = "";
        }

        // Both Personal Assistant subpaths are built on the uri of the "Personal Assistant"
        // service through the one-argument overload. They therefore follow the logged-in user and
        // mServices, not the userid passed in.
        if (name.equals("PersonalAssistantAvailableCallToNumbers")) {
            value = getUriFor("Personal Assistant") + "/AvailableCallToNumbers";
        } else if (name.equals("PersonalAssistantExclusionNumberList")) {
            value = getUriFor("Personal Assistant") + "/exclusionnumberlist";
        } else if (name.equals("HookStatus") ){
            value = "/v2.0/user/" + userid + "/calls/hookstatus";
        } else if (name.equals("Password")) {
            value = "/v2.0/user/" + userid + "/profile/Password/Portal";
        } else if (name.equals("Voice Messaging User")) {
            value = "/v2.0/user/" + userid + "/services/VoiceMessaging";
        } else if (name.equals("VoiceMessagingGreetings")) {
            value = "/v2.0/user/" + userid + "/services/VoiceMessaging/Greetings";
        } else if (name.equals("VoiceMessagingMailServer")) {
            value = "/v2.0/user/" + userid + "/services/VoiceMessaging/mailserver";
        } else if (name.equals("Call Center")) {
            value = "/v2.0/user/" + userid + "/services/CallCenter";
        } else if (name.equals("Enterprise")) {
            value = "/v2.0/user/" + userid + "/directories/enterprise";
        } else if (name.equals("Personal")) {
            value = "/v2.0/user/" + userid + "/directories/Personal";
        } else if (name.equals("GroupCommon")) {
            value = "/v2.0/user/" + userid + "/directories/GroupCommon";
        } else if (name.equals("EnterpriseCommon")) {
            value = "/v2.0/user/" + userid + "/directories/enterprisecommon";
        } else if (name.equals("Basic Call Logs")) {
            value = "/v2.0/user/" + userid + "/directories/CallLogs";
        } else if (name.equals("Profile")) {
            value = "/v2.0/user/" + userid + "/profile";
        } else if (name.equals("Device")) {
            value = "/v2.0/user/" + userid + "/profile/Device";
        } else if (name.equals("PushNotificationRegistrations")) {
            value = "/v2.0/user/" + userid + "/profile/PushNotificationRegistrations";
        } else if (name.equals("Versions")) {
            // The only fixed path that has no user segment, so it is the same whatever userid is
            // given.
            value = "/v2.0/versions";
        } else if (name.equals("Services")) {
            value = "/v2.0/user/" + userid + "/services";
        } else if (name.equals("BroadWorksMobilityMobileIdentity")) {
            value = "/v2.0/user/" + userid + "/services/BroadWorksMobility/MobileIdentity/";
        } else if (name.equals("CallCenterProfile")) {
            // Here userid is a call center's service user id rather than a person's id, and the
            // path sits under /callcenter/ instead of /user/.
            value = "/v2.0/callcenter/" + userid + "/profile";
        } else if (this.mServices.get(name) != null) {
            value = this.mServices.get(name).uri;
        }

        // Reached with null only when no fixed name matched and no service of that name is stored.
        // Callers that append the result to a string will put "null" into their URL.
        if (value == null) {
            Log.e(TAG, "getUriFor(" + userid + "," + name + ") have nada");
        }

        return value;
    }

    /**
     * onSuccessResponse receives the raw response body, which may be null. onErrorResponse
     * receives the English error summary.
     */
    public interface Callback {
        void onSuccessResponse(String response);
        void onErrorResponse(String error);
    }

    /**
     * String forms of the two boolean values.
     */
    public static final String AV_true = "true";
    public static final String AV_false = "false";

    /**
     * Starts a session: it loads the list of assigned services from the base hostname, not a
     * redirected one. The stored domain and redirect hostnames are reset, automatic redirects are
     * turned off and a fresh cookie jar is installed. On the way it also prunes the cached
     * directory data according to who owned it. The callback runs only after mServices has been
     * refilled or cleared.
     */
    public void getServices(final Callback callback) {
        String url = "";
        url = Preferences.getInstance(mContext).getHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(
                mContext).getUriFor("Services");

        // Cleared before the request so that nothing from an earlier session or host remains.
        // Every other request method reads getRedirectedToHostname(), so each of them depends on
        // that value being set again after this point.
        Preferences.getInstance(mContext).setDefaultDomain(null);
        Preferences.getInstance(mContext).setRedirectedToHostname(null);
        Preferences.getInstance(mContext).setRedirectedToXSIActionsHostname(null);
        Preferences.getInstance(mContext).setRedirectedToXSIEventsHostname(null);

        // Static setting: from now on no HttpURLConnection in the process follows redirects on its
        // own. The redirect response comes back to the caller instead.
        HttpURLConnection.setFollowRedirects(false);
        // The assignment also keeps the jar in mCookieManager, so the success handler below can
        // read the cookies the server set during this request.
        CookieHandler.setDefault(mCookieManager = new CookieManager());

        // Cleared so that a stale reason from an earlier failed attempt is not reported after this
        // one succeeds.
        mDisconnectReason = null;

        // If we are a new user - remove all non phone contacts.
        if (Preferences.getInstance(mContext).getUsername() != null &&
                Preferences.getInstance(mContext).getUsername().equals(
                        Preferences.getInstance(mContext).getDirectoryOwner())) {
            // The same user owns the stored directory, so only the transient hook-status and
            // presence values are cleared and the directory rows are kept.
            CCBWDatabase.getInstance(mContext).detailsDao().clearAllHookStatusAndPresence();
        } else {
            Log.d(TAG, "getServices(), new user - clearAllExcept(phone)");
            // Otherwise the stored directory belongs to another user, or to nobody yet. Every
            // detail row whose source is not "phone" is dropped, and the two cache tables below
            // are emptied as well.
            CCBWDatabase.getInstance(mContext).detailsDao().clearAllExcept("phone");

            // and clear the BlueCloud caches
            CCBWDatabase.getInstance(mContext).blueCloudCalendarAppointmentDao().clear();
            CCBWDatabase.getInstance(mContext).blueCloudContactDao().clear();
        }

        StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String xml) {

                if (xml != null) {
                    try {
                        // The clear and the refill happen under one lock on the map, so code that
                        // also locks mServices never sees a half-filled map.
                        synchronized (mServices) {
                            // Cleared before parsing, so services the server no longer lists
                            // disappear. If parsing throws, the map stays empty.
                            mServices.clear();

                            // XmlParser is an inner class and needs an enclosing BroadWorksService
                            // instance, hence the throwaway outer object.
                            BroadWorksService.XmlParser parser = new BroadWorksService().new XmlParser();

                            List<BroadWorksService> services =  parser.parse(xml);

                            if (services != null) {
                                Log.d(TAG, "getServices.onSuccessResponse, got " + services.size() + " mServices");

                                Iterator<BroadWorksService> it = services.iterator();

                                while ( it.hasNext() ) {
                                    BroadWorksService service = it.next();

                                    // Keyed by name, so if the XML lists the same name twice, the
                                    // later entry replaces the earlier one.
                                    mServices.put(service.name, service);

                                    Log.d(TAG, "getServices.onSuccessResponse, service:  " + service.toString());
                                }

                                // The same map object is passed on, not a copy, so later changes
                                // to mServices are visible through BroadworksSettings as well.
                                BroadworksSettings.getInstance().setAssignedServices(BroadWorks.this.mServices);

                                // Builds a Cookie header value from every stored cookie. For
                                // example, cookies A=1 and B=2 give "A=1; B=2; ", trailing space
                                // included.
                                String cookie = "";

                                // BroadWorks.getInstance() is this same singleton, so this reads
                                // the jar installed at the start of getServices.
                                for (HttpCookie c : BroadWorks.getInstance().mCookieManager.getCookieStore().getCookies()) {
                                    cookie += String.format("%s=%s; ", c.getName(), c.getValue());
                                }
                                XSIEvents.getInstance(mContext).mCookies = cookie;

                                // Removes the process-wide handler. Later connections no longer
                                // record cookies into mCookieManager, and the string already
                                // copied into XSIEvents is not updated afterwards.
                                CookieHandler.setDefault(null);

                            } else {
                                Log.d(TAG, "getServices.onSuccessResponse, but no mServices (xml: " + xml + ")");
                            }
                        }
                    } catch (XmlPullParserException e) {
                        // A parse failure reports an error and returns, so no success callback
                        // follows. mServices stays empty because it was cleared before parsing.
                        Log.d(TAG, "getServices.XmlPullParserException: " + e.getMessage());
                        Log.d(TAG, "getServices.XmlPullParserException, xml: " + xml);
                        if (callback != null) {
                            callback.onErrorResponse(e.getMessage());
                        }
                        return;
                    } catch (IOException e) {
                        Log.d(TAG, "getServices.IOException: " + e.getMessage());
                        if (callback != null) {
                            callback.onErrorResponse(e.getMessage());
                        }
                        return;
                    }
                }

                // The caller gets a success callback even when the XML held no services. xml may
                // also be null here.
                if (callback != null) {
                    callback.onSuccessResponse(xml);
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                // Clearing on failure makes isAssigned false and the getUriFor fallback null for
                // every service, until a later getServices call succeeds.
                synchronized (mServices) {
                    mServices.clear();
                }

                // Kept so the reason for the failed connection can be read after the callback has
                // run.
                mDisconnectReason = errorInfo.summaryEnglish;

                if (callback != null) {
                    callback.onErrorResponse(errorInfo.summaryEnglish);
                }
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Most methods here pass null on success and an error text on failure. CallCommand instead
     * passes the response body on success, so in that case a non-null argument does not by itself
     * mean failure.
     */
    public interface DoneCallback {
        void done(String errorDescription);
    }

    /**
     * Loads the user's call logs from the redirected host into mCalllogs, newest first. Parse
     * exceptions are only logged, and the callback still receives done(null), so a failed parse
     * looks like success with an empty or partial list.
     */
    public void getCallLogs(final DoneCallback callback)  {
        String url;
        // use redirect URL if we have one.
        url = Preferences.getInstance(mContext).getRedirectedToHostname() +
                Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor("Basic Call Logs");

        StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String xml) {

                if (xml != null) {
                    try {
                        synchronized (mCalllogs) {

                            // Cleared before parsing, so if the parser throws, readers see an
                            // empty list rather than the previous logs.
                            mCalllogs.clear();

                            CallLog callLog = new CallLog( );

                            CallLog.XmlParser parser = callLog.new XmlParser();

                            // mCalllogs is replaced by the parser's list, or by an empty list
                            // whenever the parser returns null.
                            mCalllogs = parser.parse(xml);

                            if (mCalllogs != null) {
                                // The comparator compares next against first, which reverses the
                                // natural order. An entry at 11:00 therefore comes before one at
                                // 10:00.
                                Collections.sort(mCalllogs, new Comparator<CallLog.Entry>() {
                                    @Override
                                    public int compare(CallLog.Entry first, CallLog.Entry next) {
                                        return next.time.compareTo(first.time);
                                    }
                                });
                            } else {
                                Log.d(TAG, "getCallLogs.onSuccessResponse, but no mCalllogs (xml: " + xml + ")");
                                // Replaced with an empty list so code that reads mCalllogs never
                                // has to test for null.
                                mCalllogs = new ArrayList<>();
                            }
                        }
                    } catch (ParserConfigurationException e) {
                        Log.d(TAG, "getCallLogs.ParserConfigurationException: " + e.getMessage());
                        Log.d(TAG, "getCallLogs.ParserConfigurationException, xml: " + xml);
                    } catch (IOException e) {
                        Log.d(TAG, "getCallLogs.IOException: " + e.getMessage());
                    } catch (SAXException e) {
                        Log.d(TAG, "getCallLogs.SAXException: " + e.getMessage());
                    }
                }

                // Reached after a successful parse and after a caught parse exception alike. Only
                // a request error reports a non-null reason.
                if (callback != null) {
                    callback.done(null);
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                // Only the callback is told; mCalllogs keeps whatever it held before this request.
                if (callback != null) {
                    callback.done(errorInfo.summaryEnglish);
                }
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Looks up one number in the enterprise directory through a userId filter. Any matches are
     * added to the stored entries without clearing the others.
     */
    public void getEnterpriseDirectoryEntryFor(String aphonenumber, final DoneCallback callback) {

        String urlWithoutFilter = Preferences.getInstance(mContext).getRedirectedToHostname() +
                Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor("Enterprise");

        String filter = null;
        try {
             // URLEncoder applies form encoding, so "+4512" becomes "%2B4512" and a space would
             // become "+".
             filter = "?userId=" + URLEncoder.encode(aphonenumber, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.d(TAG, "getEnterpriseDirectoryEntryFor("+ aphonenumber +") - UnsupportedEncodingException " + e.getMessage());
        }

        String url = urlWithoutFilter + filter;

        Log.d(TAG, "getEnterpriseDirectoryEntryFor() - calling " + url );

        // Same tag as the full directory load in getEnterpriseDirectory. A failure here therefore
        // cancels any page requests of that load still in the queue, and the other way round.
        final String tag = "Enterprise";

        StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(final String xml) {

                if (xml != null) {
                    try {

                        EnterpriseDirectory enterpriseDirectory =  new EnterpriseDirectory( );
                        EnterpriseDirectory.XmlParser parser = enterpriseDirectory.new XmlParser();

                        enterpriseDirectory =  parser.parse(xml);

                        // Only a non-empty result is stored. The last argument is false, so
                        // existing directory rows are kept and the match is added to them.
                        if (   enterpriseDirectory != null
                                && enterpriseDirectory.enterpriseDirectory != null
                                && enterpriseDirectory.enterpriseDirectory.size() > 0) {
                            persistPhoneList(tag, enterpriseDirectory.enterpriseDirectory, false);
                        }
                    } catch (XmlPullParserException e) {
                        Log.d(TAG, "getEnterpriseDirectoryEntryFor.XmlPullParserException: " + e.getMessage());
                        Log.d(TAG, "getEnterpriseDirectoryEntryFor.XmlPullParserException, xml: " + xml);
                    } catch (IOException e) {
                        Log.d(TAG, "getEnterpriseDirectoryEntryFor.IOException: " + e.getMessage());
                    }
                }

                // The caller gets done(null) after a parse exception too, so a failed parse cannot
                // be told apart from "no match".
                if (callback != null) {
                    callback.done(null);
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                // Cancels every queued request tagged "Enterprise", not just this one.
                CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll(tag);

                if (callback != null) {
                    callback.done(errorInfo.summaryEnglish);
                }

                Log.d(TAG, "getEnterpriseDirectoryEntryFor("+ urlWithoutFilter +").onErrorResponse: " + errorInfo.toString());
            }
        });

        // The tag must be set before the request is queued, or cancelAll("Enterprise") would not
        // find it.
        request.setTag("Enterprise");

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Loads the whole enterprise directory page by page. The first reply reports the total count,
     * and all remaining pages are queued at once from that reply; each page is stored as it
     * arrives. The caller's onSuccessResponse fires after the first page only, while a later page
     * error can still reach onErrorResponse.
     */
    public void getEnterpriseDirectory(final Callback callback) {

        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor("Enterprise");

        String domain = null;

        String filter = "?";

        try {
            // A null default domain makes encode throw NullPointerException, which is caught, so
            // domain stays null.
            domain = URLEncoder.encode(Preferences.getInstance(mContext).getDefaultDomain(), "utf-8");
        } catch (final NullPointerException e) {
            Log.d(TAG, "getEnterpriseDirectory() - NullPointerException " + e.getMessage());
        } catch (final UnsupportedEncodingException e) {
            Log.d(TAG, "getEnterpriseDirectory() - UnsupportedEncodingException " + e.getMessage());
        }

        // Provider flags in Preferences, or a username suffix, pick a userId wildcard filter. For
        // everyone else the filter stays a bare "?", so a follow-up URL ends in "?&start=51".
        if (     Preferences.getInstance(mContext).isTDCA()
              || Preferences.getInstance().getUsername().endsWith("hvoip.dk")) {
            if (Preferences.getInstance().getUsername().contains("vk141864")) {
                filter = "?userId=m*/i";
            } else {
                // The encoded domain is wrapped in "*" wildcards on both sides of the userId
                // match.
                filter = "?userId=*" + domain + "*/i";
            }
        } else if ( Preferences.getInstance(mContext).isTele2HostedVoice() ||
             Preferences.getInstance().getUsername().endsWith("tele2.nl") ) {
            filter = "?userId=*hv.tele2.nl*/i";
        }

        Log.d(TAG, "getEnterpriseDirectory() - calling " + url + filter );

        // Final copies, so the anonymous callbacks below can build the follow-up page URLs.
        final String filter1 = filter;
        final String url1 = url;

        final String tag = "Enterprise";

        StringRequest request = XSIRequest.getInstance(mContext).get(url + filter, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String xml) {

                if (xml != null) {
                    try {
                        Log.d(TAG, "getEnterpriseDirectory(" + url1 + filter1 + ").onSuccessResponse, xml: " + xml);

                        final EnterpriseDirectory enterpriseDirectory =  new EnterpriseDirectory( );
                        EnterpriseDirectory.XmlParser parser = enterpriseDirectory.new XmlParser();

                        EnterpriseDirectory ed0 = parser.parse(xml);
                        if (ed0 == null) {
                            // A null parse result is turned into an IOException so it takes the
                            // same catch path. It is logged there, and the success callback still
                            // runs.
                            throw new IOException("no enterprise directory in response");
                        }
                        Log.d(TAG, "getEnterpriseDirectory.onSuccessResponse, totalAvailableRecords: " + ed0.totalAvailableRecords);
                        Log.d(TAG, "getEnterpriseDirectory.onSuccessResponse, startIndex: " + ed0.startIndex);
                        Log.d(TAG, "getEnterpriseDirectory.onSuccessResponse, numberOfRecords: " + ed0.numberOfRecords);

                        if (ed0.enterpriseDirectory != null && ed0.enterpriseDirectory.size() > 0) {
                            // startIndex == 1 only on the first page. That page first removes this
                            // source's stored rows, except the user's own, before inserting; later
                            // pages only add.
                            persistPhoneList(tag, ed0.enterpriseDirectory, ed0.startIndex == 1);
                        }

                        // Paging arithmetic: with startIndex 1, 50 records per page and 120 in
                        // total, nextStart is 51. The loop queues start=51 and start=101 and stops
                        // at 151, which leaves the counter at 2.
                        int nextStart = ed0.startIndex + ed0.numberOfRecords;

                        // Reset before the loop, so counts left over from an earlier load do not
                        // delay the sync.
                        mEnterpriseDirectoryRequestsInQueue = 0;

                        while (nextStart < ed0.totalAvailableRecords) {

                            Log.d(TAG, "getEnterpriseDirectory with start: " + nextStart + "(" + url1 + filter1 + "&start=" + nextStart + ")");

                            StringRequest request = XSIRequest.getInstance(mContext).get(url1 + filter1 + "&start=" + nextStart, new XSIRequest.Callback() {
                                @Override
                                public void onSuccessResponse(String xml) {
                                    try {
                                        // Lowered before parsing, so a page whose XML fails to
                                        // parse still counts as answered.
                                        mEnterpriseDirectoryRequestsInQueue--;

                                        EnterpriseDirectory enterpriseDirectory = new EnterpriseDirectory( );
                                        EnterpriseDirectory.XmlParser parser = enterpriseDirectory.new XmlParser();

                                        EnterpriseDirectory ed1 = parser.parse(xml);

                                        if (ed1 != null) {
                                            Log.d(TAG, "getEnterpriseDirectory().onSuccessResponse, startIndex: " + ed1.startIndex + ", numberOfRecords: " + ed1.numberOfRecords + ", parsed contacts:" + (ed1.enterpriseDirectory != null ? ed1.enterpriseDirectory.size() : 0));

                                            if (ed1.enterpriseDirectory != null && ed1.enterpriseDirectory.size() > 0) {
                                                // Follow-up pages have startIndex above 1, so they
                                                // only add rows and never clear what earlier pages
                                                // stored.
                                                persistPhoneList(tag, ed1.enterpriseDirectory, ed1.startIndex == 1);
                                            }
                                        }

                                        // The reply that brings the counter back to 0 logs the
                                        // final count. It also starts a contact sync if the user
                                        // enabled enterprise contact sync and no sync is already
                                        // running.
                                        if (mEnterpriseDirectoryRequestsInQueue == 0) {
                                            Log.d(TAG, "getEnterpriseDirectory().onSuccessResponse, last one - db " + " now have  "  + CCBWDatabase.getInstance(mContext).detailsDao().countUsers( tag ) + " Enterprise users.");

                                            if (Preferences.getInstance().synchronizeEnterpriseContacts() && ! ContactUtil.isSyncActive(mContext)) {
                                                ContactUtil.requestSync(mContext);
                                            }
                                        }
                                    } catch (XmlPullParserException e) {
                                        Log.d(TAG, "getEnterpriseDirectory.XmlPullParserException: " + e.getMessage());
                                        Log.d(TAG, "getEnterpriseDirectory.XmlPullParserException, xml: " + xml);
                                    } catch (IOException e) {
                                        Log.d(TAG, "getEnterpriseDirectory.IOException: " + e.getMessage());
                                    }
                                }

                                @Override
                                public void onErrorResponse(ErrorInfo errorInfo) {
                                    // A failed page still counts as answered. All remaining
                                    // requests tagged "Enterprise" are then cancelled, and the
                                    // caller's error callback may fire after its success callback
                                    // has already run for the first page.
                                    mEnterpriseDirectoryRequestsInQueue--;

                                    CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll(tag);

                                    if (callback != null) {
                                        callback.onErrorResponse(errorInfo.summaryEnglish);
                                    }
                                    else {
                                        Log.d(TAG, "getEnterpriseDirectory("+ url1 +").onErrorResponse: " + errorInfo.toString());
                                    }
                                }
                            });

                            request.setTag(tag);

                            CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);

                            // Raised once per queued page, so the counter equals the number of
                            // page replies still expected.
                            mEnterpriseDirectoryRequestsInQueue++;

                            // Every follow-up page is assumed to hold the same number of records
                            // as the first reply.
                            nextStart = nextStart + ed0.numberOfRecords;
                        }

                        // Records the current user as the owner of the stored directory.
                        // getServices compares this value on the next login to decide whether to
                        // keep the directory rows.
                        Preferences.getInstance(mContext).setDirectoryOwner(Preferences.getInstance(mContext).getUsername());

                        // No follow-up pages were queued, so the directory is complete with the
                        // first page and the sync can start straight away.
                        if (mEnterpriseDirectoryRequestsInQueue == 0) {
                            Log.d(TAG, "getEnterpriseDirectory().onSuccessResponse, last one - db " + " now have  "  + CCBWDatabase.getInstance(mContext).detailsDao().countUsers( tag ) + " Enterprise users.");

                            if (Preferences.getInstance().synchronizeEnterpriseContacts() && ! ContactUtil.isSyncActive(mContext)) {
                                ContactUtil.requestSync(mContext);
                            }
                        }
                    } catch (XmlPullParserException e) {
                        Log.d(TAG, "getEnterpriseDirectory.XmlPullParserException: " + e.getMessage());
                        Log.d(TAG, "getEnterpriseDirectory.XmlPullParserException, xml: " + xml);
                    } catch (IOException e) {
                        Log.d(TAG, "getEnterpriseDirectory.IOException: " + e.getMessage());
                    }
                }

                // Runs after a parse failure too, and only ever reports the first page's XML, not
                // the pages still in flight.
                if (callback != null) {
                    callback.onSuccessResponse(xml);
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {

                // A failed first page cancels anything tagged "Enterprise" and zeroes the counter,
                // so no page reply can later trigger the sync.
                CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll(tag);

                mEnterpriseDirectoryRequestsInQueue = 0;

                if (callback != null) {
                    callback.onErrorResponse(errorInfo.summaryEnglish);
                }
                else {
                    Log.d(TAG, "getEnterpriseDirectory("+ url1 +").onErrorResponse: " + errorInfo.toString());
                }
            }
        });

        request.setTag(tag);

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Loads a directory source other than the enterprise one, such as Personal or GroupCommon,
     * with the same paging scheme. The first page's request is tagged with the source name.
     * Follow-up pages share pageCallback, which stores each page but never calls the caller's
     * success callback.
     */
    public void getPhoneList(final String source, final Callback callback) {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor(source);

        // Handles every follow-up page: it parses the page with the source name and stores it, and
        // the first page alone clears earlier rows.
        final XSIRequest.Callback pageCallback = new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String xml) {
                try {
                    Log.d(TAG, "getPhoneList(" + source + ").onSuccessResponse, xml: " + xml.length());
                    Log.d(TAG, "getPhoneList(" + source + ").onSuccessResponse, xml: " + xml);

                    EnterpriseDirectory enterpriseDirectory = new EnterpriseDirectory( );
                    EnterpriseDirectory.XmlParser parser = enterpriseDirectory.new XmlParser();

                    // The two-argument parse is given the source, unlike the enterprise parse,
                    // which is called with the XML alone.
                    EnterpriseDirectory ed1 = parser.parse(source, xml);

                    Log.d(TAG, "getPhoneList(" + source + ").onSuccessResponse, totalAvailableRecords: " + ed1.totalAvailableRecords);
                    Log.d(TAG, "getPhoneList(" + source + ").onSuccessResponse, startIndex: " + ed1.startIndex);
                    Log.d(TAG, "getPhoneList(" + source + ").onSuccessResponse, numberOfRecords: " + ed1.numberOfRecords);

                    persistPhoneList(source, ed1.enterpriseDirectory, ed1.startIndex == 1);

                } catch (XmlPullParserException e) {
                    Log.e(TAG, "getPhoneList(" + source + ").XmlPullParserException: " + e.getMessage());
                    Log.e(TAG, "getPhoneList(" + source + ").XmlPullParserException, xml: " + xml);
                } catch (IOException e) {
                    Log.e(TAG, "getPhoneList(" + source + ").IOException: " + e.getMessage());
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                // On a page error, requests tagged with the source name are cancelled and the
                // caller's error callback is invoked.
                CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll(source);

                if (callback != null) {
                    callback.onErrorResponse(errorInfo.summaryEnglish);
                }
                else {
                    Log.d(TAG, "getPhoneList("+ source +").onErrorResponse: " + errorInfo.toString());
                }
            }
        };

        try {
            URLEncoder.encode(Preferences.getInstance(mContext).getDefaultDomain(), "utf-8");
        } catch (final NullPointerException e) {
            Log.d(TAG, "getPhoneList(" + source + ") - NullPointerException " + e.getMessage());
        } catch (final UnsupportedEncodingException e) {
            Log.d(TAG, "getPhoneList(" + source + ") - UnsupportedEncodingException " + e.getMessage());
        }

        Log.d(TAG, "getPhoneList(" + source + ") - calling " + url );

        StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback() {

            @Override
            public void onSuccessResponse(String xml) {

                if (xml != null) {
                    try {
                        Log.d(TAG, "getPhoneList(" + source + ").onSuccessResponse, xml: " + xml);

                        EnterpriseDirectory enterpriseDirectory =  new EnterpriseDirectory( );
                        EnterpriseDirectory.XmlParser parser = enterpriseDirectory.new XmlParser();

                        // Same source-aware parse as the follow-up pages, so the first page and
                        // later pages are read the same way.
                        EnterpriseDirectory ed1 = parser.parse(source, xml);

                        Log.d(TAG, "getPhoneList(" + source + ").onSuccessResponse, totalAvailableRecords: " + ed1.totalAvailableRecords);
                        Log.d(TAG, "getPhoneList(" + source + ").onSuccessResponse, startIndex: " + ed1.startIndex);
                        Log.d(TAG, "getPhoneList(" + source + ").onSuccessResponse, numberOfRecords: " + ed1.numberOfRecords);

                        persistPhoneList(source, ed1.enterpriseDirectory, ed1.startIndex == 1);

                        // The base URL here has no query string, so follow-up pages use "?start=",
                        // for example ".../directories/Personal?start=51".
                        int nextStart = ed1.startIndex + ed1.numberOfRecords;

                        // request the remaining pages
                        while ( nextStart < ed1.totalAvailableRecords) {

                            Log.d(TAG, "getPhoneList(" + source + ").onSuccessResponse, calling getPhoneList() with " + nextStart + " (" + url + "?start=" + nextStart + ")");

                            StringRequest request = XSIRequest.getInstance(mContext).get(url + "?start=" + nextStart, pageCallback);

                            request.setTag("Enterprise");

                            CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);

                            nextStart = nextStart + ed1.numberOfRecords;
                        }

                        // Marks the current user as the owner of the stored directory, as
                        // getEnterpriseDirectory does.
                        Preferences.getInstance(mContext).setDirectoryOwner(Preferences.getInstance(mContext).getUsername());

                    } catch (XmlPullParserException e) {
                        Log.d(TAG, "getPhoneList(" + source + ").XmlPullParserException: " + e.getMessage());
                        Log.d(TAG, "getPhoneList(" + source + ").XmlPullParserException, xml: " + xml);
                    } catch (IOException e) {
                        Log.d(TAG, "getPhoneList(" + source + ").IOException: " + e.getMessage());
                    }
                }

                // Runs once the first page has been handled; replies to the follow-up pages never
                // reach the caller's success callback.
                if (callback != null) {
                    callback.onSuccessResponse(xml);
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll(source);

                if (callback != null) {
                    callback.onErrorResponse(errorInfo.summaryEnglish);
                }
                else {
                    Log.d(TAG, "getPhoneList("+ source +").onErrorResponse: " + errorInfo.toString());
                }
            }
        });

        // The first page carries the source name as its tag, which the cancelAll(source) calls
        // above look for.
        request.setTag(source);

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Writes directory rows for one source. When clear is true, every row of that source is
     * removed first except the row for the logged-in username; then all rows in the list are
     * inserted. It runs on the calling thread, which for the loaders above is the thread
     * delivering request replies.
     */
    public void persistPhoneList(String source, List<DirectoryDetails> list, boolean clear) {
        if (clear) {
            CCBWDatabase.getInstance(mContext).detailsDao().clearAllExceptSelf(source, Preferences.getInstance(mContext).getUsername());
        }

        CCBWDatabase.getInstance(mContext).detailsDao().insertAll(list);

        Log.d(TAG, "persistPhoneList(" + source + ") after insertAll() we have "  + CCBWDatabase.getInstance(mContext).detailsDao().countUsers( source ) + " contacts (total: " + CCBWDatabase.getInstance(mContext).detailsDao().countUsers() + ")");
    }

    /**
     * Fetches one user's hook status. The result goes into mHookStatus at once and into the
     * database on the single-thread executor. A failure records the error summary in mHookStatus
     * but leaves the database row untouched.
     */
    public void getHookStatusFor(final String userId, final Callback callback) {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor(userId, "HookStatus");

        StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String xml) {

                if (xml != null) {
                    synchronized (mHookStatus) {
                        // HookStatus parses the XML in its constructor, and its hookStatus field
                        // is what gets stored.
                        HookStatus hookStatus = new HookStatus(xml);

                        mHookStatus.put(userId, hookStatus.hookStatus);

                        Log.d(TAG, "getHookStatusFor(" + userId + ").onSuccessResponse(), hookStatus: " + hookStatus.hookStatus);

                        // The database write is posted to the executor so the reply thread does
                        // not wait for it. Writes still run one at a time, in the order queued.
                        mHookStatusExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(userId, hookStatus.hookStatus);
                            }
                        });
                    }
                }

                if (callback != null) {
                    callback.onSuccessResponse(xml);
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                synchronized (mHookStatus) {
                    // The error text is stored in place of a status, so readers of mHookStatus see
                    // the failure reason under that user's key.
                    mHookStatus.put(userId, errorInfo.summaryEnglish);
                }

                if (callback != null) {
                    callback.onErrorResponse(errorInfo.summaryEnglish);
                }
            }
        });

        // All hook-status requests share this tag, so they can be cancelled together through the
        // queue.
        request.setTag("HookStatus");

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Queues every settings request for the session without waiting for any reply: the profile, a
     * device request when the first Preferences provider flag is set, each supported assigned
     * service, call-center data, voice messages and two background tasks. The replies arrive in no
     * set order.
     */
    public void getAllSettings() {

        getProfile(null);

        if (Preferences.getInstance().isVodafoneOne()) {
            getSettingsFor("Device", null);
        }

            // One settings request per assigned, supported service. A voice messaging user also
            // gets the mail server and greetings requests.
            Iterator<String> it = BroadworksSettings.getInstance().assigned_supported_services().iterator();
            while (it.hasNext()) {
                String name = it.next();
                getSettingsFor(name, null);
                if ("Voice Messaging User".equals(name)) {
                    getSettingsFor("VoiceMessagingMailServer", null);
                    getSettingsFor("VoiceMessagingGreetings", null);
                }
            }


        // Only when call centers are known; the Call Center reply then fetches each call center's
        // profile and events subscription.
        if ( BroadworksSettings.getInstance().have_callcenters()) {
            getSettingsFor("Call Center", null);
        }

        // This reads whatever BroadworksSettings holds now. The requests queued above have not
        // been answered yet, so the check uses values from an earlier load. The
        // VoiceMessagingMailServer reply in getSettingsFor performs the same check again.
        if (BroadworksSettings.getInstance().haveVisualVoicemail()
        &&  BroadworksSettings.getInstance().isActive("Voice Messaging User") ) {
            getVoiceMessages(null);
        }

        // Two background tasks, "FIXED" always and "MOBILE" only when the configuration reports a
        // mobile device. They run only under the same provider flag and only once mONEAppConfig is
        // set.
        if (Preferences.getInstance().isVodafoneOne() && BroadworksSettings.getInstance().mONEAppConfig != null) {
            (new ONEAppServiceGetTask() {
                 }).execute("FIXED");

            if (BroadworksSettings.getInstance().mONEAppConfig.haveMobileDevice()) {

                (new ONEAppServiceGetTask() {
                }).execute("MOBILE");
            }
        }
    }

    /**
     * Fetches the user profile. It publishes the profile through mProfile and
     * BroadworksSettings.profile, then sends a local broadcast naming "Profile" so listeners can
     * refresh.
     */
    public void getProfile(final DoneCallback callback) {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor("Profile");

        Log.d(TAG, "getProfile() - calling " + url );

        StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String xml) {

                if (xml != null) {
                    synchronized (mHookStatus) {
                        // Profile parses the XML in its constructor; the new object replaces the
                        // old one rather than updating it.
                        Profile profile = new Profile(xml);

                        mProfile = profile;

                        BroadworksSettings.profile = profile;

                        Log.d(TAG, "getProfile().onSuccessResponse(), mProfile: " + mProfile.toString());

                        if (Preferences.getInstance(mContext).isVodafoneOne()) {
                            if (profile.additionalDetails_mobile != null) {
                                if (profile.additionalDetails_mobile.startsWith("06")) {

                                }
                            }
                        }

                        // Sent after both references are updated, so listeners that react to it
                        // read the new profile.
                        CCBWBroadcast.sendBroadcast(null, TAG, "BroadcastFromXSIActions", "get", null, "Profile", null);
                    }
                }

                if (callback != null) {
                    callback.done( null);
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {

                if (callback != null) {
                    callback.done( errorInfo.summaryEnglish);
                }
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Fetches one named setting as JSON and caches it in BroadworksSettings under that name. For a
     * few names it then starts follow-up requests. The caller's callback runs before those
     * follow-ups are queued, so it cannot wait on them.
     */
    public void getSettingsFor(final String name, final DoneCallback callback) {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor(name);

        Log.d(TAG, "getSettingsFor("+ name +") - calling " + url );

        JsonObjectRequest request = XSIRequest.getInstance(mContext).request(Request.Method.GET, null, url, new XSIRequest.JsonCallback() {

            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                Log.d(TAG, "getSettingsFor(" + name + ").onSuccessResponse(" + url + ") - storing in repository." );

                // The static fields read below, callCenter and mMobility, are checked only after
                // this call has cached the reply.
                BroadworksSettings.getInstance().cacheSettingsFor(name, jsonObject);

                if (callback != null) {
                    callback.done(null);
                }

                if ( "Call Center".equals(name) ) {
                    if (  null != BroadworksSettings.callCenter
                            && null != BroadworksSettings.callCenter.callCenterList ) {

                        Log.d(TAG, "getSettingsFor(" + name + ").onSuccessResponse(" + url + ") callCenter: " + BroadworksSettings.callCenter.toString() );

                        // For each call center the agent belongs to, the profile is fetched, which
                        // stores its display name. An events subscription is added when cc_status
                        // does not already contain its id.
                        for (int i = 0; i < BroadworksSettings.callCenter.callCenterList.size(); i++) {
                            String serviceUserId = BroadworksSettings.callCenter.callCenterList.get(i).serviceUserId;

                            getCallCenterProfileFor(serviceUserId, null);

                            // indexOf returning -1 means serviceUserId is not in cc_status, so ids
                            // already present are not subscribed again.
                            if ( XSIEvents.getInstance(mContext).cc_status.indexOf( serviceUserId) == -1) {
                                XSIEvents.getInstance(mContext).subscribe("Call Center Monitoring", serviceUserId, null);
                            }
                        }
                    }
                }

                // Follows the primary mobile identity only when the whole chain down to
                // identityUri is non-null.
                if ( "BroadWorks Mobility".equals(name) ) {
                    if (   null != BroadworksSettings.mMobility && null != BroadworksSettings.mMobility.primaryMobileIdentity
                            && null != BroadworksSettings.mMobility.primaryMobileIdentity.identityUri) {

                        Log.d(TAG, "getSettingsFor(BroadWorks Mobility).onSuccessResponse(" + url + "), calling getMobileIdentity(" + BroadworksSettings.mMobility.primaryMobileIdentity.identityUri +")" );

                        getMobileIdentity(BroadworksSettings.mMobility.primaryMobileIdentity.identityUri);
                    }
                }
                else if("VoiceMessagingMailServer".equalsIgnoreCase(name)
                   && BroadworksSettings.getInstance().haveVisualVoicemail()
                   && BroadworksSettings.getInstance().isActive("Voice Messaging User")) {
                    getVoiceMessages(null);
                }

            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                Log.e(TAG, "getSettingsFor(" + name + ").onErrorResponse(" + url + "), error: " + errorInfo.toString() );

                if (callback != null) {
                    callback.done(errorInfo.summaryEnglish);
                }
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Lists the user's voice messages. The path is built here from the username rather than
     * through getUriFor, and it ends in a slash. A reply without a VoiceMessagingMessages object
     * is still a successful request, but the caller receives an error text through done(error).
     */
    public void getVoiceMessages(final DoneCallback callback) {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance().xsi_actions_prefix()
                + "/v2.0/user/" + Preferences.getInstance().getUsername() + "/voicemessagingmessages/";

        Log.d(TAG, "getVoiceMessages() - calling " + XSIRequest.getInstance(mContext).method_name(Request.Method.GET) + " " + url );

        JsonObjectRequest request = XSIRequest.getInstance(mContext).request(Request.Method.GET, null, url, new XSIRequest.JsonCallback() {

            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                String error = null;

                Log.d(TAG, "getVoiceMessages() - onSuccessResponse(" + url + ")" );

                // optJSONObject returns null both when the key is missing and when its value is
                // not an object, and both cases lead to the error text.
                JSONObject voiceMessagingMessages = jsonObject.optJSONObject("VoiceMessagingMessages");
                if (voiceMessagingMessages != null) {
                    BroadworksSettings.getInstance().setVoiceMessages(voiceMessagingMessages);
                } else {
                    error = "no VoiceMessagingMessages in " + url + " answer";
                }

                if (error != null) {
                    Log.d(TAG, "getVoiceMessages() - onSuccessResponse(" + url + ") " + error);
                } else {
                    Log.d(TAG, "getVoiceMessages() - onSuccessResponse(" + url + ")" );
                }

                if (callback != null) {
                    callback.done(error);
                }

            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                Log.d(TAG, "getVoiceMessages() - onErrorResponse(" + url + "), error: " + errorInfo.toString() );

                // A failed request empties both cached lists, so the UI does not keep showing
                // messages from before.
                BroadworksSettings.getInstance().mVoiceMessages.clear();
                BroadworksSettings.getInstance().mVoiceMessageInfos.clear();

                if (callback != null) {
                    callback.done(errorInfo.summaryEnglish);
                }
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Runs a voicemail command. messageId is the message's server path in URI-encoded form and is
     * decoded before use. For example, MarkAsRead with
     * "%2Fv2.0%2Fuser%2Fu1%2Fvoicemessagingmessages%2F7" gives a PUT to host + prefix +
     * "/v2.0/user/u1/voicemessagingmessages/7/MarkAsRead". An unknown command leaves url null; the
     * method then returns without calling the callback.
     */
    public void voicemail(final String command, String messageId, final DoneCallback callback) {
        String url = null;
        int method = Request.Method.GET;

       // The "mark all" commands ignore messageId and act on the user's whole voicemail folder.
       if (kMarkAllAsRead.equals(command) || kMarkAllAsUnread.equals(command) ) {
           method = Request.Method.PUT;

           url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance().xsi_actions_prefix()
                   + "/v2.0/user/" + Preferences.getInstance().getUsername() + "/voicemessagingmessages/";
           url += command;
       } else if (kMarkAsRead.equals(command) || kMarkAsUnread.equals(command)) {
           method = Request.Method.PUT;

           String uriPrefix = Preferences.getInstance().getRedirectedToHostname()
                   + Preferences.getInstance().xsi_actions_prefix();

           url = uriPrefix + Uri.decode(messageId);
           // Adds the slash only when it is missing, so a messageId that already ends in "/" does
           // not produce "//".
           if (!url.endsWith("/")) {
               url += "/";
           }

           url += command;
       } else if (kGetMessage.equals(command)) {
           // GET keeps the default method and fetches the message itself; the reply body is stored
           // on success.
           url = Preferences.getInstance().getRedirectedToHostname() + Preferences.getInstance().xsi_actions_prefix() + Uri.decode(messageId);
       } else if (kDeleteMessage.equals(command)) {
           method = Request.Method.DELETE;
           url = Preferences.getInstance().getRedirectedToHostname() + Preferences.getInstance().xsi_actions_prefix() + Uri.decode(messageId);
       }

        final String log_prefix = "voicemail(" + command + "," + messageId + ") - ";

        if (url == null) {
            Log.d(TAG, log_prefix + "no url - aborted!" );
            return;
        }

        Log.d(TAG, log_prefix + "calling " + XSIRequest.getInstance(mContext).method_name(method) + " " + url);

        // Copied into a final variable so the callbacks below can log it.
        final String final_url = url;

        StringRequest request = XSIRequest.getInstance(mContext).request(method, null, url, null, new XSIRequest.Callback() {

            @Override
            public void onSuccessResponse(String response) {
                // Only GetMessage stores the reply body; the other commands use the reply only to
                // report success.
                if (kGetMessage.equals(command)) {
                    BroadworksSettings.getInstance().setVoiceMessage(response);
                }

                Log.d(TAG, log_prefix +"onSuccessResponse(" + final_url + ")");

                if (callback != null) {
                    callback.done( null);
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                Log.d(TAG, log_prefix +"onErrorResponse(" + final_url + "), error: " + errorInfo.toString() );

                if (callback != null) {
                    callback.done( errorInfo.summaryEnglish);
                }
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Fetches one call center's ACD profile. It stores the display name from
     * serviceInstanceProfile in the ccNames table, which getCCName reads. When the profile type is
     * "Premium" and the preference allows it, the DNIS list is fetched next. Only the error path
     * calls the callback.
     */
    public void getCallCenterProfileFor(final String userid, final DoneCallback callback) {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor(userid, "CallCenterProfile");

        Log.d(TAG, "getCallCenterProfileFor("+ userid +") - calling " + url );

        JsonObjectRequest request = XSIRequest.getInstance(mContext).request(Request.Method.GET, null, url, new XSIRequest.JsonCallback() {

            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                Log.d(TAG, "getCallCenterProfileFor(" + userid + ").onSuccessResponse(" + url + "), json: "+jsonObject.toString());

                JSONObject acdProfile = jsonObject.optJSONObject("ACDProfile");
                if (acdProfile != null) {
                    JSONObject serviceInstanceProfile = acdProfile.optJSONObject("serviceInstanceProfile");
                    if (serviceInstanceProfile != null) {

                        // The name comes from serviceInstanceProfile, while the type is read from
                        // ACDProfile itself.
                        String name = BroadworksSettings.getInstance().getBadgerFishValueIn(serviceInstanceProfile, "name");
                        String type = BroadworksSettings.getInstance().getBadgerFishValueIn(acdProfile, "type");

                        if ( name != null ) {
                            CCName ccname = new CCName(userid, name);

                            // Stored per service user id, so later getCCName calls for this id
                            // return this name instead of the id.
                            CCBWDatabase.getInstance(mContext).ccNamesDao().insert(ccname);

                            Log.d(TAG, "getCallCenterProfileFor("+ userid +").onSuccessResponse(" + url + "), name is: "+name );

                        } else {
                            Log.d(TAG, "getCallCenterProfileFor("+ userid +").onSuccessResponse(" + url + "), answer does not contain name: "+jsonObject.toString());
                        }

                        // Premium call centers that are shown with the preference on get their
                        // DNIS entries loaded, which getCallCenterDNISDetailsFor then filters.
                        if (type != null
                                &&  type.equals("Premium")
                                &&  Preferences.getInstance().shouldShowCCCLID())  {
                            Log.d(TAG, "getCallCenterProfileFor("+ userid +").onSuccessResponse.(" + url + "), type is: " + type );

                            getCallCenterDNISFor(userid, null);
                        }

                    } else {
                        Log.d(TAG, "getCallCenterProfileFor("+ userid +")..onSuccessResponse(" + url + "), answer does not contain serviceInstanceProfile: "+jsonObject.toString());
                    }

                } else {
                    Log.d(TAG, "getCallCenterProfileFor("+ userid +").onSuccessResponse(" + url + "), answer does not contain ACDProfile: "+jsonObject.toString());
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                Log.e(TAG, "getCallCenterProfileFor(" + userid + ").onErrorResponse(" + url + ")");
                Log.e(TAG, "getCallCenterProfileFor("+ userid +").onErrorResponse(" + url + "), error: " + errorInfo.toString() );

                if (callback != null) {
                    callback.done(errorInfo.summaryEnglish);
                }
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Fetches the DNIS list of one call center. A details request is queued for each entry that
     * has a phone number or extension. Only the error path calls the callback.
     */
    public void getCallCenterDNISFor(final String userid, final DoneCallback callback) {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + BroadWorks.getInstance(mContext).getUriFor(userid, "CallCenterProfile") + "/dnis";

        Log.d(TAG, "getCallCenterDNISFor(" + userid + ") - calling " + url );

        JsonObjectRequest request = XSIRequest.getInstance(mContext).request(Request.Method.GET, null, url, new XSIRequest.JsonCallback() {

            @Override
            public void onSuccessResponse(JSONObject jsonObject) {

                Log.d(TAG, "getCallCenterDNISFor(" + userid + "), got "+jsonObject.toString());

                BroadWorksACDDNIS acddnis = new BroadWorksACDDNIS(jsonObject);

                if (acddnis.dnisInfoList != null ) {
                    Log.d(TAG, "getCallCenterDNISFor(" + userid + "), ACDDNIS.dnisInfoList.size() " + acddnis.dnisInfoList.size() );

                    Iterator<BroadWorksDNISInfo> it = acddnis.dnisInfoList.iterator();

                    while ( it.hasNext()) {
                        BroadWorksDNISInfo dnisInfo = it.next();

                        if (dnisInfo.phoneNumber != null || dnisInfo.extension != null) {
                            // The entry is tagged with its call center's id, which
                            // getCallCenterDNISDetailsFor needs to build its URL.
                            dnisInfo.serviceUserId = userid;

                            getCallCenterDNISDetailsFor( dnisInfo, null);
                        }
                    }
                    // Logged right after the details requests are queued, so the size reflects
                    // cc_dnis before their replies arrive.
                    Log.d(TAG, "getCallCenterDNISFor("+ userid +"), BroadworksSettings.callCenter.cc_dnis.size() "+BroadworksSettings.getInstance().cc_dnis.size() );
                } else {
                    Log.d(TAG, "getCallCenterDNISFor("+ userid +"), no ACDDNIS or empty dnisInfoList in " + jsonObject.toString() );
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                Log.e(TAG, "getCallCenterDNISFor(" + userid + ").onErrorResponse(" + url + "), error: " + errorInfo.toString() );

                if (callback != null) {
                    callback.done(errorInfo.summaryEnglish);
                }
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Fetches the details of one DNIS and adds it to BroadworksSettings.cc_dnis when outgoing ACD
     * calls are allowed for it. The name is turned into a path segment: "Sales (Primary)" becomes
     * "Sales ", encode makes that "Sales+", and the replace gives "Sales%20". Only the error path
     * calls the callback.
     */
    public void getCallCenterDNISDetailsFor(final BroadWorksDNISInfo dnisInfo, final DoneCallback callback) {
        String urlEncodedName = null;

        try {
            // Strips the "(Primary)" marker before encoding, and the stripped name is written back
            // into dnisInfo itself.
            dnisInfo.name = dnisInfo.name.replace("(Primary)","" );

            urlEncodedName = URLEncoder.encode(dnisInfo.name, "UTF-8");

            // URLEncoder writes a space as "+", which is form encoding. In a path segment a space
            // has to be "%20", hence the swap.
            urlEncodedName = urlEncodedName.replace("+", "%20");
        } catch (Exception ex) {
            Log.d(TAG, "getCallCenterDNISDetailsFor(" + dnisInfo.serviceUserId + ", " + urlEncodedName + "), gave exception: " + ex.getMessage() );
        }

        final String encodedName = urlEncodedName;

        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix()
                + BroadWorks.getInstance(mContext).getUriFor(dnisInfo.serviceUserId, "CallCenterProfile")
                + "/dnis/"+encodedName;

        Log.d(TAG, "getCallCenterDNISDetailsFor("+ dnisInfo.serviceUserId +") - calling " + url );

        JsonObjectRequest request = XSIRequest.getInstance(mContext).request(Request.Method.GET, null, url, new XSIRequest.JsonCallback() {

            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                BroadWorksACDDNISKey acdkey = new BroadWorksACDDNISKey(jsonObject);

                if (acdkey.allowOutgoingACDCall) {
                    // keyed by the encoded DNIS name
                    BroadworksSettings.getInstance().cc_dnis.put(encodedName, dnisInfo);
                } else {
                    Log.d(TAG, "getCallCenterDNISDetailsFor(" + dnisInfo.serviceUserId + ") " + url + "returned  no ACDDNIS or empty dnisInfoList in " + jsonObject.toString() );
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                Log.e(TAG, "getCallCenterDNISDetailsFor(" + dnisInfo.serviceUserId + ").onErrorResponse(" + url + "), error: " + errorInfo.toString() );

                if (callback != null) {
                    callback.done(errorInfo.summaryEnglish);
                }
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Composes the identity URL from getRedirectedToXSIActionsHostname(), unlike the other
     * methods, which use getRedirectedToHostname(), and logs it.
     */
    void getMobileIdentity(String identityUri) {

        String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + identityUri ;

        Log.d(TAG, "getMobileIdentity(" + identityUri + "), calling get(" + url +")" );
    }

    /**
     * Deletes this device's push registration. The device is identified by ANDROID_ID, the same
     * value registerForPush sends as registrationId.
     */
    public void unregisterForPush(final DoneCallback callback) {

        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix()
                        + getUriFor("PushNotificationRegistrations")
                            + "?registrationId=" + Settings.Secure.getString(mContext.getContentResolver(),
                                                    Settings.Secure.ANDROID_ID);

        Log.d(TAG, "unregisterForPush() - calling " + url );

        StringRequest request = XSIRequest.getInstance(mContext).delete(url, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String xml) {
                if (callback != null) {
                    callback.done( null);
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                Log.e(TAG, "unregisterForPush().onErrorResponse(" + url + "), error: " + errorInfo.toString() );

                if (callback != null) {
                    callback.done( errorInfo.summaryEnglish);
                }
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Registers this device for push notifications with a POST to
     * ".../PushNotificationRegistrations/New". The body comes from createXMLFor and carries the
     * app id, its version, ANDROID_ID and the push token.
     */
    public void registerForPush(final DoneCallback callback) {

        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix()
                + getUriFor("PushNotificationRegistrations")
                + "/New";

        Log.d(TAG, "registerForPush() - calling " + url );

        String xml = createXMLFor("PushNotificationRegistrations");

        StringRequest request = XSIRequest.getInstance(mContext).post(xml, url, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String xml) {
                if (callback != null) {
                    callback.done( null);
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                Log.e(TAG, "registerForPush().onErrorResponse(" + url + "), error: " + errorInfo.toString() );

                if (callback != null) {
                    callback.done( errorInfo.summaryEnglish);
                }
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Changes the portal password with a PUT. The body from createXMLFor carries the stored
     * password as the old one and Preferences' new password.
     */
    public void changePortalPassword(final DoneCallback callback) {

        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor("Password");

        Log.d(TAG, "changePortalPassword() - calling " + url );

        String xml = createXMLFor("Password");

        StringRequest request = XSIRequest.getInstance(mContext).put(xml, url, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String xml) {
                if (callback != null) {
                    callback.done( null);
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                Log.e(TAG, "changePortalPassword().onErrorResponse(" + url + "), error: " + errorInfo.toString() );

                // An invalid-password error gets a localized message followed by the password
                // policy text. The callback receives summary, which can be localized, rather than
                // summaryEnglish.
                if (errorInfo.code == ErrorInfo.kInvalidPassword) {
                    errorInfo.summary = mContext.getString(R.string.error_invalid_password) +" - " +mContext.getString(R.string.password_policy);
                }

                if (callback != null) {
                    callback.done( errorInfo.summary);
                }
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Places a call from the logged-in user with a POST to calls/New and no body. Uri.encode
     * escapes the number, so "+45 12" becomes "%2B45%2012".
     */
    public void call(String phonenumber, final DoneCallback callback) {

        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + "/v2.0/user/" + Preferences.getInstance(mContext).getUsername() + "/calls/New?address=" + Uri.encode(phonenumber);

        Log.d(TAG, "call() - calling " + url );

        StringRequest request = XSIRequest.getInstance(mContext).post(null, url, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String xml) {
                if (callback != null) {
                    callback.done( null);
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                Log.e(TAG, "call().onErrorResponse(" + url + "), error: " + errorInfo.toString() );

                // Same mapping as changePortalPassword: an invalid-password error is reported with
                // the localized text plus the policy.
                if (errorInfo.code == ErrorInfo.kInvalidPassword) {
                    errorInfo.summary = mContext.getString(R.string.error_invalid_password) +" - " +mContext.getString(R.string.password_policy);
                }

                if (callback != null) {
                    callback.done( errorInfo.summary);
                }
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Runs a call-control command for userid on the calls/ base URL. The method defaults to PUT,
     * and each branch below overrides the method and path for one command name. The names are all
     * distinct, so at most one branch matches; an unmatched command keeps PUT on the bare base
     * URL.
     */
    public void CallCommand(final String command, final String userid, final String param1, final String param2, final DoneCallback callback) {
        String url = null;
        String data = null;

        url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance().xsi_actions_prefix() + "/v2.0/user/" + userid + "/calls/";

        int method = Request.Method.PUT;

        // These commands act on one call: callId "c1" with Hold gives a PUT to
        // ".../calls/c1/Hold".
        if ("Hold".equals(command) || "Talk".equals(command) || "ResumeRecording".equals(command) || "PauseRecording".equals(command) || "Record".equals(command) || "StopRecording".equals(command) ) {
            url += Uri.encode(param1) +"/"+command;
        }

        // Release ends a call with a DELETE on ".../calls/<callId>".
        if ("Release".equals(command)) {
            method =  Request.Method.DELETE;
            url += Uri.encode(param1);
        }

        // New places a call with a POST to ".../calls/New?address=...". The optional param2 is
        // added as the clid parameter.
        if ("New".equals(command)) {
            method =  Request.Method.POST;
            url += command +"?address="+Uri.encode(param1);
            if (param2 != null) {
                url += "&clid="+Uri.encode(param2);
            }
        }

        // EndConference tears down the conference with a DELETE on ".../calls/Conference" and
        // ignores both params.
        if ("EndConference".equals(command)) {
            method =  Request.Method.DELETE;
            url += "Conference";
        }

        // Conference merges two calls with a POST. param1 and param2 are the two call ids written
        // into the participant list of the XML body.
        if ("Conference".equals(command)) {
            method =  Request.Method.POST;
            url += command;

            data = "" +
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<Conference xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                    "<conferenceParticipantList>" +
                    "<conferenceParticipant>" +
                    "<callId>" +
                    param1 +
                    "</callId>" +
                    "</conferenceParticipant>"      +
                    "<conferenceParticipant>" +
                    "<callId>" +
                    param2 +
                    "</callId>" +
                    "</conferenceParticipant>" +
                    "</conferenceParticipantList>" +
                    "</Conference>";
        }


        if ("ConsultTransfer".equals(command)) {
            // .../calls/<callId>/ConsultTransfer/<otherCallId>
            url = url + Uri.encode(param1) + "/" + command + "/" + Uri.encode(param2);
        }

        if ("BlindTransfer".equals(command)) {
            // .../calls/<callId>/BlindTransfer?address=<encoded phone number>
            url = url + Uri.encode(param1) + "/" + command + "?address="+Uri.encode(PhoneNumberUtils.stripSeparators(param2));
        }

        // Posts to ".../calls/imrn?" with the caller's location and the called number. Each
        // parameter starts with "&", so the query begins "?&". For example, param1 "+45 12 34" is
        // stripped to "+451234" and encoded as "%2B451234".
        if ("imrn".equals(command)) {
            // The location comes from param2 when given. Otherwise the first Anywhere location is
            // used, and failing that the primary mobile identity's number; with none of these the
            // parameter is left out.
            String locationPhoneNumber = null;

            String calledPartyAddress = PhoneNumberUtils.stripSeparators(param1);

            method = Request.Method.POST;
            url += command + "?";

            // without a given location, fall back to the first Anywhere location, then the mobility number
            if (param2 != null) {
                locationPhoneNumber = param2;
            } else if (BroadworksSettings.getInstance().isAssigned("BroadWorks Anywhere")
                    && BroadworksSettings.mAnywhere != null
                    && BroadworksSettings.mAnywhere.locations != null
                    && BroadworksSettings.mAnywhere.locations.size() > 0) {

                locationPhoneNumber = BroadworksSettings.mAnywhere.locations.get(0).phoneNumber;
            } else if (BroadworksSettings.getInstance().isAssigned("BroadWorks Mobility")
                    && BroadworksSettings.mMobility != null
                    && BroadworksSettings.mMobility.primaryMobileIdentity != null
                    && BroadworksSettings.mMobility.primaryMobileIdentity.mobileNumber != null) {
                locationPhoneNumber = BroadworksSettings.mMobility.primaryMobileIdentity.mobileNumber;
            }

            if (locationPhoneNumber != null ) {
                // Separators are stripped so that a stored location such as "+45 12-34" is sent as
                // "+451234".
                locationPhoneNumber = PhoneNumberUtils.stripSeparators(locationPhoneNumber);
                url += "&callingPartyAddress="+Uri.encode(locationPhoneNumber);
            }

            if(calledPartyAddress != null) {
                url += "&calledPartyAddress=" + Uri.encode(calledPartyAddress);
            }
        }

        // Built before the final null check so it can be used both in the abort message and in the
        // callbacks.
        String log_prefix = command + "(" + userid + "," + param1 +") - ";

        if (url == null) {
            Log.d(TAG, log_prefix + "no url - aborted!" );
            return;
        }

        Log.d(TAG, log_prefix + "calling " + XSIRequest.getInstance(mContext).method_name(method) +" " + url );

        final String final_url = url;

        // This request also gets a fixed cookie-style string, plus userid and the stored password
        // as trailing arguments, which the other methods here do not pass.
        StringRequest request = XSIRequest.getInstance(mContext).request(method, data, url, "JSESSIONID=0; ACDID=x; path=/", new XSIRequest.Callback() {

            @Override
            public void onSuccessResponse(String response) {
                if (response != null) {
                   Log.d(TAG, log_prefix + "onSuccessResponse(" + final_url +") " + response );
                } else {
                    Log.d(TAG, log_prefix + "onSuccessResponse(" + final_url + ")");
                }

                if (callback != null) {
                    // On success the response body, which may be null, is passed through done();
                    // see DoneCallback.
                    callback.done( response );
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                Log.d(TAG, log_prefix + "onErrorResponse(" + final_url + "), error: " + errorInfo.toString() );

                if (callback != null) {
                    callback.done( errorInfo.summaryEnglish);
                }
            }
        }, userid, Preferences.getInstance().getPassword());

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Builds the XML body for a PUT or POST of the named setting. The root element is the name
     * without spaces, apart from the renames below. Children are filled from the cached settings
     * for the matching names; any other name gives an empty root. For example, "Call Waiting"
     * yields a CallWaiting root holding one active element. A null name returns "".
     */
    String createXMLFor(String name) {
        String xml = "";
        if (name != null ) {

            // Default root name: "Do Not Disturb" becomes "DoNotDisturb". The checks below replace
            // it for names whose element differs.
            String xmlElementName = name.replace(" ", "");

            if ( name.equals("Third-Party Voice Mail Support" )) {
                xmlElementName = "ThirdPartyVoiceMailSupport";
            }

            if ( name.equals("Voice Messaging User" )) {
                xmlElementName = "VoiceMessaging";
            }

            if ( name.equals("Password" )) {
                xmlElementName = "Portal";
            }

            if ( name.equalsIgnoreCase("MWI Delivery to Mobile Endpoint" )) {
                xmlElementName = "MWIDeliveryToMobileEndpoint";
            }

            if ( name.equalsIgnoreCase("PushNotificationRegistrations" )) {
                xmlElementName = "PushNotificationRegistration";
            }

            // The cached JSON is only read by the branches that use getBadgerFishValueIn. The
            // other branches take their values from the typed fields of BroadworksSettings.
            JSONObject jsonObject = BroadworksSettings.getInstance().getSettingsFromCacheFor(name);

            xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<" + xmlElementName + " xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";

            // Expiration time and attendant number are written only when their enable flags are
            // true, so disabled options send no value at all.
            if (name.equals("Personal Assistant")) {
                xml += createAV("presence", BroadworksSettings.mPersonalAssistant.presence);
                xml += createAV("enableExpirationTime", BroadworksSettings.mPersonalAssistant.enableExpirationTime);
                if (BroadworksSettings.mPersonalAssistant.enableExpirationTime) {
                    xml += createAV("expirationTime", BroadworksSettings.mPersonalAssistant.expirationTime);
                }
                xml += createAV("enableTransferToAttendant", BroadworksSettings.mPersonalAssistant.enableTransferToAttendant);
                if (BroadworksSettings.mPersonalAssistant.enableTransferToAttendant) {
                    xml += createAV("attendantNumber", BroadworksSettings.mPersonalAssistant.attendantNumber);
                }
                xml += createAV("ringSplash", BroadworksSettings.mPersonalAssistant.ringSplash);
            }

            if (name.equals("PushNotificationRegistrations" )) {
                String application_version = null;

                // The version is "versionName.versionCode", so "2.3" and 41 give "2.3.41". If the
                // lookup fails the version stays null, and createAV writes a nil element for it.
                try {
                    PackageInfo pInfo = MainActivity.getAppContext().getPackageManager().getPackageInfo(MainActivity.getAppContext().getPackageName(), 0);
                    application_version = pInfo.versionName;
                    application_version += ("." + pInfo.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
                }
                catch (NullPointerException e) {
                    Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
                }

                xml += createAV("applicationId", MainActivity.getAppContext().getPackageName());
                xml += createAV("applicationVersion", application_version);
                xml += createAV("registrationId", Settings.Secure.getString(MainActivity.getAppContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID));
                xml += createAV("deviceOSType", "Android");
                xml += createAV("deviceOSVersion", Build.VERSION.RELEASE);
                // The push token is added as text without passing through createAV, and MWI is the
                // only event listed.
                xml += "<deviceTokenList><deviceToken>\n"
                        + "<token>"+Preferences.getInstance().getDeviceTokenForPushNotifications()+"</token>\n"
                        + "<pushNotificationEvents><event>MWI</event></pushNotificationEvents>\n"
                        + "</deviceToken></deviceTokenList>";
            }

            if (name.equals("MWI Delivery to Mobile Endpoint")) {
                xml += createAV("active", BroadworksSettings.mMWIDeliveryToMobileEndpoint.active);
                xml += createAV("mobilePhoneNumber", BroadworksSettings.mMWIDeliveryToMobileEndpoint.mobilePhoneNumber);
            }

            if (name.equals("BroadWorks Anywhere")) {
                xml += createAV("alertAllLocationsForClickToDialCalls", BroadworksSettings.mAnywhere.alertAllLocationsForClickToDialCalls);
                xml += createAV("alertAllLocationsForGroupPagingCalls", BroadworksSettings.mAnywhere.alertAllLocationsForGroupPagingCalls);
            }

            // The old password is the stored login password and the new one comes from
            // Preferences. Both are escaped by createAV.
            if (name.equals(BroadWorks.kPassword)) {
                xml += createAV(A_oldPassword, Preferences.getInstance().getPassword());
                xml += createAV(A_newPassword, Preferences.getInstance().getNewPassword());
            }

            // agentACDState is sent only when set. The outgoing-DNIS block is added only when the
            // agent may call out as a call center and has chosen to.
            if ( name.equals("Call Center") ) {
                if ( BroadworksSettings.callCenter.agentACDState != null ) {
                    xml += createAV("agentACDState", BroadworksSettings.callCenter.agentACDState);
                }
                if (BroadworksSettings.callCenter.canMakeOutgoingCallsAsCallCenter) {
                    xml += createAV("makeOutgoingCallsAsCallCenter", BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter);
                    if (BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter) {
                        xml += "<outgoingCallDNIS>";
                        xml += createAV("serviceUserId", BroadworksSettings.callCenter.outgoingCallDNIS_serviceUserId);
                        xml += createAV("name", BroadworksSettings.callCenter.outgoingCallDNIS_name);
                        xml += "</outgoingCallDNIS>";
                    }
                }

                if (null != BroadworksSettings.callCenter && null != BroadworksSettings.callCenter.callCenterList) {

                    String callCenterList = "<callCenterList>";
                    int    count = 0;

                    // Only call centers whose isLogOffAllowed flag is set are written. If none
                    // qualify, count stays 0 and the callCenterList element is left out entirely.
                    for (int i = 0; i < BroadworksSettings.callCenter.callCenterList.size(); i++) {

                        // Only send those where logOff is allowed
                        if (BroadworksSettings.callCenter.callCenterList.get(i).isLogOffAllowed) {
                            callCenterList += "<callCenterDetails>";
                            callCenterList += createAV("serviceUserId", BroadworksSettings.callCenter.callCenterList.get(i).serviceUserId);
                            callCenterList += createAV("available", BroadworksSettings.callCenter.callCenterList.get(i).available);
                            callCenterList += "</callCenterDetails>";

                            count++;
                        }
                    }
                    callCenterList += "</callCenterList>";

                    if ( count > 0) {
                        xml += callCenterList;
                    }
                }
            }

            // active comes from BroadworksSettings.isActive and the number from the cached JSON.
            // An empty number is sent as a nil element.
            if ( name.equals("Remote Office")) {
                xml += createAV("active", BroadworksSettings.getInstance().isActive(name));
                xml += createAV("remoteOfficeNumber", BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, "remoteOfficeNumber"));
            }

            // All these services send their active flag; the forwarding ones also send a target
            // number below.
            if ( name.equals("Do Not Disturb")
                    || name.equals("Calling Line ID Delivery Blocking")
                    || name.equals("Call Forwarding Always")
                    || name.equals("Call Forwarding Busy")
                    || name.equals("Call Forwarding No Answer")
                    || name.equals("Call Forwarding Not Reachable")
                    || name.equals("Call Waiting") ) {
                xml += createAV("active", BroadworksSettings.getInstance().isActive(name));
            }

            if ( name.equals("Call Forwarding Always")
                    || name.equals("Call Forwarding Busy")
                    || name.equals("Call Forwarding No Answer")
                    || name.equals("Call Forwarding Not Reachable")) {
                // An empty or missing forward number comes back from createAV as a nil element, so
                // the server receives an explicit empty value.
                xml += createAV("forwardToPhoneNumber", BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, "forwardToPhoneNumber"));
            }

            if ( name.equals("Call Forwarding No Answer") ) {
                // The ring count is copied from the cached JSON as a string.
                xml += createAV("numberOfRings", BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, "numberOfRings"));
            }

            if ( name.equals("Call Recording") ) {
                xml += createAV("recordingMode", BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, "recordingMode"));
                xml += createAV("playCallRecordingStartStopAnnouncement", BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, "playCallRecordingStartStopAnnouncement"));
            }

            if (name.equals("Voice Messaging User")) {
                xml += createAV("active", BroadworksSettings.getInstance().mVoiceMessaging.active);
                xml += createAV("processing", BroadworksSettings.getInstance().mVoiceMessaging.processing);
                xml += createAV("voiceMessageDeliveryEmailAddress", BroadworksSettings.getInstance().mVoiceMessaging.voiceMessageDeliveryEmailAddress);
                xml += createAV("usePhoneMessageWaitingIndicator", BroadworksSettings.getInstance().mVoiceMessaging.usePhoneMessageWaitingIndicator);
                xml += createAV("sendVoiceMessageNotifyEmail", BroadworksSettings.getInstance().mVoiceMessaging.sendVoiceMessageNotifyEmail);
                xml += createAV("voiceMessageNotifyEmailAddress", BroadworksSettings.getInstance().mVoiceMessaging.voiceMessageNotifyEmailAddress);
                xml += createAV("sendCarbonCopyVoiceMessage", BroadworksSettings.getInstance().mVoiceMessaging.sendCarbonCopyVoiceMessage);
                xml += createAV("voiceMessageCarbonCopyEmailAddress", BroadworksSettings.getInstance().mVoiceMessaging.voiceMessageCarbonCopyEmailAddress);
                xml += createAV("transferOnZeroToPhoneNumber", BroadworksSettings.getInstance().mVoiceMessaging.transferOnZeroToPhoneNumber);
                xml += createAV("transferPhoneNumber", BroadworksSettings.getInstance().mVoiceMessaging.transferPhoneNumber);
                xml += createAV("alwaysRedirectToVoiceMail", BroadworksSettings.getInstance().mVoiceMessaging.alwaysRedirectToVoiceMail);
                xml += createAV("busyRedirectToVoiceMail", BroadworksSettings.getInstance().mVoiceMessaging.busyRedirectToVoiceMail);
                xml += createAV("noAnswerRedirectToVoiceMail", BroadworksSettings.getInstance().mVoiceMessaging.noAnswerRedirectToVoiceMail);
                xml += createAV("outOfPrimaryZoneRedirectToVoiceMail", BroadworksSettings.getInstance().mVoiceMessaging.outOfPrimaryZoneRedirectToVoiceMail );
            }

            if (name.equals("Third-Party Voice Mail Support")) {
                xml += createAV("active", BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.active );
                xml += createAV("busyRedirectToVoiceMail", BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.busyRedirectToVoiceMail);
                xml += createAV("noAnswerRedirectToVoiceMail", BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.noAnswerRedirectToVoiceMail);
                xml += createAV("alwaysRedirectToVoiceMail", BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.alwaysRedirectToVoiceMail);
                // String.valueOf turns the int into a String so the string overload of createAV is
                // used; the greetings branch below does the same with Integer.toString.
                xml += createAV("noAnswerNumberOfRings", String.valueOf(BroadworksSettings.getInstance().mThirdPartyVoiceMailSupport.noAnswerNumberOfRings));
            }

            if (name.equals("VoiceMessagingGreetings")) {
                xml += createAV("noAnswerNumberOfRings", Integer.toString(BroadworksSettings.getInstance().mVoiceMessagingGreetings.noAnswerNumberOfRings));
            }

            if ( name.equals("Simultaneous Ring Personal") ) {
                xml += createAV("active", BroadworksSettings.getInstance().mSRP.active);
                xml += createAV("incomingCalls", BroadworksSettings.getInstance().mSRP.incomingCalls);

                // An empty or missing location list is sent as a nil simRingLocations element
                // rather than as an empty wrapper.
                if (BroadworksSettings.getInstance().mSRP.simRingLocations != null
                        && BroadworksSettings.getInstance().mSRP.simRingLocations.size() > 0) {

                    xml += "<simRingLocations>";

                    for (int i = 0; i < BroadworksSettings.getInstance().mSRP.simRingLocations.size(); i++) {
                        xml += "<simRingLocation>";
                        xml += createAV("address", BroadworksSettings.getInstance().mSRP.simRingLocations.get(i).address);
                        xml += createAV("answerConfirmationRequired", BroadworksSettings.getInstance().mSRP.simRingLocations.get(i).answerConfirmationRequired);
                        xml += "</simRingLocation>";
                    }

                    xml += "</simRingLocations>";
                } else {
                    xml += "<simRingLocations xsi:nil=\"true\"/>";
                }
            }
            if (name.equals("CommPilot Express")) {
                // The value "none" stands for no profile and is sent as a nil element.
                if (BroadworksSettings.getInstance().mCommPilotExpress.profile.equals("none")) {
                    xml += "<profile xsi:nil=\"true\"/>";
                } else {
                    xml += createAV("profile", BroadworksSettings.getInstance().mCommPilotExpress.profile);
                }
            }

            // Only the devices-to-ring value is sent, nested inside profileIdentity and the
            // alerting policy element.
            if (name.equals("BroadWorks Mobility")) {
                xml += "<profileIdentity>";
                xml += "<" + BroadWorksMobility.A_profileAlertingPolicy + ">";
                xml += createAV(BroadWorksMobility.A_devicesToRing, BroadworksSettings.mMobility.profileIdentity.devicesToRing);
                xml += "</" + BroadWorksMobility.A_profileAlertingPolicy + ">";
                xml += "</profileIdentity>";
            }

            // Sends the primary mobile identity's number, calling-line-ID choice and devices to
            // ring.
            if (name.equals("BroadWorksMobilityMobileIdentity")) {
                xml += createAV(BroadWorksMobility.A_mobileNumber, BroadworksSettings.mMobility.primaryMobileIdentity.mobileNumber);
                xml += createAV(BroadWorksMobility.A_useMobilityCallingLineID, BroadworksSettings.mMobility.primaryMobileIdentity.useMobilityCallingLineID);
                xml += "<" + BroadWorksMobility.A_mobileAlertingPolicy + ">";
                xml += createAV(BroadWorksMobility.A_devicesToRing, BroadworksSettings.mMobility.primaryMobileIdentity.devicesToRing);
                xml += "</" + BroadWorksMobility.A_mobileAlertingPolicy + ">";
            }

            // Adds the id of every call currently held in Calls as a conference participant. With
            // no calls, an empty participant list is sent.
            if (name.equals("Conference")) {
                xml += "<conferenceParticipantList>";

                ArrayList<Call> list = Calls.getInstance().getCalls();

                if ( list != null) {

                    for (int i = 0; i < list.size(); i++) {
                        xml += "<conferenceParticipant><callId>";
                        xml += list.get(i).callId;
                        xml += "</callId></conferenceParticipant>";
                    }
                }
                xml += "</conferenceParticipantList>";
            }

            // Closes the root, so every non-null name produces a complete XML document.
            xml += "</"+xmlElementName+">";
        }

        return xml;
    }

    /**
     * Writes the boolean as "true" or "false" between the tags, for example
     * "<active>true</active>".
     */
    String createAV(String a, boolean v) {
        return "<"+a+">" + v + "</"+a+">";
    }

    /**
     * A null or empty value becomes a nil element, so createAV("forwardToPhoneNumber", "") yields
     * <forwardToPhoneNumber xsi:nil="true"/>. Other values are escaped for XML ("R&D" as R&amp;D).
     */
    String createAV(String a, String v) {
        String av = "";

        if (v == null || v.isEmpty()) {
            av = "<"+a+" xsi:nil=\"true\"/>";
        } else {
            av = "<"+a+">" + TextUtils.htmlEncode(v) + "</"+a+">";
        }

        return av;
    }


}
