package com.obvania.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	
	//region Date to String
	/**
	 * Date to String
	 * @param d
	 */
	public static String ToString(Date d) {
		return ToString(d, "yyyy/MM/dd HH:mm:ss");
	}
	
	/**
	 * Date to String
	 * @param d
	 * @param format
	 */
	public static String ToString(Date d, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(d);
	}
	//endregion
	
	//region String to Date
	/**
	 * String to Date
	 * @param datetimeString
	 */
	public static Date fromString(String datetimeString) {
		return fromString(datetimeString, "yyyy/MM/dd HH:mm:ss");
	}

	/**
	 * String to Date
	 * @param datetimeString
	 * @param format
	 */
	public static Date fromString(String datetimeString, String format) {
		// The pattern is applied leniently by default, so out-of-range fields may roll over.
		SimpleDateFormat sdf = new SimpleDateFormat(format);

		try {
			return sdf.parse(datetimeString);
		} catch (ParseException e) {

		}
		// Unparseable input returns null.
		return null;
	}
	//endregion
	
	//region long to String
	/**
	 * long to String
	 * @param timestamp System.currentTimeMillis()
	 */
	public static String ToString(long timestamp) {
		return ToString(timestamp, "yyyy/MM/dd HH:mm:ss");
	}
	
	/**
	 * long to String
	 * @param timestamp System.currentTimeMillis()
	 * @param format
	 */
	public static String ToString(long timestamp, String format) {
		// Timestamp is epoch milliseconds.
		Date d = new Date();
		d.setTime(timestamp);

		return ToString(d, format);
	}
	//endregion
	
	//region GetSystemTimeZone()
	public static int GetSystemTimeZone() {
		try {
			Calendar calendar = Calendar.getInstance();  
	        // ZONE_OFFSET plus DST_OFFSET gives the current total offset; for UTC+8 without DST,
	        // 28800000 ms becomes 480 minutes.
	        int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);   
	        int dstOffset = calendar.get(Calendar.DST_OFFSET);   
	        zoneOffset += dstOffset;  
	  
	        return zoneOffset / (60 * 1000); //in minute.
		}
		catch(Exception ex)
		{
			return 0;
		}
	}
	//endregion
	
	//region GetTimeSpan()
	/**
	 * 时间差
	 * @param b 开始时间
	 * @param e 结束时间
	 * @return 时间差(hh:mm:ss) or (dd:hh:mm:ss)
	 */
	public static String GetTimeSpan(long b, long e)
	{
		try
		{
			// The inputs are treated as seconds, and the order does not matter. Differences beyond
			// the int range wrap around.
			int s = (int)Math.abs(e - b);
			int day = s / (60 * 60 * 24);
			int hour = (s - day * 24 * 60 * 60) / (60 * 60);
			int min = (s - day * 24 * 60 * 60 - hour * 60 * 60) / 60;
			int se = s - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60;
			
			if(day > 0)
			{
				// The day count is not padded: 90061 seconds gives "1:01:01:01", and 3661 gives
				// "01:01:01".
				return day + ":" + StringUtil.PadLeft(hour + "", 2) + ":" + StringUtil.PadLeft(min + "", 2) + ":" + StringUtil.PadLeft(se + "", 2);
			}
			
			return StringUtil.PadLeft(hour + "", 2) + ":" + StringUtil.PadLeft(min + "", 2) + ":" + StringUtil.PadLeft(se + "", 2);
		}
		catch(Exception ex)
		{
			return "";
		}
	}
	
	/**
	 * Splits a number of seconds into day, hour, minute and second.
	 */
	public static int[] GetTimeSpan(long s)
	{
		int r[] = new int[4];
		int day = (int)(s / (60 * 60 * 24));
		int hour = (int)((s - day * 24 * 60 * 60) / (60 * 60));
		int min = (int)((s - day * 24 * 60 * 60 - hour * 60 * 60) / 60);
		int se = (int)(s - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
		
		r[0] = day;
		r[1] = hour;
		r[2] = min;
		r[3] = se;
		
		return r;
	}
	//endregion
	
	public static int GetMaxDayByYearMonth(int year, int month)
	{
		Calendar calendar = Calendar.getInstance();
		// The date is set to 1 before changing the month, so a day such as the 31st cannot roll
		// into the next month.
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.YEAR, year);
		// The month is 1-based.
		calendar.set(Calendar.MONTH, month - 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
