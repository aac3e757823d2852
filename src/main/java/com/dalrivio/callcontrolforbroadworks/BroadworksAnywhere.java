/*
 * Reads the BroadWorks Anywhere settings from a BadgerFish JSON object: two alert flags and a list
 * of locations, each built as a BroadworksAnywhereLocation. The locations list is always created,
 * so it is empty rather than null when the reply has no locations. getActiveLocationsCount then
 * walks that list and counts the entries whose active flag is set.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadworksAnywhere {

    //  XML Messages
    public static final String A_locations = "locations";
    public static final String A_alertAllLocationsForClickToDialCalls = "alertAllLocationsForClickToDialCalls";
    public static final String A_alertAllLocationsForGroupPagingCalls = "alertAllLocationsForGroupPagingCalls";
    public static final String A_location = "location";

    public boolean alertAllLocationsForClickToDialCalls;
    public boolean alertAllLocationsForGroupPagingCalls;

    public ArrayList<BroadworksAnywhereLocation> locations;

    public BroadworksAnywhere(JSONObject BWAnywhereJSONObj) {

        alertAllLocationsForClickToDialCalls = BroadworksSettings.getInstance().getBadgerFishBooleanIn(BWAnywhereJSONObj, A_alertAllLocationsForClickToDialCalls, false);
        alertAllLocationsForGroupPagingCalls = BroadworksSettings.getInstance().getBadgerFishBooleanIn(BWAnywhereJSONObj, A_alertAllLocationsForGroupPagingCalls, false);

        locations = new ArrayList<>();

        // A missing or non-object locations entry leaves the list empty.
        if (BWAnywhereJSONObj.optJSONObject(A_locations) != null) {
            JSONObject locationsObj = BWAnywhereJSONObj.optJSONObject(A_locations);
            if (locationsObj != null) {

                //  a single location comes as an object, several as an array
                Object locationObjOrArray = locationsObj.optJSONObject(A_location);
                // The array lookup runs only when the entry is not an object; if it is neither,
                // the list stays empty.
                if (locationObjOrArray == null) {
                    locationObjOrArray = locationsObj.optJSONArray(A_location);
                }

                if (locationObjOrArray != null) {
                    JSONArray locationArray;
                    if (locationObjOrArray instanceof JSONArray) {
                        locationArray = (JSONArray) locationObjOrArray;
                    } else {
                        // Wrapping a lone location in a new array lets one loop handle both
                        // shapes.
                        locationArray = new JSONArray();
                        locationArray.put(locationObjOrArray);
                    }

                    //  process the location list
                    for (int i = 0; i < locationArray.length(); i++) {
                        locations.add(new BroadworksAnywhereLocation(locationArray.optJSONObject(i)));
                    }
                }
            }
        }
    }

    public int getActiveLocationsCount() {
        int locationsActive = 0;
        // Returns 0 for an empty list; for example three locations with active true, false, true
        // give 2.
        if ( locations!=null && locations.size()>0 ) {

            //  Get a count of active BroadWorks Anywhere locations
            for (BroadworksAnywhereLocation anywhereLocation : locations) {
                if (anywhereLocation.active) {
                    locationsActive++;
                }
            }
        }
        return locationsActive;
    }
}
