package com.dalrivio.callcontrolforbroadworks.BluePosition;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import org.json.JSONObject;

/**
 * A contact's presence as BlueCloud reports it, one row per ScaleUserId. BusyState is Idle or
 * Busy, or requested / error while no answer is known; error holds the failure text.
 */
@Entity
public class BlueCloudPresence {
    public static final String kContactId = "ContactId";
    public static final String kBusyState = "BusyState";
    public static final String kExpectedIdleTime = "ExpectedIdleTime";
    public static final String kDetails = "Details";
    public static final String kSource = "Source";
    public static final String kBusyState_Busy = "Busy";
    public static final String kBusyState_requested = "requested";
    public static final String kBusyState_error = "error";

    @PrimaryKey @NonNull
    public String ScaleUserId;
    public String ContactId;
    public String BusyState;
    public String ExpectedIdleTime;
    public String Details;
    public String Source;
    public String error;

    public BlueCloudPresence(@NonNull String ScaleUserId) {
        this.ScaleUserId = ScaleUserId;
    }

    /**
     * The answer carries no ScaleUserId; the caller sets it. JSON nulls and missing keys give null.
     */
    public BlueCloudPresence(JSONObject json) {
        ContactId = string(json, kContactId);
        BusyState = string(json, kBusyState);
        ExpectedIdleTime = string(json, kExpectedIdleTime);
        Details = string(json, kDetails);
        Source = string(json, kSource);
    }

    private static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public String toString() {
        String string = "ScaleUserId: "+ScaleUserId;
        string += ", ContactId: "+ContactId;
        string += ", BusyState: "+BusyState;
        string += ", ExpectedIdleTime: "+ExpectedIdleTime;
        string += ", Details: "+Details;
        string += ", Source: "+Source;
        string += ", error: "+error;
        return string;
    }
}
