/*
 * Turns timestamps into short display strings: a time from today shows as HH:mm, and other days
 * show as dd.MM.yyyy, optionally followed by the time. parseAndFormat reads dates written with
 * BlockRepository.DATE_FORMAT, so the two patterns must stay in step.
 */
package com.galrazo.smsutil;

import com.galrazo.blockservice.BlockRepository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateFormatUtils {
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	public static String formatMillis(long time, boolean withYear) {
		return format(new java.util.Date(time), withYear);
	}
	
	public static String parseAndFormat(String dateString) {
		String result = "";
		try {
			// Always formats without the trailing time for dates that are not from today.
			java.util.Date date = BlockRepository.DATE_FORMAT.parse(dateString);
			result = format(date, false);
		} catch(ParseException ex) {
			// Unparseable dates give an empty string
		}
		
		return result;
	}
	
	private static String format(java.util.Date value, boolean withYear) {
		Calendar valueCal = Calendar.getInstance();
		valueCal.setTime(value);
		// Day, month and year are each compared with now: 14:05 today gives "14:05", the same time
		// a day earlier gives only its dd.MM.yyyy date, and withYear true appends " 14:05".
		if(valueCal.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
			&& valueCal.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)
			&& valueCal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
			return timeFormat.format(value);
		else
			return dateFormat.format(value) + (withYear ? " " + timeFormat.format(value) : "");
	}
}
