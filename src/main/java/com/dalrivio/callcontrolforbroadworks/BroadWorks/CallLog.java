/*
 * Turns a call log XML document into a flat list of Entry objects. XmlParser.parse builds a DOM
 * tree from the string, then asks get for the missed, placed and received sections in that order.
 * get reads the first element of each name and wraps each of its element children in an Entry
 * tagged with that section name. Each Entry copies the text of its child fields, trims the phone
 * number through Calls.getNumberPartFrom, and fills dialstring only when that number is dialable.
 * XmlParser is an inner class, so it is created through a CallLog instance.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.telephony.PhoneNumberUtils;

import com.dalrivio.callcontrolforbroadworks.Calls;
import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;
import com.dalrivio.callcontrolforbroadworks.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CallLog {
    private static final String TAG = MainActivity.TAG_PREFIX + CallLog.class.getSimpleName();

    /**
     * One call record; a field is null when its XML child is absent or empty, and dialstring is
     * also null for numbers that are not dialable.
     */
    public static class Entry {
        private static final String A_callLogId = "callLogId";
        private static final String A_name = "name";
        private static final String A_countryCode = "countryCode";
        private static final String A_phoneNumber = "phoneNumber";
        private static final String A_time = "time";
        private static final String A_type = "type";
        public static final String A_callLogsEntry = "callLogsEntry";
        public static final String AV_type_missed = "missed";
        public static final String AV_type_placed = "placed";
        public static final String AV_type_received = "received";
        public static final String AV_Unavailable = "Unavailable";
        public String callLogId;
        public String name;
        public String countryCode;
        public String phoneNumber;
        public String time;
        public String type;
        public String dialstring;

        /**
         * Builds an entry from one child of a missed, placed or received section, with type set to
         * that section's name.
         */
        public Entry(Element element, String type) {
            this.type = type;
            this.callLogId = getValue(A_callLogId, element);
            this.name = getValue(A_name, element);
            this.countryCode = getValue(A_countryCode, element);
            this.phoneNumber = getValue(A_phoneNumber, element);
            this.time = getValue(A_time, element);
            // phoneNumber is replaced by its number part, and dialstring stays null unless that
            // part is non-null and dialable; stripSeparators drops spacing and punctuation, so
            // "(555) 123-4567" becomes "5551234567".
            this.phoneNumber = Calls.getInstance().getNumberPartFrom(this.phoneNumber);
            if (this.phoneNumber != null) {
                if (Util.isDialable(this.phoneNumber)) {
                    this.dialstring = PhoneNumberUtils.stripSeparators(this.phoneNumber);
                }
            }
        }
        /**
         * Same derivation as the XML constructor, for values already in hand; countryCode is never
         * set here and stays null.
         */
        public Entry(String id, String name, String phone, String time, String type) {
            this.callLogId = id;
            this.name = name;
            this.phoneNumber = phone;
            this.time = time;
            this.type = type;
            this.phoneNumber = Calls.getInstance().getNumberPartFrom(this.phoneNumber);
            if (this.phoneNumber != null) {
                if (Util.isDialable(this.phoneNumber)) {
                    this.dialstring = PhoneNumberUtils.stripSeparators(this.phoneNumber);
                }
            }
        }
        /**
         * Searches all descendants, not only direct children, takes the first match and returns
         * the value of its first child node; a missing tag or an empty element such as <name/>
         * gives null.
         */
        private  String getValue(String tag, Element elem) {
            Node tagNode = elem.getElementsByTagName(tag).item(0);
            Node node = tagNode == null ? null : tagNode.getChildNodes().item(0) ;
            if (node != null) {
                return node.getNodeValue();
            }
            return null;
        }
        @Override
        public String toString() {
            // Fields are joined with ", " and null fields are skipped, but callLogId always comes
            // first, so a null id prints as "null".
            String result = callLogId  ;
            if (type != null)
                result += ", " + type;
            if (name != null)
                result += ", " + name;
            if (phoneNumber != null)
                result += ", " + phoneNumber;
            if (time != null)
            result += ", " + time;
            return result;
        }
    }
    public class XmlParser {
        /**
         * Encodes the string as UTF-8 bytes for the parser; parsing errors propagate to the
         * caller, and the result is a raw List of Entry.
         */
        public List parse(String xmlIn) throws ParserConfigurationException, UnsupportedEncodingException, IOException, SAXException
        {
            List<Entry> allCalls = new ArrayList<Entry>();
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // external entities are not needed for the call log
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    // the platform parser does not support these features
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(new ByteArrayInputStream(xmlIn.getBytes("utf-8"))));

                // Merges adjacent text nodes so getValue, which reads only the first child node,
                // sees the whole text of each field.
                doc.getDocumentElement().normalize();
                doc.getDocumentElement().normalize();
                // The list holds all missed calls, then placed, then received, each in document
                // order; nothing sorts them by time.
                allCalls.addAll(get(Entry.AV_type_missed,doc));
                allCalls.addAll(get(Entry.AV_type_placed,doc));
                allCalls.addAll(get(Entry.AV_type_received,doc));
            }
            finally {
                // Also runs on failure and logs the count reached so far, which is zero when
                // parsing itself fails.
                Log.d(TAG, "parse() done, got " + allCalls.size() + " calls");
            }
            return allCalls;
        }
        /**
         * Returns an empty list when no element has this name; only the first such element is
         * read, and the ELEMENT_NODE check skips text and whitespace children between entries.
         */
        List get(String elementName, Document doc) {
            List<Entry> calls = new ArrayList<Entry>();
            NodeList types = doc.getElementsByTagName(elementName);
            if (types != null && types.item(0) != null) {
                Node typeNode = types.item(0);
                NodeList callList = typeNode.getChildNodes();
                if(callList != null) {
                    for (int i = 0; i < callList.getLength(); i++) {
                        Node child = callList.item(i);
                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            Element asElement = (Element) child;
                            Entry newCall = new Entry(asElement,elementName);
                            calls.add(newCall);
                        }
                    }
                }
            }
            return calls;
        }
    }
}
