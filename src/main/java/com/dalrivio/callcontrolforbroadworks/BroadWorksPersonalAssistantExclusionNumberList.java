/*
 * Turns a parsed JSON response into a list of exclusion-number entries. The exclusionNumber node
 * is read in either of its shapes, and each element becomes a
 * BroadWorksPersonalAssistantExclusionNumberEntry. The list is empty when the node is absent.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadWorksPersonalAssistantExclusionNumberList {
    
    // BroadsWorks Personal Assistant Exclusion NumberList
    ArrayList<BroadWorksPersonalAssistantExclusionNumberEntry> exclusionNumberList = new ArrayList<BroadWorksPersonalAssistantExclusionNumberEntry>();

    // A <attribute> of <node>
    // AccessDevices
    public static final String A_AccessDevices             = "AccessDevices";
    public static final String A_accessDevice              = "accessDevice";
    public static final String kExclusionNumberList        = "PersonalAssistantExclusionNumberList";
    public static final String A_PersonalAssistantExclusionNumberEntry = "PersonalAssistantExclusionNumberEntry";
    public static final String A_exclusionNumber           = "exclusionNumber";

    /**
     * json must be non-null, since optJSONObject is called on it directly.
     */
    public BroadWorksPersonalAssistantExclusionNumberList(JSONObject json) {

        // exclusionNumber node
        Object exclusionNumber;
        // One exclusion number arrives as an object and several arrive as an array, so both
        // lookups are tried in that order.
        exclusionNumber = json.optJSONObject(A_exclusionNumber);
        if (exclusionNumber == null) {
            exclusionNumber = json.optJSONArray(A_exclusionNumber);
        }
        
        // Iterate through list of exclusion numbers
        JSONArray exclusionNumberArray;
        if (exclusionNumber != null) {
            if (exclusionNumber instanceof JSONArray) {
                exclusionNumberArray = (JSONArray) exclusionNumber;
            } else {
                exclusionNumberArray = new JSONArray();
                // A single object is wrapped so that the loop below handles one shape only.
                exclusionNumberArray.put(exclusionNumber);
            }

            // Create BroadWorksPersonalAssistantExclusionNumberEntry object for each exclusion number
            for (int i=0; i<exclusionNumberArray.length(); i++) {
                // A non-object element yields null here, and that null goes to the entry
                // constructor unchanged.
                JSONObject jsonObject = exclusionNumberArray.optJSONObject(i);
                BroadWorksPersonalAssistantExclusionNumberEntry entry;
                entry = new BroadWorksPersonalAssistantExclusionNumberEntry(jsonObject);
                
                exclusionNumberList.add(entry);
            }
        }
    }
}
