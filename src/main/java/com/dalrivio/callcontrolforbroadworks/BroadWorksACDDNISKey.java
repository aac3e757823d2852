/*
 * Reads one ACD DNIS key record from the object under "ACDDNISKey" into public fields: number,
 * extension and priority as strings, plus two boolean flags. A null input or a missing
 * "ACDDNISKey" object leaves the strings null and both booleans false.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksACDDNISKey {
    //ACD DNIS Key constants - mirroring JSON objects
    public static final String A_ACDDNISKey = "ACDDNISKey";
    static final String A_dnisPhoneNumber = "dnisPhoneNumber";
    public static final String A_dnisInfoList = "dnisInfoList";
    static final String A_extension = "extension";
    static final String A_priority = "priority";
    static final String A_useCustomCLIDSettings = "useCustomCLIDSettings";
    static final String A_useCustomDnisAnnouncementSettings = "useCustomDnisAnnouncementSettings";
    static final String A_allowOutgoingACDCall = "allowOutgoingACDCall";


    public String dnisPhoneNumber;
    public String extension;
    /**
     * Kept as the raw string value; no numeric parsing happens here.
     */
    public String priority;
    public boolean useCustomDnisAnnouncementSettings;
    public boolean allowOutgoingACDCall;

    public BroadWorksACDDNISKey(JSONObject jsonObject) {
        if (jsonObject != null) {
            JSONObject obj = jsonObject.optJSONObject(A_ACDDNISKey);
            if (obj != null) {
                this.dnisPhoneNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(obj, A_dnisPhoneNumber);
                this.extension = BroadworksSettings.getInstance().getBadgerFishValueIn(obj, A_extension);
                this.priority = BroadworksSettings.getInstance().getBadgerFishValueIn(obj, A_priority);
                // Both flags pass false as the helper's default argument.
                this.useCustomDnisAnnouncementSettings = BroadworksSettings.getInstance().getBadgerFishBooleanIn(obj, BroadWorksACDDNISKey.A_useCustomDnisAnnouncementSettings, false);
                this.allowOutgoingACDCall = BroadworksSettings.getInstance().getBadgerFishBooleanIn(obj, BroadWorksACDDNISKey.A_allowOutgoingACDCall, false);
            }
        }
    }
}
