/*
 * Represents one call-to number: a type of Primary, Mobility or Alternate, and the number that
 * type resolves to. The number's source depends on the type. Mobility and Alternate read it from
 * their own JSON child. Primary takes it from the static BroadworksSettings.profile.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksPersonalAssistantCallToNumber {
        
    // BroadWorks Personal Assistant Call To Number data
	public String 	type;
	public String 	number;
	/**
	 * Defaults to false, and is set by BroadWorksPersonalAssistantAvailableCallToNumbers after
	 * construction.
	 */
	public boolean	assigned;

	// A <attribute> of <node>
	public final static String A_callToNumber 				= "callToNumber";
	public final static String A_type 						= "type";	// Primary | Mobility | Alternate
	
	// CallToNumbers
	public final static String A_mobilePhoneNumber 		= "mobilePhoneNumber";			// Mobility
	public final static String A_alternateNumberId 		= "alternateNumberId";			// Alternate

	// <type>
    public static final String AV_type_Primary				= "Primary";
    public static final String AV_type_Mobility			= "Mobility";
    public static final String AV_type_Alternate			= "Alternate";

	/**
	 * number stays null when the type is missing or is not one of the three known values.
	 */
	public BroadWorksPersonalAssistantCallToNumber(JSONObject callToNumber) {
		// type, available values: Primary | Mobility | Alternate
	    type = BroadworksSettings.getInstance().getBadgerFishValueIn(callToNumber, A_type);
	    if (type != null) {
	        if (type.equals(AV_type_Mobility)) {
	            // mobilePhoneNumber
	            number = BroadworksSettings.getInstance().getBadgerFishValueIn(callToNumber, A_mobilePhoneNumber);
	        }
	        else if (type.equals(AV_type_Alternate)) {
	            // alternateNumber
	            number = BroadworksSettings.getInstance().getBadgerFishValueIn(callToNumber, A_alternateNumberId);
	        }
	        else if (type.equals(AV_type_Primary)) {
	            // user's primary phone number or extension
                if (BroadworksSettings.profile != null) {
	                // The profile's number is preferred over its extension. With number "100" and
	                // extension "10", the result is "100". With a null number, it is "10". With no
	                // profile, number stays null.
	                if (BroadworksSettings.profile.number != null) {
	                    number = BroadworksSettings.profile.number;
	                }
	                else if (BroadworksSettings.profile.extension != null) {
	                    number = BroadworksSettings.profile.extension;
	                }
                }
	        }
	    }
	}
	
	public String toString() {
	    return "type: " + type + " (" + number + ")";
	}
}
