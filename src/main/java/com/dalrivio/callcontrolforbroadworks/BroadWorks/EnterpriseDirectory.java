/*
 * Turns an XML directory response into an EnterpriseDirectory holding paging counts and a list of
 * DirectoryDetails contacts. The inner XmlParser reads the document as a stream of pull events.
 * Each text event is held in one buffered value, and each end tag copies that value into the
 * result or into the contact opened by the latest start tag. One parse method handles enterprise
 * user listings and derives display names, virtual-user flags and favorites. The other handles
 * group or enterprise common phone lists, where an entry carries only a name and a number. Both
 * consult the Preferences singleton while finishing each contact.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.telephony.PhoneNumberUtils;
import android.util.Xml;

import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;
import com.dalrivio.callcontrolforbroadworks.Preferences;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * representation of a BroadWorks Enterprise directory:
 * a list of DirectoryDetails objects.
 */
public class EnterpriseDirectory {
    private static final String TAG = MainActivity.TAG_PREFIX + EnterpriseDirectory.class.getSimpleName();

    /**
     * Paging counts copied from the numberOfRecords, startIndex and totalAvailableRecords
     * elements; each stays 0 when its element is absent.
     */
    public int numberOfRecords;
    public int startIndex;
    public int totalAvailableRecords;
    /**
     * Set to a new list only by the parse methods, so an instance built directly with new
     * EnterpriseDirectory() leaves this null.
     */
    public List<DirectoryDetails> enterpriseDirectory;
    public static final String A_commonPhoneEntry = "commonPhoneEntry";

    /**
     * Element names of the directory XML; A_Enterprise is the root that the single-argument parse
     * requires.
     */
    public static final String A_enterpriseDirectory = "enterpriseDirectory", A_Enterprise = "Enterprise", A_numberOfRecords = "numberOfRecords", A_startIndex = "startIndex", A_totalAvailableRecords = "totalAvailableRecords", A_directoryDetails = "directoryDetails", A_entry = "entry";

    /**
     * given a response string, parse the directory details and add them to the enterpriseDirectory list.
     */
    public class XmlParser {
        /**
         * A null namespace makes require() accept the named tag in any namespace.
         */
        private final String ns = null;

