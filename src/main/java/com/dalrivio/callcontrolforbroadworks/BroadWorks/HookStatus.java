/*
 * Reads the hookStatus text from an XML HookStatus response. The constructor runs the inner pull
 * parser, which returns the text read just before the first hookStatus end tag, or null when the
 * document ends without one. Parse errors are logged and leave hookStatus null. The AV_ constants
 * are status strings for comparison with that text.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.util.Xml;

import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a hook status response like:
 <?xml version="1.0" encoding="UTF-8"?>
 <HookStatus xmlns="http://schema.broadsoft.com/xsi">
    <hookStatus>Off-Hook</hookStatus>
 </HookStatus>
 */

public class HookStatus {
    private static final String TAG = MainActivity.TAG_PREFIX + HookStatus.class.getSimpleName();

    public String hookStatus;
    public static final String A_HookStatus = "HookStatus", A_hookStatus = "hookStatus";
    public static final String AV_On_Hook = "On-Hook", AV_Off_Hook = "Off-Hook", AV_not_found =  "not found",AV_requested =  "requested",AV_unauthorized = "Blocked",AV_blocked = "Blocked by the users Privacy service",AV_virtual = "User is a virtual subscriber";


    public class XmlParser {
        private final String ns = null;

        /**
         * Requires a HookStatus root; <hookStatus>Off-Hook</hookStatus> returns "Off-Hook", and
         * only the first hookStatus element is read.
         */
        public String parse(String response) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            parser.setInput(new StringReader(response)); // setting the response as an input to the xml parser
            parser.nextTag();

            int eventType = parser.getEventType();
            parser.require(XmlPullParser.START_TAG, ns, A_HookStatus);
            String s = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if (eventType == XmlPullParser.TEXT)
                    s = parser.getText();
                else if (eventType == XmlPullParser.END_TAG && A_hookStatus.equals(name))
                    return s;
                eventType = parser.next();
            }
            // Reached only when no hookStatus end tag appears before the end of the document.
            return null;
        }
    }

    public HookStatus(String response) {
        try {
            // XmlParser is an inner class, so it is created from this instance; a failed parse
            // leaves hookStatus null.
            hookStatus = new XmlParser().parse(response);
        } catch (XmlPullParserException e) {
            Log.d(TAG, "HookStatus(" + response + ").XmlPullParserException: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "HookStatus(" + response + ").IOException: " + e.getMessage());
        }

    }

}
