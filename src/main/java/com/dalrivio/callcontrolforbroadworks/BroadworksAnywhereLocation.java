/*
 * Describes one BroadWorks Anywhere location, either filled from a BadgerFish JSON object through
 * the shared BroadworksSettings lookups or created empty by the no-argument constructor.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadworksAnywhereLocation {

    //  XML Messages
    public static final String A_locationUri = "locationUri";
    /**
     * Element names used as JSON keys; each field below is read from the entry of the same name.
     */
    public static final String A_active = "active";
    public static final String A_phoneNumber = "phoneNumber";
    public static final String A_countryCode = "countryCode";
    public static final String A_description = "description";
    public static final String A_answerConfirmationRequired = "answerConfirmationRequired";
    public static final String A_broadworksCallControl = "broadworksCallControl";
    public static final String A_useDiversionInhibitor = "useDiversionInhibitor";

    public String locationUri;
    /**
     * Counted by BroadworksAnywhere.getActiveLocationsCount.
     */
    public boolean active;
    public String phoneNumber;
    public String countryCode;
    public String description;
    public boolean answerConfirmationRequired;
    public boolean broadworksCallControl;
    public boolean useDiversionInhibitor;

    /**
     * Text fields are stored as the lookup returns them, and each of the four flags is looked up
     * with false passed as fallback.
     */
    public BroadworksAnywhereLocation(JSONObject BWAnywhereLocationJSONObject) {
        locationUri = BroadworksSettings.getInstance().getBadgerFishValueIn(BWAnywhereLocationJSONObject, A_locationUri);
        active = BroadworksSettings.getInstance().getBadgerFishBooleanIn(BWAnywhereLocationJSONObject, A_active, false);
        phoneNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(BWAnywhereLocationJSONObject, A_phoneNumber);
        countryCode = BroadworksSettings.getInstance().getBadgerFishValueIn(BWAnywhereLocationJSONObject, A_countryCode);
        description = BroadworksSettings.getInstance().getBadgerFishValueIn(BWAnywhereLocationJSONObject, A_description);
        answerConfirmationRequired = BroadworksSettings.getInstance().getBadgerFishBooleanIn(BWAnywhereLocationJSONObject, A_answerConfirmationRequired, false);
        broadworksCallControl = BroadworksSettings.getInstance().getBadgerFishBooleanIn(BWAnywhereLocationJSONObject, A_broadworksCallControl, false);
        useDiversionInhibitor = BroadworksSettings.getInstance().getBadgerFishBooleanIn(BWAnywhereLocationJSONObject, A_useDiversionInhibitor, false);
    }

    /**
     * Leaves all four text fields null; the flags are set to false, which matches the Java default
     * for boolean fields.
     */
    public BroadworksAnywhereLocation() {
        active = false;
        answerConfirmationRequired = false;
        broadworksCallControl = false;
        useDiversionInhibitor = false;
    }
}