        /**
         * Requires the root element to be Enterprise, or require() throws XmlPullParserException.
         * Builds and returns a fresh EnterpriseDirectory instead of filling the outer instance
         * this parser belongs to. Parse and number errors are not caught here and reach the
         * caller.
         */
        public EnterpriseDirectory parse(String response) throws XmlPullParserException, IOException {
            EnterpriseDirectory r = new EnterpriseDirectory();
            r.enterpriseDirectory = new ArrayList<>();

            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName() gives raw tag names, so the root's xmlns
            // attribute does not affect the name checks below.
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            parser.setInput(new StringReader(response)); // setting the response as an input to the xml parser
            // Skips the XML declaration and whitespace so the parser rests on the root start tag
            // that require() checks.
            parser.nextTag();

            DirectoryDetails d = null;
            List<DirectoryDetails> dd = new ArrayList<>();
            int eventType = parser.getEventType();
            parser.require(XmlPullParser.START_TAG, ns, A_Enterprise);
            // Holds the text of the most recent TEXT event, which the next end tag reads; for
            // <firstName>Ann</firstName> the TEXT "Ann" arrives just before END_TAG firstName.
            String value = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if (eventType == XmlPullParser.TEXT)
                    value = parser.getText();
                else if (eventType == XmlPullParser.END_TAG) {
                    // Each leaf end tag stores the buffered text in the result or in the contact
                    // currently being built.
                    if ("numberOfRecords".equals(name))
                        r.numberOfRecords = Integer.valueOf(value);
                    else if ("startIndex".equals(name))
                        r.startIndex = Integer.valueOf(value);
                    else if ("totalAvailableRecords".equals(name))
                        r.totalAvailableRecords = Integer.valueOf(value);
                    else if ("userId".equals(name))
                        d.userId = Preferences.getInstance().getBroadWorksUserId(value);
                    else if ("groupId".equals(name))
                        d.groupId = value;
                    else if ("serviceProvider".equals(name))
                        d.serviceProvider = value;
                    else if ("firstName".equals(name))
                        d.firstName = value;
                    else if ("lastName".equals(name))
                        d.lastName = value;
                    else if ("number".equals(name))
                        d.number = value;
                    else if ("extension".equals(name))
                        d.extension = value;
                    else if ("number".equals(name))
                        d.number = value;
                    else if ("mobile".equals(name))
                        d.additionalDetails_mobile = value;
                    else if ("emailAddress".equals(name))
                        d.additionalDetails_emailAddress = value;
                    else if ("title".equals(name))
                        d.additionalDetails_title = value;
                    else if ("department".equals(name))
                        d.additionalDetails_department = value;

                    else if ("directoryDetails".equals(name) && d != null) {
                        // A closing directoryDetails tag means every child field of this contact
                        // has been read, so the derived fields are computed now.
                        d.isVirtualUser = isVirtualUser(d.firstName);
                        // Runs once per contact, after all of its parsed child fields are set.
                        d.concatenateSeearchableColumns();
                        // Virtual users show only their last name: firstName "Hunt Group" with
                        // lastName "Sales" gives "Sales", while "Ann" with "Lee" gives "Ann Lee".
                        if (d.firstName != null && !d.isVirtualUser)
                            d.displayName = d.firstName;
                        else
                            d.displayName = "";
                        if (d.lastName != null) {
                            // The space is added only when a first name came before, so a virtual
                            // user or a contact without a first name gets no leading space.
                            if (d.displayName.length() > 0)
                                d.displayName = d.displayName  + " ";
                            d.displayName = d.displayName  + d.lastName;
                        }
                        // A userId containing "_VON@" also marks the contact virtual; this check
                        // comes after the display name, so it does not drop the first name from
                        // it.
                        if (d.userId.contains("_VON@"))
                            d.isVirtualUser = true;
                        if (d.additionalDetails_mobile != null && d.number != null) {
                            // For example, number "+4512345678" with mobile "12345678" clears
                            // number, so the same line is not listed twice.
                            if (d.number.contains(d.additionalDetails_mobile)) // the number includes the mobile, and
                                d.number = null; // the mobile that was found elsewhere is enough.
                        }
                        // The favorite lookup uses the userId as stored on the contact, after its
                        // conversion through getBroadWorksUserId.
                        d.favorite = Preferences.getInstance().isFavorite(d.userId);
                        d.source = "Enterprise";
                        // Called after the first, last and display names are final.
                        d.setSortName();
                        // Flags entries whose first and last names are the same phone number, such
                        // as both being "+4512345678".
                        if (d.firstName != null && d.firstName.equals(d.lastName) && PhoneNumberUtils.isGlobalPhoneNumber(d.firstName))
                            d.nameLooksLikeAPhoneNumber = true;
                        // Contacts with "_VON@" in their userId are kept only when preferences
                        // allow them; all other contacts are always added.
                        if (Preferences.getInstance().shouldIncludeVON() || !d.userId.contains("_VON@")) {
                            r.enterpriseDirectory.add(d);
                        }
                    }
                    // Reset after every end tag, so text is not carried to a later end tag unless
                    // a new text event arrives first.
                    value = null;
                } else if (eventType == XmlPullParser.START_TAG) {
                    // Each directoryDetails start tag begins a new contact; the previous one has
                    // already been added or dropped at its end tag.
                    if ("directoryDetails".equals(name)) {
                        d = new DirectoryDetails();
                    }
                }
                // next() also returns TEXT events, which the value buffer depends on; the loop
                // ends at END_DOCUMENT.
                eventType = parser.next();
            }
            return r;
        }

