/*
 * Holds a user's Personal Assistant settings, which the constructor reads from a parsed JSON
 * response. The response carries presence, expiration, attendant-transfer and ring-splash values,
 * plus a list of call-to numbers. Each entry of that list becomes a
 * BroadWorksPersonalAssistantCallToNumber. isCallToNumberAssigned then compares other call-to
 * numbers against this stored list. BroadWorksPersonalAssistantAvailableCallToNumbers uses it to
 * mark which available numbers the user has already picked. The constructor must have run before
 * that comparison can find anything.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadWorksPersonalAssistant {

    // TAG
    String 				TAG = "ccbw.BroadWorksPersonalAssistant";

    // BroadsWorks Personal Assistant data
    public String 		presence;
    /**
     * Both flags default to false when their node is absent, because of the false fallback passed
     * to getBadgerFishBooleanIn.
     */
    public boolean		enableExpirationTime;
    public String		expirationTime;
    public boolean		enableTransferToAttendant;
    public String		attendantNumber;
    public boolean		ringSplash;
    /**
     * Stays null when the response has no callToNumberList node, so every reader checks for null
     * before iterating.
     */
    public ArrayList<BroadWorksPersonalAssistantCallToNumber>	callToNumberList;
    

    // A <attribute> of <node>
//    <ringSplash>true</ringSplash>
//    <presence>
//        <enableExpirationTime>true</enableExpirationTime>
//        <expirationTime>2012-09-11T16:00:30.082Z</expirationTime>
//        <type>
//            <presence>Out of the Office</presence>
//        </type>
//    </presence>
//    <transferToAttendant>
//        <enable>true</enable>
//        <attendantNumber></attendantNumber>
//        <callToNumberList>
//            <callToNumber>
//                <type>Mobility</type>
//                <mobilePhoneNumber></mobilePhoneNumber>
//            </callToNumber>
//            <callToNumber>
//                <type>Alternate</type>
//                <alternateNumberId></alternateNumberId>
//            </callToNumber>
//        </callToNumberList>
//    </transferToAttendant>
//    <isActive>
//        <active>true</active>
//    </isActive>
//    <timeSchedule>Every Day All Day</timeSchedule>

    public static final String A_ringSplash = "ringSplash";                // boolean
    public static final String A_presence = "presence";                    // String
    public static final String A_enableExpirationTime = "enableExpirationTime";        // boolean
    public static final String A_expirationTime = "expirationTime";        // String
    public static final String A_enableTransferToAttendant = "enableTransferToAttendant"; // boolean
    public static final String A_attendantNumber = "attendantNumber";      // String
    public static final String A_callToNumberList = "callToNumberList";    // BroadWorksPersonalAssistantCallToNumber


    /**
     * res must be non-null, since the constructor calls optJSONObject on it directly.
     */
    public BroadWorksPersonalAssistant(JSONObject res) {
        
        // enableTransferToAttendant
        enableTransferToAttendant = BroadworksSettings.getInstance().getBadgerFishBooleanIn(res, A_enableTransferToAttendant, false);
        
        // enableExpirationTime
        enableExpirationTime = BroadworksSettings.getInstance().getBadgerFishBooleanIn(res, A_enableExpirationTime, false);
        
        // presence
        presence = BroadworksSettings.getInstance().getBadgerFishValueIn(res, A_presence);

        // attendantNumber
        attendantNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(res, A_attendantNumber);
        
        // expirationTime
        expirationTime = BroadworksSettings.getInstance().getBadgerFishValueIn(res, A_expirationTime);
        
        // ringSplash
        ringSplash = BroadworksSettings.getInstance().getBadgerFishBooleanIn(res, A_ringSplash, false);
        
        
        // callToNumberList
        JSONObject callLists = res.optJSONObject(A_callToNumberList);
        if (callLists != null) {
			callToNumberList = new ArrayList<BroadWorksPersonalAssistantCallToNumber>();
			
			// <callToNumber> node name
            Object callToNumber;
            // A single callToNumber child arrives as a JSONObject and several arrive as a
            // JSONArray, so the object form is tried first and the array form second.
            callToNumber = callLists.optJSONObject(BroadWorksPersonalAssistantCallToNumber.A_callToNumber);
            if (callToNumber == null) {
                callToNumber = callLists.optJSONArray(BroadWorksPersonalAssistantCallToNumber.A_callToNumber);
            }
            
            if (callToNumber != null) {
                JSONArray callToNumberArray;
                // A lone object is wrapped in a one-element array so that one loop handles both
                // shapes.
                if (callToNumber instanceof JSONArray) {
                    callToNumberArray = (JSONArray) callToNumber;
                } else {
                    callToNumberArray = new JSONArray();
                    callToNumberArray.put(callToNumber);
                }
                
                for (int i=0; i<callToNumberArray.length(); i++) {
                    // optJSONObject returns null for an element that is not an object, and that
                    // value is passed on to the entry constructor unchanged.
                    JSONObject jsonObject = callToNumberArray.optJSONObject(i);
                    BroadWorksPersonalAssistantCallToNumber callToNumberObject = new BroadWorksPersonalAssistantCallToNumber(jsonObject);
                    callToNumberList.add(callToNumberObject);
                }
            }
        }
    }
    
    /**
     * Returns true when the stored list holds an entry with the same type and an equal, non-null
     * number. For example, with a stored Mobility(100), a candidate Mobility(100) gives true,
     * while Mobility(200) or Alternate(100) gives false. A null or empty list gives false and is
     * logged.
     */
    public boolean isCallToNumberAssigned(BroadWorksPersonalAssistantCallToNumber callToNumber) {
        boolean assigned = false;
        Log.d(TAG, "isCallToNumberAssigned(), callToNumber: " + callToNumber.toString());
        if (callToNumberList != null  &&  callToNumberList.size() > 0) {
            // The !assigned condition ends the loop at the first full match, so later entries
            // cannot reset the result to false.
            for (int i=0; i<callToNumberList.size()  &&  !assigned; i++) {
                Log.d(TAG, "isCallToNumberAssigned(), callToNumberList(" + i + "): " + callToNumberList.get(i).toString());
                if (callToNumber.type.equals(callToNumberList.get(i).type)) {
                    // A candidate with a null number never matches, even against a stored entry
                    // whose number is also null.
                    if (callToNumber.number != null) {
                        if (callToNumber.number.equals(callToNumberList.get(i).number)) {
                            assigned = true;
                        }
                        else {
                            assigned = false;
                        }
                    }
                    else {
                        assigned = false;
                    }
                }
            }
        }
        else {
            Log.d(TAG, "isCallToNumberAssigned(), callToNumberList is empty");
        }
        return assigned;
    }
    
    
    /**
     * Builds a one-line summary for logging. For example: "presence: Lunch, enableExpirationTime:
     * true (T), enableTransferToAttendant: false (null), Mobility(100)". Each call-to entry is
     * appended as type(number).
     */
    public String toString() {
        String res = "";
        res += "presence: " + presence;
        res += ", enableExpirationTime: " + enableExpirationTime + " (" + expirationTime + ")";
        res += ", enableTransferToAttendant: " + enableTransferToAttendant + " (" + attendantNumber + ")";
        if (callToNumberList != null) {
            for (int i=0; i<callToNumberList.size(); i++) {
                res += ", " + callToNumberList.get(i).type + "(" + callToNumberList.get(i).number + ")";
            }
        }
        
        return res;
    }
    
}
