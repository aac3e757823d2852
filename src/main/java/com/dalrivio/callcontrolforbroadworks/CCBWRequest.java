/*
 * Sends the app's own HTTP requests to its reporting host: timing records, usage pings and the
 * service provider list. Each public static method builds an https URL on one host made from kHome
 * and kDomain. Each adds a USER-AGENT header made from the app name in Preferences and hands the
 * request to the CCBWRequestQueue singleton. None of them block, and results arrive only in
 * callbacks. The two report methods share the same identifying query parameters; only the provider
 * fetch feeds data back into the app, through BroadworksSettings.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CCBWRequest {
    public final static String TAG = "ccbw." + CCBWRequest.class.getSimpleName();
    public static final String kDomain = "callcontrol.example";
    public static final String kHttps = "https";
    public static final String kHome = "cc";
    public static final String kReportUsage = "report";
    public static final String kGetServiceProviders = "getsp";
    public static final String kSP_path = "ccbw_sp.php";
    public static final String kReport_path = "cc.php";
    public static final String kResponseTimePath = "responsetime.php";
    static int kTimeout = 10 * 1000;


    /**
     * Posts one timing record, but only when the preference allows it. The duration is cut to a
     * whole number by the int cast, and responseSize is sent under the responsesize field.
     */
    public static void report_responsetime(final Context context, final String targetUrl, final String path, final int responseSize, double duration, final int responsecode) {
        if (Preferences.getInstance().shouldReportResponseTimes()) {
            Uri.Builder builder = new Uri.Builder();
            // The authority joins kHome and kDomain with a dot, giving the same host that
            // report_usage and get_service_providers use.
            builder.scheme(kHttps).authority(kHome + "." + kDomain);

            String appVersion = "";

            // version info
            PackageInfo info = null;
            // Builds versionName, a dot and versionCode; for example, 2.4 and 57 give "2.4.57". If
            // the lookup fails the string stays empty and the report still goes out.
            try {
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion += info.versionName;
                appVersion += "." + info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
            } catch (NullPointerException e) {
                Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
            }

            String username = Preferences.getInstance(context).getUsername();
            // The username is not sent as is. It goes through Util.md5MessageDigest, that result
            // goes through Util.sha512MessageDigest, and only the final value is sent, as the
            // sha512 parameter.
            String username_md5 = Util.md5MessageDigest(username);
            builder.appendPath(CCBWRequest.kResponseTimePath);
            builder.appendQueryParameter("h", Preferences.getInstance(context).getHostname());
            builder.appendQueryParameter("sha512", Util.sha512MessageDigest(username_md5));
            builder.appendQueryParameter("model", Build.MODEL);
            builder.appendQueryParameter("version", Build.VERSION.RELEASE);
            builder.appendQueryParameter("appversion", appVersion);
            builder.appendQueryParameter("appname", context.getString(R.string.app_name));

            // Each occurrence of the stored username in the target URL becomes the literal userId,
            // so ".../user/u123/calls" is sent as ".../user/userId/calls". The path gets the same
            // treatment below.
            String targetUrl_filtered = targetUrl.replace(Preferences.getInstance(context).getUsername(), "userId");
            // The form body is built by hand. Each free-text value goes through Uri.encode, so an
            // & or = inside it cannot split the fields.
            String postparams = "url=" + Uri.encode(targetUrl_filtered);
            if (path != null) {
                String path_filtered = path.replace(Preferences.getInstance(context).getUsername(), "userId");
                postparams += "&path=" + Uri.encode(path_filtered);
            }
            // groupId is added only once a BroadworksSettings profile with a group is present;
            // before that the record goes without it.
            if (BroadworksSettings.profile != null && BroadworksSettings.profile.groupId != null) {
                postparams += "&groupId=" + Uri.encode(String.valueOf(BroadworksSettings.profile.groupId));
            }
            postparams += "&responsecode=" + responsecode;
            postparams += "&responsetime=" + (int) duration;
            postparams += "&responsesize=" + responseSize;
            // A final copy, because the anonymous request below reads it from getBody.
            final String postdata = postparams;

            String url = builder.build().toString();

            // POST to the responsetime path. The server's reply is only logged.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response != null && response.length() > 0) {
                                Log.d(TAG, "GET(" + url + ").onResponse() - response: " + response);
                            } else {
                                Log.d(TAG, "GET(" + url + ").onResponse() - OK");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "GET(" + url + ").onErrorResponse, error: " + error.toString());
                    // networkResponse is null when no HTTP reply came back, as on a timeout or
                    // with no connection, so a body is logged only when the server actually
                    // answered.
                    if (error != null && error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                        Log.e(TAG, "request().onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
                    }
                }
            }) {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    // After Uri.encode every value in the body is ASCII, so the platform charset
                    // used by getBytes does not change the bytes.
                    return postdata == null ? null : postdata.getBytes();
                }

                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // The user agent is the app name from Preferences followed by " (Dalvik)";
                    // every request in this class sends the same form.
                    String ua = Preferences.getInstance(context).getAppName() + " (Dalvik)";
                    params.put("USER-AGENT", ua);
                    // Marks the body as form data, matching the key=value&key=value layout of
                    // postparams.
                    params.put("Content-Type", "application/x-www-form-urlencoded");

                    return params;
                }
            };

            // Add the request to the RequestQueue.
            CCBWRequestQueue.getInstance(context).addToRequestQueue(stringRequest);
        }
    }


    /**
     * Fetches the provider list from the kSP_path URL using two GET requests to the same address,
     * both queued at once. The JSON one stores the reply, and the string one only logs it.
     */
    public static void get_service_providers(final Context context) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(CCBWRequest.kHttps).authority(kHome + "." + kDomain);
        // add path to end
        builder.appendPath(CCBWRequest.kSP_path);

        String url = builder.build().toString();
        // JsonObjectRequest parses the reply into a JSONObject before onResponse. A reply that is
        // not a JSON object goes to onErrorResponse instead, so setServiceProviders only receives
        // parsed data.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Log.d(TAG, "GET(" + url + ").onResponse() - response: " + response);

                            BroadworksSettings.getInstance().setServiceProviders(response);
                        } else {
                            Log.d(TAG, "GET(" + url + ").onResponse() - OK");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "GET(" + url + ").onErrorResponse, error: " + error.toString());
                        if (error != null && error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                            Log.e(TAG, "request().onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
                        }
                    }
                }) {
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        String ua = Preferences.getInstance(context).getAppName() + " (Dalvik)";
                        params.put("USER-AGENT", ua);

                        return params;
                    }
                };

        // Add the request to the RequestQueue.
        CCBWRequestQueue.getInstance(context).addToRequestQueue(jsonObjectRequest);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null && response.length() > 0) {
                            Log.d(TAG, "GET(" + url + ").onResponse() - response: " + response);
                        } else {
                            Log.d(TAG, "GET(" + url + ").onResponse() - OK");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "GET(" + url + ").onErrorResponse, error: " + error.toString());
                if (error != null && error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                    Log.e(TAG, "request().onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
                }
            }
        }) {
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String ua = Preferences.getInstance(context).getAppName() + " (Dalvik)";
                params.put("USER-AGENT", ua);

                return params;
            }
        };

        // Add the request to the RequestQueue.
        CCBWRequestQueue.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Sends a usage ping as a GET to kReport_path, with the same identifying query parameters as
     * report_responsetime. It has no body and no preference check, so it goes out on every call.
     */
    public static void report_usage(final Context context) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(kHttps).authority(kHome + "." + kDomain);
        String appVersion = "";

        // version info
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion += info.versionName;
            appVersion += "." + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        // add path to end
        String username = Preferences.getInstance(context).getUsername();
        String username_md5 = Util.md5MessageDigest(username);
        builder.appendPath(CCBWRequest.kReport_path);
        builder.appendQueryParameter("h", Preferences.getInstance(context).getHostname());
        builder.appendQueryParameter("sha512", Util.sha512MessageDigest(username_md5));

        builder.appendQueryParameter("model", Build.MODEL);
        builder.appendQueryParameter("version", Build.VERSION.RELEASE);
        builder.appendQueryParameter("appversion", appVersion);
        builder.appendQueryParameter("appname", context.getString(R.string.app_name));

        // Uri.Builder percent-encodes each query parameter value when the URL is built.
        String url = builder.build().toString();

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // An empty body still counts as success and is logged as OK.
                        if (response != null && response.length() > 0) {
                            Log.d(TAG, "GET(" + url + ").onResponse() - response: " + response);
                        } else {
                            Log.d(TAG, "GET(" + url + ").onResponse() - OK");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "GET(" + url + ").onErrorResponse, error: " + error.toString());
                if (error != null && error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                    Log.e(TAG, "request().onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
                }
            }
        }) {
            // No Content-Type is set, as this GET sends no body.
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String ua = Preferences.getInstance(context).getAppName() + " (Dalvik)";
                params.put("USER-AGENT", ua);

                return params;
            }
        };

        // Add the request to the RequestQueue.
        CCBWRequestQueue.getInstance(context).addToRequestQueue(stringRequest);
    }

}
