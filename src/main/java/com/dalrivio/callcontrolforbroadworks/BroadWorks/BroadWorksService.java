/*
 * Holds one named service entry with an optional uri, and turns a services list sent as XML text
 * into a list of such entries. XmlParser is an inner class, so callers create it through a
 * BroadWorksService instance and pass the whole document to parse. parse puts a pull parser on the
 * root element, readxml walks the root's children, and readService builds one entry from each
 * service element. get, get_text and skip step over element contents so that each loop stops on
 * the right END_TAG. The class also publishes a fixed set of service-name strings.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.util.Xml;

import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BroadWorksService {
    /**
     * Log tag made of the shared prefix and this class's simple name; every log call in the parser
     * uses it.
     */
    private static final String TAG = MainActivity.TAG_PREFIX + BroadWorksService.class.getSimpleName();
    // constants
    // XML attributes
    private static final String A_service = "service";
    private static final String A_name = "name";
    private static final String A_uri = "uri";
    // service names
    public static final String kEnterpriseDirectory = "Enterprise";
    public static final String kGroupCommonDirectory = "GroupCommon";
    public static final String kEnterpriseCommonDirectory = "EnterpriseCommon";
    public static final String kPersonalDirectory = "Personal";
    public static final String kCallCenterDirectory = "CallCenterDirectory";
    public static final String kUserProfile_PushNotificationRegistrations = "PushNotificationRegistrations";
    public static final String kCallCenterProfile = "CallCenterProfile";
    public static final String kProfile = "Profile";
    public static final String kVoiceMessagingUser = "Voice Messaging User";
    public static final String kVoiceMessagingMailServer = "VoiceMessagingMailServer";
    public static final String kVoiceMessagingGreetings = "VoiceMessagingGreetings";
    public static final String kVoiceMessagingMessages = "voicemessagingmessages";
    public static final String kMWI_Delivery_to_Mobile_Endpoint = "MWI Delivery to Mobile Endpoint";
    public static final String kDoNotDisturb = "Do Not Disturb";
    public static final String kCalls = "calls";
    public static final String kRemoteOffice = "Remote Office";
    public static final String kBasicCallLogs = "Basic Call Logs";
    public static final String kCallCenterMonitoring = "Call Center Monitoring";
    public static final String kClassmark = "Classmark";
    public static final String kBroadWorksMobility = "BroadWorks Mobility";
    public static final String kBroadWorksAnywhereLocation = "BroadWorksAnywhereLocation";
    public static final String kBroadWorksAnywhere = "BroadWorks Anywhere";
    public static final String kBroadWorksMobilityMobileIdentity = "BroadWorksMobilityMobileIdentity";
    public static final String kCallForwarding_Always = "Call Forwarding Always";
    public static final String kCallForwarding_Not_Reachable = "Call Forwarding Not Reachable";
    public static final String kCallForwarding_Busy = "Call Forwarding Busy";
    public static final String kCallForwarding_No_Answer = "Call Forwarding No Answer";
    public static final String kSelectiveCallAcceptance = "Selective Call Acceptance";
    public static final String kCallWaiting = "Call Waiting";
    public static final String kNWayCall = "N-Way Call";
    public static final String kCallCenter = "Call Center";
    public static final String kCallCenterPremium = "Call Center - Premium";
    public static final String kCallCenterStandard = "Call Center - Standard";
    public static final String kCallCenterBasic = "Call Center - Basic";
    public static final String kCIDB = "Calling Line ID Delivery Blocking";
    public static final String kPassword = "Password";
    public static final String kThirdPartyVoiceMailSupport = "Third-Party Voice Mail Support";
    public static final String kSimultaneousRingPersonal = "Simultaneous Ring Personal";
    public static final String kPersonalAssistant = "Personal Assistant";
    public static final String kCallRecording = "Call Recording";
    public static final String kThreeWayCall = "Three-Way Call";
    public static final String kVersions = "Versions";
    /**
     * Besides naming a service, this is the root element name that readxml requires, so changing
     * it changes which documents parse.
     */
    public static final String kServices = "Services";
    public static final String kDevice = "Device";
    public static final String kMEX_service = "Service Scripts User";
    public static final String kCommPilotExpress = "CommPilot Express";
    // Member variables
    public String name;
    public String uri;
    public BroadWorksService() { }
    public BroadWorksService(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }
    /**
     * With a uri set, the result is the name followed by the uri in parentheses, e.g. name Calls
     * and uri /calls give "Calls (/calls)". With no uri the name is returned as it is, so a null
     * name gives a null result.
     */
    @Override
    public String toString() {
        String description = name;
        if (uri != null) {
            description = description + " (" + uri + ")";
        }
        return description;
    }
    /**
     * This class parses XML from the Xsi-AS service.
     * Format:
     * <?xml version="1.0" encoding="UTF-8"?>
     * <Services xmlns="http://schema.broadsoft.com/xsi">
     * <service>
     * <name>NWayCall</name>
     * <uri>/com.broadsoft.services/nway-call/users/5903</uri>
     * </service>
     * ...
     * </Services>
     */
    public class XmlParser {
        // We don't use namespaces
        private final String ns = null;
        // main functions
        public List parse(String xml) throws XmlPullParserException, IOException {
            // Namespace processing is off, so element names come back exactly as written. nextTag
            // skips leading whitespace, stops on the root START_TAG, and throws if the document
            // does not start with an element. Parser exceptions still reach the caller, and the
            // finally block logs completion on success and failure alike.
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(xml));
                parser.nextTag();
                return readxml(parser);
            }
            finally {
                Log.d(TAG, "parse() done.");
            }
        }
        // helper functions
        private List readxml(XmlPullParser parser) throws XmlPullParserException, IOException {
            // The returned raw list holds only BroadWorksService entries. require throws unless
            // the parser sits on a start tag named exactly Services. readService or skip consumes
            // every child completely, so next() returns END_TAG only when the root itself closes.
            List services = new ArrayList();
            parser.require(XmlPullParser.START_TAG, ns, BroadWorksService.kServices);
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // A service element becomes an entry unless it had no name; any other child is
                // logged and skipped together with all of its descendants.
                if (name.equalsIgnoreCase(A_service)) {
                    BroadWorksService service = readService(parser);
                    if (service != null) {
                        services.add(service);
                    }
                }
                else {
                    Log.d(TAG, "readxml() name: " + name);
                    skip(parser);
                }
            }
            return services;
        }
        private BroadWorksService readService(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, A_service);
            // Both start null, and if a service repeats name or uri, the later value wins.
            String name = null, uri = null;
            // get leaves the parser on each child's END_TAG and skip consumes other children
            // whole, so this loop ends only at the service element's own END_TAG.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String attrName = parser.getName();
                if (attrName.equalsIgnoreCase(A_name)) {
                    name = get(A_name, parser);
                }
                else if (attrName.equalsIgnoreCase(A_uri)) {
                    uri = get(A_uri, parser);
                }
                else {
                    skip(parser);
                }
            }
            // A service without a name gives null and is dropped by readxml, e.g. one holding only
            // a uri yields nothing; a missing uri still gives an entry with uri null.
            BroadWorksService service = null;
            if (name != null) {
                service = new BroadWorksService(name, uri);
            }
            return service;
        }
        // get(tag) - gets the value in the tag between start and end tags.
        // Advances the parser to the end_tag for the tag.
        private String get(String tag, XmlPullParser parser) throws IOException, XmlPullParserException {
            // The two require calls frame the value as plain text: an element with a child element
            // leaves get_text on that child's START_TAG, and the END_TAG check then throws.
            parser.require(XmlPullParser.START_TAG, ns, tag);
            String text = get_text(parser);
            parser.require(XmlPullParser.END_TAG, ns, tag);
            return text;
        }
        // get_text() - gets the text between current START_TAG and END_TAG.
        // Moves the parser to the END_TAG for the starting element.
        private String get_text(XmlPullParser parser) throws IOException, XmlPullParserException {
            // For <name>abc</name>, next() returns TEXT, so text becomes abc and nextTag moves
            // onto </name>. For an empty element, next() already returns END_TAG, so text keeps
            // its initial value and the parser is already where get expects it.
            String text = "";
            if (parser.next() == XmlPullParser.TEXT) {
                text = parser.getText();
                parser.nextTag();
            }
            return text;
        }
        /**
         * Skips the rest of this element.
         * you call this from the START_TAG event
         * @param parser
         * @throws XmlPullParserException
         * @throws IOException
         */
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Must be entered on a START_TAG, otherwise it throws IllegalStateException. depth
            // counts open elements: for <a><b/></a> entered at a, it goes 1, then 2 at b, 1 at b's
            // end and 0 at a's end. That leaves the parser on </a>, and the caller's next() moves
            // past the skipped element.
            Log.d(TAG, "skip()");
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }
    }
}
