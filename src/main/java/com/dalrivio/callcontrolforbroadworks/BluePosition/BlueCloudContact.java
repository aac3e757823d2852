/*
 * Describes one contact from the server and which presence features are switched on for them. It
 * is built from JSON, from a cursor, or from a ScaleUserId alone. The JSON path walks an
 * AvailableFeatures array and sets a flag for each recognised feature name. The cursor path reads
 * the same flags back as integers.
 */
package com.dalrivio.callcontrolforbroadworks.BluePosition;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlueCloudContact {
    public static final String kId = "Id";
    public static final String kScaleUserId = "ScaleUserId";
    public static final String kName = "Name";
    public static final String kAvailableFeatures = "AvailableFeatures";
    public static final String kCalendarPresence = "CalendarPresence";
    public static final String kCallPresence = "CallPresence";
    public static final String kExtendedPresence = "ExtendedPresence";
    public static final String kJobPrivatePresence = "JobPrivatePresence";
    public static final String kEnabled = "Enabled";

    public String ScaleUserId;
    public String Id;
    public boolean CalendarPresence;
    public boolean CallPresence;
    public boolean ExtendedPresence;
    public boolean JobPrivatePresence;

    /**
     * Only ScaleUserId is set here; Id stays null and every flag stays false until the caller
     * fills them, as the DAO does.
     */
    public BlueCloudContact(String ScaleUserId) {
        this.ScaleUserId = ScaleUserId;
    }

    public BlueCloudContact(JSONObject json) {
        Id = json.optString(kId);
        // optString gives an empty string for a missing key and the text "null" for a JSON null.
        // Only the latter is turned back into a real null.
        ScaleUserId = json.optString(kScaleUserId);
        if (ScaleUserId != null && ScaleUserId.equals("null")) {
            ScaleUserId = null;
        }

        JSONArray availableFeatures = json.optJSONArray(kAvailableFeatures);
        if (availableFeatures != null) {
            for(int i=0; i<availableFeatures.length(); ++i) {
                JSONObject availableFeature = availableFeatures.optJSONObject(i);
                if (availableFeature != null) {
                    // A missing Enabled reads as false, and a missing Name reads as empty, which
                    // matches no case. Unknown names are ignored, and a repeated name keeps the
                    // last entry's value.
                    boolean enabled = availableFeature.optBoolean(kEnabled);
                    String name = availableFeature.optString(kName, "");
                    switch (name) {
                        case kCalendarPresence:
                            CalendarPresence = enabled;
                            break;
                        case kCallPresence:
                            CallPresence = enabled;
                            break;
                        case kExtendedPresence:
                            ExtendedPresence = enabled;
                            break;
                        case kJobPrivatePresence:
                            JobPrivatePresence = enabled;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Flags are true only for values above zero, so a negative stored value reads as false.
     */
    public BlueCloudContact(Cursor cursor) {
        Id = cursor.getString(cursor.getColumnIndex(BlueCloudContact.kId));
        ScaleUserId = cursor.getString(cursor.getColumnIndex(BlueCloudContact.kScaleUserId));
        CalendarPresence = cursor.getInt(cursor.getColumnIndex(BlueCloudContact.kCalendarPresence)) > 0;
        CallPresence = cursor.getInt(cursor.getColumnIndex(BlueCloudContact.kCallPresence)) > 0;
        ExtendedPresence = cursor.getInt(cursor.getColumnIndex(BlueCloudContact.kExtendedPresence)) > 0;
        JobPrivatePresence = cursor.getInt(cursor.getColumnIndex(BlueCloudContact.kJobPrivatePresence)) > 0;
    }

    /**
     * Lists every field in a fixed order; a null Id or ScaleUserId prints as null.
     */
    public String toString() {
        String string = "ScaleUserId: "+ScaleUserId;
        string += ", Id: "+Id;
        string += ", CalendarPresence: "+CalendarPresence;
        string += ", CallPresence: "+CallPresence;
        string += ", ExtendedPresence: "+ExtendedPresence;
        string += ", JobPrivatePresence: "+JobPrivatePresence;
        return string;
    }
}
