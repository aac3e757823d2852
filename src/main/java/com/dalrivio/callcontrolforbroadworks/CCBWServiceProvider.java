/*
 * Copies one service provider entry from a JSON object into public fields, and toString renders
 * those fields for logs.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class CCBWServiceProvider {
    public String providername;
    public String country;
    public String BWEWSURL;
    public String BWXSPURL;
    public boolean usessl;
    public String domain;
    public String xsi_actions;
    public String xsi_events;
    public boolean groupfilter;

    public CCBWServiceProvider(JSONObject sp) {
        // optString without a fallback gives an empty string for a missing key. These fields are
        // therefore not null after construction, and toString still prints their labels.
        providername = sp.optString("providername");
        country = sp.optString("country");
        BWEWSURL = sp.optString("BWEWSURL");
        BWXSPURL = sp.optString("BWXSPURL");
        // SSL stays on unless the entry sets usessl to false.
        usessl = sp.optBoolean("usessl", true);
        domain = sp.optString("domain");
        xsi_actions = sp.optString("xsi_actions");
        xsi_events = sp.optString("xsi_events");
        groupfilter = sp.optBoolean("groupfilter", false);
        // Replaces the boolean read just above. groupfilter ends true only when the value reads as
        // the integer 1, as with 1 or "1", and false when the key is missing.
        groupfilter = sp.optInt("groupfilter", 0) == 1;
    }

    @Override
    public String toString() {
        // Starts with the name and the country in brackets, for example "X (NZ)", then appends the
        // labelled fields.
        String ret = providername + " (" + country + ")";

        if (BWXSPURL != null) {
            ret += ", BWXSPURL: " + BWXSPURL;
        }
        if (xsi_actions != null) {
            ret += ", xsi_actions: " + xsi_actions;
        }
        if (xsi_events != null) {
            ret += ", xsi_events: " + xsi_events;
        }
        ret += ", groupfilter: " + groupfilter;

        return ret;
    }

}
