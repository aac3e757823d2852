/*
 * Models one calendar entry and derives display text from its UTC timestamp strings: a local clock
 * time for the start and a duration in days, hours and minutes. Both data constructors copy the
 * raw fields, then call getTime and calculateDuration, which both parse through dateFromString. A
 * parse failure leaves that derived field null, and the unit words come from string resources
 * reached through MainActivity's app context.
 */
package com.dalrivio.callcontrolforbroadworks.BluePosition;

import android.database.Cursor;

import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;
import com.dalrivio.callcontrolforbroadworks.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BlueCloudCalendarAppointment {
    String TAG = "ccbw.BlueCloudCalendarAppointment";

    public static final String kStartTime = "StartTime";
    public static final String kEndTime = "EndTime";
    public static final String kSubject = "Subject";
    public static final String kBusyState = "BusyState";

    /**
     * Neither constructor here sets it; the DAO fills it from the stored row.
     */
    public String ScaleUserId;
    public String StartTime;
    public String EndTime;
    public String Subject;
    public int BusyState;
    public String duration;
    public String timeofday;

    /**
     * All text fields are null and BusyState is 0. BlueCloudCalendar uses this as the single entry
     * for an empty array, and the DAO starts each row from it.
     */
    public BlueCloudCalendarAppointment(){
        StartTime = null;
        EndTime = null;
        Subject = null;
        BusyState = 0;
        timeofday = null;
        duration = null;
    }

    /**
     * Each getter throws on a missing key, so fields read before the failure keep their values,
     * and timeofday and duration stay null.
     */
    public BlueCloudCalendarAppointment(JSONObject json) {
        try {
            Log.d(TAG, "BlueCloudCalendarAppointment(), json  "+json.toString(1));
            StartTime = json.getString(kStartTime);
            EndTime = json.getString(kEndTime);
            Subject = json.getString(kSubject);
            BusyState = json.getInt(kBusyState);
            if (StartTime != null && EndTime != null) {
                timeofday = getTime(StartTime);
                duration = calculateDuration(StartTime, EndTime);
            }
        } catch(JSONException e){
            Log.d(TAG, "BlueCloudCalendarAppointment(), JSONException  "+e.getLocalizedMessage());
        }
    }

    public BlueCloudCalendarAppointment(Cursor cursor) {
        StartTime = cursor.getString(cursor.getColumnIndex(kStartTime));
        EndTime = cursor.getString(cursor.getColumnIndex(kEndTime));
        Subject = cursor.getString(cursor.getColumnIndex(kSubject));
        BusyState = cursor.getInt(cursor.getColumnIndex(kBusyState));

        if (StartTime != null && EndTime != null) {
            timeofday = getTime(StartTime);
            duration = calculateDuration(StartTime, EndTime);
        }
    }

    /**
     * Reads yyyy-MM-dd'T'HH:mm:ss as UTC through the Zulu zone id and ignores any text after the
     * seconds. Null, empty or unparsable input returns null.
     */
    public Date dateFromString(String s) {
        if (s != null && s.length() > 0) {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            inputFormat.setTimeZone(TimeZone.getTimeZone("Zulu"));

            try {
                return inputFormat.parse(s);
            } catch (ParseException e) {
                Log.d(TAG, "dateFromString(), s="+s+", ParseException  "+e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Example: 09:00:00 to 10:30:00 is 5400 seconds, so 90 minutes, 1 hour with 30 minutes left
     * over and 0 days. The result is the hour part, a comma, then the minute part. If either time
     * fails to parse, the result is null.
     */
    public String calculateDuration(String start, String end) {
        Date startD = dateFromString(start);
        Date endD = dateFromString(end);
        if (startD == null || endD == null) {
            return null;
        }
        Long diff = endD.getTime() - startD.getTime();
        Long diffSeconds = diff/1000;
        Long diffMinutes = diffSeconds/60;
        Long diffHours = diffMinutes/60;
        diffMinutes = diffMinutes%60;
        Long diffDays = diffHours/24;
        diffHours = diffHours%24;
        String string = "";
        // A gap under a minute, zero included, still shows as one minute.
        if (diffSeconds < 60) {
            diffMinutes = 1L;
        }

        // Detail drops as the span grows: under a day gives hours and minutes, one day gives days
        // and hours, and two or more days give days only. For example, 26 h 15 min shows 1 day, 2
        // hours.
        if (diffDays > 0) {
            string += ""+diffDays+ MainActivity.getAppContext().getResources().getString(R.string.duration_day);
        }
        if (diffHours > 0 && diffDays < 2) {
            if (string.length() > 0) {
                string += ", ";
            }
            string += ""+diffHours+MainActivity.getAppContext().getResources().getString(R.string.duration_hour);
        }
        if (diffMinutes > 0 && diffDays == 0) {
            if (string.length() > 0) {
                string += ", ";
            }
            string += ""+diffMinutes+MainActivity.getAppContext().getResources().getString(R.string.duration_minute);
        }
        return string;
    }

    /**
     * Prints in the device's default time zone, so the UTC start shows as local time. A null date
     * throws inside format; the exception is caught and null is returned.
     */
    public String getTime(String start) {
        Date startD = dateFromString(start);

        String time = null;

        try {
            SimpleDateFormat printFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            time = printFormat.format(startD);
        } catch (Exception e) {
            Log.d(TAG, "getTime(), start="+start+", Exception  "+e.getLocalizedMessage());
        }
        return time;
    }
}
