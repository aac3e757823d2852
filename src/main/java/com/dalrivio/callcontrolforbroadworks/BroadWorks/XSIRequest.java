/*
 * Builds Volley HTTP requests, either string requests that send and accept XML with Basic
 * authentication and an optional Cookie header, or JSON object requests with Basic authentication.
 * The put, post, get and delete helpers all funnel into one string-request builder, which reads
 * the username and password from Preferences unless they are passed in. The builder returns the
 * request without queueing it, so the caller must add it to a request queue. Success goes to a
 * Callback or JsonCallback, and failures become an ErrorInfo through makeErrorInfoFrom. A 301, 302
 * or 303 reply is caught in deliverError and answered by queueing a fresh request to the Location
 * header on the shared CCBWRequestQueue, keeping the same callback.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.content.Context;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.dalrivio.callcontrolforbroadworks.CCBWRequestQueue;
import com.dalrivio.callcontrolforbroadworks.CCBWUtil;
import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;
import com.dalrivio.callcontrolforbroadworks.Preferences;
import com.dalrivio.callcontrolforbroadworks.R;
import com.dalrivio.callcontrolforbroadworks.Util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XSIRequest {
    private static final String TAG = MainActivity.TAG_PREFIX + XSIRequest.class.getSimpleName();
    /**
     * Holds the application context taken in the constructor, used for Preferences, CCBWUtil, the
     * request queue and string resources.
     */
    private Context mContext;
    private static XSIRequest mInstance;
    /**
     * Per-attempt timeout in milliseconds, passed to each string request's DefaultRetryPolicy
     * together with a retry count of zero, so each request gets one attempt of up to 9 seconds.
     */
    static int kTimeout = 9000;

    /**
     * Static map created by the first constructor call and emptied by resetRedirectLocations.
     */
    private static HashMap<String, String> redirect_locations;


    /**
     * Synchronized so concurrent first calls create only one instance. Later calls ignore their
     * context argument and return the first instance.
     */
    public static synchronized XSIRequest getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new XSIRequest(context);
        }
        return mInstance;
    }

    private XSIRequest(Context context) {
        // Keeps the application context, so the singleton does not hold on to the Activity or
        // Service that was passed in.
        mContext = context.getApplicationContext();
        if( redirect_locations == null )
            redirect_locations = new HashMap<>();
    }

    public void resetRedirectLocations() {
        if( redirect_locations != null )
            redirect_locations.clear();
    }

    /**
     * Each of the short helpers passes a null cookie string, and through the five-argument request
     * it uses the stored Preferences credentials. Like every builder here, it returns a request
     * that has not been queued.
     */
    public StringRequest put(String postdata, String url, Callback callback) {
        return request(com.android.volley.Request.Method.PUT, postdata, url, null, callback );
    }

    public StringRequest post(String postdata, String url, Callback callback) {
        return request(com.android.volley.Request.Method.POST, postdata, url, null, callback );
    }

    public StringRequest get(String url, Callback callback) {
        return request(com.android.volley.Request.Method.GET, null, url, null, callback );
    }

    public StringRequest delete(String url, Callback callback) {
        return request(com.android.volley.Request.Method.DELETE, null, url, null, callback );
    }

    /**
     *
     * @param postdata request body
     * @param url request url
     * @param cookies value of the Cookie header, may be null
     * @param callback Your response handler
     * @return Return the request object
     */
    public StringRequest put(String postdata, String url, String cookies, Callback callback) {
        return request(com.android.volley.Request.Method.PUT, postdata, url, cookies, callback );
    }

    public StringRequest post(String postdata, String url, String cookies, Callback callback) {
        return request(com.android.volley.Request.Method.POST, postdata, url, cookies, callback );
    }

    public StringRequest post(String postdata, String url, String cookies, Callback callback, String username, String password ) {
        return request(com.android.volley.Request.Method.POST, postdata, url, cookies, callback, username, password );
    }

    /**
     * Builds an HTTP Basic value from "username:password" encoded as US-ASCII and Base64. For
     * example, username "a" and password "b" give "a:b" and the header "Basic YTpi". If the
     * encoding throws, the encoded part stays empty and the result is just "Basic ".
     */
    private String makeAuthHeader(String username, String password ) {
        String base64EncodedCredentials = "";
        try {
            base64EncodedCredentials = Base64.encodeToString((username + ":" + password).getBytes("US-ASCII"), Base64.NO_WRAP);
        }
        catch( UnsupportedEncodingException e ) {
            Log.e( TAG, "credentials of " + username + " caused an exception: " + e.getLocalizedMessage() );
        }
        // Base64.NO_WRAP already leaves out line breaks, so the replace and trim only guard the
        // result further.
        return "Basic " + base64EncodedCredentials.replace("\n", "").trim();
    }

    public StringRequest request(final int method, String postdata, String url, String cookies, final Callback callback ) {
        // Reads the credentials from Preferences when the request is built, so a later credential
        // change does not affect a request that has already been built.
        return request( method, postdata, url, cookies, callback, Preferences.getInstance(mContext).getUsername(), Preferences.getInstance(mContext).getPassword() );
    }

    public StringRequest request(final int method, final String postdata, final String url, final String cookies, final Callback callback, final String username, final String password ) {
        // Elapsed times in both listeners are measured from when the request object is built, so
        // they include any time the request waits in the queue.
        final long startTime = System.currentTimeMillis();
        StringRequest stringRequest = new StringRequest( method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                long requestDur = System.currentTimeMillis() - startTime;
                // With no callback, the response is only logged, so a caller that needs the body
                // must pass a callback.
                if (callback != null)
                    callback.onSuccessResponse(response);
                else {
                    Log.d(TAG, method_name(method) + "(" + url + ").onResponse, response: " + response );
                }
                // Requests that take 1000 ms or more are logged as slow, after the callback has
                // already run.
                if( requestDur > 999 ) {
                    Log.d( TAG, method_name(method) + "(" + url + ").onResponse, slow response, elapsed: " + requestDur );
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                long requestDur = System.currentTimeMillis() - startTime;
                if( requestDur > 999 ) {
                    Log.e( TAG, method_name(method) + "(" + url + ").onErrorResponse, slow response, elapsed: " + requestDur );
                }
                if( callback != null )
                    callback.onErrorResponse(makeErrorInfoFrom(error));
                else {
                    Log.e(TAG, method_name(method)  + "(" + url + ").onErrorResponse, error: " + error.toString() );
                    if (error != null && error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0)
                        Log.e(TAG, "request().onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
                }
            }
        }
        ) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The body is the request string encoded in the platform default charset, which on
                // Android is UTF-8 and matches the Content-Type header. GET and DELETE pass null,
                // so they send no body.
                if (postdata != null)
                    return postdata.getBytes();
                else
                    return null;
            }

            @Override
            public void deliverError(VolleyError error) {
                Log.e(TAG, method_name(method) + "(" + url + ").deliverError, error: " + error.toString());
                Log.e(TAG, method_name(method) + "(" + url + ").deliverError, authenticating as " + username );
                if( error.networkResponse != null ) 
                    Log.e( TAG, method_name(method) + "(" + url + ").deliverError, networkResponse.statusCode: " + error.networkResponse.statusCode );
                if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0)
                    Log.e(TAG, method_name(method) + "(" + url + ").deliverError, networkResponse.data: " + new String(error.networkResponse.data));

                // follow 301/302/303 redirects by re-issuing the request to the new location
                if( error != null && error.networkResponse != null && (301 == error.networkResponse.statusCode || error.networkResponse.statusCode == 302 || error.networkResponse.statusCode == 303 )) {
                    String location = error.networkResponse.headers.get("Location");
                    Log.d(TAG, method_name(method)  + "(" + url + ") was redirected to " + location );
                    // An absolute Location yields a hostname that is saved in Preferences through
                    // setRedirectedToHostname. A relative one such as "/path" becomes the
                    // configured hostname followed by "/path".
                    String hostname = CCBWUtil.getInstance(mContext).getHostamePartFrom( location );
                    if( !Util.isNullOrEmpty( hostname )) {
                        Preferences.getInstance(mContext).setRedirectedToHostname( hostname );
                    }
                    else {
                        // relative location, prefix the configured host
                        location = Preferences.getInstance(mContext).getHostname() + location;
                    }
                    // The new request carries the same method, body, cookies, callback and
                    // credentials, and it gets its own start time and redirect handling. Any
                    // further redirect is followed the same way.
                    CCBWRequestQueue.getInstance(mContext).getRequestQueue().add( request(method, postdata, location, cookies, callback, username, password ));
                } else {
                    if (error.networkResponse != null && error.networkResponse.allHeaders != null)
                        Log.e(TAG, method_name(method) + "(" + url + ").deliverError, networkResponse.allHeaders: " + error.networkResponse.allHeaders.toString() );
                    // Hands the error to Volley's normal path, which calls the error listener
                    // above.
                    super.deliverError(error);
                }
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // getBody is overridden above, so this empty parameter map does not feed the
                // request body.
                return new HashMap<>();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The headers are rebuilt each time Volley asks for them. Authorization is always
                // sent, Content-Type only when there is a non-empty body, and Cookie only when a
                // cookie string was given.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept","application/xml;charset=UTF-8");
                if (!Util.isNullOrEmpty( postdata ))
                    headers.put("Content-Type","application/xml;charset=UTF-8");
                if( cookies != null )
                    headers.put("Cookie", cookies );
                headers.put("Authorization", makeAuthHeader( username, password ) );
                return headers;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                kTimeout,
                0, // retry count
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        stringRequest.setTag( BroadWorks.TAG );
        return stringRequest;
    }

    /**
     * Picks a single message string. A server error body parsed into ErrorInfo takes priority over
     * the Volley error type, and if nothing matches the result stays error.toString().
     */
    private String error_message( VolleyError error ) {
        String message = error.toString();

        ErrorInfo bwerror = null;
        if( error != null && error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0 ) {
            bwerror = new ErrorInfo(error.networkResponse.data);
        }
        if( bwerror != null ) {
            message = bwerror.summaryEnglish;
        } else if( error instanceof NetworkError) {
            message = mContext.getString(R.string.error_network_error);
        } else if( error instanceof ServerError) {
            message = mContext.getString(R.string.error_internal_server_error);
        } else if( error instanceof AuthFailureError) {
            message = mContext.getString(R.string.error_invalid_username_or_password);
        } else if( error instanceof ParseError) {
            message = mContext.getString(R.string.error_parse_error);
        } else if( error instanceof NoConnectionError) {
            message = mContext.getString(R.string.error_no_internet);
        } else if( error instanceof TimeoutError) {
            message = mContext.getString(R.string.error_timeout_error);
        }

        return message;
    }
    /**
     * Turns a Volley error into the ErrorInfo handed to callbacks. It first parses a non-empty
     * response body. If there is no body, or the parse leaves summaryEnglish null, it builds a
     * fresh ErrorInfo whose summaryEnglish is a localized message chosen by the first matching
     * error type, which summary copies and which has code 1. For example, a TimeoutError with no
     * response gets the timeout string and code 1.
     */
    public ErrorInfo makeErrorInfoFrom(VolleyError error) {
        ErrorInfo errorinfo = null;
        if( error != null && error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0 ) {
            errorinfo = new ErrorInfo(error.networkResponse.data);
        }
        if( errorinfo == null || errorinfo.summaryEnglish == null ) {
            errorinfo = new ErrorInfo();
            if (error instanceof NetworkError) {
                errorinfo.summaryEnglish = mContext.getString(R.string.error_network_error);
            } else if (error instanceof ServerError) {
                errorinfo.summaryEnglish = mContext.getString(R.string.error_internal_server_error);
            } else if (error instanceof AuthFailureError) {
                errorinfo.summaryEnglish = mContext.getString(R.string.error_invalid_username_or_password);
            } else if (error instanceof ParseError) {
                errorinfo.summaryEnglish = mContext.getString(R.string.error_parse_error);
            } else if (error instanceof NoConnectionError) {
                errorinfo.summaryEnglish = mContext.getString(R.string.error_no_internet);
            } else if (error instanceof TimeoutError) {
                errorinfo.summaryEnglish = mContext.getString(R.string.error_timeout_error);
            } else {
                // Used when the error matches none of the listed types, so the message is Volley's
                // own text for the error.
                errorinfo.summaryEnglish = error.toString();
            }
            errorinfo.summary = errorinfo.summaryEnglish;
            errorinfo.code = 1;
        }
        return errorinfo;
    }

    /**
     * Unlike makeErrorInfoFrom, this returns null when the error carries no response body, and it
     * adds no fallback message.
     */
    public ErrorInfo getBroadWorksErrorFrom( VolleyError error ) {
        ErrorInfo errorinfo = null;
        if( error != null && error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0 ) {
            errorinfo = new ErrorInfo(error.networkResponse.data);
        }
        return errorinfo;
    }

    /**
     * Turns a Volley method constant into a label used only in log messages. Any constant not
     * listed, such as HEAD, is shown as "GET_" followed by its number.
     */
    public String method_name( int method ) {
        String name;
        switch (method) {
            case com.android.volley.Request.Method.DELETE:
                name = "DELETE";
                break;
            case com.android.volley.Request.Method.GET:
                name = "GET";
                break;
            case com.android.volley.Request.Method.POST:
                name = "POST";
                break;
            case com.android.volley.Request.Method.PUT:
                name = "PUT";
                break;
            default:
                name = "GET_" + Integer.toString( method );
        }
        return name;
    }

    /**
     * The JSON counterpart of the string builder. Volley serializes the JSONObject as the body,
     * and a null object sends no body. Unlike the string builder it sets no retry policy and takes
     * no cookies.
     */
    public JsonObjectRequest request(final int method, JSONObject jsonpostdata, String url, final JsonCallback callback ) {
        final long startTime = System.currentTimeMillis();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest( method, url, jsonpostdata,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        long elapsed = System.currentTimeMillis() - startTime;
                        if( elapsed > 999 ) {
                            Log.d( TAG, "JsonObjectRequest." + method_name(method) + "(" + url + ").onResponse, slow response, elapsed: " + elapsed );
                        }
                        if( callback != null )
                            callback.onSuccessResponse( response );
                        else
                            Log.d( TAG, "JsonObjectRequest." + method_name(method) + "().onResponse, response: " + response.toString() );
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                long elapsed = System.currentTimeMillis() - startTime;
                if( elapsed > 999 ) {
                    Log.d( TAG, "JsonObjectRequest." + method_name(method) + "(" + url + ").onErrorResponse, slow response, elapsed: " + elapsed );
                }
                // Unlike the string request, the error is logged here even when a callback is
                // given.
                if( callback != null )
                    callback.onErrorResponse( makeErrorInfoFrom( error ));
                Log.e( TAG, "JsonObjectRequest." + method_name(method) + "(" + url + ").onErrorResponse, error: " + error.getMessage() );
                if( error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0 ) {
                    Log.e(TAG, "JsonObjectRequest." + method_name(method) + "(" + url + ").onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
                }
            }
        }) {
            @Override
            public void deliverError(VolleyError error) {
                Log.e(TAG, "JsonObjectRequest." + method_name(method) + "(" + url + ").deliverError, error: " + error.toString());
                if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0)
                    Log.e(TAG, "JsonObjectRequest.get().deliverError, networkResponse.data: " + new String(error.networkResponse.data));

                // Follows 301, 302 and 303 like the string request, adding a new JSON request for
                // the Location to the shared queue. This version does not save the redirected
                // hostname in Preferences.
                if( error != null && error.networkResponse != null && (301 == error.networkResponse.statusCode || error.networkResponse.statusCode == 302 || error.networkResponse.statusCode == 303 )) {
                    String location = error.networkResponse.headers.get("Location");
                    Log.d(TAG, "JsonObjectRequest." + method_name(method) + "(" + url + ") was redirected to " + location );
                    if( Util.isNullOrEmpty( CCBWUtil.getInstance(mContext).getHostamePartFrom( location ))) {
                        // relative location, prefix the configured host
                        location = Preferences.getInstance(mContext).getHostname() + location;
                    }
                    CCBWRequestQueue.getInstance( mContext ).getRequestQueue().add(
                            request( method, jsonpostdata, location, callback )
                    );
                } else {
                    if (error.networkResponse != null && error.networkResponse.allHeaders != null)
                        Log.e(TAG, method_name(method) + "(" + url + ").deliverError, networkResponse.allHeaders: " + error.networkResponse.allHeaders.toString());
                    super.deliverError(error);
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Reads the credentials from Preferences each time headers are built, unlike the
                // string request, which captures them when it is built.
                headers.put( "Authorization", makeAuthHeader( Preferences.getInstance( mContext ).getUsername(), Preferences.getInstance( mContext ).getPassword()) );
                headers.put( "Content-Type", "application/json;charset=UTF-8" );
                headers.put( "Accept", "application/json;charset=UTF-8" );
                return headers;
            }
        };
        // Both builders tag their requests with BroadWorks.TAG, so all of them can be cancelled
        // together with RequestQueue.cancelAll on that tag.
        jsonObjectRequest.setTag(BroadWorks.TAG);
        return jsonObjectRequest;
    }

    /**
     * Receives the raw response body as a string, or an ErrorInfo built by makeErrorInfoFrom.
     * After a redirect, only the final request reports to this callback.
     */
    public interface Callback {
        void onSuccessResponse( String response );
        void onErrorResponse( ErrorInfo error );
    }
    /**
     * Same contract as Callback, but the success value is the parsed JSON object.
     */
    public interface JsonCallback {
        void onSuccessResponse( JSONObject response );
        void onErrorResponse( ErrorInfo error );
    }

}
