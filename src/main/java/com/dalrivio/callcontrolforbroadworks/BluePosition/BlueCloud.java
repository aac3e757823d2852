/*
 * Keeps one shared client that turns each BlueCloud call into a Volley request and routes it
 * through add(), so every request gets the same tag, a single attempt and a 10 s timeout.
 * Per-contact calls build their path from a contact Id, while the database and the broadcasts are
 * keyed by ScaleUserId. myContactId() maps the signed-in username to that Id through the rows
 * login() stored, so putPresence() and putMEX() work only after login() has filled the contact
 * table. Presence answers all pass through storePresence() and failures through errorText();
 * logout() cancels by the shared tag and resets mPending and mMEX.
 */
package com.dalrivio.callcontrolforbroadworks.BluePosition;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIRequest;
import com.dalrivio.callcontrolforbroadworks.CCBWBroadcast;
import com.dalrivio.callcontrolforbroadworks.CCBWDatabase;
import com.dalrivio.callcontrolforbroadworks.CCBWRequestQueue;
import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;
import com.dalrivio.callcontrolforbroadworks.Preferences;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the BlueCloud service (TDCA): contacts, presence, calendar and MEX zone as JSON, with
 * the user's XSI credentials. Answers are stored in the database (or in mMEX) and announced with
 * a BroadcastFromBlueCloud.
 */
public class BlueCloud {
    /**
     * Also the Volley tag of every request, which logout() uses to cancel them all at once.
     */
    private static final String TAG = MainActivity.TAG_PREFIX + "BlueCloud";
    /**
     * Root of every path; per-contact calls append "/contacts/<encoded Id>/<resource>".
     */
    private static final String kBaseUrl = "https://bluecloud.provider-a.example/api/v1";
    /**
     * Milliseconds per attempt: 10 * 1000 = 10000, i.e. 10 s. It is package-visible and not final,
     * so a change applies to requests added afterwards.
     */
    static int kTimeout = 10 * 1000;

    /**
     * Created lazily by getInstance() and then kept for the life of the process.
     */
    private static BlueCloud mInstance;
    private Context mContext;

    /**
     * ScaleUserIds whose presence GET is still on its way.
     */
    private Set<String> mPending = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The user's own MEX zone; null until getMEX() has an answer.
     */
    public BlueCloudMEX mMEX = null;

    /**
     * done(null) on success, else done(error text).
     */
    public interface Callback {
        void done(String error);
    }

