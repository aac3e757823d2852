/*
 * Reads and writes a calling line ID setting on a configuration middleware over HTTPS, through one
 * shared instance. putCLID builds an XML body and sends it with PUT. getCLID sends a GET, parses
 * the XML that request left in mAnswer, normalizes the number and stores it in the fixed or mobile
 * field, then broadcasts an update. Both go through request, which returns null on a 2xx status
 * and an error text otherwise, and through hostname, which picks the middleware by username
 * prefix. Because the response body travels in mAnswer rather than in the return value, getCLID
 * must read it right after its own request call.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ONEAppService {
    String TAG = "ccbw.ONEAppService";
    /**
     * Used for both the connect and read timeouts, which HttpURLConnection takes in milliseconds,
     * so each limit is 10 seconds.
     */
    static int kTimeout = 10000;
    /**
     * Created eagerly when the class loads, and the constructor is private, so every caller shares
     * mAnswer and the two number fields.
     */
    private static ONEAppService ourInstance = new ONEAppService();
    private static final String A_callingLineId = "callingLineId";
    private static final String A_callingLineIdPhoneNumber = "callingLineIdPhoneNumber";
    public static final String kNumberTypeFixed = "FIXED";
    public static final String kNumberTypeMobile= "MOBILE";
    public static String kPrefixPreProd = "04320738";
    public static String kPrefixTest    = "04521113";
    public static String kXSPHostnameProduction = "https://xsp.example";
    public static String kXSPHostnameTest  = "https://xsp-test.example";
    public static String kXSPHostnamePreProd   = "https://xsp-pre.example";
    // Middleware hosts used to configure the account
    private static String kHostnameProduction = "https://config.example:8443";
    private static String kHostnamePreProd    = "https://config-pre.example";
    private static String kHostnameTest       = "https://config-test.example";

    // These are public info from the current configuration (or null if no xml was received)
    public String callingLineIdPhoneNumber_fixed = null;
    public String callingLineIdPhoneNumber_mobile = null;
    /**
     * Trimmed body of the last 2xx response; request resets it to null before each call, so it
     * stays null after any failure.
     */
    private String mAnswer = null;

    public static ONEAppService getInstance() {
        return ourInstance;
    }

    private ONEAppService() {
    }

    /**
     * Replaces only the first "+31", wherever it occurs, with "0": "+31201234567" becomes
     * "0201234567". Null and empty input come back unchanged.
     */
    private String normalize(String phoneNumber) {
        if (phoneNumber==null) return phoneNumber;
        if (phoneNumber.length()>0) phoneNumber = phoneNumber.replaceFirst("\\+31", "0");
        return phoneNumber;
    }

    /**
     * Fills the NUMBER and TYPE placeholders by plain text replacement and PUTs the result;
     * returns null on a 2xx status, otherwise the error text from request.
     */
    public String putCLID(String numberType, String number) {
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" +
                "<callingLineId>" +
                "<callingLineIdPhoneNumber>NUMBER</callingLineIdPhoneNumber>" +
                "<numberType>TYPE</numberType>" +
                "</callingLineId>";

        xml = xml.replace("NUMBER",number);
        xml = xml.replace("TYPE",numberType);

        return request("PUT",hostname() + "/oneappmiddleware",xml);
    }

    public String hostname() {
        String hostname = kHostnameProduction; // first, choose the production default
        // A username starting with kPrefixPreProd or kPrefixTest selects that environment, and any
        // other username keeps production; the prefixes are the same length but differ, so at most
        // one can match.
        if (Preferences.getInstance().getUsername().startsWith(ONEAppService.kPrefixPreProd)) hostname = kHostnamePreProd;
        if (Preferences.getInstance().getUsername().startsWith(ONEAppService.kPrefixTest)) hostname = kHostnameTest;
        return hostname;
    }

    public String getCLID(String numberType) {
        String answer=null;
        String phonenumber=null;
        String url = hostname()+"/oneappmiddleware"+"?numberType="+numberType;
        Log.d(TAG,"GET "+url+" using username: "+Preferences.getInstance().getUsername());
        // A null answer means success with the body left in mAnswer; a non-null answer is an error
        // message, which is why the branch below logs it as an error.
        answer = request("GET",url,null);
        if (answer != null) {
            Log.d(TAG,"GET  "+url+" completed with error: "+answer);
        }
        else {
            Log.d(TAG,"GET  "+url+" completed.");
        }
        // If there's an answer, parse it
        try {
            // mAnswer is set only by a 2xx response, so any failure in request skips parsing and
            // leaves both number fields as they were.
            if (mAnswer!=null) {
                Document doc;
                doc = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder()
                        .parse(new InputSource(new ByteArrayInputStream(mAnswer.getBytes("utf-8"))));
                doc.getDocumentElement().normalize();
                // Assign the root element
                Element elementRoot = doc.getDocumentElement();
                // check that the root element is what we think it is
                if (elementRoot !=null && elementRoot.getTagName()!=null && elementRoot.getTagName().equals(A_callingLineId)) {
                    phonenumber = XML.getString(A_callingLineIdPhoneNumber,elementRoot);
                }
                if (phonenumber!=null && phonenumber.length()>0) {
                    phonenumber = this.normalize(phonenumber);
                    // Any numberType other than FIXED, not only MOBILE, updates the mobile field.
                    if (numberType.equals(kNumberTypeFixed)) this.callingLineIdPhoneNumber_fixed = phonenumber;
                    else this.callingLineIdPhoneNumber_mobile = phonenumber;
                    Log.d(TAG,"getCLID("+numberType+"): "+phonenumber);
                }
                else {
                    Log.e(TAG,"getCLID("+numberType+"), iznogood - parsing xml ("+mAnswer+") did not produce a "+A_callingLineIdPhoneNumber);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getCLID("+numberType+"), iznogood - parsing xml (" + mAnswer + ") gave an exception: " + e.getLocalizedMessage());
        }
        // Sent on every path, failures included, so listeners should reread the public fields
        // rather than assume a new value arrived.
        this.sendBroadcast("ONEAppConfig_update",null);
        return phonenumber;
    }

    void sendBroadcast(String to,String subject) {
        CCBWBroadcast.sendBroadcast(null, TAG, "FromONEAppService", to, null, null, subject);
    }

    /**
     * Makes one HTTP call with the shared auth header. It returns null for a 2xx status, with the
     * body stored in mAnswer, or else an error: the 401 string resource, the server's response
     * message, a certificate-trust message naming the host, or the exception type and message.
     */
    public String request(String action, String url, String body) {
        int contentLength=0;
        String answer=null;
        mAnswer=null;
        if (body!=null) {
            Log.d(TAG,action+"("+url+"), body: "+body);
            contentLength=body.length();
        }
        else Log.d(TAG,action+"("+url+")");

        HttpURLConnection connection=null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Set the time out to ONEAppService.kTimeout
            connection.setRequestProperty("Content-length", Integer.toString(contentLength));
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setConnectTimeout(ONEAppService.kTimeout);
            connection.setReadTimeout(ONEAppService.kTimeout);

            //Tell the connection that there's going to be data incoming
            connection.setDoInput(true);
            connection.setRequestMethod(action);

            String authHeader = XSIActionRequest.getInstance().makeAuthHeader();
            connection.setRequestProperty("Authorization", authHeader);
            connection.setRequestProperty("Accept", "application/xml");
            // only set the content type to application/xml if there's a body
            if (contentLength>0) connection.setRequestProperty( "Content-Type",  "application/xml;charset=UTF-8");


            // If there is data to write to the body, do so
            if (body!=null && body.length()>0) {
                //Tell the connection that there;s going to be data sent out
                connection.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(body);
                wr.flush();
                wr.close();
                Log.d(TAG, action+"("+url+"), wrote "+contentLength +" bytes");
            }

            // Read the response
            BufferedReader  reader=null;
            int rc = connection.getResponseCode();

            // Any code whose decimal form starts with 2 counts as success, so 200, 201 and 204 all
            // read the input stream.
            if (Integer.toString(rc).startsWith("2")) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }
            else {
                Map<String, List<String>> map = connection.getHeaderFields();
                for (final String k : map.keySet()) {
                    if (k==null) Log.d(TAG," "+ connection.getHeaderField(k));
                    else Log.d(TAG," "+k+"="+ connection.getHeaderField(k));
                }
                // getErrorStream can be null when the server sent no error body; an empty stream
                // lets the read loop below run unchanged.
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0])));
            }
            StringBuilder resultData = new StringBuilder();
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                // Every line, the last included, gets a newline; the success path trims it off
                // when copying into mAnswer.
                resultData.append(inputLine + "\n");
            }
            reader.close();
            answer = resultData.toString();
            if (answer != null && answer.length()>0) {
                Log.i(TAG,action+"("+url+"), got getResponseCode() " +
                        connection.getResponseCode() + " answer: '" + answer.trim() + "'");
            } else {
                Log.i(TAG,action+"("+url+"), got getResponseCode() " +
                        connection.getResponseCode() + " answer (with no data)");
            }
            if (Integer.toString(rc).startsWith("2")) {
                // On success the text moves into mAnswer and the return value is cleared, which is
                // how callers tell success from failure.
                answer = null;
                mAnswer = resultData.toString().trim();
            } else {
                String responseMessage = connection.getResponseMessage();
                Log.d(TAG, "responseMessage: " + responseMessage + ", answer was:" + answer);
                if (rc == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    answer = MainActivity.getAppContext().getResources().getString(R.string.error_invalid_username_or_password);
                } else {
                    answer = responseMessage;
                }
            }
        } catch (ProtocolException e) {
            answer=action+"(), ProtocolException: "+e.getMessage();
        } catch (IllegalStateException e) {
            answer=action+"(), IllegalStateException: "+e.getMessage();
        } catch (MalformedURLException e) {
            answer=action+"(), MalformedURLException: "+e.getMessage();
        } catch (IOException e) {
            Log.e(TAG,action+"("+url+"), IOException: "+e.getMessage());
            // A certificate validation failure shows up only in the IOException message, so it is
            // matched by substring and turned into a message formatted with the connection's host.
            if (e.getMessage() != null && e.getMessage().contains("java.security.cert.CertPathValidatorException")) {
                answer = MainActivity.getAppContext().getResources().getString(R.string.error_ssl_certificate_not_trusted);
                answer = String.format(answer,connection.getURL().getHost());
            }
            else {
                answer=action+"("+url+")"+", IOException: "+e.getMessage();
            }
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    // A failure while disconnecting replaces whatever answer was computed,
                    // including the null that marks success.
                    answer=action+"("+url+"), Exception on disconnect(): "+e.getLocalizedMessage();
                }
            }
        }
        return answer;
    }
}
