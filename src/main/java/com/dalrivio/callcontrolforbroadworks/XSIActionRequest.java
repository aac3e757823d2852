/*
 * Sends authenticated HTTP requests to an XSI Actions server and builds the XML bodies used to
 * write settings back. Each higher-level method builds a URL from the stored redirected hostname,
 * the actions prefix and a per-service path, then calls the four-argument request. That method
 * adds basic auth, follows 302 and 307 redirects, reads the answer, parses JSON and returns a
 * Result holding the raw answer, the parsed JSON and an error string. After each 2xx answer it
 * stores the answering scheme and host in Preferences, so later URLs go straight there. It also
 * sets the shared mDisconnectReason to the latest error. The createXMLFor overloads read cached
 * state from BroadworksSettings, Preferences and Calls, so that state must be loaded before a
 * write.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance returns one shared instance created at class load. Apart from that instance, the
 * class keeps no instance fields; its only mutable state is the two static strings below, which
 * every request updates.
 */
public class XSIActionRequest {

    /**
     * Pass these as the useXML argument of the three-argument request overload: true selects
     * kFormatXML and false selects kFormatJSON.
     */
    public static final boolean kUseXML = true;
    public static final boolean kUseJSON = false;

    private static final String TAG = "ccbw.XSIActionRequest";

    private static XSIActionRequest ourInstance = new XSIActionRequest();

    /* ............................................ static vars ................................................ */
    static int kTimeout = 10*1000;

    /**
     * Set at the end of every four-argument request. It holds the error text when there is one
     * other than "OK", and null otherwise, so it describes only the most recent call.
     */
    public static String mDisconnectReason = null;
    /**
     * Holds two forms: after a redirect is followed, only the host name from getHost(); after a
     * 2xx answer, scheme plus host, which is also persisted. getSettingsFor("Services") resets it
     * to null.
     */
    static String mRedirectedToHostname = null;   // e.g. https://xsp.example or http://127.0.0.1:8080


    /* ......................................... general vars section ............................................. */
    class Result
    {
        /**
         * Trimmed response body, set only for 2xx answers; stays null for error statuses and
         * exceptions.
         */
        String answer;
        /**
         * Null when the request succeeded. Otherwise it holds a server error summary, the HTTP
         * reason phrase, a localized message or exception text, as chosen in request.
         */
        String  error;
        /**
         * Parsed body of a non-empty 2xx answer that does not start with an XML declaration; null
         * in every other case.
         */
        JSONObject json;
    }


    /* ........................................ general methods section ............................................ */

    public static XSIActionRequest getInstance() { return ourInstance; }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private XSIActionRequest() {}


    /**
     * Builds a preemptive Basic header from the stored username and password joined by a colon.
     * For example, user "a" and password "b" give "a:b", which Base64 turns into "YTpi", so the
     * result is "Basic YTpi".
     */
    public String makeAuthHeader()
    {
        // Stays empty if encoding fails, so the header then reads just "Basic " and the server
        // decides.
        String authStringEnc = "";

        try {
            String authString = Preferences.getInstance().getUsername() + ":" + Preferences.getInstance().getPassword();
            // NO_WRAP keeps the Base64 text on one line, as an HTTP header value requires.
            authStringEnc = Base64.encodeToString(authString.getBytes("US-ASCII"), Base64.NO_WRAP);

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, Preferences.getInstance().getUsername() + ":<password> caused an exception: " + e.getLocalizedMessage());
        }

