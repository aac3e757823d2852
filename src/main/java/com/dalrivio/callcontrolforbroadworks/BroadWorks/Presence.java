/*
 * Room entity that stores one presence row per user, keyed by userId, holding string values and
 * boolean flags. PresenceDao writes and reads these rows, and toString summarizes a row for logs.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Persist user presence information as a Room database entity.
 * there is a 1:1 relationship between a Presence and a UserId.
 */
@Entity
public class Presence {
    /**
     * Primary key, so inserting through PresenceDao with an existing userId replaces that user's
     * row.
     */
    @PrimaryKey @NonNull
    public String userId;
    public String presence;
    /**
     * Stored as text exactly as given; no parsing happens in this class.
     */
    public String expirationTime;
    public boolean active, enableExpirationTime, enableTransferToAttendant, ringSplash;
    public String attendantNumber;
    public String error;



    /**
     * Presence values; AV_Out_of_the_Office is "Out Of Office" with a capital O in Of.
     */
    public static final String AV_None = "None",AV_Lunch = "Lunch",AV_Gone_for_the_Day = "Gone for the Day",AV_Meeting = "Meeting", AV_Business_Trip = "Business Trip", AV_Vacation = "Vacation",AV_Training = "Training",AV_Out_of_the_Office = "Out Of Office",AV_Temporarily_Out = "Temporarily Out",AV_Unavailable = "Unavailable";
    public static final String AV_PA_Not_assigned = "User is not assigned the Personal Assistant service";
    /**
     * Attribute names that match the fields above.
     */
    public static final String A_presence = "presence",A_active = "active",A_expirationTime = "expirationTime",A_enableExpirationTime = "enableExpirationTime",A_enableTransferToAttendant = "enableTransferToAttendant",A_attendantNumber = "attendantNumber",A_ringSplash = "ringSplash",A_error = "error";

    /**
     * Leaves out userId and error.
     */
    @Override
    public String toString() {
        String s = "presence: " + presence;
        s += ", active: " + active;
        s += ", enableExpirationTime: " + enableExpirationTime + " (" + expirationTime + ")";
        s += ", enableTransferToAttendant: " + enableTransferToAttendant + " (" + attendantNumber + ")";
        s += ", ringSplash: " + ringSplash;
        return s;
    }
}
