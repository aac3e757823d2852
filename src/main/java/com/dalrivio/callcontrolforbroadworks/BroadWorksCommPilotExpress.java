/*
 * Reads the active profile name from a JSON object, using "none" when the value is missing or
 * empty, so profile is never null after construction.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksCommPilotExpress {

    //CommPilotExpress mirror constants
    public static final String A_profile = "profile";
    /**
     * The fallback profile value; it is lowercase, unlike the other profile values.
     */
    public static final String AV_None = "none";
    public static final String AV_Busy = "Busy";
    public static final String AV_AvailableInOffice = "Available In Office";
    public static final String AV_AvailableOutOfOffice = "Available Out Of Office";
    public static final String AV_Unavailable = "Unavailable";

    public String profile;


    public BroadWorksCommPilotExpress(JSONObject jsonObject) {

        this.profile = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_profile);

        //if no profile found,default to None
        if(this.profile==null || this.profile.isEmpty())
            this.profile = AV_None;
    }
}
