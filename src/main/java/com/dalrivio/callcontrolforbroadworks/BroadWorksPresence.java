/*
 * Holds a user's presence state and its optional expiration time. It can be built from a database
 * Cursor row or from a parsed JSON response. The two constructors fill different fields, and only
 * the Cursor path sets error. The AV_ constants list the presence strings the code compares
 * against.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.database.Cursor;

import org.json.JSONObject;

public class BroadWorksPresence {
    
    // BroadsWorks Presence data
    String  presence;
    boolean enableExpirationTime;
    String  expirationTime;
    
    /**
     * Set only by the Cursor constructor, and stays null for the JSON path.
     */
    String  error;
    
    // A <attribute> of <node>
    public static final String A_error                  = "error";
    
    public static final String A_attendantNumber        = "attendantNumber";      // String
    public static final String A_presence               = "presence";                    // String
    public static final String A_enableExpirationTime   = "enableExpirationTime";        // boolean
    public static final String A_expirationTime         = "expirationTime";        // String
    
    // <presence>
    
    public static final String AV_PA_Not_assigned       = "User is not assigned the Personal Assistant service";
    public static final String AV_Business_Trip                = "Business Trip";
    public static final String AV_Gone_for_the_Day             = "Gone for the Day";
    public static final String AV_Lunch                        = "Lunch";
    public static final String AV_Meeting                      = "Meeting";
    public static final String AV_Out_of_the_Office            = "Out Of Office";
    public static final String AV_Training                     = "Training";
    public static final String AV_Vacation                     = "Vacation";
    public static final String AV_Unavailable                  = "Unavailable";
    public static final String AV_Temporarily_Out              = "Temporarily Out";
    public static final String AV_None                         = "None";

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

    public BroadWorksPresence(Cursor cursor) {
        // The cursor must be positioned on a row that has presence, expirationTime and error
        // columns. enableExpirationTime is not stored there and stays false on this path.
        presence = cursor.getString(cursor.getColumnIndex("presence"));
        expirationTime = cursor.getString(cursor.getColumnIndex("expirationTime"));
        error = cursor.getString(cursor.getColumnIndex("error"));
        // An empty expiration string becomes null, so callers test one case for "no expiration"
        // instead of two.
        if (expirationTime != null  &&  expirationTime.length() == 0) {
            expirationTime = null;
        }
    }

    /**
     * Reads the same keys as the Personal Assistant constructor. enableExpirationTime falls back
     * to false when absent.
     */
    public BroadWorksPresence(JSONObject res) {
        // enableExpirationTime
        enableExpirationTime = BroadworksSettings.getInstance().getBadgerFishBooleanIn(res, A_enableExpirationTime, false);
        
        // presence
        presence = BroadworksSettings.getInstance().getBadgerFishValueIn(res, A_presence);

        // expirationTime
        expirationTime = BroadworksSettings.getInstance().getBadgerFishValueIn(res, A_expirationTime);
    }

    
    /**
     * Gives a log line such as "presence: Lunch, enableExpirationTime: true (T)". Error is not
     * included.
     */
    public String toString() {
        String res = "";
        res += "presence: " + presence;
        res += ", enableExpirationTime: " + enableExpirationTime + " (" + expirationTime + ")";
        return res;
    }
    
}
