/*
 * Builds and sends HTTPS GET calls to one fixed host for three commands: fetching a
 * service-provider list, reporting app usage, and reporting response times. doInBackground picks
 * the command from its first argument, fills in the path and query parameters, and passes the URL
 * to request. request returns null on success and keeps any JSON body from a 2xx reply in
 * mJSONAnswer. For the service-provider command, doInBackground then hands that JSON to
 * BroadworksSettings. onPostExecute only logs the outcome.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CCBWTask extends AsyncTask<String, Void, String> {

	String TAG="ccbw."+CCBWTask.class.getSimpleName();

	/**
	 * These are the values command[0] may take; any other value matches no branch, so no request
	 * is sent and null is returned.
	 */
	public static final String  kReportUsage         = "report";
	public static final String  kReportResponseTIme  = "responsetime";
	public static final String  kGetServiceProviders= "getsp";

	public static final String  kDomain="vendor.example";


	public final String  kSP_path="ccbw_sp.php";
	public final String  kResponseTimePath ="responsetime.php";
	public final String  kReport_path      ="cc.php";
	public final String 	kHttps="https";

	public final String  kHome  = "cc";

	/**
	 * Used in milliseconds for both the connect timeout and the read timeout of each connection.
	 */
	static int      kTimeout            = 10000;

	/**
	 * Holds the last JSON object parsed from a 2xx reply. It is not cleared before a request, so
	 * an empty or unparsable body leaves an earlier value in place.
	 */
	JSONObject      mJSONAnswer         = null;
	String mCommand=null;


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// AsyncTask calls this on the UI thread with the value from doInBackground, where null
		// means the request succeeded.
		Log.d(TAG, "onPostExecute(), result for getSettingsFromCacheFor(" + mCommand + "): " + result);

	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected String doInBackground(String... command) {
		String  response = null;

		// all commands use the same host
        Uri.Builder uri = new Uri.Builder();

		// Each command starts from the scheme and authority, then adds its own path and query.
		uri.scheme(kHttps).authority(kHome+"."+kDomain);

		// The caller must pass at least one argument, because command[0] is read without a length
		// check.
		mCommand=command[0];
		Log.d(TAG,"doInBackground(), mCommand:"+ mCommand);
		if (mCommand.equals(kGetServiceProviders)) {
			uri.appendPath(kSP_path);
			response= request("GET", uri.build().toString(), null);
			// A null response means request succeeded. The JSON check covers a 2xx reply with an
			// empty body, which also returns null but parses nothing.
			if (response==null && mJSONAnswer != null) {
					BroadworksSettings.getInstance().setServiceProviders(mJSONAnswer);
					Log.d(TAG, mJSONAnswer.toString());
			}
		} else if (mCommand.equals(kReportUsage)) {
			String  appversion="";
			try {
				PackageInfo pinfo =      MainActivity.getAppContext().getPackageManager().
						getPackageInfo(MainActivity.getAppContext().getPackageName(), 0);
				// The version name and version code are joined with a dot, so "1.4" and 12 give
				// "1.4.12". If the package lookup fails, appversion stays empty.
				appversion =
						appversion + pinfo.versionName;

				appversion =
						appversion + "." + pinfo.versionCode;

			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
			} catch (NullPointerException e) {
				Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
			}

			// The username is digested with MD5, and that digest is digested again with SHA-512 to
			// form the sha512 parameter.
			String usernameMd5= Util.md5MessageDigest(Preferences.getInstance().getUsername());

			uri.appendPath(kReport_path);
			uri.appendQueryParameter("h", Preferences.getInstance().getHostname());
			uri.appendQueryParameter("sha512", Util.sha512MessageDigest(usernameMd5));
			uri.appendQueryParameter("model", android.os.Build.MODEL);
			uri.appendQueryParameter("version", android.os.Build.VERSION.RELEASE);
			uri.appendQueryParameter("appversion", appversion);
			uri.appendQueryParameter("appname", MainActivity.getAppContext().getString(R.string.app_name));
			response = request("GET", uri.build().toString(), null);

		} else if (mCommand.equals(kReportResponseTIme)) {
			String  appversion="";
			String  msg="";
			try {
				PackageInfo pinfo =MainActivity.getAppContext().getPackageManager().
						getPackageInfo(MainActivity.getAppContext().getPackageName(), 0);
				appversion =
						appversion + pinfo.versionName;

				appversion =
						appversion + "." + pinfo.versionCode;

			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
			} catch (NullPointerException e) {
				Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
			}

			String usernameMd5= Util.md5MessageDigest(Preferences.getInstance().getUsername());

			uri.appendPath(kResponseTimePath);
			uri.appendQueryParameter("h",Preferences.getInstance().getHostname());
			uri.appendQueryParameter("sha512", Util.sha512MessageDigest(usernameMd5));
			uri.appendQueryParameter("model",android.os.Build.MODEL);
			uri.appendQueryParameter("version", android.os.Build.VERSION.RELEASE);
			uri.appendQueryParameter("appversion", appversion);
			uri.appendQueryParameter("appname", MainActivity.getAppContext().getString(R.string.app_name));
			// Every argument, including command[0], becomes one line with the username replaced by
			// "userId". For example, ["responsetime", "alice 300ms"] with username alice gives
			// "responsetime\nuserId 300ms\n".
			for(String s : command){
				msg=msg+s.replace(Preferences.getInstance().getUsername(),"userId")+"\n";
			}
			// Unlike the other commands, this one passes msg as a request body.
			response = request("GET", uri.build().toString(),msg);

		}
		Log.d(TAG,"doInBackground(), mCommand:"+mCommand+ " returned: "+response);
		return(response);
	}




	/**
	 * Sends the request and keeps a JSON answer in mJSONAnswer.
	 *
	 * @param method
	 * @param requestURL
	 * @param body
	 * @return null on success, otherwise a description of the failure
	 */
	public String request(String method, String requestURL, String body) {
		URL                     url;
		HttpURLConnection       conn    = null;
		BufferedReader          rd;
		String                  line;
		String                  result  = null;
		String                  contents = null;
		DataOutputStream        request = null;

			try {
				int length=0;

				if (body != null) {
					Log.d(TAG, method + "(" + requestURL+ "), body: "
							+ body);
					length = body.length();
				}else{
					Log.d(TAG, method + "(" + requestURL + ")");
				}

				url = new URL(requestURL);

				// create the connection
				conn = (HttpURLConnection) url.openConnection();
				// The length is the body's character count, or 0 when there is no body.
				conn.setRequestProperty("Content-length", Integer.toString(length));
				conn.setUseCaches(false);
				conn.setAllowUserInteraction(false);
				conn.setConnectTimeout(kTimeout);
				conn.setReadTimeout(kTimeout);
				conn.setDoInput(true);
				conn.setRequestMethod(method);
				conn.setRequestProperty("Accept", "application/json");
				conn.setRequestProperty("USER-AGENT", Preferences.getInstance().getAppName() + " (Dalvik)");


				// A content type is set only when there is a body.
				if (length > 0) {
					conn.setRequestProperty("Content-Type", "application/xml;charset=UTF-8");
				}

				// Create I/O streams
				if (body != null && body.length() > 0) {
					conn.setDoOutput(true);
					request = new DataOutputStream(
							conn.getOutputStream());
					request.writeBytes(body);
					request.flush();
					request.close();
				}
				conn.setRequestMethod(method);
				conn.connect();

				// read the final result
				if (Integer.toString(conn.getResponseCode()).startsWith("2")) {
					rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				} else {
					rd = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				}
				StringBuilder text = new StringBuilder();
				while ((line = rd.readLine()) != null) {
					text.append(line + '\n');
				}
				rd.close();
				contents = text.toString();
				Log.i(TAG, method + "(" + requestURL + "), got " + contents.length() + " bytes");

				// JSON is parsed only from 2xx replies. A parse failure puts the exception message
				// in result.
				if (Integer.toString(conn.getResponseCode()).startsWith("2")) {
					// if there are contents and is JSON get it
					try {
						JSONObject mJSON = null;
						// The body is trimmed before parsing, so a whitespace-only body leaves
						// mJSON null and result stays null.
						if (contents != null && (contents = contents.trim()).length() > 0) {
							mJSON = new JSONObject(contents);
						}
						if (mJSON != null) {
							mJSONAnswer = mJSON;
						}
					} catch (JSONException e) {
						Log.d(TAG, method + "(" + requestURL + "), JSONException parsing :" + contents + ", e.getMessage():" + e.getMessage());

						result = e.getLocalizedMessage();
					} catch (NullPointerException n) {
						Log.d(TAG, method + "(" + requestURL + "), NullPointerException parsing :" + contents + ", e.getMessage():" + n.getMessage());

						result = n.getLocalizedMessage();
					} catch (Exception e) {
						Log.d(TAG, method + "(" + requestURL + "), Exception parsing :" + contents + ", e.getMessage():" + e.getMessage());

						result = e.getLocalizedMessage();
					}

				} else {
					// For a non-2xx status, the HTTP reason phrase becomes the failure
					// description.
					result = conn.getResponseMessage();
				}
			} catch (MalformedURLException e) {
				result = method + "(), MalformedURLException: " + e.getLocalizedMessage();
			} catch (IOException e) {
				result = method + "(" + requestURL + "), IOException: " + e.getMessage();
			} catch (Exception e) {
				result = method + "(" + requestURL + "), Exception: " + e.getMessage();
			} finally {
				// The connection is always disconnected. A failure here replaces any earlier
				// result with the disconnect error.
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception e) {
						result = method + "(" + requestURL + "), Exception on disconnect(): " + e.getLocalizedMessage();
					}
				}
			}

		// Any non-null result is logged, except a result that is exactly "OK".
		if (result != null && result.equals("OK") == false){
			Log.i(TAG, method + "(" + requestURL + "), response: " + result);
		}
		return (result);

	}
}
