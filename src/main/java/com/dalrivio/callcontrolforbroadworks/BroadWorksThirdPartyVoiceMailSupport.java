/*
 * Holds the third-party voice mail redirect settings read from a parsed JSON response. These are
 * the active flag, the ring count before a no-answer redirect, and the always, busy, no-answer and
 * out-of-primary-zone redirect flags. A null response leaves all fields at their Java defaults of
 * false and 0. toString gives a log summary of the settings.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksThirdPartyVoiceMailSupport {
    
    // TAG
    String      TAG = "ccbw.BroadWorksThirdPartyVoiceMailSupport";

    public static final String A_ThirdPartyVoiceMailSupport     = "ThirdPartyVoiceMailSupport";

    public boolean active;
    /**
     * Filled by getBadgerFishIntIn, and stays 0 when the JSON is null.
     */
    public int noAnswerNumberOfRings;
    public boolean alwaysRedirectToVoiceMail;
    public boolean busyRedirectToVoiceMail;
    public boolean noAnswerRedirectToVoiceMail;
    public boolean outOfPrimaryZoneRedirectToVoiceMail;
    
    // A <attribute> of <node>
    public static final String A_active = "active";         // Bool
    public static final String A_noAnswerNumberOfRings = "noAnswerNumberOfRings";   // number of rings
    public static final String A_alwaysRedirectToVoiceMail = "alwaysRedirectToVoiceMail"; //Bool
    public static final String A_busyRedirectToVoiceMail = "busyRedirectToVoiceMail";   // Bool
    public static final String A_noAnswerRedirectToVoiceMail = "noAnswerRedirectToVoiceMail"; // Bool
    public static final String A_outOfPrimaryZoneRedirectToVoiceMail = "outOfPrimaryZoneRedirectToVoiceMail"; // Bool

    
    public BroadWorksThirdPartyVoiceMailSupport(JSONObject json) {
        // A null response skips all parsing and logging, leaving every flag false and the ring
        // count 0.
        if (json != null) {
            Log.d(TAG, "BroadWorksThirdPartyVoiceMailSupport(), json: " + json.toString());
            // active
            active = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_active, false);
            // noAnswerNumberOfRings
            noAnswerNumberOfRings = BroadworksSettings.getInstance().getBadgerFishIntIn(json, A_noAnswerNumberOfRings);
            // alwaysRedirectToVoiceMail
            alwaysRedirectToVoiceMail = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_alwaysRedirectToVoiceMail, false);
            // busyRedirectToVoiceMail
            busyRedirectToVoiceMail = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_busyRedirectToVoiceMail, false);
            // noAnswerRedirectToVoiceMail
            noAnswerRedirectToVoiceMail = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_noAnswerRedirectToVoiceMail, false);
            // outOfPrimaryZoneRedirectToVoiceMail
            outOfPrimaryZoneRedirectToVoiceMail = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_outOfPrimaryZoneRedirectToVoiceMail, false);
        }
    }
    
    
    /**
     * Builds a log line such as "active: true, alwaysRedirectToVoiceMail: false,
     * busyRedirectToVoiceMail: true, noAnswerRedirectToVoiceMail: true, noAnswerNumberOfRings: 3".
     */
    public String toString() {
        String res = "";
        res += "active: " + active;
        res += ", alwaysRedirectToVoiceMail: " + alwaysRedirectToVoiceMail;
        res += ", busyRedirectToVoiceMail: " + busyRedirectToVoiceMail;
        res += ", noAnswerRedirectToVoiceMail: " + noAnswerRedirectToVoiceMail;
        res += ", noAnswerNumberOfRings: " + noAnswerNumberOfRings;
        
        return res;
    }
}
