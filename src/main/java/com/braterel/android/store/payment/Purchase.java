/*
 * Parses a purchase's JSON for productId and purchaseTime; a missing field throws JSONException,
 * which verify turns into a null purchase.
 */
package com.braterel.android.store.payment;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String mSku;
	private final long mPurchaseTime;

	Purchase(String json) throws JSONException {
		JSONObject purchase = new JSONObject(json);
		mSku = purchase.getString("productId");
		mPurchaseTime = purchase.getLong("purchaseTime");
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}
}
