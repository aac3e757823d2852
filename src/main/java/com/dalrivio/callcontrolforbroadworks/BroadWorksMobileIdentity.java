/*
 * Reads one mobile identity from a JSON object: its URI, mobile number and description, a set of
 * boolean options, and the devicesToRing value from the nested mobileAlertingPolicy object. Every
 * boolean reads false when its key is absent. A null argument leaves all fields at defaults after
 * a log line.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksMobileIdentity {

    String TAG = "ccbw.BroadWorksMobileIdentity";

    /**
     * The key names are instance fields, but Java runs field initialisers before the constructor
     * body, so they are already set when the constructor reads them.
     */
    public String A_identityUri = "identityUri";
    public String A_enableAlerting = "enableAlerting";
    public String A_mobileNumber = "mobileNumber";
    public String A_description = "description";
    public String A_primary = "primary";
    public String A_alertAgentCalls = "alertAgentCalls";
    public String A_alertClickToDialCalls = "alertClickToDialCalls";
    public String A_alertGroupPagingCalls = "alertGroupPagingCalls";
    public String A_useMobilityCallingLineID = "useMobilityCallingLineID";
    public String A_useDiversionInhibitor = "useDiversionInhibitor";
    public String A_answerConfirmationRequired = "answerConfirmationRequired";
    public String A_broadworksCallControl = "broadworksCallControl";
    public String A_mobileAlertingPolicy = "mobileAlertingPolicy";
    public String A_devicesToRing = "devicesToRing";

    public String identityUri;
    public boolean enableAlerting;
    public String mobileNumber;
    public String description;
    /**
     * BroadWorksMobility takes the first identity in list order with this flag set as its
     * primaryMobileIdentity.
     */
    public boolean primary;
    public boolean alertAgentCalls;
    public boolean alertClickToDialCalls;
    public boolean alertGroupPagingCalls;
    public boolean useMobilityCallingLineID;
    public boolean useDiversionInhibitor;
    public boolean answerConfirmationRequired;
    public boolean broadworksCallControl;

    /**
     * Stays null when mobileAlertingPolicy is missing or is not a JSON object, since optJSONObject
     * returns null in both cases.
     */
    public String devicesToRing;

    public BroadWorksMobileIdentity(JSONObject json) {
        // A null json can come from BroadWorksMobility when a mobileIdentity array entry is not an
        // object.
        if (json != null) {
            identityUri = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_identityUri);
            enableAlerting = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_enableAlerting, false);
            mobileNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_mobileNumber);
            description = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_description);
            primary = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_primary, false);
            alertAgentCalls = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_alertAgentCalls, false);
            alertClickToDialCalls = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_alertClickToDialCalls, false);
            alertGroupPagingCalls = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_alertGroupPagingCalls, false);
            useMobilityCallingLineID = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_useMobilityCallingLineID, false);
            useDiversionInhibitor = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_useDiversionInhibitor, false);
            answerConfirmationRequired = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_answerConfirmationRequired, false);
            broadworksCallControl = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_broadworksCallControl, false);

            JSONObject mobileAlertingPolicy = json.optJSONObject(A_mobileAlertingPolicy);
            if (mobileAlertingPolicy != null) {
                devicesToRing = BroadworksSettings.getInstance().getBadgerFishValueIn(mobileAlertingPolicy, A_devicesToRing);
            }
        } else {
            Log.d(TAG, "MobileIdentity(json), json is null");
        }
    }

    /**
     * Prints only mobileNumber, devicesToRing and useMobilityCallingLineID;
     * BroadWorksMobility.toString uses it for the primary identity.
     */
    @Override
    public String toString()  {
        String result = "mobileNumber:  " + mobileNumber;
        result += ", devicesToRing:  " + devicesToRing;
        result += ", useMobilityCallingLineID:  " + useMobilityCallingLineID;
        return result;
    }
}
