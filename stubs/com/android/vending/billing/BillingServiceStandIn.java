/*
 * Stand-in for Google Play's billing service, for tests: it supports subscriptions,
 * owns nothing (unpaid) and hands out a buy intent. Only a test's own call makes it
 * own a subscription or make a buy screen's result, each signed with its key pair,
 * whose public half is the developer key.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;

import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    private final Context mContext;
    private final KeyPair mKeys;
    private final ArrayList<String> mOwned = new ArrayList<>();
    private final ArrayList<String> mSignatures = new ArrayList<>();

    public BillingServiceStandIn(Context context) throws Exception {
        mContext = context;
        mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public String developerKey() {
        return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public void own(String sku, long purchaseTime) throws Exception {
        String data = purchase(sku, purchaseTime);
        mOwned.add(data);
        mSignatures.add(sign(data));
    }

    public Intent buyResult(String sku, long purchaseTime) throws Exception {
        String data = purchase(sku, purchaseTime);
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    private String purchase(String sku, long purchaseTime) throws Exception {
        return new JSONObject().put("productId", sku).put("purchaseTime", purchaseTime).toString();
    }

    private String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(mKeys.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "subs".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * Ignores the continuation token and never sets INAPP_CONTINUATION_TOKEN, so one page holds
     * everything; the Play service sets that token when a user owns too many items for one page.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwned));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(mSignatures));
        return bundle;
    }
}
