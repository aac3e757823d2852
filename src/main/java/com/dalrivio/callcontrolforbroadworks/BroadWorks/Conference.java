/*
 * Reads a conference XML string with a pull parser into its state and appearance fields. The root
 * must be a conference element. Each text event is remembered, and at each closing appearance or
 * state tag the latest text is stored. Parse and input errors are logged and leave the fields null
 * or partly filled instead of reaching the caller.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.util.Log;
import android.util.Xml;

import com.dalrivio.callcontrolforbroadworks.MainActivity;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Conference {
    private static final String TAG = MainActivity.TAG_PREFIX + Conference.class.getSimpleName();
    public static final String A_conference = "conference";
    public static final String A_state = "state";
    public static final String A_appearance = "appearance";
    public static final String AV_state_active = "Active";
    public String state;
    public String appearance;
    public Conference(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            // nextTag skips the declaration and whitespace to the first start tag, and require
            // throws unless that tag is conference; the catch below logs the failure.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, A_conference);

            String tag;
            // Not reset between elements, so an element with no text of its own takes the most
            // recent text seen.
            String text = "";
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                tag = parser.getName();
                if (event == XmlPullParser.TEXT) {
                    text = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if (A_appearance.equals(tag)  )
                        this.appearance = text;
                    else if (A_state.equals(tag))
                        this.state = text;
                }
                event = parser.next();
            }
        } catch (NullPointerException e) {
            Log.d(TAG,"Conference("+xml+").NullPointerException: " + e.getMessage());
        } catch (XmlPullParserException e) {
            Log.d(TAG,"Conference("+xml+").XmlPullParserException: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG,"Conference("+xml+").IOException: " + e.getMessage());
        }

    }
}
