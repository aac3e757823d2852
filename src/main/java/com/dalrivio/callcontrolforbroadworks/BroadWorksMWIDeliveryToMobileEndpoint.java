/*
 * Reads active (false when absent) and mobilePhoneNumber straight from the given JSON object, so
 * the argument must already be the object found under the MWIDeliveryToMobileEndpoint key, not its
 * wrapper.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksMWIDeliveryToMobileEndpoint {

    public static final String kMWIDeliveryToMobileEndpoint = "MWIDeliveryToMobileEndpoint";

    public static final String A_active = "active";
    public static final String A_mobilePhoneNumber = "mobilePhoneNumber";

    public boolean active;
    public String mobilePhoneNumber;

    public BroadWorksMWIDeliveryToMobileEndpoint(JSONObject json){
        active = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json, A_active, false);
        mobilePhoneNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_mobilePhoneNumber);
    }
}