    /**
     * Synchronized so two first callers cannot create two clients; later calls return the existing
     * one and ignore their context argument.
     */
    public static synchronized BlueCloud getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BlueCloud(context);
        }
        return mInstance;
    }

    private BlueCloud(Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Loads every BlueCloud contact of the enterprise; the list replaces the stored one.
     */
    public void login() {
        final String url = kBaseUrl + "/contacts";
        Log.d(TAG, "login(), GET " + url);
        // A JsonArrayRequest rather than send(), because the answer is a top-level array; it
        // therefore has to override getHeaders() itself.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<BlueCloudContact> contacts = new ArrayList<BlueCloudContact>();
                        for (int i = 0; i < response.length(); ++i) {
                            JSONObject json = response.optJSONObject(i);
                            if (json != null) {
                                BlueCloudContact contact = new BlueCloudContact(json);
                                // ScaleUserId is the primary key and may not be null.
                                if (contact.ScaleUserId != null) {
                                    contacts.add(contact);
                                }
                            }
                        }
                        Log.d(TAG, "login(), " + contacts.size() + " contacts");
                        // Clearing before inserting drops contacts the server no longer lists; an
                        // empty array leaves the table empty.
                        CCBWDatabase.getInstance(mContext).blueCloudContactDao().clear();
                        CCBWDatabase.getInstance(mContext).blueCloudContactDao().insert(contacts.toArray(new BlueCloudContact[0]));
                        // The null user id marks an update of the whole contact list rather than
                        // of one user.
                        CCBWBroadcast.sendBroadcast(mContext, TAG, CCBWBroadcast.kFromBlueCloud, CCBWBroadcast.kEventType_get, null, null, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same event as on success, told apart only by the non-null error text in
                        // the last argument.
                        CCBWBroadcast.sendBroadcast(mContext, TAG, CCBWBroadcast.kFromBlueCloud, CCBWBroadcast.kEventType_get, null, null, errorText(url, error));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers();
            }
        };
        add(request);
    }

    /**
     * Forgets the session: requests on their way, the MEX zone and the presences, so that the
     * list asks for them again after the next login.
     */
    public void logout(String reason) {
        Log.d(TAG, "logout(" + reason + ")");
        // Cancelled Volley requests deliver to neither listener, so their ids would stay in
        // mPending; hence the clear that follows.
        CCBWRequestQueue.getInstance(mContext).getBlueCloudRequestQueue().cancelAll(TAG);
        mPending.clear();
        // Until getMEX() answers again, readers of mMEX see null.
        mMEX = null;
        // Only presences are cleared here; the contact table stays until the next login() replaces
        // it.
        CCBWDatabase.getInstance(mContext).blueCloudPresenceDao().clear();
    }

    /**
     * True when no presence request for this user is on its way, so the list may ask for one.
     */
    public boolean havePresence(String scaleUserId) {
        // Example: while getPresence("u1", ...) awaits its answer this returns false for "u1";
        // once either listener has run it returns true again. A user never asked about also gives
        // true.
        return !mPending.contains(scaleUserId);
    }

    /**
     * scaleUserId keys the stored rows and mPending, contactId only builds the path. Both
     * listeners remove the id from mPending, so after a failure the list can ask again.
     */
    public void getPresence(final String scaleUserId, final String contactId) {
        // Uri.encode escapes the Id for use in the path, e.g. "a b" becomes "a%20b".
        final String url = kBaseUrl + "/contacts/" + Uri.encode(contactId) + "/presence";
        Log.d(TAG, "getPresence(" + scaleUserId + "), GET " + url);
        // Added before the request is queued, so havePresence() is false from this call on.
        mPending.add(scaleUserId);
        // A user without a stored presence shows "requested" until the answer comes; a known
        // presence stays on screen meanwhile.
        if (CCBWDatabase.getInstance(mContext).blueCloudPresenceDao().getBlueCloudPresence(scaleUserId) == null) {
            BlueCloudPresence presence = new BlueCloudPresence(scaleUserId);
            presence.ContactId = contactId;
            presence.BusyState = BlueCloudPresence.kBusyState_requested;
            CCBWDatabase.getInstance(mContext).blueCloudPresenceDao().insert(presence);
            CCBWDatabase.getInstance(mContext).detailsDao().updateBlueCloudBusyState(scaleUserId, BlueCloudPresence.kBusyState_requested);
        }
        send(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Removed before storing, so havePresence() is already true when the
                        // broadcast sent by storePresence() arrives.
                        mPending.remove(scaleUserId);
                        storePresence(scaleUserId, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mPending.remove(scaleUserId);
                        // The error is kept in the presence row, which shows it; the list dot
                        // goes back to unknown.
                        BlueCloudPresence presence = new BlueCloudPresence(scaleUserId);
                        presence.ContactId = contactId;
                        presence.BusyState = BlueCloudPresence.kBusyState_error;
                        presence.error = errorText(url, error);
                        // Replaces any earlier row for this user, the requested placeholder
                        // included, because the insert replaces on the same ScaleUserId.
                        CCBWDatabase.getInstance(mContext).blueCloudPresenceDao().insert(presence);
                        CCBWDatabase.getInstance(mContext).detailsDao().updateBlueCloudBusyState(scaleUserId, null);
                        CCBWDatabase.getInstance(mContext).detailsDao().updateBlueCloudPresence(scaleUserId, false);
                        // Sent last, after both tables are written, so receivers read the new
                        // state.
                        CCBWBroadcast.sendBroadcast(mContext, TAG, CCBWBroadcast.kFromBlueCloud, CCBWBroadcast.kEventType_presence, scaleUserId, null, null);
                    }
                });
    }

    /**
     * Sets the user's own extended presence: code 0..8 (0 clears it), endTime "MM-dd-yyyy
     * HH:mm:ss" GMT or null for no end.
     */
    public void putPresence(int code, String endTime, final Callback callback) {
        // The username doubles as the ScaleUserId under which the answer is stored.
        final String scaleUserId = Preferences.getInstance(mContext).getUsername();
        final String contactId = myContactId();
        // No request is sent in this case; the callback runs at once, on the caller's thread.
        if (contactId == null) {
            callback.done("No BlueCloud contact for the signed-in user");
            return;
        }
        final String url = kBaseUrl + "/contacts/" + Uri.encode(contactId) + "/presence";
        JSONObject body = new JSONObject();
        try {
            body.put("Code", code);
            // Example: code 3 with no end gives {"Code":3,"EndTime":null}. JSONObject.NULL keeps
            // the key, whereas putting a Java null would remove it.
            body.put("EndTime", endTime != null ? endTime : JSONObject.NULL);
        } catch (JSONException e) {
            Log.e(TAG, "putPresence(), JSONException " + e.getLocalizedMessage());
        }
        Log.d(TAG, "putPresence(), PUT " + url + " " + body.toString());
        send(Request.Method.PUT, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stored before the callback, so the new presence is already in the
                        // database when done(null) runs.
                        storePresence(scaleUserId, response);
                        callback.done(null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.done(errorText(url, error));
                    }
                });
    }

    /**
     * Stores one appointment per user (the table's key is ScaleUserId): the first one that has
     * not ended yet.
     */
    public void getCalendar(final String scaleUserId, String contactId) {
        final String url = kBaseUrl + "/contacts/" + Uri.encode(contactId) + "/calendar";
        Log.d(TAG, "getCalendar(" + scaleUserId + "), GET " + url);
        send(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        BlueCloudCalendar calendar = new BlueCloudCalendar(response);
                        if (calendar.appointments != null) {
                            // Appointments are checked in the order the server returns them.
                            // Example: with ends at 09:00 and 11:00 and now 10:00, the first is
                            // skipped and the 11:00 one is stored.
                            Date now = new Date();
                            for (BlueCloudCalendarAppointment appointment : calendar.appointments) {
                                Date end = appointment.dateFromString(appointment.EndTime);
                                // An EndTime that dateFromString cannot read gives null, and that
                                // appointment is skipped.
                                if (end != null && end.after(now)) {
                                    // The answer carries no user; it is set here so the row is
                                    // keyed by the user the request was for.
                                    appointment.ScaleUserId = scaleUserId;
                                    CCBWDatabase.getInstance(mContext).blueCloudCalendarAppointmentDao().insert(appointment);
                                    // Stops at the first match, so later appointments are never
                                    // written.
                                    break;
                                }
                            }
                        }
                        // Sent even when no appointment qualified and nothing was written.
                        CCBWBroadcast.sendBroadcast(mContext, TAG, CCBWBroadcast.kFromBlueCloud, CCBWBroadcast.kEventType_get, scaleUserId, null, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CCBWBroadcast.sendBroadcast(mContext, TAG, CCBWBroadcast.kFromBlueCloud, CCBWBroadcast.kEventType_get, scaleUserId, null, errorText(url, error));
                    }
                });
    }

    public void getMEX(final String scaleUserId, String contactId) {
        final String url = kBaseUrl + "/contacts/" + Uri.encode(contactId) + "/mex";
        Log.d(TAG, "getMEX(" + scaleUserId + "), GET " + url);
        send(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The broadcast carries mMEX.Zone, so receivers need not read the field.
                        mMEX = new BlueCloudMEX(response);
                        CCBWBroadcast.sendBroadcast(mContext, TAG, CCBWBroadcast.kFromBlueCloud, CCBWBroadcast.kEventType_MEXupdated, scaleUserId, mMEX.Zone, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure mMEX keeps its previous value; the broadcast carries a null
                        // zone and the error text.
                        CCBWBroadcast.sendBroadcast(mContext, TAG, CCBWBroadcast.kFromBlueCloud, CCBWBroadcast.kEventType_MEXupdated, scaleUserId, null, errorText(url, error));
                    }
                });
    }

    /**
     * Sets the user's own MEX zone, "Private" or "Job".
     */
    public void putMEX(String zone, final Callback callback) {
        final String contactId = myContactId();
        if (contactId == null) {
            callback.done("No BlueCloud contact for the signed-in user");
            return;
        }
        final String url = kBaseUrl + "/contacts/" + Uri.encode(contactId) + "/mex";
        JSONObject body = new JSONObject();
        try {
            // The key name comes from BlueCloudMEX; for example putMEX("Job", cb) sends that key
            // with the value "Job".
            body.put(BlueCloudMEX.kMEXZone, zone);
        } catch (JSONException e) {
            Log.e(TAG, "putMEX(), JSONException " + e.getLocalizedMessage());
        }
        Log.d(TAG, "putMEX(), PUT " + url + " " + body.toString());
        send(Request.Method.PUT, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The server's answer, not the requested zone, becomes mMEX.
                        mMEX = new BlueCloudMEX(response);
                        callback.done(null);
                        // Runs after the callback; it uses the username, the same key the other
                        // calls use as ScaleUserId.
                        CCBWBroadcast.sendBroadcast(mContext, TAG, CCBWBroadcast.kFromBlueCloud, CCBWBroadcast.kEventType_MEXupdated, Preferences.getInstance(mContext).getUsername(), mMEX.Zone, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.done(errorText(url, error));
                    }
                });
    }

    /**
     * Stores a presence answer and mirrors it in enterprise_directory: bc_BusyState gets the state,
     * bc_active is set while the user is busy.
     */
    private void storePresence(String scaleUserId, JSONObject json) {
        // This constructor leaves ScaleUserId unset, hence the assignment that follows.
        BlueCloudPresence presence = new BlueCloudPresence(json);
        presence.ScaleUserId = scaleUserId;
        Log.d(TAG, "storePresence(), " + presence.toString());
        CCBWDatabase.getInstance(mContext).blueCloudPresenceDao().insert(presence);
        CCBWDatabase.getInstance(mContext).detailsDao().updateBlueCloudBusyState(scaleUserId, presence.BusyState);
        // True only for exactly "Busy"; "Idle", "requested" or a null BusyState all give false,
        // since equals is called on the constant.
        CCBWDatabase.getInstance(mContext).detailsDao().updateBlueCloudPresence(scaleUserId, BlueCloudPresence.kBusyState_Busy.equals(presence.BusyState));
        CCBWBroadcast.sendBroadcast(mContext, TAG, CCBWBroadcast.kFromBlueCloud, CCBWBroadcast.kEventType_presence, scaleUserId, null, null);
    }

    /**
     * The BlueCloud Id of the signed-in user, null when BlueCloud does not know the user.
     */
    private String myContactId() {
        // Looks the user up by username, which login() stored as ScaleUserId; before login() or
        // for a user BlueCloud does not list this gives null.
        BlueCloudContact contact = CCBWDatabase.getInstance(mContext).blueCloudContactDao().getBlueCloudContact(Preferences.getInstance(mContext).getUsername());
        return contact != null ? contact.Id : null;
    }

    /**
     * Built anew for each request, so a changed username or password in Preferences applies to
     * requests sent afterwards.
     */
    private Map<String, String> headers() {
        Map<String, String> headers = new HashMap<String, String>();
        String credentials = Preferences.getInstance(mContext).getUsername() + ":" + Preferences.getInstance(mContext).getPassword();
        // Example: username "u" and password "p" give "u:p", sent as "Basic dTpw". NO_WRAP keeps
        // the value on one line, as a line break would split the header.
        headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * A JSON request with the user's credentials, sent once.
     */
    private void send(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The anonymous subclass adds the credentials to every request. A null body sends no
        // request body, as the GETs need.
        add(new JsonObjectRequest(method, url, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return headers();
            }
        });
    }

    /**
     * One try only, so a request reaches the server once.
     */
    private void add(Request<?> request) {
        // Zero retries: after a timeout or failure the error listener is called at once, so a PUT
        // is never repeated. With no retries the backoff multiplier has no effect.
        request.setRetryPolicy(new DefaultRetryPolicy(kTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(TAG);
        CCBWRequestQueue.getInstance(mContext).getBlueCloudRequestQueue().add(request);
    }

    /**
     * The server's {"Message":...} text, else the app's text for the kind of failure.
     */
    private String errorText(String url, VolleyError error) {
        Log.e(TAG, url + ", error: " + error.toString());
        // Only a non-empty body can hold a server message; timeouts and network failures bring no
        // networkResponse.
        if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
            try {
                // Example: a body {"Message":"Contact not found"} returns "Contact not found";
                // JSON without a Message key gives null and falls through to the fallback.
                String message = new JSONObject(new String(error.networkResponse.data, "UTF-8")).optString("Message", null);
                if (message != null) {
                    return message;
                }
            } catch (JSONException | UnsupportedEncodingException e) {
                // A body that is not JSON is logged as it is, and the fallback below is used.
                Log.e(TAG, url + ", error body: " + new String(error.networkResponse.data));
            }
        }
        // Shared with the XSI requests, so failures of both read the same way.
        return XSIRequest.getInstance(mContext).makeErrorInfoFrom(error).summaryEnglish;
    }
}
