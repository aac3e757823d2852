/*
 * Holds one call center entry read from a JSON object: its service user id, number, extension and
 * two flags. The id is qualified with a default domain when it has none.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksCallCenterDetails {

    public static final String A_serviceUserId      = "serviceUserId";
    public static final String A_available          = "available";
    public static final String A_isLogOffAllowed    = "isLogOffAllowed";
    public static final String A_extension          = "extension";
    public static final String A_phoneNumber        = "phoneNumber";

    public String serviceUserId;
    public String name;
    public String extension;
    public String phoneNumber;

    public boolean available;
    public boolean isLogOffAllowed;


    public BroadWorksCallCenterDetails(JSONObject jsonObject){
        if (jsonObject!=null) {

            this.serviceUserId = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_serviceUserId);
            // append the default domain when the id carries none
            if(this.serviceUserId!=null && !this.serviceUserId.contains("@"))
                this.serviceUserId += Preferences.getInstance().getDefaultDomain();
            this.phoneNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_phoneNumber);
            this.extension = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_extension);
            // Both flags pass false as the default argument.
            this.available = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jsonObject, A_available, false);
            this.isLogOffAllowed = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jsonObject, A_isLogOffAllowed, false);
        }
    }
}
