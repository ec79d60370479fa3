/*
 * Formats durations, zero-based month numbers and past dates as short display strings. The time
 * constants count whole seconds (DAY is 86400), except YEAR, which counts days and is divided into
 * a day count by toYears. GetPrettyDate prints future dates with a fixed dd/MM/yyyy pattern and
 * hands past ones to formatPrettyDate. That method measures the gap in seconds and returns the
 * text of the first band the gap falls under.
 */
package com.meldenor.a.v5.utils;

import android.content.Context;

import com.meldenor.a.viewer.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

	private static int SECOND = 1;
	private static int MINUTE = 60 * SECOND;
	private static int HOUR = 60 * MINUTE;
	private static int DAY = 24 * HOUR;
	private static int WEEK = 7 * DAY;
	private static int MONTH = 30 * DAY;
	private static int YEAR = 365;
	
	// Translations
	static String now =  "just now";
	static String secondsPast =  " seconds ago";
	static String minutePast =  " a minute ago";
	static String minutesPast =  " minutes ago";
	static String hourPast =  " an hour ago";
	static String hoursPast =  " hours ago";
	static String yesterday =  "yesterday";
	static String daysPast =  " days ago";
	static String weekPast = " a week ago";
	static String weeksPast =  " weeks ago";
	static String monthPast =  " a month ago";
	static String monthsPast =  " months ago";
	static String overAYearAgo =  "Over a year ago";
	
	
	/**
	 * Shows hours and minutes when there is at least one hour, otherwise minutes and seconds, each
	 * padded to two digits; 3725 gives 1 h 2 min 5 s and so "01'02", while 125 gives "02\"05".
	 */
	public static String formatSecondsTimeForDisplay(int secs){
		String formattedTime = "";
    	int numberHours = secs / 3600;
    	int numberMinutes = (secs % 3600)/60;
    	int numberSeconds = (secs %3600) % 60;
    	
    	if(numberHours > 0){
    		formattedTime =   ((numberHours < 10) ? "0" : "") +
    						numberHours + "'" + 
    						((numberMinutes < 10) ? "0" : "")+ 
    						numberMinutes;
    	}else{
    		formattedTime =   ((numberMinutes < 10) ? "0" : "") +
							numberMinutes + "\"" +
							((numberSeconds < 10) ? "0" : "")+
							numberSeconds;    		
    	}
		return formattedTime;
	}
	
	/**
	 * Expects a zero-based month, 0 for January and 11 for December; any other value returns an
	 * empty string.
	 */
	public static String getMonthShortName(int monthNumber, Context context){
		
		switch(monthNumber){
		case 0: {
			return context.getString(R.string.jan);
		}
		case 1: {
			return context.getString(R.string.feb);
		}
		case 2: {
			return context.getString(R.string.mar);
		}
		case 3: {
			return context.getString(R.string.apr);
		}
		case 4: {
			return context.getString(R.string.may);
		}
		case 5: {
			return context.getString(R.string.jun);
		}
		case 6: {
			return context.getString(R.string.jly);
		}
		case 7: {
			return context.getString(R.string.aug);
		}
		case 8: {
			return context.getString(R.string.sep);
		}
		case 9: {
			return context.getString(R.string.oct);
		}
		case 10: {
			return context.getString(R.string.nov);
		}
		case 11: {
			return context.getString(R.string.dec);
		}
		}
		
		return "";
	}
	
	/**
	 * Returns null for a null date, and a date later than the current clock gets an absolute
	 * day/month/year string.
	 */
	public static String GetPrettyDate(Date date){
		String pretty_date = null;
		if (date != null) {

			Date current_time = new Date();
			boolean is_future = date.after(current_time);

			if (is_future) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				pretty_date = sdf.format(date);
			} else {
				pretty_date = formatPrettyDate(date, current_time);
			}
		}
		return pretty_date;
	}
	
	private static synchronized String formatPrettyDate(Date start_date, Date now){

		// The millisecond gap becomes fractional seconds, and every band below is compared in
		// seconds because the constants are seconds.
		double delta_seconds = toSeconds(now.getTime() - start_date.getTime());
		String replacement = "about";
		
		if (delta_seconds < 10) {
	      // just now
			return "now";
	    } else if (delta_seconds < 1 * MINUTE) {
	      // The count is a Double appended unrounded, so later bands show fractions too, such as
	      // 150 seconds giving 2.5 from toMinutes.
	      return (replacement + delta_seconds + secondsPast);
	    } else if (delta_seconds < 2 * MINUTE) {
	      return (replacement + minutePast);
	    } else if (delta_seconds < 55 * MINUTE) {
	      return (replacement + toMinutes(delta_seconds) + minutesPast);
	    } else if (delta_seconds < 2 * HOUR) {
	      return (replacement + hourPast);
	    } else if (delta_seconds < 24 * HOUR) {
	    	// From 2 to 24 hours back, the label depends on the calendar date as well as the gap,
	    	// so 3 hours before a time just after midnight gives "yesterday".
	    	if(isSameDay(now, start_date)){
	    		return(replacement + toHours(delta_seconds) + hoursPast);
	    	}else{
	    		return yesterday;
	    	}
	    } else if (delta_seconds < 7 * DAY) {
	      return(replacement + toDays(delta_seconds) + daysPast);
	    } else if (delta_seconds < 4 * WEEK) {
	    	return(replacement + toWeeks(delta_seconds) + weeksPast);
	    } else if (delta_seconds < 12 * MONTH) {
	    	return(replacement + toMonths(delta_seconds) + monthsPast);
	    } else {
	    	return (overAYearAgo);
	    }
	}
	  
	  private static Double toSeconds(double date){
	    return date/1000;
	  }  

	  private static Double toMinutes(double date){
	    return date/MINUTE;
	  }  

	  private static Double toHours(double date){
	    return date/HOUR;
	  }  

	  private static Double toDays(double date){
	    return date/DAY;
	  }  

	  private static Double toWeeks(double date){
	    return date/WEEK;
	  }  

	  private static Double toMonths(double date){
	    return date/MONTH;
	  }  
	  
	  private static Double toYears(double date){
	    return toDays(date)/YEAR;
	  }
	  
	  
	  
	  /**
	   * Compares year, month and day of month with the Date getters, which read the default time
	   * zone, so the result can change with the device zone.
	   */
	  public static boolean isSameDay(Date date, Date today) {
		  if (date.getYear() != today.getYear()) {
			  return false;
		  }
		  if (date.getMonth() != today.getMonth()) {
			  return false;
		  }
		  if (date.getDate() != today.getDate()) {
			  return false;
		  }
		  return true;
		}
	
}
