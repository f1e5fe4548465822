/*
 * Mutable holder for a message's body buffer and metadata; insertInboxSms reads date, protocol,
 * replyPathPresent and serviceCenter.
 */
package com.galrazo.smsutil;

public class SmsInfo {
	public StringBuilder buffer = new StringBuilder();
	public long date;
	public int protocol;
	public boolean replyPathPresent;
	public String serviceCenter;
	public int status;
}
