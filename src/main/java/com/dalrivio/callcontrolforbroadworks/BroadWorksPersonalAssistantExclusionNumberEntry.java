/*
 * Holds one exclusion-number entry: a number and its description. It can be built from JSON, from
 * two strings, or empty.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksPersonalAssistantExclusionNumberEntry {

    // BroadsWorks Personal Assistant Exclusion NumberList
    public String           number;
    public String           description;
    /**
     * None of the three constructors sets this, so it stays false unless a caller assigns it.
     */
    public boolean          answerConfirmationRequired;

    // A <attribute> of <node>
    public static final String A_number = "number";
    public static final String A_description = "description";


    /**
     * Leaves number and description null, for callers that fill the fields themselves.
     */
    public BroadWorksPersonalAssistantExclusionNumberEntry() {}

    
    public BroadWorksPersonalAssistantExclusionNumberEntry(JSONObject json) {
        // number
        number = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_number);

        // description
        description = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_description);
    }

    /**
     * Takes the values as given, without reading any JSON.
     */
    public BroadWorksPersonalAssistantExclusionNumberEntry(String newNumber, String newDescription) {
        super();
        description = newDescription;
        number = newNumber;
    }

    
}
