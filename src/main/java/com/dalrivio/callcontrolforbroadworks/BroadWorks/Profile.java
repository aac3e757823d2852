/*
 * Builds a caller profile from a server response, given either as a BadgerFish JSON object or as
 * an XML document rooted at a Profile element, and both constructors fill the same public fields.
 * Each constructor first copies the identity, number and additional-detail values into fields. It
 * then derives the single display name from the first and last name. When the localize-numbers
 * preference is on and a country code was found, it also passes number, mobile and department
 * through Calls.localize. toString joins the populated fields into one line for logging.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.util.Log;
import android.util.Xml;

import com.dalrivio.callcontrolforbroadworks.BroadworksSettings;
import com.dalrivio.callcontrolforbroadworks.Calls;
import com.dalrivio.callcontrolforbroadworks.MainActivity;
import com.dalrivio.callcontrolforbroadworks.Preferences;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 Profile contains members describing the caller.
 Properties can be added as needed.
 TODO: KeyValueCoding for Profile incase property names change.
 */
public class Profile {
    private static final String TAG = MainActivity.TAG_PREFIX + Profile.class.getSimpleName();
    /**
     * Name the XML root element must have; require checks it before any field is read.
     */
    private static final String kSubscription = "Profile";
    /**
     * Key of the nested object (JSON) or element (XML) that holds the identity fields; in XML its
     * isEnterprise attribute is read from its start tag.
     */
    private static final String kDetails = "details";


// MARK: - JSON Keys For Details

    public static final String A_userId = "userId";
    public static final String A_firstName = "firstName";
    public static final String A_lastName = "lastName";
    public static final String A_groupId = "groupId";
    public static final String A_serviceProvider = "serviceProvider";
    public static final String A_isEnterprise = "isEnterprise";
    public static final String A_number = "number";
    public static final String A_extension = "extension";
    public static final String A_passwordExpiresDays = "passwordExpiresDays";

// MARK: - JSON Key For Additional Details

    public static final String A_additionalDetails = "additionalDetails";
    /**
     * Matched as an XML element name; the JSON constructor reads the same key through kCountryCode
     * on the top-level object instead.
     */
    public static final String A_countryCode = "countryCode";
    public static final String A_mobile = "mobile";
    public static final String A_emailAddress = "emailAddress";
    public static final String A_department = "department";

// MARK: - Profile's Public Settable Values

    // Represent the User's full name.
    public String name;
    // Represent passwordExpiresDays
    public int passwordExpiresDays;
    // Represent the User's countryCode, if present in the profile.
    public String countryCode;
    // Represent the User's Details: <details xsi:type="ns1:Details">.
    public String userId, firstName, lastName, groupId, serviceProvider, number, extension;
    /**
     * Comes from a details child key in JSON but from an attribute of the details start tag in
     * XML; false when absent.
     */
    public boolean isEnterprise;
    // Represent the User's Profile additionalDetails fields.
    public String additionalDetails_mobile; // set if available
    public String additionalDetails_emailAddress; // set if available
    public String additionalDetails_department; // set if available

    /**
     @brief Constructor for Profile object.
     @param json JSONObject (BadgerFish notation) representing the profile.
     */
// MARK: - Profile Constructors and Overrides

