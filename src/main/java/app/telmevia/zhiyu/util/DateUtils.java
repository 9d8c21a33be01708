package app.telmevia.zhiyu.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats timestamps for display, using the device's default time zone and English-locale digits.
 */
public class DateUtils {
	public static String formatTime (Date time) {
		Date now = new Date();
		// Days since the epoch in the local time zone, so margin counts calendar days. A margin of 0
		// gets a "today" label and 1 gets a "yesterday" label.
		TimeZone zone = TimeZone.getDefault();
		long nowDays = (now.getTime() + zone.getOffset(now.getTime())) / 86400000L;
		long timeDays = (time.getTime() + zone.getOffset(time.getTime())) / 86400000L;
		long margin = nowDays - timeDays;
		String show = "";
		if (margin == 0) { // 今天
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
			show = "今天" + sdf.format(time);
		} else if (margin == 1) { // 昨天
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
			show = "昨天" + sdf.format(time);
		} else { // 更早
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.ENGLISH);
			show = sdf.format(time);
		}
		return show;
	}
	
	public static String formatTime (long time) {
		Date date = new Date(time);
		return formatTime(date);
	}
	
	/**
	 * The pattern is passed straight to SimpleDateFormat, so an invalid pattern throws
	 * IllegalArgumentException.
	 */
	public static String formatTime (long time, String pattern) {
		Date date = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
		return sdf.format(date);
	}
}