        // NO_WRAP output already contains no newline, so the replace and trim leave it unchanged.
        return "Basic " + authStringEnc.replace("\n", "").trim();
    }


    /**
     * Turns an error response body into the server's English summary, or returns null so that
     * request can fall back to the HTTP reason phrase.
     */
    private String getErrorMessageFrom(String answer)
    {
        String error = null;
        BroadWorksErrorInfo errorInfo = null;
        // Uses contains, not startsWith, so an XML declaration anywhere in the body selects the
        // XML parser; any other body is tried as JSON.
        if ( answer.contains("<?xml") ) {
            errorInfo = new BroadWorksErrorInfo(answer);
        }
        else {
            // Empty or non-JSON bodies, such as an HTML error page, throw here. The exception is
            // only logged, errorInfo stays null and the method returns null.
            try {
                JSONObject temp = new JSONObject(answer);
                errorInfo = new BroadWorksErrorInfo(temp);
            }
            catch ( Exception e ) {
                Log.d(TAG,"getErrorMessageFrom() gave Exception:" + e.getMessage() + " when parsing: '" + answer + "'");
            }
        }

        if (errorInfo != null )
        {
            error = errorInfo.summaryEnglish;
        }
        Log.d(TAG, "getErrorMessageFrom(" + answer + "), summaryEnglish:" + error );
        return error;
    }

    /**
     * Bodyless request that asks for JSON; the full Result is returned.
     */
    public Result request(String method, String inURL)
    {
        return request(method, inURL, null, kFormatJSON);
    }

    /**
     * Sends an XML body while asking for a JSON answer, and returns only the error string, which
     * is null on success; the parsed answer is discarded.
     */
    String request(String method, String inURL, String body)
    {
        Result result = request(method, inURL, body, kFormatJSON);
        return result.error;
    }

    /**
     * Bodyless request whose Accept format is chosen by the kUseXML or kUseJSON flag.
     */
    public Result request(String method, String inURL, boolean useXML)
    {
        if ( useXML ) {
            return request(method, inURL, null, kFormatXML);
        } else {
            return request(method, inURL, null, kFormatJSON);
        }
    }

    /**
     * Returns null both on any error and when a successful answer was empty or XML, so callers
     * cannot tell these cases apart from the return value.
     */
    public JSONObject get(String inURL)
    {
        Result result = request(kGET, inURL, null, kFormatJSON);
        if ( result.error != null || result.json == null) {
            return null;
        }
        else {
            return result.json;
        }
    }


    /**
     * Appended to "application/" in the Accept header, giving application/json or application/xml.
     */
    public static final String kFormatJSON = "json";
    public static final String kFormatXML = "xml";


    /**
     * Core request. It never throws for HTTP or I/O problems; every failure ends up in the
     * returned Result's error. On a 302 or 307 to an acceptable Location, it calls itself with the
     * same method, body and format, and returns the nested Result unchanged.
     */
    public Result request(String method, String inURL, String body, String format)
    {
        HttpURLConnection conn = null;
        String error = null;
        // Always returned, even after an exception, in which case answer and json stay null.
        Result result = new Result();
        int bodySize = 0;

        if ( body != null) {
            // Counts UTF-8 bytes rather than characters, because Content-length is in bytes; for
            // example "é" has length 1 but takes 2 bytes.
            bodySize = body.getBytes(StandardCharsets.UTF_8).length;
            Log.d(TAG, method + "(" + inURL + "), body: " + bodySize + " bytes, format: " + format);
        }
        else {
            Log.d(TAG, method + "(" + inURL + ") with no body, format: " + format);
        }

        try {

            URL url = new URL(inURL);
            conn = (HttpURLConnection)url.openConnection();
            // Authenticator.setDefault is process-wide. Installing a new one per call gives each
            // request a fresh attempt counter, starting at zero.
            Authenticator.setDefault(null);
            Authenticator.setDefault (new Authenticator() {
                // Counts credential challenges for this request. The first gets the stored
                // credentials; later ones get null so the connection stops retrying and the 401
                // reaches the code below.
                int authentication_attempts = 0;
                protected PasswordAuthentication getPasswordAuthentication() {
                    authentication_attempts++;
                    Log.d(TAG, "getPasswordAuthentication(), authentication_attempts: " + authentication_attempts + ", url: " + getRequestingURL());
                    if ( authentication_attempts > 1) {
                        // avoid an authentication loop
                        return null;
                    }
                    return new PasswordAuthentication(Preferences.getInstance().getUsername(), Preferences.getInstance().getPassword().toCharArray());
                }
            });

            // Sent even for bodyless requests, as "0".
            conn.setRequestProperty("Content-length", Integer.toString(bodySize));

            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setConnectTimeout(kTimeout);
            conn.setReadTimeout(kTimeout);
            conn.setDoInput(true);

            // Must be set before the connection opens. An unknown method name throws
            // ProtocolException, which is turned into an error string below.
            conn.setRequestMethod(method);
            // Credentials go out with the first request rather than waiting for a challenge.
            conn.setRequestProperty("Authorization", makeAuthHeader());
            conn.setRequestProperty("Accept", "application/" + format);
            // Automatic redirects are disabled so that 302 and 307 reach the code below. That code
            // checks the Location scheme, records the new host and repeats the same method and
            // body itself.
            conn.setInstanceFollowRedirects(false);

            // Every body this class builds is XML, so the body type is XML even when the requested
            // answer format is JSON.
            if ( bodySize > 0) {
                conn.setRequestProperty("Content-Type", "application/xml;charset=UTF-8");
            }

            // Getting the output stream sends the request headers, so every request property must
            // be set before this point.
            if (body != null && body.length() > 0 ) {
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(body.getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();
                Log.d(TAG, method + "(" + inURL + "), wrote " + bodySize + " bytes");
            }


            boolean isRedirect = false;
            // For bodyless requests this call opens the connection. Any 2xx status other than 200
            // skips the redirect check and is handled as success below.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Only 302 and 307 are followed; 301, 303 and 308 fall through and are treated as
                // ordinary non-2xx answers.
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == 307 ) {   // 307: temporary redirect
                    isRedirect = true;
                }
            }

            if (isRedirect) {

                // get redirect url from "location" header field
                String newUrl = null;

                // Header names are matched case-insensitively by prefix. The null key that holds
                // the status line is skipped, and if several headers match, the last one wins.
                for (String header : conn.getHeaderFields().keySet()) {
                    if (header != null) {
                        String key = header.trim().toLowerCase();
                        if (key.startsWith("location")) {
                            newUrl = conn.getHeaderField(header).trim();
                        }
                    }
                }

                // a location may not move an https request to another scheme
                if (newUrl != null) {
                    // A relative Location with no scheme makes new URL throw
                    // MalformedURLException, which becomes the request's error.
                    String redirectProtocol = new URL(newUrl).getProtocol();
                    // The redirect is followed if the target is https or keeps the original
                    // scheme. So http to https and http to http are followed, while https to http
                    // is refused and the 302 body is read as an ordinary answer.
                    if (!"https".equalsIgnoreCase(redirectProtocol)
                            && !redirectProtocol.equalsIgnoreCase(url.getProtocol())) {
                        Log.i(TAG, method + "(" + inURL + "), redirect to " + newUrl + " is not followed");
                        newUrl = null;
                    }
                }

                // without a usable location the response is read as is
                if (newUrl != null) {
                    Log.i(TAG, method + "(" + inURL + "), is redirected to " + newUrl);
                    // Only the host name is stored here; a successful answer at the new URL later
                    // overwrites it with scheme plus host.
                    mRedirectedToHostname = new URL(newUrl).getHost();

                    try {
                        // Closes this hop before the nested call opens its own connection. A
                        // failure here is only logged, so the redirect still proceeds.
                        conn.disconnect();
                    } catch (Exception e) {
                        Log.d(TAG, method + "(" + inURL + "), Exception on disconnect() before redirect: " + e.getMessage());
                    }

                    // recursive; the connection is disconnected once more in finally
                    return request(method, newUrl, body, format);
                }
            }


            BufferedReader reader = null;

            // Any status whose text starts with "2", that is 200 to 299, is read from the normal
            // input stream.
            if (Integer.toString(status).startsWith("2")) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            }
            else {
                // Non-2xx answers log all headers; the null key is the status line, so it is
                // logged without a name.
                for (String header : conn.getHeaderFields().keySet()) {
                    if (header == null) {
                        Log.d(TAG, " " + conn.getHeaderField(header));
                    }
                    else {
                        Log.d(TAG, " " + header + "=" + conn.getHeaderField(header));
                    }
                }
                // getErrorStream returns null when there is no error body, and reading from an
                // empty StringReader then gives an empty answer instead of a NullPointerException.
                reader = new BufferedReader(conn.getErrorStream() != null ? new InputStreamReader(conn.getErrorStream()) : new StringReader(""));
            }

            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators, and each line is rejoined with "\n". CRLF bodies
            // therefore become LF with one trailing newline, which the trim below removes.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            reader.close();

            String answer = sb.toString();

            if ( answer != null && answer.length() > 0) {
                Log.i(TAG, method + "(" + inURL + "), got a " + conn.getResponseCode() + " answer: '" + answer.trim() + "'");
            }
            else {
                Log.i(TAG, method + "(" + inURL + "), got a " + conn.getResponseCode() + " answer (with no data)");
            }

            if ( Integer.toString(status).startsWith("2") ) {
                try {
                    result.json = null;
                    result.answer = answer.trim();
                    // XML answers are not parsed
                    if ( result.answer != null && result.answer.length() > 0 && !answer.startsWith("<?xml") ) {
                        // A 2xx body that is not a JSON object, such as plain text or a JSON
                        // array, throws JSONException here and turns the successful status into an
                        // error.
                        result.json = new JSONObject(result.answer);
                    }

                    mRedirectedToHostname = conn.getURL().getProtocol() + "://" + conn.getURL().getHost();
                    if ( !mRedirectedToHostname.equals(Preferences.getInstance().getRedirectedToXSIActionsHostname()) ) {
                        // only update if changed
                        Preferences.getInstance().setRedirectedToXSIActionsHostname(mRedirectedToHostname);
                    }

                    error = null;
                } catch (JSONException e) {
                    Log.d(TAG, method + "(" + inURL + "), JSONException parsin :" + answer + ", e.getMessage():" + e.getMessage());
                    // The parse message becomes the error, while result.answer still holds the
                    // body that failed to parse.
                    error = e.getLocalizedMessage();
                }
            }
            else {

                // A server-supplied summary in the body takes priority over the HTTP reason
                // phrase.
                error = getErrorMessageFrom(answer);

                if ( error == null || error.length() <= 0 ) {

                    // Falls back to the reason phrase, for example "Not Found" for a 404; this can
                    // be null if the server sent none.
                    error = conn.getResponseMessage();
                    Log.d(TAG, "responseMessage: " + error + ", answer was:" + answer);
                    // A 401 without a parseable summary is replaced by the localized
                    // invalid-credentials text and the user is marked signed out. A 401 that
                    // carries a server summary keeps that summary and leaves the sign-in state
                    // unchanged.
                    if ( status == 401 ) {
                        error = MainActivity.getAppContext().getResources().getString(R.string.error_invalid_username_or_password);
                        Preferences.getInstance().setSignedIn(false);
                    }
                }
            }

        } catch (ProtocolException e) {
            // Exceptions become error strings prefixed with the method name, and the Result is
            // still returned normally.
            error = method + "(), ProtocolException: " + e.getMessage();
        } catch (IllegalStateException e) {
            error = method + "(), IllegalStateException: " + e.getMessage();
        } catch (MalformedURLException e) {
            error = method + "(), MalformedURLException: " + e.getMessage();
        } catch (IOException e) {
            Log.e(TAG, method + "(" + inURL + "), IOException: " + e.getMessage());
            Log.e(TAG, method + "(" + inURL + "), IOException: " + e.toString());
            // An SSL failure is recognized from the exception's text and reported as an
            // untrusted-certificate message naming the connection's host.
            if ( e.toString().contains("javax.net.ssl.") ) {
                error = String.format(MainActivity.getAppContext().getResources().getString(R.string.error_ssl_certificate_not_trusted), conn.getURL().getHost());
            }
            else {
                error = method + "(" + inURL + "), IOException: " + e.getMessage();
            }

        } finally {

            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    // A disconnect failure replaces whatever error was set before, including null
                    // after a successful answer.
                    error = method + "(" + inURL + "), Exception on disconnect(): " + e.getLocalizedMessage();
                }
            }
        }

        // An error equal to "OK" clears mDisconnectReason but is still returned unchanged in
        // result.error.
        if ( error != null && !error.equals("OK") ) {
            Log.i(TAG, method + "(" + inURL + "), response: " + error);
            mDisconnectReason = error;
        }
        else {
            mDisconnectReason = null;
        }
        result.error = error;
        return result;
    }



    final public static String  kGET = "GET";
    final public static String  kPUT = "PUT";
    final public static String  kPOST = "POST";
    final public static String  kDELETE = "DELETE";
    /**
     * JSON key checked in parsed answers; when it is present, its string value becomes the
     * caller's error.
     */
    final public static String  kError = "error";
    final public static String  kUserId = "userId";
    /**
     * Key of the service array inside the "Services" object of a services answer.
     */
    final public static String  kService = "service";

    /**
     * Writes Java's "true" or "false", for example createAV("active", true) gives
     * "<active>true</active>".
     */
    String createAV(String propertyName, boolean value) {
        return "<" + propertyName + ">" + value + "</" + propertyName + ">" ;
    }

    /**
     * A null or empty value becomes a self-closing xsi:nil element, which relies on the xsi prefix
     * declared on every root element built below. Other values are HTML-escaped, so "a&b" becomes
     * "a&amp;b". The property name is not escaped and must be a valid element name.
     */
    String createAV(String propertyName, String value) {
        String item = "";

        if ( value == null || value.isEmpty() ) {
            item +=  "<" + propertyName + " xsi:nil=\"true\"/>" ;
        }
        else {
            item +=  "<" + propertyName + ">" + TextUtils.htmlEncode(value) + "</" + propertyName + ">" ;
        }
        return item;
    }

    /**
     * Returns null when there is no list or it is empty, and writePAAssignedCallToNumbers then
     * sends nothing. Only entries marked assigned are written. Mobility entries carry
     * mobilePhoneNumber, Alternate entries carry alternateNumberId, and other types carry only
     * their type.
     */
    String createXMLFor(BroadWorksPersonalAssistantAvailableCallToNumbers numbers) {
        String xml = null;
        if ( numbers != null && numbers.availableCallToNumbers != null && numbers.availableCallToNumbers.size() > 0) {
            xml = "" +
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<PersonalAssistantAssignedCallToNumbers xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";

            String numbersXML = "";

            for ( int i = 0 ; i < numbers.availableCallToNumbers.size() ; i++ ) {
                BroadWorksPersonalAssistantCallToNumber cn = numbers.availableCallToNumbers.get(i);
                if ( cn.assigned ) {
                    numbersXML += "<callToNumber>" ;
                    numbersXML += createAV("type", cn.type);
                    if ( cn.type.equals("Mobility") ) {
                        numbersXML += createAV("mobilePhoneNumber", cn.number);
                    }
                    else if ( cn.type.equals("Alternate") ) {
                        numbersXML += createAV("alternateNumberId", cn.number);
                    }
                    numbersXML += "</callToNumber>" ;
                }
            }

            // numbersXML is never null here; the length check alone decides. If every entry is
            // unassigned, a nil list is sent, which writes an empty assignment.
            if ( numbersXML != null && numbersXML.length() > 0 ) {
                xml += "<callToNumberList>" ;
                xml += numbersXML;
                xml += "</callToNumberList>";
            }
            else {
                xml += "<callToNumberList xsi:nil=\"true\"/>";
            }

            xml += "</PersonalAssistantAssignedCallToNumbers>";
            // <PersonalAssistantAssignedCallToNumbers xmlns="http://schema.broadsoft.com/xsi">
            // <callToNumberList>
            //   <callToNumber><type>Mobility</type><mobilePhoneNumber>a</mobilePhoneNumber></callToNumber>
            //   <callToNumber><type>Alternate</type><alternateNumberId>b</alternateNumberId></callToNumber>
            // </callToNumberList>
            // </PersonalAssistantAssignedCallToNumbers>
        }

        return xml;
    }

    /**
     * The exclusion must not be null. An empty number or description is written as an xsi:nil
     * element.
     */
    String createXMLFor(BroadWorksPersonalAssistantExclusionNumberEntry exclusion) {
        String xml = null;

        xml = "" +
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<PersonalAssistantExclusionNumber xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";

        xml += createAV("number", exclusion.number);
        xml += createAV("description", exclusion.description);

        xml += "</PersonalAssistantExclusionNumber>";

        return xml;
    }

    /**
     * phoneNumber is always written, as nil when empty, whereas an empty description is left out
     * entirely. All four boolean flags are always included.
     */
    String createXMLFor(BroadworksAnywhereLocation location) {
        String xml = null;

        xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<BroadWorksAnywhereLocation xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";

        xml += createAV("phoneNumber", location.phoneNumber);

        if ( location.description != null && location.description.length() > 0 ) {
            xml += createAV("description", location.description);
        }

        xml += createAV("active", location.active);
        xml += createAV("broadworksCallControl", location.broadworksCallControl);
        xml += createAV("useDiversionInhibitor", location.useDiversionInhibitor);
        xml += createAV("answerConfirmationRequired", location.answerConfirmationRequired);

        xml += "</BroadWorksAnywhereLocation>";
        return xml;
    }

    /**
     * Builds the body for a service write from cached state, keyed on the exact display name. The
     * root element is the name with spaces removed, for example "Call Forwarding Always" gives
     * "CallForwardingAlways", unless a special case below overrides it. A null name gives "", and
     * a name that matches no block gives an empty root element.
     */
    String createXMLFor( String inServiceName ) {

        String xml = "";
        if ( inServiceName != null ) {

            String tempServiceName =  inServiceName.replace(" ", "");

            // These names do not map to their element by removing spaces, so they are replaced
            // explicitly; for example "Password" writes a Portal element.
            if ( inServiceName.equals("Third-Party Voice Mail Support")) {
                tempServiceName =  "ThirdPartyVoiceMailSupport";
            }

            if ( inServiceName.equals("Voice Messaging User")) {
                tempServiceName =  "VoiceMessaging";
            }

            if ( inServiceName.equals("Password")) {
                tempServiceName =  "Portal";
            }

            if ( inServiceName.equalsIgnoreCase("MWI Delivery to Mobile Endpoint")) {
                tempServiceName =  "MWIDeliveryToMobileEndpoint";
            }
            if ( inServiceName.equalsIgnoreCase("PushNotificationRegistrations")) {
                tempServiceName =  "PushNotificationRegistration";
            }

            // Looked up with the display name, not the element name. It feeds the
            // getBadgerFishValueIn lookups in the blocks further down.
            JSONObject jObject = BroadworksSettings.getInstance().getSettingsFromCacheFor(inServiceName);

            xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + tempServiceName + " xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";

            // expirationTime and attendantNumber are only sent when their enable flags are true,
            // so turning a flag off never sends a stale value.
            if ( inServiceName.equals("Personal Assistant") ) {
                xml += createAV("presence", BroadworksSettings.mPersonalAssistant.presence);
                xml += createAV("enableExpirationTime", BroadworksSettings.mPersonalAssistant.enableExpirationTime);
                if ( BroadworksSettings.mPersonalAssistant.enableExpirationTime) {
                    xml += createAV("expirationTime", BroadworksSettings.mPersonalAssistant.expirationTime);
                }
                xml += createAV("enableTransferToAttendant", BroadworksSettings.mPersonalAssistant.enableTransferToAttendant);
                if ( BroadworksSettings.mPersonalAssistant.enableTransferToAttendant) {
                    xml += createAV("attendantNumber", BroadworksSettings.mPersonalAssistant.attendantNumber);
                }
                xml += createAV("ringSplash", BroadworksSettings.mPersonalAssistant.ringSplash);
            }

            // applicationVersion is the version name plus the version code, for example "1.2" and
            // code 34 give "1.2.34". If the package lookup fails, it stays null and is written as
            // nil. registrationId is the device's ANDROID_ID.
            if ( inServiceName.equals("PushNotificationRegistrations") ) {

                String versionName = null;

                try {
                    PackageInfo pInfo = MainActivity.getAppContext().getPackageManager().getPackageInfo( MainActivity.getAppContext().getPackageName(), 0);
                    versionName = pInfo.versionName;
                    versionName += "." + pInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG,"NameNotFoundException e: " + e.getMessage());
                } catch (NullPointerException e) {
                    Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
                }

                xml += createAV("applicationId", MainActivity.getAppContext().getPackageName());
                xml += createAV("applicationVersion", versionName);
                xml += createAV("registrationId", Settings.Secure.getString(MainActivity.getAppContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID));
                xml += createAV("deviceOSType", "Android");
                xml += createAV("deviceOSVersion", Build.VERSION.RELEASE);

                xml += "<deviceTokenList><deviceToken>\n";
                xml += "<token>";
                // The push token is inserted verbatim rather than through createAV, so it is not
                // escaped.
                xml += Preferences.getInstance().getDeviceTokenForPushNotifications();
                xml += "</token>\n";

                xml += "<pushNotificationEvents><event>MWI</event></pushNotificationEvents>\n";
                xml += "</deviceToken></deviceTokenList>";
            }

            if ( inServiceName.equals("MWI Delivery to Mobile Endpoint") ) {
                xml += createAV("active", BroadworksSettings.mMWIDeliveryToMobileEndpoint.active);
                xml += createAV("mobilePhoneNumber", BroadworksSettings.mMWIDeliveryToMobileEndpoint.mobilePhoneNumber);
            }

            if ( inServiceName.equals("BroadWorks Anywhere") ) {
                xml += createAV("alertAllLocationsForClickToDialCalls", BroadworksSettings.mAnywhere.alertAllLocationsForClickToDialCalls);
                xml += createAV("alertAllLocationsForGroupPagingCalls", BroadworksSettings.mAnywhere.alertAllLocationsForGroupPagingCalls);
            }

            // The old password comes from the stored credentials and the new one from the pending
            // value in Preferences; both are escaped by createAV.
            if ( inServiceName.equals("Password") ) {
                xml += createAV("oldPassword", Preferences.getInstance().getPassword());
                xml += createAV("newPassword", Preferences.getInstance().getNewPassword());
            }


            if ( inServiceName.equals("Call Center") ) {

                // agentACDState is left out when null, so the server keeps its current state.
                if ( BroadworksSettings.callCenter.agentACDState != null ) {
                    xml += createAV("agentACDState", BroadworksSettings.callCenter.agentACDState);
                }

                // The outgoing DNIS settings are only sent for users assigned the premium service,
                // and the DNIS element only when calls are made as the call center.
                if ( BroadworksSettings.getInstance().isAssigned("Call Center - Premium") == true ) {
                    xml += createAV("makeOutgoingCallsAsCallCenter", BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter);
                    if ( BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter ) {
                        xml += "<outgoingCallDNIS>";
                        xml += createAV("serviceUserId", BroadworksSettings.callCenter.outgoingCallDNIS_serviceUserId);
                        xml += createAV("name", BroadworksSettings.callCenter.outgoingCallDNIS_name);
                        xml += "</outgoingCallDNIS>";
                    }
                }

                if ( BroadworksSettings.callCenter != null && BroadworksSettings.callCenter.callCenterList != null) {

                    String callCenterListXml = "<callCenterList>";
                    // Counts the entries written; for example, three call centers of which one
                    // allows log-off produce one callCenterDetails element.
                    int logOffCount = 0;
                    for (int i = 0; i < BroadworksSettings.callCenter.callCenterList.size(); i++) {

                        if (BroadworksSettings.callCenter.callCenterList.get(i).isLogOffAllowed) {
                            callCenterListXml += "<callCenterDetails>";
                            callCenterListXml += createAV("serviceUserId", BroadworksSettings.callCenter.callCenterList.get(i).serviceUserId);
                            callCenterListXml += createAV("available", BroadworksSettings.callCenter.callCenterList.get(i).available);
                            callCenterListXml += "</callCenterDetails>";
                            logOffCount++;
                        }
                    }
                    callCenterListXml += "</callCenterList>";
                    // the list is only sent when it has entries
                    if ( logOffCount > 0 ) {
                        xml += callCenterListXml ;
                    }
                }
            }


            if ( inServiceName.equals("Remote Office") ) {
                // Unlike the other settings, the active flag comes from the settings object, while
                // the number is read from the cached JSON of this service.
                xml += createAV("active", BroadworksSettings.getInstance().isActive(inServiceName));
                xml += createAV("remoteOfficeNumber", BroadworksSettings.getInstance().getBadgerFishValueIn(jObject, "remoteOfficeNumber"));
            }

            // These seven services share a single active element taken from the cached settings.
            if ( inServiceName.equals("Do Not Disturb")
                    || inServiceName.equals("Calling Line ID Delivery Blocking")
                    || inServiceName.equals("Call Forwarding Always")
                    || inServiceName.equals("Call Forwarding Busy")
                    || inServiceName.equals("Call Forwarding No Answer")
                    || inServiceName.equals("Call Forwarding Not Reachable" )
                    || inServiceName.equals("Call Waiting") )
            {
                xml += createAV("active", BroadworksSettings.getInstance().isActive(inServiceName));
            }

            // The four forwarding variants also send the destination number from the cached JSON;
            // No Answer additionally sends the ring count.
            if ( inServiceName.equals("Call Forwarding Always" )
                    || inServiceName.equals("Call Forwarding Busy" )
                    || inServiceName.equals("Call Forwarding No Answer")
                    || inServiceName.equals("Call Forwarding Not Reachable"))
            {
                xml += createAV("forwardToPhoneNumber", BroadworksSettings.getInstance().getBadgerFishValueIn(jObject, "forwardToPhoneNumber"));
            }

            if ( inServiceName.equals("Call Forwarding No Answer" )) {
                xml += createAV("numberOfRings", BroadworksSettings.getInstance().getBadgerFishValueIn(jObject, "numberOfRings"));
            }

            if ( inServiceName.equals("Call Recording")) {
                xml += createAV("recordingMode", BroadworksSettings.getInstance().getBadgerFishValueIn(jObject, "recordingMode"));
                xml += createAV("playCallRecordingStartStopAnnouncement", BroadworksSettings.getInstance().getBadgerFishValueIn(jObject, "playCallRecordingStartStopAnnouncement"));
            }

            if ( inServiceName.equals("Voice Messaging User")) {
                BroadworksSettings.getInstance();
                // Each field is written in a fixed order from mVoiceMessaging; the root element is
                // VoiceMessaging because of the override above.
                xml += createAV("active", BroadworksSettings.mVoiceMessaging.active);
                xml += createAV("processing", BroadworksSettings.mVoiceMessaging.processing);
                xml += createAV("voiceMessageDeliveryEmailAddress", BroadworksSettings.mVoiceMessaging.voiceMessageDeliveryEmailAddress);
                xml += createAV("usePhoneMessageWaitingIndicator", BroadworksSettings.mVoiceMessaging.usePhoneMessageWaitingIndicator);
                xml += createAV("sendVoiceMessageNotifyEmail", BroadworksSettings.mVoiceMessaging.sendVoiceMessageNotifyEmail);
                xml += createAV("voiceMessageNotifyEmailAddress", BroadworksSettings.mVoiceMessaging.voiceMessageNotifyEmailAddress);
                xml += createAV("sendCarbonCopyVoiceMessage", BroadworksSettings.mVoiceMessaging.sendCarbonCopyVoiceMessage);
                xml += createAV("voiceMessageCarbonCopyEmailAddress", BroadworksSettings.mVoiceMessaging.voiceMessageCarbonCopyEmailAddress);
                xml += createAV("transferOnZeroToPhoneNumber", BroadworksSettings.mVoiceMessaging.transferOnZeroToPhoneNumber);
                xml += createAV("transferPhoneNumber", BroadworksSettings.mVoiceMessaging.transferPhoneNumber);
                xml += createAV("alwaysRedirectToVoiceMail", BroadworksSettings.mVoiceMessaging.alwaysRedirectToVoiceMail);
                xml += createAV("busyRedirectToVoiceMail", BroadworksSettings.mVoiceMessaging.busyRedirectToVoiceMail);
                xml += createAV("noAnswerRedirectToVoiceMail", BroadworksSettings.mVoiceMessaging.noAnswerRedirectToVoiceMail);
                xml += createAV("outOfPrimaryZoneRedirectToVoiceMail", BroadworksSettings.mVoiceMessaging.outOfPrimaryZoneRedirectToVoiceMail);
            }

            if ( inServiceName.equals("Third-Party Voice Mail Support")) {
                BroadworksSettings.getInstance();
                xml += createAV("active", BroadworksSettings.mThirdPartyVoiceMailSupport.active);
                xml += createAV("busyRedirectToVoiceMail", BroadworksSettings.mThirdPartyVoiceMailSupport.busyRedirectToVoiceMail);
                xml += createAV("noAnswerRedirectToVoiceMail", BroadworksSettings.mThirdPartyVoiceMailSupport.noAnswerRedirectToVoiceMail);
                xml += createAV("alwaysRedirectToVoiceMail", BroadworksSettings.mThirdPartyVoiceMailSupport.alwaysRedirectToVoiceMail);
                // String.valueOf turns the ring count into text, so 0 is sent as "0" and never as
                // nil.
                xml += createAV("noAnswerNumberOfRings", String.valueOf(BroadworksSettings.mThirdPartyVoiceMailSupport.noAnswerNumberOfRings));
            }

            if ( inServiceName.equals("VoiceMessagingGreetings") ) {
                BroadworksSettings.getInstance();
                xml += createAV("noAnswerNumberOfRings", Integer.toString(BroadworksSettings.mVoiceMessagingGreetings.noAnswerNumberOfRings));
            }

            // Each ring location sends its address and confirmation flag. An absent or empty list
            // is sent as a nil simRingLocations element, which clears the locations on the server.
            if ( inServiceName.equals("Simultaneous Ring Personal") ) {

                xml += createAV("active", BroadworksSettings.mSRP.active);
                xml += createAV("incomingCalls", BroadworksSettings.mSRP.incomingCalls);

                if ( BroadworksSettings.mSRP.simRingLocations != null && BroadworksSettings.mSRP.simRingLocations.size() > 0) {
                    xml += "<simRingLocations>";
                    for ( int i = 0 ; i < BroadworksSettings.mSRP.simRingLocations.size(); i++) {
                        xml += "<simRingLocation>";
                        xml += createAV("address", BroadworksSettings.mSRP.simRingLocations.get(i).address);
                        xml += createAV("answerConfirmationRequired", BroadworksSettings.mSRP.simRingLocations.get(i).answerConfirmationRequired);
                        xml += "</simRingLocation>";
                    }
                    xml += "</simRingLocations>";
                }
                else {
                    xml += "<simRingLocations xsi:nil=\"true\"/>";
                }
            }

            if ( inServiceName.equals("CommPilot Express") ) {

                // The "none" profile is sent as nil; any other value goes through createAV, where
                // an empty string also becomes nil.
                if (BroadworksSettings.mCommPilotExpress.profile.equals("none"))
                {
                    xml += "<profile xsi:nil=\"true\"/>";
                }
                else {
                    xml += createAV("profile", BroadworksSettings.mCommPilotExpress.profile);
                }
            }

            // Wraps devicesToRing in the profile identity and alerting policy elements, whose
            // names come from the BroadWorksMobility constants.
            if ( inServiceName.equals("BroadWorks Mobility") ) {

                xml += "<profileIdentity>";
                xml += "<" + BroadWorksMobility.A_profileAlertingPolicy + ">";
                xml += createAV(BroadWorksMobility.A_devicesToRing, BroadworksSettings.mMobility.profileIdentity.devicesToRing);
                xml += "</" + BroadWorksMobility.A_profileAlertingPolicy + ">";
                xml += "</profileIdentity>";
            }

            // Writes the primary mobile identity fields; writeSettingsFor appends the mobile
            // number to the URL for this service.
            if ( inServiceName.equals("BroadWorksMobilityMobileIdentity") ) {

                xml += createAV(BroadWorksMobility.A_mobileNumber, BroadworksSettings.mMobility.primaryMobileIdentity.mobileNumber);
                xml += createAV(BroadWorksMobility.A_useMobilityCallingLineID, BroadworksSettings.mMobility.primaryMobileIdentity.useMobilityCallingLineID);
                xml += "<" + BroadWorksMobility.A_mobileAlertingPolicy + ">";
                xml += createAV(BroadWorksMobility.A_devicesToRing, BroadworksSettings.mMobility.primaryMobileIdentity.devicesToRing);
                xml += "</" + BroadWorksMobility.A_mobileAlertingPolicy + ">";
            }

            // Adds one participant per call currently held by Calls, with the callId inserted
            // unescaped. A null call list still yields an empty participant list.
            if ( inServiceName.equals("Conference") ) {

                xml += "<conferenceParticipantList>";

                ArrayList<Call> myCalls = Calls.getInstance().getCalls();
                if ( myCalls != null ) {
                    for ( int i = 0; i < myCalls.size() ; i++ ) {
                        xml += "<conferenceParticipant><callId>";
                        xml += myCalls.get(i).callId;
                        xml += "</callId></conferenceParticipant>";
                    }
                }
                xml += "</conferenceParticipantList>";
            }
            // Closes the root element with the same name, after any overrides, that opened it.
            xml += "</" + tempServiceName + ">";
        }

        return xml;
    }


    /**
     * PUTs the XML from createXMLFor(service) to the service's URI and returns only the error
     * string. For the mobile identity, the encoded mobile number is appended, so "+15551234"
     * becomes "%2B15551234".
     */
    String writeSettingsFor( String service  )
    {
        String inURL = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + BroadworksSettings.getInstance().getUriFor( service );
        String body = createXMLFor( service );

        if ( service.equals("BroadWorksMobilityMobileIdentity") ) {
            inURL = inURL + Uri.encode(BroadworksSettings.mMobility.primaryMobileIdentity.mobileNumber);

        }
        return request("PUT", inURL, body);
    }

    /**
     * POSTs for an IMRN and returns one of three results: null when the answer had neither an
     * error nor an IMRN object, an info carrying the IMRN, or an info built from an error string.
     * A missing calling party produces an error without any request being sent.
     */
    public BroadWorksIMRNInfo getIMRN(String calledPartyAddress, String callingPartyAddress ) {

        String inURL = Preferences.getInstance().getRedirectedToXSIActionsHostname()
                + Preferences.getInstance().xsi_actions_prefix()
                + "/v2.0/user/"
                + Preferences.getInstance().getUsername()
                + "/calls/imrn";

        BroadWorksIMRNInfo irmnInfo = null;
        String error = null;

        try {

            inURL += "?calledPartyAddress=" + Uri.encode(calledPartyAddress);

            if ( callingPartyAddress != null ) {
                // Separators are stripped before encoding, so "+1 (555) 123-4567" becomes
                // "+15551234567" and is sent as "%2B15551234567".
                inURL += "&callingPartyAddress=" + Uri.encode(PhoneNumberUtils.stripSeparators(callingPartyAddress));
            } else {
                error = "no callingPartyAddress for IRMN request";
            }

            Log.d(TAG,"getIMRN(), calledPartyAddress: " + calledPartyAddress + ", callingPartyAddress:" + callingPartyAddress + ", url: " + inURL);

            Result result = new Result();

            if (error == null) {
                result = request("POST", inURL, null, kFormatJSON);
                error = result.error;
            }

            // An empty or XML answer leaves json null, and with no error the method returns null.
            if ( error == null && result.json != null) {

                if ( result.json.has(kError) ) {
                    error = result.json.optString(kError);
                    Log.d(TAG,"getIMRN(), have error:  " + error);
                }
                else if ( result.json.optJSONObject(BroadWorksIMRNInfo.A_IMRNInfo) != null ) {
                    irmnInfo = new BroadWorksIMRNInfo(result.json);
                    if ( irmnInfo.imrn != null ) {
                        Log.d(TAG,"getIMRN(), got IMRNInfo:  " + irmnInfo.imrn );
                    }
                    else {
                        error = "no IMRNInfo in answer";
                    }
                }
            }
        } catch ( Exception e ) {
            Log.d(TAG,"getIMRN() caused exception: e.getLocalizedMessage():" + e.getLocalizedMessage());
        }

        if ( error != null ) {
            // Any error, including an answer whose IMRN was missing, replaces irmnInfo with an
            // info built from the error text.
            irmnInfo = new BroadWorksIMRNInfo(error);
        }

        return irmnInfo;
    }

    /**
     * A URL ending in "Conference" sends the current calls as an XML participant list. Any other
     * URL is sent bodyless with JSON requested, and an "error" key in the answer becomes the
     * returned error. Exceptions are only logged, so error keeps whatever value it had.
     */
    public String handleCallsUrl(String method, String url) {

        String error = null;

        try {
            if ( url.endsWith("Conference") ) {

                String body = createXMLFor("Conference");
                Log.d(TAG,"handleCallsUrl(" + method + ", " + url + "), calling " + method + "(" + url + "), xml=" + body);
                error = request(method, url, body);
            }
            else {
                Log.d(TAG, "handleCallsUrl(" + method + ", " + url + "), calling " + method + "(" + url + "), asking for json");

                Result result = request(method, url, null, kFormatJSON);
                error = result.error;

                if (result.error == null && result.json != null) {

                    if (result.json.has(kError)) {
                        error = result.json.optString(kError);
                        Log.d(TAG, "handleCallsUrl(" + method + ", " + url + "), have error:  " + error);
                    } else if (result.json.optJSONObject(BroadWorksIMRNInfo.A_IMRNInfo) != null) {
                        BroadWorksIMRNInfo irmnInfo = new BroadWorksIMRNInfo(result.json);
                    }
                }
            }
        }
        catch (Exception e) {
            Log.d(TAG, "handleCallsUrl() caused exception: e.getLocalizedMessage():" + e.getLocalizedMessage());
        }

        return error;
    }

    /**
     * The service argument is a path appended directly to the prefix, not mapped through
     * getUriFor. On success, the parsed identity replaces the cached primary mobile identity. An
     * "error" key in the answer is not checked, and only the request's own error is returned.
     */
    public String getMobileIdentity(String service) {

        String inURL = Preferences.getInstance().getRedirectedToXSIActionsHostname()
                + Preferences.getInstance().xsi_actions_prefix()
                + service;

        Result result = new Result();
        Log.d(TAG, "getMobileIdentity(" + service + "), calling get(" + inURL + ")" );

        try {
            result = request(kGET, inURL, null, kFormatJSON);

            if (result.error == null && result.json != null)
            {

                try {
                    Log.d(TAG, "getMobileIdentity(), mJSONAnswer: " + result.json.toString(1)  );

                    // A missing BroadWorksMobilityMobileIdentity object passes null to the
                    // constructor; any resulting exception is caught by the outer handler.
                    BroadWorksMobileIdentity currentMobileIdentity = new BroadWorksMobileIdentity(result.json.optJSONObject( "BroadWorksMobilityMobileIdentity" ));
                    BroadworksSettings.mMobility.primaryMobileIdentity = currentMobileIdentity;
                } catch (JSONException e) {
                    Log.d(TAG,"getMobileIdentity(" + service + "), json caused :" + e.getLocalizedMessage());
                }
            }
        }
        catch ( Exception e ) {
            Log.d(TAG, "getMobileIdentity() caused exception: e.getLocalizedMessage():" + e.getLocalizedMessage());
        }

        return result.error;
    }


    /**
     * GETs one service's settings. The outcome depends on the answer: an "error" key signs the
     * user out (for Services) or clears the assigned service; a Services answer with a service
     * array triggers the license check; any other JSON is cached under the service name. The
     * returned error is null on success.
     */
    public String getSettingsFor(String service) {

        String error = null;

        // The Services request is the starting point, so the stored host is cleared before the URL
        // is built. Its successful answer then stores the answering host again.
        if ( service.equals("Services") ) {
            mRedirectedToHostname = null;
            Preferences.getInstance().setRedirectedToXSIActionsHostname(null);
        }

        String inURL = Preferences.getInstance().getRedirectedToXSIActionsHostname()
                + Preferences.getInstance().xsi_actions_prefix()
                + BroadworksSettings.getInstance().getUriFor( service );

        Result result = new Result();
        Log.d(TAG,"getSettingsFor(" + service + "), calling get(" + inURL + ")" );

        try {
            result = request(kGET, inURL, null, kFormatJSON);

            if (result.error == null && result.json != null) {

                if (result.json.has(kError)) {
                    error = result.json.optString(kError);
                    Log.d(TAG, "getSettingsFor(" + service + "), have error:  " + error);

                    if ( service.equals("Services") ) {
                        Preferences.getInstance().setSignedIn(false);
                    }
                    else {
                        BroadworksSettings.getInstance().clearAssignedService(service);
                    }
                } else if (result.json.optJSONObject("Services") != null
                        && result.json.optJSONObject("Services").getJSONArray(kService) != null) {
                    Log.d(TAG, "got " + result.json.getJSONObject("Services").getJSONArray(kService).length() + " services");
                    if (!BroadworksSettings.getInstance().isLicensed()) {
                        error = MainActivity.getAppContext().getResources().getString(R.string.error_not_licensed);
                        Preferences.getInstance().setSignedIn(false);
                        Log.d(TAG, error);
                    }
                } else {
                    Log.d(TAG, "getSettingsFor(" + service + "), got answer. Caching....");
                    BroadworksSettings.getInstance().cacheSettingsFor(service, result.json);
                }
            }
            else {
                // An empty or XML answer with no request error leaves error null here as well, so
                // nothing is cached and null is returned.
                error = result.error;
                Log.d(TAG, "getSettingsFor(), iznogood - error: " + error + ", json==null from " + inURL );
            }
        }
        catch ( Exception e ) {
            Log.e(TAG, "getSettingsFor() caused exception: e.getLocalizedMessage():" + e.getLocalizedMessage());
            error = e.getLocalizedMessage();
        }
        return error;
    }


    /**
     * POSTs a push registration to the registrations URI followed by "/New", with the body built
     * by createXMLFor.
     */
    String xxxregisterForPushNotifications() {

        String inURL = Preferences.getInstance().getRedirectedToXSIActionsHostname()
                + Preferences.getInstance().xsi_actions_prefix()
                + BroadworksSettings.getInstance().getUriFor( "PushNotificationRegistrations" ) + "/New";
        String body = createXMLFor( "PushNotificationRegistrations" );

        return request("POST", inURL, body);
    }


    /**
     * Only when a device token is stored does it DELETE the registration identified by this
     * device's ANDROID_ID; otherwise it returns null without a request.
     */
    String xxxunregisterForPushNotifications() {
        String result = null;
        if ( Preferences.getInstance().getDeviceTokenForPushNotifications() != null ) {

            String inURL = Preferences.getInstance().getRedirectedToXSIActionsHostname()
                    + Preferences.getInstance().xsi_actions_prefix()
                    + BroadworksSettings.getInstance().getUriFor("PushNotificationRegistrations")
                    + "?registrationId=" + Settings.Secure.getString(MainActivity.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            result = request(kDELETE, inURL, null);
        }
        return result;
    }

    /**
     * A location with a locationUri is updated by PUT to that URI. One without it is created by
     * POST to the user's Anywhere location collection. A null location returns null without a
     * request.
     */
    String writeAnywhereLocation(BroadworksAnywhereLocation broadworksAnywhereLocation)
    {
        String inURL = null;
        String body = null;
        String requestResult = null;

        if ( broadworksAnywhereLocation != null ) {
            inURL = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix();
            body = createXMLFor(broadworksAnywhereLocation);

            if ( broadworksAnywhereLocation.locationUri != null ) {
                inURL += broadworksAnywhereLocation.locationUri;
                requestResult = request("PUT", inURL, body);
            }
            else {
                inURL += "/" + "v2.0/user/" + Preferences.getInstance().getUsername() + "/services/BroadWorksAnywhere" + "/Location";
                requestResult = request("POST", inURL, body);
            }
        }
        return requestResult;

    }

    /**
     * DELETEs the location at the given URI; a null URI returns null without a request.
     */
    String deleteAnywhereLocation(String locationUri)
    {
        String inURL = null;
        String requestResult = null;

        if ( locationUri != null ) {
            inURL = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix();
            inURL += locationUri;
            requestResult = request("DELETE", inURL, null);
        }
        return requestResult;
    }

    /**
     * GETs one Anywhere location. It fills in locationUri from the argument and passes the
     * location to updateAnywhereLocation. An "error" key becomes the returned error, and
     * exceptions are only logged.
     */
    public String getAnywhereLocation(String locationUri)
    {
        Result result = new Result();
        String inURL = Preferences.getInstance().getRedirectedToXSIActionsHostname()
                + Preferences.getInstance().xsi_actions_prefix()
                + locationUri;

        Log.d(TAG, "getAnywhereLocation(" + locationUri + "), calling get(" + inURL + ")" );

        try {
            result = request(kGET, inURL, null, kFormatJSON);

            if (result.error == null && result.json != null) {

                if (result.json.has(kError)) {
                    result.error = result.json.optString(kError);
                    Log.d(TAG,"getAnywhereLocation(" + locationUri + "), gave error:  " + result.error);
                }
                else if ( result.json.optJSONObject("BroadWorksAnywhereLocation") != null ) {
                    BroadworksAnywhereLocation location = new BroadworksAnywhereLocation(result.json.optJSONObject("BroadWorksAnywhereLocation"));
                    location.locationUri = locationUri;
                    Log.d(TAG,"getAnywhereLocation, location.locationUri: " + location.locationUri );
                    Log.d(TAG,"getAnywhereLocation, location.description: " + location.description );

                    BroadworksSettings.getInstance().updateAnywhereLocation(location);
                }
                else {
                    Log.d(TAG,"getAnywhereLocation, answer did not have BroadWorksAnywhereLocation");
                }
            }
        }
        catch ( Exception e ) {
            Log.d(TAG,"getAnywhereLocation() caused exception: e.getLocalizedMessage():" + e.getLocalizedMessage());
        }

        return result.error;
    }




    /**
     * The number is URI-encoded and appended to the exclusion collection path. A null number
     * returns null without a request.
     */
    String deletePAExclusion(String number) {

        String inURL = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + BroadworksSettings.getInstance().getUriFor( "Personal Assistant" ) + "/exclusionnumber/";
        String requestError = null;

        if ( number != null ) {
            String encodedNumber = Uri.encode(number);
            inURL += encodedNumber;
            requestError = request("DELETE", inURL, null);
        }
        else {
            Log.d(TAG,"deletePAExclusion() - number not provided - aborted.");
        }
        return requestError;
    }

    /**
     * PUTs the exclusion to its own encoded number under the collection, asking for an XML answer.
     * A null exclusion or number returns null without a request.
     */
    String updatePAExclusion(BroadWorksPersonalAssistantExclusionNumberEntry exclusion) {

        String inURL = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + BroadworksSettings.getInstance().getUriFor( "Personal Assistant" ) + "/exclusionnumber/";
        String body = null;
        Result requestResult = null;

        if ( exclusion != null ) {

            if ( exclusion != null && exclusion.number != null) {
                String encodedNumber = Uri.encode(exclusion.number);
                inURL += encodedNumber;
                body = createXMLFor(exclusion);
                requestResult = request("PUT", inURL, body, kFormatXML);
            } else {
                Log.d(TAG, "updatePAExclusion() - exclusion.number not provided - aborted.");
            }
        }
        return requestResult != null ? requestResult.error : null;
    }


    /**
     * POSTs to the collection path itself; the number is required but is sent only inside the
     * body.
     */
    String addPAExclusion(BroadWorksPersonalAssistantExclusionNumberEntry exclusion) {

        String inURL = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + BroadworksSettings.getInstance().getUriFor( "Personal Assistant" ) + "/exclusionnumber/";
        String body = null;
        Result requestResult = null;

        if ( exclusion != null ) {

            if ( exclusion != null && exclusion.number != null) {
                body = createXMLFor(exclusion);
                requestResult = request("POST", inURL, body, kFormatXML);
            } else {
                Log.d(TAG, "addPAExclusion() - exclusion.number not provided - aborted.");
            }
        }
        return requestResult != null ? requestResult.error : null;
    }

    String writePAAssignedCallToNumbers() {

        String inURL = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + BroadworksSettings.getInstance().getUriFor( "Personal Assistant" ) + "/AssignedCallToNumbers/";
        BroadworksSettings.getInstance();
        // Only numbers marked assigned are included; an empty available list yields a null body.
        String body = createXMLFor(BroadworksSettings.mPersonalAssistantAvailableCallToNumbers);
        String requestResult = null;

        // nothing is written when there are no available call-to numbers
        if ( body != null ) {
            requestResult = request("PUT", inURL, body);
        }
        return requestResult;
    }
}