    public Profile(JSONObject json) {
        // details is optional: when it is missing, the identity fields stay null and isEnterprise
        // keeps its default of false.
        JSONObject details = json.optJSONObject(kDetails);
        if (details != null) {
            this.userId = BroadworksSettings.getInstance().getBadgerFishValueIn(details, Profile.A_userId);
            this.firstName = BroadworksSettings.getInstance().getBadgerFishValueIn(details, Profile.A_firstName);
            this.lastName = BroadworksSettings.getInstance().getBadgerFishValueIn(details, Profile.A_lastName);
            this.groupId = BroadworksSettings.getInstance().getBadgerFishValueIn(details, Profile.A_groupId);
            this.serviceProvider = BroadworksSettings.getInstance().getBadgerFishValueIn(details, Profile.A_serviceProvider);
            if (details.has(Profile.A_isEnterprise)) {
                // Only the exact lowercase string true sets the flag; any other value, such as
                // True or 1, gives false.
                this.isEnterprise = BroadworksSettings.getInstance().getBadgerFishValueIn(details, Profile.A_isEnterprise).equals("true");
            } else {
                this.isEnterprise = false;
            }
            this.number = BroadworksSettings.getInstance().getBadgerFishValueIn(details, Profile.A_number);
            this.extension = BroadworksSettings.getInstance().getBadgerFishValueIn(details, Profile.A_extension);
        }
        // Read from the top-level object, not from details; if the returned value is not a decimal
        // integer, parseInt throws NumberFormatException out of the constructor.
        this.passwordExpiresDays = Integer.parseInt(BroadworksSettings.getInstance().getBadgerFishValueIn(json, Profile.A_passwordExpiresDays));
        JSONObject additionalDetails = json.optJSONObject(Profile.A_additionalDetails);
        if (additionalDetails != null) {
            this.additionalDetails_mobile = BroadworksSettings.getInstance().getBadgerFishValueIn(additionalDetails, Profile.A_mobile);
            this.additionalDetails_department = BroadworksSettings.getInstance().getBadgerFishValueIn(additionalDetails, Profile.A_department);
            this.additionalDetails_emailAddress = BroadworksSettings.getInstance().getBadgerFishValueIn(additionalDetails, Profile.A_emailAddress);
        }
        // Adds the space only when both names are present: Ann and Lee give "Ann Lee", a lone Lee
        // gives "Lee", and neither gives an empty string, so name is never null.
        this.name = "";
        if (this.firstName != null)
            this.name = this.firstName;
        if (this.lastName != null) {
            if (this.name.length() > 0)
                this.name += " ";
            this.name += this.lastName;
        }
        // The country code comes from the top-level object, so a countryCode inside
        // additionalDetails is not read here.
        this.countryCode = BroadworksSettings.getInstance().getBadgerFishValueIn(json, Profile.kCountryCode);
        // Localization needs both the preference and a non-empty country code; extension and email
        // are never passed to localize.
        if (Preferences.getInstance().shouldLocalizeNumbers()) {
            if ((this.countryCode != null) && (this.countryCode.length() > 0)) {
                this.number = Calls.getInstance().localize(this.number, this.countryCode);
                this.additionalDetails_mobile = Calls.getInstance().localize(this.additionalDetails_mobile, this.countryCode);
                this.additionalDetails_department = Calls.getInstance().localize(this.additionalDetails_department, this.countryCode);
            }
        }
    }

// MARK: - Constructor that Parses

    public static String kCountryCode = "countryCode";

