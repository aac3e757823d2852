/*
 * Parses an agent's call center state from a JSON object: the ACD state, whether and how outgoing
 * calls can be made as a call center, the outgoing DNIS identity, and the list of call centers.
 * The constructor reads each part independently, so a missing key only leaves its own field at the
 * default. The callCenterDetails child, which may be a single object or an array, becomes
 * BroadWorksCallCenterDetails objects. An entry is kept only when it carries a service user id.
 * agentACDState_index maps the state to its position in the fixed state list, and toString
 * summarizes all of it.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadWorksCallCenter {

    public static final String TAG = "BroadWorksCallCenter";

    //CallCenter mirror constants
    public static final String A_makeOutgoingCallsAsCallCenter = "makeOutgoingCallsAsCallCenter";            // "" or " "
    public static final String A_outgoingCallDNIS = "outgoingCallDNIS";
    public static final String A_callCenterList = "callCenterList";
    public static final String A_callCenterDetails = "callCenterDetails";
    public static final String A_serviceUserId = "serviceUserId";
    public static final String A_ACDProfile = "ACDProfile";
    public static final String A_serviceInstanceProfile = "serviceInstanceProfile";
    public static final String A_CC_type = "type";
    public static final String AV_CC_type_Premium = "Premium";


    public static final String A_name = "name";

    //agentACDFields
    public static final String A_agentACDState =  "agentACDState";

    public static final String AV_agentACDstate_signin      = "Sign-In";
    public static final String AV_agentACDstate_signout     = "Sign-Out";
    public static final String AV_agentACDstate_available   = "Available";
    public static final String AV_agentACDstate_unavailable = "Unavailable";
    public static final String AV_agentACDstate_wrapup      = "Wrap-Up";

    /**
     * The order matters: agentACDState_index returns positions in this list, so "Available" is 2
     * and "Wrap-Up" is 4.
     */
    public static final List<String> A_agentACDStates = Arrays.asList(new String[]{
            AV_agentACDstate_signin,
            AV_agentACDstate_signout,
            AV_agentACDstate_available,
            AV_agentACDstate_unavailable,
            AV_agentACDstate_wrapup
    });

    /**
     * Set from whether the key has a non-empty value, whatever that value is;
     * makeOutgoingCallsAsCallCenter holds the value itself.
     */
    public boolean canMakeOutgoingCallsAsCallCenter;            //makeOutgoingCallsAsCallCenter present and not empty

    public boolean makeOutgoingCallsAsCallCenter;            //"makeOutgoingCallsAsCallCenter":true
    public String outgoingCallDNIS_serviceUserId;
    public String outgoingCallDNIS_name;
    /**
     * Null when no callCenterList object was received, in which case toString prints a
     * placeholder; an empty list adds nothing to the string.
     */
    public ArrayList<BroadWorksCallCenterDetails> callCenterList;

    public String agentACDState;

    /**
     * Returns 0 when no state was read, the same value as "Sign-In". Any string outside the list
     * gives -1, since indexOf matches exactly and is case-sensitive.
     */
    public int agentACDState_index() {
        return (this.agentACDState!=null ? A_agentACDStates.indexOf(this.agentACDState) : 0);
    }

    public String toString() {
        String result = "agentACDState: " + agentACDState;
        // Outgoing settings are printed only when the key had a value, which keeps "absent" apart
        // from "false" in the output.
        if (this.canMakeOutgoingCallsAsCallCenter) {
            result += ", makeOutgoingCallsAsCallCenter: " + this.makeOutgoingCallsAsCallCenter + " (outgoingCallDNIS: " + this.outgoingCallDNIS_serviceUserId + ", " + this.outgoingCallDNIS_name + ")";
        }
        
        if(callCenterList!=null){
            for(BroadWorksCallCenterDetails callCenterDetails : callCenterList) {
                String joined = callCenterDetails.available? " joined" : "unjoined";
                result += ", cc serviceUserId: " + callCenterDetails.serviceUserId + " " + joined;
            }
        } else {
            result += ", <empty callCenterList>";
        }
        return result;
    }
    public BroadWorksCallCenter(JSONObject jsonObject) {
        if(jsonObject!=null){

            this.agentACDState = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, BroadWorksCallCenter.A_agentACDState);

            // A non-empty value such as "false" still sets the can-flag to true; only an absent or
            // empty value leaves it false.
            String canMakeOutgoingCallsAsCallCenterStr = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_makeOutgoingCallsAsCallCenter);
            if (canMakeOutgoingCallsAsCallCenterStr!=null && canMakeOutgoingCallsAsCallCenterStr.length()>0)
                this.canMakeOutgoingCallsAsCallCenter = true;

            // Reads the same key as above, this time as a boolean, with false as the default
            // argument.
            this.makeOutgoingCallsAsCallCenter = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jsonObject, A_makeOutgoingCallsAsCallCenter, false);

            JSONObject outgoingDNISObj = jsonObject.optJSONObject(A_outgoingCallDNIS);
            if(outgoingDNISObj!=null){
                this.outgoingCallDNIS_name = BroadworksSettings.getInstance().getBadgerFishValueIn(outgoingDNISObj, A_name);
                this.outgoingCallDNIS_serviceUserId = BroadworksSettings.getInstance().getBadgerFishValueIn(outgoingDNISObj, A_serviceUserId);
            }

            JSONObject callCenterListObj = jsonObject.optJSONObject(A_callCenterList);
            if(callCenterListObj!=null){
                callCenterList = new ArrayList<>();
                // The object form is tried first and then the array; optJSONObject returns null
                // for an array, so the second call catches the multi-entry case.
                Object o = callCenterListObj.optJSONObject(A_callCenterDetails);
                if (o==null)
                    o = callCenterListObj.optJSONArray(A_callCenterDetails);


                JSONArray callCenterDetailsArr = null;
                if (o != null) {
                    if (o instanceof JSONObject) {
                        callCenterDetailsArr = new JSONArray();
                        callCenterDetailsArr.put(o);
                    } else if (o instanceof JSONArray) {
                        callCenterDetailsArr = (JSONArray) o;
                    }
                }

                if(callCenterDetailsArr!=null){
                    for(int i=0; i<callCenterDetailsArr.length(); i++){
                        JSONObject callCenterDetailsObj = callCenterDetailsArr.optJSONObject(i);
                        BroadWorksCallCenterDetails callCenterDetails = new BroadWorksCallCenterDetails(callCenterDetailsObj);
                        // Skips entries without a service user id. Any id that was found has
                        // already been domain-qualified by BroadWorksCallCenterDetails.
                        if(callCenterDetails.serviceUserId != null) {
                            callCenterList.add(callCenterDetails);
                        }
                    }
                }
            }
        }
    }
}
