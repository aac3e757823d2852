/*
 * Builds the list of call-to numbers the user may choose from, read from a parsed JSON response.
 * Each entry becomes a BroadWorksPersonalAssistantCallToNumber. Each entry is then marked assigned
 * if the Personal Assistant settings already held by BroadworksSettings contain a match by type
 * and number. Those settings must therefore be loaded before this constructor runs with any
 * entries.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadWorksPersonalAssistantAvailableCallToNumbers {
    
    // TAG
    String 		TAG = "ccbw.BroadWorksPersonalAssistantAvailableCallToNumbers";

    public static final String kPersonalAssistantAvailableCallToNumbers = "PersonalAssistantAvailableCallToNumbers";
    /**
     * Filled only by the constructor, and left empty when the JSON is null or has no callToNumber
     * node.
     */
    ArrayList<BroadWorksPersonalAssistantCallToNumber>	availableCallToNumbers = new ArrayList<BroadWorksPersonalAssistantCallToNumber>();
    
    // A <attribute> of <node>
    // PersonalAssistantAvailableCallToNumbers
    public static final String A_PersonalAssistantAvailableCallToNumbers		= "PersonalAssistantAvailableCallToNumbers";
    // PersonalAssistantAvailableCallToNumbers/callToNumber
    
    public BroadWorksPersonalAssistantAvailableCallToNumbers(JSONObject json) {
        if (json != null) {
            Log.d(TAG, "BroadWorksPersonalAssistantAvailableCallToNumbers(), json: " + json.toString());
            
            // <callToNumber> node name
            Object callToNumber;
            // Handles both shapes of the node: an object when there is one entry, an array when
            // there are several.
            callToNumber = json.optJSONObject(BroadWorksPersonalAssistantCallToNumber.A_callToNumber);
            if (callToNumber == null) {
                callToNumber = json.optJSONArray(BroadWorksPersonalAssistantCallToNumber.A_callToNumber);
            }
            
            // Iterate through list of call to numbers
            JSONArray callToNumberArray;
            if (callToNumber != null) {
                if (callToNumber instanceof JSONArray) {
                    callToNumberArray = (JSONArray) callToNumber;
                } else {
                    // A single entry is wrapped in an array so that the loop below treats both
                    // shapes alike.
                    callToNumberArray = new JSONArray();
                    callToNumberArray.put(callToNumber);
                }

                // Create BroadWorksPersonalAssistantCallToNumber object for each available call to number
                for (int i=0; i<callToNumberArray.length(); i++) {
                    JSONObject jsonObject = callToNumberArray.optJSONObject(i);
                    BroadWorksPersonalAssistantCallToNumber available;
                    available = new BroadWorksPersonalAssistantCallToNumber(jsonObject);
                    
                    // Determine if the available call to number is assigned
                    available.assigned = BroadworksSettings.getInstance().mPersonalAssistant.isCallToNumberAssigned(available);
                    availableCallToNumbers.add(available);
                }
                
            }
        }
        else {
            // A null response leaves availableCallToNumbers empty instead of failing.
            Log.d(TAG, "BroadWorksPersonalAssistantAvailableCallToNumbers() with empty json ");
        }
    }
}