        /**
         * groupCommon names both the required root element and the source of every contact.
         * GroupCommon and EnterpriseCommon lists use commonPhoneEntry elements, and any other root
         * uses entry. A NullPointerException is logged and ends parsing, and the contacts gathered
         * so far are still returned.
         */
        public EnterpriseDirectory parse(String groupCommon, String response) throws XmlPullParserException, IOException {
            Log.d(TAG, "parse(" + groupCommon + "), xml: " + response);
            EnterpriseDirectory r = new EnterpriseDirectory();
            r.enterpriseDirectory = new ArrayList<>();

            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
                parser.setInput(new StringReader(response)); // setting the response as an input to the xml parser
                parser.nextTag();

                DirectoryDetails d = null;
                List<DirectoryDetails> dd = new ArrayList<>();
                int eventType = parser.getEventType();
                String entryTag = "entry";
                // The entry tag decides where a contact starts and ends in the loop below.
                if ("GroupCommon".equals(groupCommon) || "EnterpriseCommon".equals(groupCommon))
                    entryTag = "commonPhoneEntry";
                parser.require(XmlPullParser.START_TAG, ns, groupCommon);
                String value = "";
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name = parser.getName();
                    if (eventType == XmlPullParser.TEXT)
                        value = parser.getText();
                    else if (eventType == XmlPullParser.END_TAG) {
                        if ("numberOfRecords".equals(name))
                            r.numberOfRecords = Integer.valueOf(value);
                        else if ("startIndex".equals(name))
                            r.startIndex = Integer.valueOf(value);
                        else if ("totalAvailableRecords".equals(name))
                            r.totalAvailableRecords = Integer.valueOf(value);
                        else if ("name".equals(name))
                            d.displayName = value;
                        else if ("number".equals(name))
                            d.number = value;
                        else if (entryTag.equals(name) && d != null) {
                            // Every common-list entry counts as virtual, whatever its name.
                            d.isVirtualUser = true;
                            d.concatenateSeearchableColumns();
                            // Splits the name at the first space only: "Front Desk Main" gives
                            // firstName "Front" and lastName "Desk Main", while a single word
                            // leaves lastName unset.
                            String[] displayName = d.displayName.split(" ", 2);
                            d.firstName = displayName[0];
                            if (displayName.length == 2)
                                d.lastName = displayName[1];
                            // Builds the userId from the root name and the number, for example
                            // "GroupCommon" and "1234" give "GroupCommon1234", so favorites can be
                            // keyed per entry.
                            d.userId = groupCommon + d.number;
                            d.source = groupCommon;
                            d.setSortName();
                            // Looked up only after userId has been built on the line above.
                            d.favorite = Preferences.getInstance().isFavorite(d.userId);
                            Log.d(TAG, "parse(), got a contact:  " + d.toString());
                            r.enterpriseDirectory.add(d);
                        }
                        value = null;
                    } else if (eventType == XmlPullParser.START_TAG) {
                        if (entryTag.equals(name)) {
                            d = new DirectoryDetails();
                        }
                    }
                    eventType = parser.next();
                }
            } catch (NullPointerException e) {
                // Reached when, for example, an entry has no name element, because the split above
                // then runs on a null displayName.
                Log.d(TAG, "parse(" + groupCommon + ") NullPointerException: " + e.getMessage());
            }
            return r;
        }

        /**
         * Returns true for a fixed set of service names. Most are exact, case-sensitive matches,
         * while "Auto Attendant" and "Menuvalg" match as prefixes, so "Auto Attendant 2" is true
         * and "call center" is false. Null or empty names return false.
         */
        private boolean isVirtualUser(String firstName) {
            return firstName != null && firstName.length() > 0 && (
                firstName.equals("Call Center") ||
                firstName.equals("Hunt Group") ||
                firstName.startsWith("Auto Attendant") ||
                firstName.equals("Flexible Seating Guest") ||
                firstName.equals("Group Paging") ||
                firstName.equals("BroadWorks Anywhere") ||
                firstName.equals("Instant Group Call") ||
                firstName.equals("Meet-Me Conferencing") ||
                firstName.equals("Voice Messaging Group") ||
                firstName.equals("Collaborate - Audio") ||
                firstName.equals("VoiceXML") ||
                firstName.equals("Callcenter") ||
                firstName.equals("Søgegruppe") ||
                firstName.startsWith("Menuvalg") ||
                firstName.equals("Sammelrufnummer") ||
                firstName.equals("Automatische Sprachvermittlung") ||
                firstName.equals("Flexible-Seating-Teilnehmer") ||
                firstName.equals("Durchsagegruppe") ||
                firstName.equals("Anywhere") ||
                firstName.equals("Sofort-konferenz-gruppe") ||
                firstName.equals("Meet-Me-Konferenz") ||
                firstName.equals("Sprachnachrichten Gruppe")
            );
        }
    }

}
