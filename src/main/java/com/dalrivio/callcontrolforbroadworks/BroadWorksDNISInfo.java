/*
 * Holds one DNIS entry's name, phone number, extension and priority read from a JSON object; a
 * null object leaves every field null.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksDNISInfo{

    //DNISInfo Constants - mirrors [tag's]
    public static final String A_dnisInfo = "dnisInfo";
    public static final String A_extension = "extension";
    public static final String A_name = "name";
    public static final  String A_priority = "priority";
    public static final  String A_phoneNumber = "phoneNumber";


    public String phoneNumber;
    public String extension;
    public String name;
    /**
     * Kept as the raw string; it is not parsed as a number.
     */
    public String priority;
    public String serviceUserId;


    public BroadWorksDNISInfo(JSONObject jsonObject) {
        if (jsonObject != null) {
            this.name           = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_name);
            this.phoneNumber    = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_phoneNumber);
            this.extension      = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_extension);
            this.priority       = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_priority);
        }
    }
}
