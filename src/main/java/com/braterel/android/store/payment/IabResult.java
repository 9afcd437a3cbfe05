/*
 * Pairs a billing response code with a message; only OK counts as success, and toString shows
 * both, e.g. "Purchase (response -1003)".
 */
package com.braterel.android.store.payment;

public class IabResult {

	private final int mResponse;
	private final String mMessage;

	IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isFailure() {
		return mResponse != IabHelper.OK;
	}

	@Override
	public String toString() {
		return mMessage + " (response " + mResponse + ")";
	}
}
