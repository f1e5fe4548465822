/*
 * Normalizes phone numbers to E.164 with libphonenumber. The region used for numbers written
 * without an international prefix is the SIM's country, or the default locale's country when the
 * SIM reports none.
 */
package com.galrazo.smsutil;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneNumberUtils {
	public static String getCountryCode(Context context) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = tm.getSimCountryIso();
		if (countryCode == null || countryCode.length() == 0)
			countryCode = Locale.getDefault().getCountry();
		// Returned in lower case; normalizeNumber upper-cases it again because libphonenumber
		// region codes are upper case.
		countryCode = countryCode.toLowerCase();
		
		return countryCode;
	}
	
	public static String normalizeNumber(Context context, String phoneNumber) {
		String countryCode = getCountryCode(context);
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			// With region ES, "600 111 222" becomes "+34600111222" if it is a valid number;
			// invalid or unparseable input, such as a wildcard filter, comes back exactly as
			// passed.
			Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, countryCode.toUpperCase());
			if (phoneUtil.isValidNumber(numberProto))
				phoneNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (Exception e) {
			// Numbers that cannot be parsed are returned unchanged
		}
		
		return phoneNumber;
	}
}
