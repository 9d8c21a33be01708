package app.telmevia.zhiyu.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats timestamps for display, using the device's default time zone and English-locale digits.
 */
public class DateUtils {
	public static String formatTime (Date time) {
		Date standard = new Date();
		// Date.getDay() gives the day of the week (0 = Sunday to 6 = Saturday), so margin compares
		// weekdays only. A margin of 0 gets a "today" label and 1 gets a "yesterday" label.
		int r1 = standard.getDay();
		int r2 = time.getDay();
		int margin = r1 - r2;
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
	 * The formart pattern is passed straight to SimpleDateFormat, so an invalid pattern throws
	 * IllegalArgumentException.
	 */
	public static String formatTime (long time, String formart) {
		Date date = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat(formart, Locale.ENGLISH);
		return sdf.format(date);
	}
}
