/*
 * Holds the Simultaneous Ring settings read from a parsed JSON response. These are the active
 * flag, the incoming-calls mode and a list of ring locations. Each simRingLocation node becomes a
 * BroadWorksSRPLocation, whether the response has one location or several. The list is always
 * created, so callers get an empty list rather than null when no locations are present.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadWorksSRP {
    
    // BroadsWorks SRP data
    public boolean          active;
    public String           incomingCalls;
    /**
     * Never null after construction, and empty when the response has no simRingLocations node.
     */
    public ArrayList<BroadWorksSRPLocation>        simRingLocations;
    
//    <active>false</active>
//    <incomingCalls>Do not Ring if on a Call</incomingCalls>
//    <simRingLocations>
//        <simRingLocation>
//            <answerConfirmationRequired>true</answerConfirmationRequired>
//            <address>Home</address>
//        </simRingLocation>
//    </simRingLocations>
    

    // A <attribute> of <node>
    public static final String A_incomingCalls          = "incomingCalls";
    public static final String A_simRingLocations       = "simRingLocations";
    public static final String A_simRingLocation        = "simRingLocation";
    
    // <incomingCalls>
    public static final String AV_incomingCalls_Ring_for_all_Incoming_Calls = "Ring for all Incoming Calls";
    /**
     * The two incomingCalls values this class names, for comparison with incomingCalls.
     */
    public static final String AV_incomingCalls_Do_not_Ring_if_on_a_Call = "Do not Ring if on a Call";

    
    /**
     * res must be non-null, and active defaults to false when its node is absent.
     */
    public BroadWorksSRP(JSONObject res) {
        
        // active
        active = BroadworksSettings.getInstance().getBadgerFishBooleanIn(res, "active", false);
        
        // incomingCalls
        incomingCalls = BroadworksSettings.getInstance().getBadgerFishValueIn(res, A_incomingCalls);
        
        // simRingLocations
        simRingLocations = new ArrayList<BroadWorksSRPLocation>();
        if (res.optJSONObject(A_simRingLocations) != null) {
            JSONObject allSimRingLocations;
            allSimRingLocations = res.optJSONObject(A_simRingLocations);
            if (allSimRingLocations != null) {
                // iterate through the simRingLocation nodes
                Object simRingLocation;
                // A single location arrives as an object and several as an array, so both lookups
                // are tried.
                simRingLocation = allSimRingLocations.optJSONObject(A_simRingLocation);
                if (simRingLocation == null) {
                    simRingLocation = allSimRingLocations.optJSONArray(A_simRingLocation);
                }
                
                JSONArray simLocationArray;
                if (simRingLocation != null) {
                    if (simRingLocation instanceof JSONArray) {
                        simLocationArray = (JSONArray) simRingLocation;
                    } else {
                        // A lone location is wrapped in an array so that the loop covers both
                        // shapes.
                        simLocationArray = new JSONArray();
                        simLocationArray.put(simRingLocation);
                    }

                    // Create BroadWorksSRPLocation object for each simRing Location
                    for (int i=0; i<simLocationArray.length(); i++) {
                        // A non-object element yields null, which is passed to the location
                        // constructor as is.
                        JSONObject jsonObject = simLocationArray.optJSONObject(i);
                        BroadWorksSRPLocation sim = new BroadWorksSRPLocation(jsonObject);
                        simRingLocations.add(sim);
                    }
                }
            }
        }
    }
}
