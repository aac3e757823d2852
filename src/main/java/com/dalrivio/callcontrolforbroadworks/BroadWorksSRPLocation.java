/*
 * Holds one simultaneous-ring location: an address and whether answer confirmation is required. It
 * can be built from JSON or from explicit values.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksSRPLocation {
    
    // BroadsWorks SRP Location data
    public boolean      answerConfirmationRequired;
    public String       address;
    
    
    // A <attribute> of <node>
    public static final String A_answerConfirmationRequired = "answerConfirmationRequired";
    public static final String A_address = "address";

    
    public BroadWorksSRPLocation(JSONObject res) {
        address = BroadworksSettings.getInstance().getBadgerFishValueIn(res, A_address);
        // Defaults to false when the node is absent.
        answerConfirmationRequired = BroadworksSettings.getInstance().getBadgerFishBooleanIn(res, A_answerConfirmationRequired, false);
    }
    
    /**
     * Builds a location from explicit values without reading any JSON.
     */
    public BroadWorksSRPLocation(boolean answerRequired, String newAddress) {
        address = newAddress;
        answerConfirmationRequired = answerRequired;
    }
}
