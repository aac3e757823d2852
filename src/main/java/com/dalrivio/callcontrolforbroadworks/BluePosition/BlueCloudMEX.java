/*
 * Holds the zone text reported for one contact, read from server JSON or from a database row.
 * Constants name the Private, Job and Unknown zone values.
 */
package com.dalrivio.callcontrolforbroadworks.BluePosition;

import android.database.Cursor;

import org.json.JSONObject;

public class BlueCloudMEX {
    public static final String kContactId = "ContactId";
    public static final String kMEXZone = "Zone";
    public static final String kMEXZone_Private = "Private";
    public static final String kMEXZone_Job = "Job";
    public static final String kMEXZone_Unknown = "Unknown";

    public String ContactId;
    public String Zone;

    public BlueCloudMEX(JSONObject json) {
        ContactId = json.optString(kContactId);
        // A missing Zone key gives Unknown, and a missing ContactId gives an empty string.
        Zone = json.optString(kMEXZone, kMEXZone_Unknown);
        if (Zone == null) {
            Zone = kMEXZone_Unknown;
        }
    }

    /**
     * Reads Zone exactly as stored, so a NULL column stays null here rather than becoming Unknown.
     */
    public BlueCloudMEX(Cursor cursor) {
        ContactId = cursor.getString(cursor.getColumnIndex(BlueCloudMEX.kContactId));
        Zone = cursor.getString(cursor.getColumnIndex(BlueCloudMEX.kMEXZone));
    }

    public String toString() {
        String string = "ContactId: "+ContactId;
        string += ", Zone: "+Zone;
        return string;
    }
}
