/*
 * Sends an asynchronous Volley GET for a file and hands the result to a callback.
 * getInstance(Context) must run once before the no-argument getInstance, which otherwise returns
 * null. At send time the request adds a Basic Authorization header built from the username and
 * password stored in Preferences. The request goes to the shared CCBWRequestQueue, and getFile
 * returns at once.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class DMSRequest {

    static
    public final String TAG = MainActivity.TAG_PREFIX + DMSRequest.class.getSimpleName();

    private Context mContext;
    private static DMSRequest mInstance;

    private DMSRequest(Context context) {
        // The application context is kept so that the long-lived singleton holds no Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns null until getInstance(Context) has created the instance.
     */
    public static synchronized DMSRequest getInstance() {
        return mInstance;
    }

    public static synchronized DMSRequest getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new DMSRequest(context);
        }
        return mInstance;
    }

    /**
     * Success and failure both arrive through done. On failure it receives error.toString(), so a
     * caller cannot tell an error from file content by type.
     */
    public interface DoneCallback {
        void done(String res);
    }

    public void getFile(final String url, String username, String password, final DoneCallback callback) {

        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String filecontent) {

                        Log.e(TAG, "request(" + url + ").onResponse, filecontent: " + filecontent);

                        if (callback != null)
                            callback.done(filecontent);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null)
                            callback.done(error.toString());

                        Log.e(TAG, "get(" + url + ").onErrorResponse, error: " + error.toString());

                        // When the server answered with an HTTP status, its headers and body are
                        // logged as well.
                        if (error != null && error.networkResponse != null) {
                            Log.d(TAG, "getServices().onErrorResponse(), allHeaders: " + error.networkResponse.allHeaders);

                            if (error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                                String body = new String(error.networkResponse.data);

                                Log.e(TAG, "request().onErrorResponse, networkResponse.data: " + body);
                            }
                        }
                    }
                })

        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String creds = String.format("%s:%s", Preferences.getInstance(mContext).getUsername(), Preferences.getInstance(mContext).getPassword());
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                ///see to it that the Basic auth header doesn't have line feeds.
                auth = auth.replace("\n", "");

                params.put("Authorization", auth);

                return params;
            }
        };
        // The request runs asynchronously on the shared queue, so getFile returns before the
        // callback fires.
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(stringRequest);
    }
}
