/*
 * Checked exception carrying an integer code and a message; the status-code constructor supplies a
 * fixed server-problem text, and the message-only constructor sets code -1.
 */
package com.braterel.android.store;

public class KLAPException extends Exception {

	private int code;
	private String message;

	public KLAPException(int statusCode) {
		this(statusCode, "Problem on server.Please try after sometime.");
	}

	public KLAPException(String message) {
		this(-1, message);
	}

	public KLAPException(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