    /**
     @brief Constructor for Profile object.
     @param xmlResponse XML string representing the profile.
     */
    public Profile(String xmlResponse) {
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            // With namespace processing off, getName returns the raw qualified tag, so a prefixed
            // tag such as ns1:details would not match the plain key constants.
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(new StringReader(xmlResponse));
            xmlPullParser.nextTag();
            // If the first element is not Profile, require throws XmlPullParserException, which is
            // caught below, and every field keeps its default.
            xmlPullParser.require(XmlPullParser.START_TAG, null, Profile.kSubscription);
            String text = "";
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for TEXT events; this is harmless because the key constants are
                // the receivers of equals.
                String name = xmlPullParser.getName();
                if (eventType == XmlPullParser.TEXT) {
                    // Keeps the latest text so the matching END_TAG can assign it; for a leaf
                    // element, the text just before its end tag is its value.
                    text = xmlPullParser.getText();
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Fields are assigned on the closing tag and matched by name regardless of
                    // nesting, so a mobile element anywhere sets additionalDetails_mobile;
                    // passwordExpiresDays uses Integer.valueOf, whose NumberFormatException is not
                    // among the caught types.
                    if (Profile.A_userId.equals(name))
                        this.userId = text;
                    else if (Profile.A_firstName.equals(name))
                        this.firstName = text;
                    else if (Profile.A_lastName.equals(name))
                        this.lastName = text;
                    else if (Profile.A_groupId.equals(name))
                        this.groupId = text;
                    else if (Profile.A_serviceProvider.equals(name))
                        this.serviceProvider = text;
                    else if (Profile.A_number.equals(name))
                        this.number = text;
                    else if (Profile.A_extension.equals(name))
                        this.extension = text;
                    else if (Profile.A_passwordExpiresDays.equals(name))
                        this.passwordExpiresDays = Integer.valueOf(text);
                    else if (Profile.A_mobile.equals(name))
                        this.additionalDetails_mobile = text;
                    else if (Profile.A_department.equals(name))
                        this.additionalDetails_department = text;
                    else if (Profile.A_emailAddress.equals(name))
                        this.additionalDetails_emailAddress = text;
                    else if (Profile.A_countryCode.equals(name))
                        this.countryCode = text;
                } else if ((eventType == XmlPullParser.START_TAG) && (kDetails.equals(name))) {
                    // The attribute is looked up without a namespace; a missing attribute returns
                    // null, and "true".equals(null) yields false.
                    this.isEnterprise = "true".equals(xmlPullParser.getAttributeValue(null, Profile.A_isEnterprise));
                }
                // Consume tag...
                eventType = xmlPullParser.next();
            }
        } catch (NullPointerException e) {
            // Caught failures are only logged and construction continues, so fields not reached
            // stay null, or zero for passwordExpiresDays.
            Log.d(TAG, "Profile(" + xmlResponse + ").NullPointerException: " + e.getMessage());
        } catch (XmlPullParserException e) {
            Log.d(TAG, "Profile(" + xmlResponse + ").XmlPullParserException: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Profile(" + xmlResponse + ").IOException: " + e.getMessage());
        }
        // Create Profile object's single name exposed to users of this class.
        this.name = "";
        // Runs after the try block, so fields read before a parse error still feed the name and
        // localization; the joining rule matches the JSON constructor.
        if (this.firstName != null)
            this.name = this.firstName;
        if (this.lastName != null) {
            if (this.name.length() > 0)
                this.name += " ";
            this.name += this.lastName;
        }
        if (Preferences.getInstance().shouldLocalizeNumbers()) {
            if ((this.countryCode != null) && (this.countryCode.length() > 0)) {
                this.number = Calls.getInstance().localize(this.number, this.countryCode);
                this.additionalDetails_mobile = Calls.getInstance().localize(this.additionalDetails_mobile, this.countryCode);
                this.additionalDetails_department = Calls.getInstance().localize(this.additionalDetails_department, this.countryCode);
            }
        }
    }

    @Override
    public String toString() {
        // First and last name are concatenated directly, so a missing one prints as null, e.g.
        // "Lee (null, Lee)"; the later fields are added only when non-null, while
        // passwordExpiresDays is always added.
        String string = this.name + " (" + this.firstName + ", " + this.lastName + ")";
        if (this.number != null)
            string += ", number: " + this.number;
        if (this.extension != null)
            string += ", extension: " + this.extension;
        if (this.additionalDetails_mobile != null)
            string += ", mobile: " + this.additionalDetails_mobile;
        if (this.additionalDetails_emailAddress != null)
            string += ", email: " + this.additionalDetails_emailAddress;
        if (this.countryCode != null)
            string += ", " + Profile.kCountryCode + ": " + this.countryCode;
        string += ", " + Profile.A_passwordExpiresDays + ": " + String.valueOf(this.passwordExpiresDays);
        if (this.groupId != null)
            string += ", " + Profile.A_groupId + ": " + this.groupId;
        return string;
    }

}
