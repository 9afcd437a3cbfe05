/*
 * A minimal activity that sets up KLAPPaymentHelper with three subscription SKUs and stores each
 * setup or subscribe callback as a status string, which GameActivityTest reads.
 */
package com.braterel.android.store.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braterel.android.store.payment.KLAPPaymentHelper;

/** How a game wires the library: init on create, activity results handed on, subscribe on demand. */
public class GameActivity extends Activity
		implements KLAPPaymentHelper.OnSetupListener, KLAPPaymentHelper.OnSubscribeListener {

	/**
	 * GameActivityTest overwrites this with its billing service's public key before building any
	 * activity, since onCreate reads it.
	 */
	static String developerKey = "YOUR_BASE64_PUBLIC_KEY";
	KLAPPaymentHelper payment;
	/**
	 * Null until a callback fires; the test waits on that.
	 */
	String status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		payment = new KLAPPaymentHelper(this);
		payment.init(developerKey, "monthly", "half_yearly", "yearly", this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Purchase (1001) and account-choice (1002) results both arrive here in the tests.
		payment.handleActivityResult(requestCode, resultCode, data);
	}

	void buyYearly() {
		payment.subscribe("yearly", this);
	}

	@Override
	public void onSetupListenerSuccess() {
		status = "ready";
	}

	@Override
	public void onSetupListenerFailure(String msg) {
		status = msg;
	}

	@Override
	public void onSubscribeListenerSuccess() {
		status = "subscribed";
	}

	@Override
	public void onSubscribeListenerFailure(String msg) {
		status = msg;
	}
}
