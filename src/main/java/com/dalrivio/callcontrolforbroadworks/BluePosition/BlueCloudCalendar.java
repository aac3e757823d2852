/*
 * Holds one contact's calendar, an id plus a list of appointments, built from server JSON or from
 * database rows. Each appointment object or row goes to the matching BlueCloudCalendarAppointment
 * constructor, which parses the fields and derives the display time and duration.
 */
package com.dalrivio.callcontrolforbroadworks.BluePosition;

import android.database.Cursor;

import com.dalrivio.callcontrolforbroadworks.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlueCloudCalendar {
    String TAG = "ccbw.BlueCloudCalendarAppointment";

    public static final String kContactId = "ContactId";
    public static final String kAppointments = "Appointments";

    public String ContactId;
    public List<BlueCloudCalendarAppointment> appointments;

    /**
     * If ContactId is missing, the exception is logged and appointments stays null. A missing
     * Appointments key also leaves it null, while an empty array gives one appointment with all
     * fields null.
     */
    public BlueCloudCalendar(JSONObject json) {
        try {
            ContactId = json.getString(kContactId);
            JSONArray appointmentsA = json.optJSONArray(kAppointments);
            if (appointmentsA != null) {
                appointments = new ArrayList<BlueCloudCalendarAppointment>();
                if (appointmentsA.length() == 0) {
                    BlueCloudCalendarAppointment appointment = new BlueCloudCalendarAppointment();
                    appointments.add(appointment);
                } else {
                    for(int i=0; i<appointmentsA.length(); ++i) {
                        // Elements that are not JSON objects are skipped without logging.
                        Object oa = appointmentsA.get(i);
                        if (oa instanceof JSONObject) {
                            appointments.add(new BlueCloudCalendarAppointment((JSONObject) oa));
                        }
                    }
                }
            }
        } catch(JSONException e){
            Log.d(TAG, "BlueCloudCalendar(), JSONException  "+e.getLocalizedMessage());
        }
    }

    /**
     * The cursor must already sit on a row, since the do-while reads before moving. Each row
     * overwrites ContactId, so the last row's value wins, and rows with a null StartTime are
     * dropped.
     */
    public BlueCloudCalendar(Cursor cursor) {
        appointments = new ArrayList<BlueCloudCalendarAppointment>();
        do {
            ContactId = cursor.getString(cursor.getColumnIndex(BlueCloudCalendar.kContactId));
            BlueCloudCalendarAppointment appointment = new BlueCloudCalendarAppointment(cursor);
            if (appointment.StartTime != null) {
                appointments.add(appointment);
            }
        } while (cursor.moveToNext());
    }
}
