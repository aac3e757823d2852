/*
 * Parses timestamp strings into Dates, choosing one of three layouts by string length. Turns those
 * dates, or millisecond spans, into short localized texts: relative "ago" labels, call durations,
 * and "available in" phrases. All text comes from app string resources reached through
 * MainActivity.getAppContext(), so that context must be set before these methods run. Calendar and
 * day arithmetic use the device's default time zone.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.res.Resources;
import android.text.format.DateUtils;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils extends DateUtils {


	public final static long millisInADay = 24 * 60 * 60 * 1000L;

	private final static int SECONDS_PER_DAY = 60 * 60 * 24;

	/**
	 * Read once at class load with the default locale. Index 0 is empty, and indexes 1 to 7 follow
	 * Calendar.SUNDAY to Calendar.SATURDAY.
	 */
	public static String[] weekdays = (new DateFormatSymbols()).getWeekdays();

	static String TAG = "ccbw.DateTimeUtils";

	/**
	 * Returns null for null input or text that does not parse. Strings of exactly 24 characters
	 * are read as UTC, longer ones by their explicit offset, and shorter ones as month-first local
	 * time.
	 */
	public static Date bwtimeToDate(String bwtimeStr){

		Date date = null;

		if (bwtimeStr != null) {
			SimpleDateFormat bwDateFormat;
			// Select the properly formatter based on length (so different locales work!)
			if (bwtimeStr.length() == 24) {
				// The pattern covers 23 characters. parse(String) need not consume the whole text,
				// so a 24th character such as a trailing zone letter is ignored and the zone is
				// fixed to UTC.
				bwDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
				bwDateFormat.setTimeZone(TimeZone.getTimeZone("Zulu"));
			} else if (bwtimeStr.length() > 24) {
				// Z reads +0000; an offset written +00:00 loses its colon first.
				bwtimeStr = bwtimeStr.replaceFirst(":(\\d\\d)$", "$1");
				bwDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
				bwDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			} else {
				// Any string shorter than 24 characters uses this pattern and is read in the
				// device's zone.
				bwDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
				bwDateFormat.setTimeZone(TimeZone.getDefault());
			}

			try {
				date = bwDateFormat.parse(bwtimeStr);
			} catch (ParseException e) {
				Log.e(TAG, "bwtimeToDate(" + bwtimeStr + ") failed with exception: " + e.getLocalizedMessage());
			}
		}
		return date;
	}

	/**
	 * Gives an empty string when the timestamp is null or does not parse.
	 */
	public static String formatTimestamp(String inputTimestamp){

		String formattedDate = "";
		Date bwDate = bwtimeToDate(inputTimestamp);

		if(bwDate != null){
			formattedDate = getTimeDiffString(bwDate.getTime());
		}
		return formattedDate;
	}


	/**
	 * Expects a non-negative span. Example: 3725000 ms is 3725 s, which gives "01:02:05". Hours
	 * are left out when they are zero and days are zero, so 65000 ms gives "01:05".
	 */
	public static String formatCallDuration(long millis) {
		long diffInSeconds = millis/1000;
		long seconds = diffInSeconds % 60;
		long diffInMinutes = diffInSeconds / 60;
		long minutes = diffInMinutes % 60;
		long hours = diffInMinutes / 60;
		long days = hours / 24;
		hours = hours % 24;

		String hrs = "";
		if (days > 0) {
			hrs = days + MainActivity.getAppContext().getResources().getString(R.string.duration_day);
		}
		if (hours > 0 && days < 2) {
			if (hrs.length() > 0) {
				hrs = hrs + ", ";
			}
			hrs = hrs + String.format("%02d", hours);
		}
		if (days == 0) {
			if (hrs.length() > 0) {
				hrs = hrs + ":";
			}
			hrs = hrs + String.format("%02d", minutes);
		}
		if (hrs.length() > 0) {
			hrs = hrs + ":";
		}
		hrs = hrs + String.format("%02d", seconds);

		return hrs;
	}

	public static String calculateCallDurationFrom(long UDN_MediaStart_millis){
		Date now = new Date();
		long duration = now.getTime() - UDN_MediaStart_millis;

		// abs keeps a start time slightly in the future from giving a negative span.
		return formatCallDuration(Math.abs(duration));
	}

	/**
	 * abs lets past and future targets give the same text. Example: 90 minutes gives hours=1 and
	 * minutes=30, which reads "1<hour>, 30<minute>". From two days on, only days are shown.
	 */
	public static String calculateDuration(long epochMillis){

		Date now = new Date();
		long duration = Math.abs(epochMillis - now.getTime());
		long minutes = (duration / MINUTE_IN_MILLIS) % 60;
		long hours = (duration / HOUR_IN_MILLIS) % 24;
		long days = (duration / millisInADay);

		// Round upward to a minute. This prevents us from stating that something
		// will be available in 0 minutes, when in reality it will take an extra
		// few seconds until the effective... thus a conservative criterion.
		if (duration < MINUTE_IN_MILLIS) {
			minutes = 1;
		}

		String duration_indication = "";
		if (days > 0) {
			duration_indication = days + MainActivity.getAppContext().getResources().getString(R.string.duration_day);
		}
		if (hours > 0 && days < 2) {
			if (duration_indication.length() > 0) {
				duration_indication = duration_indication + ", ";
			}
			duration_indication = duration_indication + hours + MainActivity.getAppContext().getResources().getString(R.string.duration_hour);
		}
		if (minutes > 0 && days == 0) {
			if (duration_indication.length() > 0) {
				duration_indication = duration_indication + ", ";
			}
			duration_indication = duration_indication + minutes + MainActivity.getAppContext().getResources().getString(R.string.duration_minute);
		}

		return duration_indication;
	}

	/**
	 * Same split as calculateDuration, but with a prefix and singular or plural resources;
	 * singular forms carry no number. Example: 2.5 hours reads prefix + "2 <hours>, 30 <minutes>".
	 * Returns null when the input is null or does not parse.
	 */
	public static String getAvailableInString(String EffectiveUntil) {

		if (EffectiveUntil == null)
			return null;

		Date effectiveUntilDate = bwtimeToDate(EffectiveUntil);

		if (effectiveUntilDate == null)
			return null;

		long epochMillis = effectiveUntilDate.getTime();

		String duration_indication = "";

		Date now = new Date();
		long duration = Math.abs(epochMillis - now.getTime());
		long minutes = (duration / MINUTE_IN_MILLIS) % 60;
		long hours = (duration / HOUR_IN_MILLIS) % 24;
		long days = (duration / millisInADay);

		duration_indication = MainActivity.getAppContext().getResources().getString(R.string.settings_pa_presence_available_in) + " ";

		// Round upward to a minute. This prevents us from stating that something
		// will be available in 0 minutes, when in reality it will take an extra
		// few seconds until the effective... thus a conservative criterion.
		if (duration < MINUTE_IN_MILLIS) {
			minutes = 1;
		}

		if (days > 1) {
			duration_indication =
					duration_indication + days + " " + MainActivity.getAppContext().getResources().getString(R.string.settings_pa_presence_days);
		}
		else if (days > 0) {
			duration_indication = duration_indication + MainActivity.getAppContext().getResources().getString(R.string.settings_pa_presence_day);
		}

		// Hours appear only under two days, and minutes only under one day.
		if (hours > 0 && days < 2) {

			if (days > 0) {
				duration_indication = duration_indication + ", ";
			}

			if (hours > 1) {
				duration_indication =
						duration_indication + hours + " " + MainActivity.getAppContext().getResources().getString(R.string.settings_pa_presence_hours);
			}
			else {
				duration_indication = duration_indication + MainActivity.getAppContext().getResources().getString(R.string.settings_pa_presence_hour);

			}

		}

		if (minutes > 0 && days == 0) {

			if (days > 0 || hours > 0) {
				duration_indication = duration_indication + ", ";
			}

			if (minutes == 1) {
				duration_indication =
						duration_indication + MainActivity.getAppContext().getResources().getString(R.string.settings_pa_presence_minute);
			}
			else {
				duration_indication =
						duration_indication + minutes + " " + MainActivity.getAppContext().getResources().getString(R.string.settings_pa_presence_minutes);
			}
		}

		return duration_indication;
	}

	public static String calculateDuration(Date targetDate){
		return calculateDuration(targetDate.getTime());
	}

	/**
	 * Returns null when the timestamp does not parse.
	 */
	public static String calculateDuration(String inputTimestamp){

		Date targetDate = bwtimeToDate(inputTimestamp);

		if(targetDate != null)
			return calculateDuration(targetDate);
		else
			return null;

	}

	/**
	 * The year is taken from the shifted calendar, so the first day of a year correctly matches
	 * the last day of the year before.
	 */
	public static boolean isYesterday(long epocTime)
	{
		Calendar eventTime = Calendar.getInstance();
		eventTime.setTimeInMillis(epocTime);

		Calendar yesterdayDate = Calendar.getInstance();
		yesterdayDate.add(Calendar.DATE, -1);

		return (yesterdayDate.get(Calendar.YEAR) == eventTime.get(Calendar.YEAR) &&
				yesterdayDate.get(Calendar.DAY_OF_YEAR) == eventTime.get(Calendar.DAY_OF_YEAR));
	}


	/**
	 * Under one hour gives minutes ago or "just now", 1 to 11 hours gives hours ago, and older
	 * times give the full numeric date and time. A timestamp in the future makes both counts zero
	 * or negative, so it always reads "just now".
	 */
	public static String getTimeDiffString(long input_epoch_millis)
	{
		Calendar c_now = Calendar.getInstance();
		Calendar c_old = Calendar.getInstance();

		c_old.setTimeInMillis(input_epoch_millis);

		long hours, minutes;

		long millis_diff = c_now.getTimeInMillis() - c_old.getTimeInMillis();

		hours = millis_diff/(1000 * 60 * 60);
		minutes = millis_diff/(1000 * 60) - (hours * 60);

		Resources res = MainActivity.getAppContext().getResources();

		boolean is_today = isToday(input_epoch_millis);
		boolean is_yesterday = isYesterday(input_epoch_millis);

		if (hours > 0 && hours < 12)
		{
			return (hours == 1) ? String.format(res.getString(R.string.calllog_timestamp_hour_ago), hours): String.format(res.getString(R.string.calllog_timestamp_hours_ago), hours);
		}
		else if (hours > 0)
		{
			return formatDateTime(MainActivity.getAppContext(), input_epoch_millis, FORMAT_NUMERIC_DATE|FORMAT_SHOW_DATE|FORMAT_SHOW_TIME);
		}
		else
		{
			if (minutes > 0)
			{
				return String.format(MainActivity.getAppContext().getResources().getString(R.string.calllog_timestamp_minutes_ago), minutes);
			}
			else
			{
				return MainActivity.getAppContext().getResources().getString(R.string.calllog_timestamp_just_now);
			}
		}
	}

	/**
	 * Both dates are cut to local midnight, and the difference in seconds is rounded to the
	 * nearest day by adding half a day away from zero. Example: a 23-hour daylight-saving day
	 * gives (82800+43200)/86400 = 1.
	 */
	public static long daysBetween(Date startDate, Date endDate) {
		Date sDate = truncateToDate(startDate);
		Date eDate = truncateToDate(endDate);

		long start = sDate.getTime() / 1000;
		long end = eDate.getTime() / 1000;
		return (end - start + (end >= start ? + SECONDS_PER_DAY / 2 : - SECONDS_PER_DAY / 2))
				/ (SECONDS_PER_DAY);
	}

	/**
	 * java.sql.Date is returned as is. Other dates are cloned, so the caller's object is left
	 * unchanged. Example: 12:34:56.789 becomes 00:00:00.789 after the setters, then 00:00:00.000
	 * after the division.
	 */
	public static Date truncateToDate(final Date d) {
		if(d instanceof java.sql.Date) {
			return d;
		}
		final Date n = (Date) d.clone();
		n.setHours(0);
		n.setMinutes(0);
		n.setSeconds(0);
		n.setTime((n.getTime() / 1000) * 1000);
		return n;
	}
}
