/*
 * Holds one access device entry parsed from a JSON object: its name, level, type, line port, type
 * URL, optional credentials, termination flag and endpoint type. The constructor copies each value
 * through the shared settings helper and then derives two flags from the endpoint type and device
 * type. BroadWorksAccessDevices uses those flags to pick the primary device and the mobile device
 * from its list. toString joins most of the fields into one string.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksAccessDevice {

    //AccessDevice mirror constants
    final static public String  A_deviceName                  = "deviceName";
    final static public String  A_deviceLevel                 = "deviceLevel";
    final static public String  A_deviceType                  = "deviceType";
    final static public String  A_deviceLinePort              = "deviceLinePort";
    final static public String  A_deviceTypeUrl               = "deviceTypeUrl";
    final static public String  A_deviceUserNamePassword      = "deviceUserNamePassword";

    final static public String  A_userName  = "userName";
    final static public String  A_password  = "password";

    final static public String A_allowTermination = "allowTermination";
    final static public String A_endpointType = "endpointType";
    final static public String AV_endpointType_Primary = "primary";
    final static public String AV_endpointType_Shared_Call_Appearance = "Shared Call Appearance";
    final static public String AV_endpointType_Flexible_Seating_Guest = "Flexible Seating Guest";


    String deviceName;
    String deviceLevel;
    String deviceType;
    String deviceLinePort;
    String deviceTypeUrl;

    String userName;
    String password;

    Boolean allowTermination;
    String endpointType;

    /**
     * True when the endpoint type matches "primary" or "Flexible Seating Guest", ignoring case;
     * after construction it is never null.
     */
    Boolean isPrimary;
    Boolean isVodafoneMobile;

    public String toString() {
        String result = "deviceName:  " + deviceName;
        result += ", deviceType:  " + deviceType;
        result += ", deviceTypeUrl:  " + deviceTypeUrl;
        result += ", username:  " + userName;
        result += ", password:  " + password;
        result += ", deviceLinePort:  " + deviceLinePort;
        result += ", endpointType:  " + endpointType;
        return result;
    }
    /**
     * The argument must not be null, because optJSONObject is called on it directly below.
     */
    public BroadWorksAccessDevice(JSONObject jsonObject) {

        this.deviceName                  = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_deviceName);
        this.deviceLevel                 = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_deviceLevel);
        this.deviceType                  = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_deviceType);
        this.deviceLinePort              = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_deviceLinePort);
        this.deviceTypeUrl               = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_deviceTypeUrl);

        // Credentials sit one level down; without that nested object, both userName and password
        // stay null.
        JSONObject userPassword = jsonObject.optJSONObject(A_deviceUserNamePassword);
        if (userPassword != null) {
            this.userName = BroadworksSettings.getInstance().getBadgerFishValueIn(userPassword, A_userName);
            this.password = BroadworksSettings.getInstance().getBadgerFishValueIn(userPassword, A_password);
        }

        this.allowTermination = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jsonObject, BroadWorksAccessDevice.A_allowTermination, false);

        this.endpointType = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_endpointType);
        // Example: endpointType "PRIMARY" gives true; "Shared Call Appearance" gives false; a null
        // endpoint type gives false.
        this.isPrimary = (this.endpointType!=null && (this.endpointType.equalsIgnoreCase(AV_endpointType_Primary) || this.endpointType.equalsIgnoreCase(AV_endpointType_Flexible_Seating_Guest)));
        // Set only when both checks match, ignoring case: device type "General_Mobile_Phone" and
        // endpoint type "Shared Call Appearance". A mobile phone whose endpoint type is "primary"
        // is therefore not flagged here.
        this.isVodafoneMobile = (this.deviceType!= null && this.deviceType.equalsIgnoreCase("General_Mobile_Phone") &&
                                 this.endpointType!=null && this.endpointType.equalsIgnoreCase(AV_endpointType_Shared_Call_Appearance));
    }
}
