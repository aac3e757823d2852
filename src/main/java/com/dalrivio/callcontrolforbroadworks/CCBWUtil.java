/*
 * Turns BroadWorks call data into display text. It strips sip:/tel: prefixes and parameters from
 * addresses, builds sentences that describe a call, maps server strings to localized resources,
 * and parses BroadWorks timestamps into Dates that feed the duration and "time ago" formatters. A
 * single instance is shared, and the static context it holds is used by every method that reads
 * string resources or calls DateUtils. So getInstance(Context) must run before those methods;
 * getInstance() alone leaves the context null unless an earlier call set it. The time helpers read
 * the current clock each time they run, so repeated calls give changing results.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CCBWUtil {
    private static final String TAG = MainActivity.TAG_PREFIX + CCBWUtil.class.getSimpleName();
    /**
     * Static and replaced on every getInstance(Context) call, so all callers share whichever
     * context was supplied last.
     */
    private static Context mContext = null;
    private static CCBWUtil mInstance = null;
    /**
     * 1000*60*60*24 = 86,400,000, which fits in int arithmetic before being widened to long.
     */
    public static final long millisInADay = 1000 * 60 * 60 * 24;
    public static final String AV_sip_prefix = "sip:";
    public static final String AV_tel_prefix = "tel:";
    /**
     * Filled once when the class loads, using the default locale at that moment; a later locale
     * change does not refresh it.
     */
    public static String[] weekdays = new DateFormatSymbols().getWeekdays();
    private static final int SECONDS_PER_DAY = 60 * 60 * 24;

    private CCBWUtil(Context context) {
        mContext = context;
    }

    private CCBWUtil() {
    }

    /**
     * The constructor stores the context passed in, but the next step always replaces it with the
     * application context, so even the first call ends up holding the application-wide context
     * rather than an Activity.
     */
    public static synchronized CCBWUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CCBWUtil(context);
        }
        mContext = context.getApplicationContext();
        return mInstance;
    }

    /**
     * Reuses any existing instance; when none exists it creates one with no context, and
     * resource-reading methods then fail until getInstance(Context) has run.
     */
    public static synchronized CCBWUtil getInstance() {
        if (mInstance == null) {
            mInstance = new CCBWUtil();
        }
        // can't update context since it was not provided
        return mInstance;
    }

    /**
     * Rebuilds the URL from only its protocol and host, so any port, path and query are dropped; a
     * URL that java.net.URL rejects is logged and yields null.
     */
    public String getHostamePartFrom(String url) {
        String hostname = null;
        try {
            URL url_noslash = new URL(url);
            hostname = url_noslash.getProtocol() + "://" + url_noslash.getHost();
        } catch (MalformedURLException e) {
            Log.e(TAG, "getHostamePartFrom(" + url + ") MalformedURLException: " + e.getMessage());
        }
        return hostname;
    }

    /**
     * Strips a leading tel: and then a leading sip:, then cuts at the first ';' and then at the
     * first '@'. For example "sip:+15551234@host;user=phone" becomes "+15551234@host" and then
     * "+15551234". Null input comes back as null.
     */
    public String getNumberPartFrom(String address) {
        if (address != null) {
            if (address != null && address.startsWith("tel:")) {
                // replace removes every occurrence of the prefix, not only the leading one.
                address = address.replace("tel:", "");
            }
            if (address != null && address.startsWith("sip:")) {
                address = address.replace("sip:", "");
            }
            int iSemicolon = address.indexOf(";");
            // The index must be above zero, so a ';' or '@' in the first position is left in
            // place.
            if (iSemicolon > 0) {
                address = address.substring(0, iSemicolon);
            }
            int iAt = address.indexOf("@");
            if (iAt > 0) {
                address = address.substring(0, iAt);
            }
        }
        return address;
    }

    public String callStateString(Call call) {
        // The remote party reads "name (address)" when both are present, otherwise whichever one
        // exists, and a fixed word when neither is set.
        String remoteParty = "";
        if (call.remoteParty_name != null) {
            remoteParty += call.remoteParty_name;
        }
        if (call.remoteParty_address != null) {
            if (call.remoteParty_name != null) {
                remoteParty += " (" + call.remoteParty_address + ")";
            } else {
                remoteParty += call.remoteParty_address;
            }
        }
        if ((call.remoteParty_address == null) && (call.remoteParty_name == null)) {
            remoteParty += "anynomous";
        }

        String stateText = null;
        // Click-to-Dial yields the same text whatever the state. Personalities or states not
        // matched below, such as a "Released" call, leave the result null.
        if ("Click-to-Dial".equals(call.personality)) {
            stateText = "Doing a Click-to-Dial call";
        } else if ("Originator".equals(call.personality)) {
            if ("Alerting".equals(call.state)) {
                stateText = "Calling " + remoteParty;
            }
            if ("Active".equals(call.state)) {
                stateText = "Talking with " + remoteParty;
            }
            if ("Remote Held".equals(call.state)) {
                stateText = "Being held by " + remoteParty;
            }
            if ("Held".equals(call.state)) {
                stateText = "Have " + remoteParty + " on hold";
            }
        } else if ("Terminator".equals(call.personality)) {
            if ("Alerting".equals(call.state)) {
                stateText = "Being called by " + remoteParty;
            }
            if ("Active".equals(call.state)) {
                stateText = "Talking with " + remoteParty;
            }
            if ("Remote Held".equals(call.state)) {
                stateText = "Being held by " + remoteParty;
            }
            if ("Held".equals(call.state)) {
                stateText = "Have " + remoteParty + " on hold";
            }
        }
        return stateText;
    }

    /**
     * The input length selects the pattern. Exactly 24 characters is read as the millisecond ISO
     * form in UTC; the pattern covers 23 characters, and parse(String) ignores any trailing
     * character such as a zone letter. Longer input is read with a numeric zone offset after the
     * milliseconds. Anything shorter is read as month-day-year with a space before the time, in
     * the device's default zone. Null input and parse failures both return null.
     */
    public Date bwtimeToDate(String bwtime) {
        Date date = null;
        SimpleDateFormat dateFormat;
        TimeZone tzZULU = TimeZone.getTimeZone("Zulu");
        TimeZone tzGMT = TimeZone.getTimeZone("GMT");
        TimeZone tzDefault = TimeZone.getDefault();
        if (bwtime != null) {
            if (bwtime.length() == 24) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
                dateFormat.setTimeZone(tzZULU);
            } else if (bwtime.length() > 24) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                dateFormat.setTimeZone(tzGMT);
            } else {
                dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
                dateFormat.setTimeZone(tzDefault);
            }
            try {
                date = dateFormat.parse(bwtime);
            } catch (ParseException e) {
                Log.e(TAG, "bwtimeToDate(" + bwtime + ") failed with exception: " + e.getLocalizedMessage());
                date = null;
            }
        }
        return date;
    }

    /**
     * Returns an empty string, not null, when the stamp is null or cannot be parsed.
     */
    public String formatTimestamp(String stamp, boolean presentDiff) {
        String timestamp = "";
        Date parsed = bwtimeToDate(stamp);
        if (parsed != null) {
            timestamp = getTimeDiffString(parsed.getTime(), presentDiff);
        }
        return timestamp;
    }

    /**
     * Breaks the milliseconds into days, hours, minutes and seconds. Seconds always appear.
     * Minutes appear only when days are zero, and hours only when they are nonzero and days are
     * below two. Example: 3,725,000 ms is 3725 s, which is 62 min 5 s and then 1 h 2 min, giving
     * "01:02:05". 125,000 ms gives "02:05". Two or more days show only the day count and the
     * seconds.
     */
    public String formatCallDuration(long callDuration_ms) {
        String caller_connectedDuration;
        long secondsInCall = callDuration_ms / 1000;
        long minutesInCall = (secondsInCall / 60);
        secondsInCall = secondsInCall % 60;
        long hoursInCall = minutesInCall / 60;
        minutesInCall = minutesInCall % 60;
        long daysInCall = hoursInCall / 24;
        hoursInCall = hoursInCall % 24;
        caller_connectedDuration = "";
        if (daysInCall > 0) {
            caller_connectedDuration = "" + daysInCall + mContext.getString(R.string.duration_day);
        }
        if (hoursInCall > 0 && daysInCall < 2) {
            if (caller_connectedDuration.length() > 0) {
                caller_connectedDuration += ", ";
            }
            caller_connectedDuration += String.format("%02d", hoursInCall);
        }
        if (daysInCall == 0) {
            if (caller_connectedDuration.length() > 0) {
                caller_connectedDuration += ":";
            }
            caller_connectedDuration += String.format("%02d", minutesInCall);
        }
        // Seconds need a colon separator whenever anything was written before them.
        if (caller_connectedDuration.length() > 0) {
            caller_connectedDuration += ":";
        }
        caller_connectedDuration += String.format("%02d", secondsInCall);
        return caller_connectedDuration;
    }

    public String calculateCallDurationFrom(long callDuration_start) {
        long callDuration_ms;
        Date dateNow;
        dateNow = new Date();
        // The absolute difference means a start time in the future still produces a positive
        // duration.
        callDuration_ms = Math.abs(callDuration_start - dateNow.getTime());
        return formatCallDuration(callDuration_ms);
    }

    /**
     * Coarser than formatCallDuration: it outputs only days, hours and minutes, each followed by a
     * unit resource, and measures from the current clock in either direction.
     */
    public String calculateDuration(long calltime) {
        String caller_connectedDuration;
        long secondsInCall;
        long minutesInCall;
        long hoursInCall;
        long daysInCall;
        Date dateNow;
        long callDuration_ms;
        dateNow = new Date();
        callDuration_ms = Math.abs(calltime - dateNow.getTime());
        secondsInCall = callDuration_ms / 1000;
        minutesInCall = (secondsInCall / 60);
        hoursInCall = minutesInCall / 60;
        minutesInCall = minutesInCall % 60;
        daysInCall = hoursInCall / 24;
        hoursInCall = hoursInCall % 24;
        // secondsInCall still holds the total seconds here, because it was never reduced modulo
        // 60. So only durations under one minute are raised to one minute, and the result is never
        // empty. Example: 30 s shows one minute, and 90 minutes shows "1" hour and "30" minutes.
        if (secondsInCall < 60) {
            minutesInCall = 1;
        }
        caller_connectedDuration = "";
        if (daysInCall > 0) {
            caller_connectedDuration = "" + daysInCall + mContext.getString(R.string.duration_day);
        }
        if (hoursInCall > 0 && daysInCall < 2) {
            if (caller_connectedDuration.length() > 0) {
                caller_connectedDuration += ", ";
            }
            caller_connectedDuration += "" + hoursInCall + mContext.getString(R.string.duration_hour);
        }
        // Minutes are dropped once at least one day has passed, so one day and five minutes reads
        // as just the day.
        if (minutesInCall > 0 && daysInCall == 0) {
            if (caller_connectedDuration.length() > 0) {
                caller_connectedDuration += ", ";
            }
            caller_connectedDuration += "" + minutesInCall + mContext.getString(R.string.duration_minute);
        }
        return caller_connectedDuration;
    }

    /**
     * Null or unparsable input returns null. Otherwise the result is the "available in" prefix
     * followed by the distance to the parsed time, taken as an absolute value, so a time already
     * past is also counted forward.
     */
    public String getAvailableInString(String bwTime) {
        if (bwTime == null) {
            return null;
        }
        String availableIn_string;
        Date availableAt = bwtimeToDate(bwTime);
        if (availableAt == null) {
            return null;
        }
        long availableAt_ms = availableAt.getTime();
        long callDuration_ms;
        Date dateNow;
        dateNow = new Date();
        availableIn_string = mContext.getString(R.string.settings_pa_presence_available_in) + " ";
        callDuration_ms = Math.abs(availableAt_ms - dateNow.getTime());
        long secondsInCall = callDuration_ms / 1000;
        long minutesInCall = (secondsInCall / 60);
        long hoursInCall = minutesInCall / 60;
        minutesInCall = minutesInCall % 60;
        long daysInCall = hoursInCall / 24;
        hoursInCall = hoursInCall % 24;
        // As in calculateDuration, this tests the total seconds, so anything under a minute is
        // shown as one minute.
        if (secondsInCall < 60) {
            minutesInCall = 1;
        }
        // Exactly one day uses the singular resource without a number; more days print the count
        // before the plural resource. Hours and minutes follow the same singular/plural split.
        if (daysInCall > 1) {
            availableIn_string += daysInCall + " " + mContext.getString(R.string.settings_pa_presence_days);
        } else if (daysInCall > 0) {
            availableIn_string += mContext.getString(R.string.settings_pa_presence_day);
        }
        if (hoursInCall > 0 && daysInCall < 2) {
            if (daysInCall > 0) {
                availableIn_string += ", ";
            }
            if (hoursInCall > 1) {
                availableIn_string += hoursInCall + " " + mContext.getString(R.string.settings_pa_presence_hours);
            } else {
                availableIn_string += mContext.getString(R.string.settings_pa_presence_hour);
            }
        }
        if (minutesInCall > 0 && daysInCall == 0) {
            // A comma is needed only when an hours part was already written. Example: 90 minutes
            // away gives the prefix, the singular hour text, then ", 30" and the plural minutes
            // text.
            if (daysInCall > 0 || hoursInCall > 0) {
                availableIn_string += ", ";
            }
            if (minutesInCall == 1) {
                availableIn_string += mContext.getString(R.string.settings_pa_presence_minute);
            } else {
                availableIn_string += minutesInCall + " " + mContext.getString(R.string.settings_pa_presence_minutes);
            }
        }
        return availableIn_string;
    }

    public String calculateDuration(Date calltime) {
        return calculateDuration(calltime.getTime());
    }

    /**
     * Returns null when the string is null or fails to parse, instead of passing null to the Date
     * overload.
     */
    public String calculateDuration(String calltime) {
        String duration;
        Date parsed = bwtimeToDate(calltime);
        if (parsed != null) {
            duration = calculateDuration(parsed);
        } else {
            duration = null;
        }
        return duration;
    }

    public boolean isYesterday(long millis) {
        // Compares calendar days in the default time zone. Calendar.add rolls across year ends, so
        // on the first day of a year, the last day of the previous year still matches. The year
        // check stops the same day-of-year in another year from matching.
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        if (yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            return true;
        } else {
            return false;
        }
    }

    public String getTimeDiffString(long call_entry_ms, boolean presentDiff) {
        String timeDiff = null;
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(call_entry_ms);
        // Integer division truncates toward zero. So 2 h 30 min gives diffHours 2 and diffMins 30,
        // and a time 90 minutes in the future gives diffHours -1 and diffMins -30.
        long diffMillis = now.getTimeInMillis() - then.getTimeInMillis();
        long diffHours = diffMillis / (1000 * 60 * 60);
        long diffMins = diffMillis / (1000 * 60) - (diffHours * 60);
        // presentDiff false always gives the absolute date with weekday, time and year. Otherwise,
        // 1 to 11 whole hours give an "hours ago" text, and the leftover minutes are not shown.
        if (presentDiff != true) {
            timeDiff = DateUtils.formatDateTime(mContext, call_entry_ms, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
        } else if ((diffHours > 0) && (diffHours < 12)) {
            if (diffHours == 1) {
                timeDiff = String.format(mContext.getString(R.string.calllog_timestamp_hour_ago), diffHours);
            } else {
                timeDiff = String.format(mContext.getString(R.string.calllog_timestamp_hours_ago), diffHours);
            }
        } else if (diffHours <= 0) {
            if (diffMins > 0) {
                timeDiff = String.format(mContext.getString(R.string.calllog_timestamp_minutes_ago), diffMins);
            } else {
                timeDiff = mContext.getString(R.string.calllog_timestamp_just_now);
            }
        } else {
            timeDiff = DateUtils.formatDateTime(mContext, call_entry_ms, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                    | DateUtils.FORMAT_SHOW_TIME);
        }
        return timeDiff;
    }

    /**
     * Whole days from one to two, rounded to the nearest day.
     */
    public long daysBetween(Date one, Date two) {
        // Both dates are cut to local midnight first, so the gap is normally a whole number of
        // days. Rounding by half a day absorbs 23- or 25-hour days caused by daylight-saving
        // shifts. Example: 82,800 s plus 43,200 is 126,000, and 126,000 / 86,400 gives 1. A
        // negative gap subtracts the half day, so truncation toward zero still rounds to the
        // nearest day.
        Date today = truncateToDate(one);
        long difference = (truncateToDate(two).getTime() / 1000) - (today.getTime() / 1000);
        return (difference + (difference >= 0 ? SECONDS_PER_DAY / 2 : -SECONDS_PER_DAY / 2)) / SECONDS_PER_DAY;
    }

    public Date truncateToDate(Date d) {
        if (d instanceof java.sql.Date) {
            return d; // java.sql.Date should always be 00:00, so don't do anything
        }
        // Works on a clone so the caller's Date is not changed. The deprecated setters apply the
        // default time zone, so midnight is local midnight.
        d = (Date) d.clone();
        d.setHours(0);
        d.setMinutes(0);
        d.setSeconds(0);
        // Clears the milliseconds left after zeroing hours, minutes and seconds.
        d.setTime((d.getTime() / 1000) * 1000);
        return d;
    }

    public String translate(String orgStr) {
        // Matches are exact and case-sensitive. An unrecognized string is returned unchanged, and
        // null is returned as null, so callers can pass any server text through this method.
        if (orgStr != null) {
            if (orgStr.equals("Alerting")) {
                orgStr = mContext.getString(R.string.call_state_Alerting);
            } else if (orgStr.equals("Active")) {
                orgStr = mContext.getString(R.string.call_state_Active);
            } else if (orgStr.equals("Held")) {
                orgStr = mContext.getString(R.string.call_state_Held);
            } else if (orgStr.equals("Remote Held")) {
                orgStr = mContext.getString(R.string.call_state_Remote_Held);
            } else if (orgStr.equals("Detached")) {
                orgStr = mContext.getString(R.string.call_state_Detached);
            } else if (orgStr.equals("Released")) {
                orgStr = mContext.getString(R.string.call_state_Released);
            } else if (orgStr.equals("Idle")) {
                orgStr = mContext.getString(R.string.call_state_Idle);
            } else if (orgStr.equals("Click-to-Dial")) {
                orgStr = mContext.getString(R.string.call_personality_click_to_dial);
            } else if (orgStr.equals("CommPilot Express")) {
                orgStr = mContext.getString(R.string.service_commpilot_express);
            } else if (orgStr.equals("Call Forwarding Always")) {
                orgStr = mContext.getString(R.string.service_callforwarding_always);
            } else if (orgStr.equals("Call Forwarding Busy")) {
                orgStr = mContext.getString(R.string.service_callforwarding_busy);
            } else if (orgStr.equals("Call Forwarding No Answer")) {
                orgStr = mContext.getString(R.string.service_callforwarding_no_answer);
            } else if (orgStr.equals("Call Forwarding Not Reachable")) {
                orgStr = mContext.getString(R.string.service_callforwarding_not_reachable);
            } else if (orgStr.equals("Remote Office")) {
                orgStr = mContext.getString(R.string.service_remote_office);
            } else if (orgStr.equals("Do Not Disturb")) {
                orgStr = mContext.getString(R.string.service_do_not_disturb);
            } else if (orgStr.equals("Simultaneous Ring Personal")) {
                orgStr = mContext.getString(R.string.service_simultaneous_ring_personal);
            } else if (orgStr.equals("Calling Line ID Delivery Blocking")) {
                orgStr = mContext.getString(R.string.service_CIDB);
            } else if (orgStr.equals("Voice Messaging User")) {
                orgStr = mContext.getString(R.string.service_voice_messaging_user);
            } else if (orgStr.equals("Third-Party Voice Mail Support")) {
                orgStr = mContext.getString(R.string.service_ThirdPartyVoiceMailSupport);
            } else if (orgStr.equals("Call Waiting")) {
                orgStr = mContext.getString(R.string.service_callwaiting);
            } else if (orgStr.equals("BroadWorks Mobility")) {
                orgStr = mContext.getString(R.string.service_broadworks_mobility);
            } else if (orgStr.equals("BroadWorks Anywhere")) {
                orgStr = mContext.getString(R.string.service_broadworks_anywhere);
            } else if (orgStr.equals("Personal Assistant")) {
                orgStr = mContext.getString(R.string.service_personal_assistant);
            } else if (orgStr.equals("Call Recording")) {
                orgStr = mContext.getString(R.string.service_call_recording);
            } else if (orgStr.equals("Off-Hook")) {
                orgStr = mContext.getString(R.string.hookStatus_Off_Hook);
            } else if (orgStr.equals("On-Hook")) {
                orgStr = mContext.getString(R.string.hookStatus_On_Hook);
            } else if (orgStr.equals("Blocked by the users Privacy service")) {
                orgStr = mContext.getString(R.string.hookStatus_Blocked);
            } else if (orgStr.equals("not found")) {
                orgStr = mContext.getString(R.string.hookStatus_not_found);
            }
        }
        return orgStr;
    } // translate
}
