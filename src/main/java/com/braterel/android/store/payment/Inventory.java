/*
 * Maps each SKU to its verified purchase; a later purchase of the same SKU replaces the earlier
 * one, and unknown SKUs give null.
 */
package com.braterel.android.store.payment;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> mPurchases = new HashMap<>();

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
