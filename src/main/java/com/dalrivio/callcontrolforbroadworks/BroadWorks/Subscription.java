/*
 * Parses a server XML reply rooted at a Subscription element into a subscription id and an expiry
 * value, taking each from the text just before its closing element. Caught parser failures are
 * logged, and any field not reached keeps its default of null or zero.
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
 Subscription contains members describing a subscription.
 <p>
 TODO: KeyValueCoding for Subscription in case property names change.
 */
public class Subscription {
    private static final String TAG = MainActivity.TAG_PREFIX + Subscription.class.getSimpleName();
    private static final String ksubscriptionId = "subscriptionId";
    private static final String kexpires = "expires";
    private static final String kSubscription = "Subscription";

    /**
     Represent the value: "<subscriptionId>...</subscriptionId>"
     */
    public String subscriptionId;
    /**
     Represent the value: "<expires>...</expires>"
     */
    public int expires;

    /**
     Constructor for Subscription object.

     @param xmlResponse XML string representing the subscription.
     */

    public Subscription(String xmlResponse) {
        try {
            String currentTag;
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(new StringReader(xmlResponse));
            xmlPullParser.nextTag();
            // Rejects any document whose first element is not Subscription; the exception is
            // caught below and nothing is assigned.
            xmlPullParser.require(XmlPullParser.START_TAG, null, kSubscription);
            String attribute = "";
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                currentTag = xmlPullParser.getName();
                if (eventType == XmlPullParser.TEXT) {
                    // The latest text is held until an end tag so it can be assigned to the field
                    // that tag names.
                    attribute = xmlPullParser.getText();
                } else if (eventType == XmlPullParser.END_TAG) {
                    // expires goes through parseInt; a non-numeric value throws
                    // NumberFormatException, which none of the catch clauses handles.
                    if (ksubscriptionId.equals(currentTag))
                        this.subscriptionId = attribute;
                    else if (kexpires.equals(currentTag))
                        this.expires = Integer.parseInt(attribute);
                }
                // consume tag
                eventType = xmlPullParser.next();
            }
        } catch (NullPointerException e) {
            // Only logs the raw response and the message; the caller still gets an object whose
            // unparsed fields keep their defaults.
            Log.d(TAG, "Subscription(" + xmlResponse + ").NullPointerException: " + e.getMessage());
        } catch (XmlPullParserException e) {
            Log.d(TAG, "Subscription(" + xmlResponse + ").XmlPullParserException: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Subscription(" + xmlResponse + ").IOException: " + e.getMessage());
        }
    }

}
