/*
 * Holds the code and summary texts of an XML ErrorInfo response body. The String constructor walks
 * the document with a pull parser, buffers each text event and stores it into summary,
 * summaryEnglish or code when the matching end tag closes. Parse failures are logged and leave the
 * fields as far as they were filled, with code 0 when none was read. The integer constants are
 * values callers can compare with code, and toString formats the fields for logging.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.util.Log;
import android.util.Xml;

import com.dalrivio.callcontrolforbroadworks.MainActivity;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handle the BroadWorks response when an error occurs.
 * {"ErrorInfo":{"errorCode":"100015","summary":"User is a virtual subscriber","summaryEnglish":"User is a virtual subscriber"}}
 * error code 4813 = invalid password
 * <ErrorInfo>
 *     <summary>Channel Set not found</summary>
 *     <summaryEnglish>Channel Set not found</summaryEnglish>
 *     <errorCode>110842</errorCode>
 * </ErrorInfo>
 */

public class ErrorInfo {

    private static final String TAG = MainActivity.TAG_PREFIX + ErrorInfo.class.getSimpleName();
	public static final int kVolleyError = 1;
    public static final int kUnauthorized_request = 100004;
    public static final int kUser_not_found = 100003;
    public static final int kAdminUser_is_not_authorized_for_user = 100014;
    public static final int kUser_is_a_virtual_subscriber = 100015;
    public static final int kBlocked_by_users_Privacy_service = 100011;
    public static final int kEndpoint_state_for_call_is_not_valid = 100021;
    public static final int kChannel_does_not_exist_on_this_system = 1201;
    public static final int kUser_is_not_assigned_the_Do_Not_Disturb_service = 110690;
    public static final int kChannel_Set_not_found = 110842;
    public static final int kUser_is_not_assigned_the_Personal_Assistant_service = 111050;
	public static final int kInvalidPassword = 4813;
	public static final int kToo_many_subscriptions = 110869;

    /**
     * Element names read from the response; the root must be ErrorInfo.
     */
    private static final String kCode = "errorCode";
    private static final String kSummary = "summary";
    private static final String kSummaryEnglish = "summaryEnglish";
    private static final String kErrorInfo = "ErrorInfo";


    /**
     * 0 until an errorCode element has been parsed.
     */
    public int code;
    public String summaryEnglish;
    public String summary;

    /**
     * Leaves code 0 and both summaries null.
     */
    public ErrorInfo() {

    }

    public ErrorInfo(byte[] response) {
        // A null body is replaced by an empty array so it takes the same parsing path as an empty
        // body; bytes are decoded with the platform default charset.
        this(new String(response == null? new byte[] {}: response));
    }

    public ErrorInfo(String response) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            parser.setInput(new StringReader(response));
            parser.nextTag();

            int eventType = parser.getEventType();
            // A root other than ErrorInfo throws XmlPullParserException, which is logged below and
            // leaves every field at its default.
            parser.require(XmlPullParser.START_TAG, null, kErrorInfo);
            // Holds the latest text event, so <errorCode>110842</errorCode> sets code to 110842,
            // the value of kChannel_Set_not_found.
            String value = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if (eventType == XmlPullParser.TEXT)
                    value = parser.getText();
                else if (eventType == XmlPullParser.END_TAG) {
                    if (kSummaryEnglish.equals(name))
                        summaryEnglish = value;
                    else if (kSummary.equals(name))
                        summary = value;
                    else if (kCode.equals(name))
                        code = Integer.parseInt(value);
                }
                eventType = parser.next();
            }
        } catch (NullPointerException e) {
            // The whole response is logged with each failure.
            Log.d(TAG, "BroadWorksErrorInfo(" + response + ").NullPointerException: " + e.getMessage());
        } catch (XmlPullParserException e) {
            Log.d(TAG, "BroadWorksErrorInfo(" + response + ").XmlPullParserException: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "BroadWorksErrorInfo(" + response + ").IOException: " + e.getMessage());
        }

    }

    @Override
    public String toString() {
        // For the sample body above this gives "code: 110842, summaryEnglish: Channel Set not
        // found (summary: Channel Set not found)"; null summaries are left out.
        String s = "code: " + code;
        if (summaryEnglish != null)
            s += ", summaryEnglish: " + summaryEnglish;
        if (summary != null)
            s += " (summary: " + summary + ")";
        return s;
    }
}
