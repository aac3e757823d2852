/*
 * Collects the access devices found under "AccessDevices" and then "accessDevice" in a JSON reply,
 * accepting either a single object or an array. Two lookups scan the list in order and return the
 * first primary device or the first device flagged as a mobile shared appearance. toString joins
 * each device's name, type and endpoint type.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadWorksAccessDevices {

    final static public String  A_AccessDevices                 = "AccessDevices";
    final static public String  A_accessDevice                 = "accessDevice";
    /**
     * Starts empty and is created with the object, so both lookups return null instead of throwing
     * when no devices were parsed.
     */
    ArrayList<BroadWorksAccessDevice> AccessDevices  = new ArrayList<BroadWorksAccessDevice>();

    /**
     * jsonObject must not be null; a missing "AccessDevices" object leaves the list empty.
     */
    public BroadWorksAccessDevices(JSONObject jsonObject) {
        if (jsonObject.optJSONObject(A_AccessDevices)!=null) {

            JSONObject devices = jsonObject.optJSONObject(A_AccessDevices);
            if (devices != null) {
                // Here the object form is tried first, the reverse of the order in the other list
                // parsers; either way, whichever shape matches is used.
                Object o = devices.optJSONObject(A_accessDevice);
                if (o == null)
                    o = devices.optJSONArray(A_accessDevice);
                if (o != null) {
                    JSONArray accessDevicesArr = null;
                    if (o instanceof JSONArray)
                        accessDevicesArr = (JSONArray) o;
                    else { // JSONObject (single object, no array)
                        accessDevicesArr = new JSONArray();
                        accessDevicesArr.put(o);
                    }
                    for (int i = 0; i < accessDevicesArr.length(); i++) {
                        // optJSONObject yields null for a non-object element, and
                        // BroadWorksAccessDevice reads from its argument directly, so every
                        // element must be a JSON object.
                        this.AccessDevices.add(new BroadWorksAccessDevice(accessDevicesArr.optJSONObject(i)));
                    }
                }
            }
        }
    }

    public BroadWorksAccessDevice getPrimaryDevice() {

        BroadWorksAccessDevice primaryAccessDevice = null;
        if (this.AccessDevices!=null && this.AccessDevices != null) {
            // The loop stops at the first match, so when two devices are primary, the earlier one
            // in reply order wins.
            for (int i=0; i<AccessDevices.size() && primaryAccessDevice==null; i++) {
                if (AccessDevices.get(i).isPrimary)
                    primaryAccessDevice =AccessDevices.get(i);
            }
        }
        return primaryAccessDevice;
    }

    public BroadWorksAccessDevice getVFMobileDevice() {

        BroadWorksAccessDevice vfMobileAccessDevice = null;
        if (this.AccessDevices!=null && this.AccessDevices != null) {
            for (int i=0; i<AccessDevices.size() && vfMobileAccessDevice==null; i++) {
                if (AccessDevices.get(i).isVodafoneMobile)
                    vfMobileAccessDevice =AccessDevices.get(i);
            }
        }
        return vfMobileAccessDevice;
    }

    public String toString() {
        String result = "";
        if (this.AccessDevices!=null && this.AccessDevices != null) {
            for (int i=0; i<AccessDevices.size(); i++) {
                if (result.length() > 0)
                    result += ", ";

                // Example: a device named dev1 of type T1 with endpoint "primary" gives
                // "dev1/T1/primary", and entries are separated by ", ".
                result += AccessDevices.get(i).deviceName + "/" + AccessDevices.get(i).deviceType;
                if(AccessDevices.get(i).endpointType!= null)
                    result += "/" + AccessDevices.get(i).endpointType;
            }
        }
        return result;
    }
}
