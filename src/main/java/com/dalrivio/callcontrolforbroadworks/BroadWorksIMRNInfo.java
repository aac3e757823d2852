/*
 * Holds the imrn read from the IMRNInfo child of a JSON reply, or an error string when built from
 * one; imrn stays null when IMRNInfo is absent.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksIMRNInfo {
    public static String A_IMRNInfo = "IMRNInfo";
    public static String A_imrn = "imrn";

    String error;
    String imrn;

    public BroadWorksIMRNInfo(String error) {
        this.error = error;
        this.imrn = null;
    }

    public BroadWorksIMRNInfo(JSONObject json) {
        JSONObject imrnInfo = json.optJSONObject(A_IMRNInfo);
        if (imrnInfo != null) {
            imrn = BroadworksSettings.getInstance().getBadgerFishValueIn(imrnInfo, A_imrn);
        }
    }
}
