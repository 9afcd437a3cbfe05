/*
 * Binds to the Play billing service, then lists owned subscriptions and runs the subscription buy
 * flow, reporting each outcome to a listener as an IabResult. startSetup comes first: only
 * onServiceConnected sets mService, and calls made earlier end in ERROR. queryInventoryAsync and
 * launchSubscriptionPurchaseFlow share mAsyncInProgress, so only one may be pending at a time. A
 * purchase stays pending until the host activity forwards its result to handleActivityResult. Both
 * owned and newly bought purchases pass through verify.
 */
package com.braterel.android.store.payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/** Google Play billing (API 3) for subscriptions, each purchase checked against the developer key. */
public class IabHelper {

	static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ERROR = 6;
	private static final int VERIFICATION_FAILED = -1003;
	private static final int API_VERSION = 3;
	private static final String SUBS = "subs";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * The inventory thread posts through this, so the flag reset and the listener run on the main
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private IInAppBillingService mService;
	private boolean mDebug;
	private boolean mAsyncInProgress;
	/**
	 * handleActivityResult acts only on this code, and only while mPurchaseListener is non-null,
	 * which marks a pending flow.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebug = enable;
	}

	private void log(String msg) {
		if (mDebug) {
			Log.d("IabHelper", msg);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// A RemoteException or any other failure counts as ERROR; the message is the
					// same whether or not the code is OK.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), SUBS);
				} catch (Exception e) {
					response = ERROR;
				}
				IabResult result = new IabResult(response, "Subscriptions supported");
				log("Setup: " + result);
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		// When binding fails the connection never fires, so the listener hears BILLING_UNAVAILABLE
		// here at once.
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	/**
	 * Every path that ends an operation must clear the flag, or later calls throw.
	 */
	private void startAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't " + operation + ": another operation is in progress");
		}
		mAsyncInProgress = true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		startAsync("query inventory");
		new Thread(() -> {
			Inventory inventory = new Inventory();
			IabResult result = new IabResult(OK, "Inventory");
			try {
				String token = null;
				// Paging works like this: the first call passes a null token, each page's token
				// goes to the next call, and a page without a token ends the loop.
				do {
					Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), SUBS, token);
					int response = owned.getInt(RESPONSE_CODE);
					if (response != OK) {
						result = new IabResult(response, "Owned subscriptions");
						break;
					}
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The two lists are parallel, with index i of each forming one purchase; a
					// purchase that fails verify is skipped and the result stays OK.
					for (int i = 0; i < data.size(); i++) {
						Purchase purchase = verify(data.get(i), signatures.get(i));
						if (purchase != null) {
							inventory.addPurchase(purchase);
						}
					}
					token = owned.getString("INAPP_CONTINUATION_TOKEN");
				} while (token != null);
			} catch (Exception e) {
				// Examples are a null mService before setup or a missing list; purchases from
				// pages read so far stay in the inventory.
				result = new IabResult(ERROR, e.toString());
			}
			final IabResult finished = result;
			mHandler.post(() -> {
				// Cleared before the listener runs, so the listener may start the next operation.
				mAsyncInProgress = false;
				log("Inventory: " + finished);
				listener.onQueryInventoryFinished(finished, inventory);
			});
		}).start();
	}

	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
		startAsync("launch purchase flow");
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, SUBS, "");
			int response = buy.getInt(RESPONSE_CODE);
			if (response != OK) {
				mAsyncInProgress = false;
				listener.onIabPurchaseFinished(new IabResult(response, "Buy intent for " + sku), null);
				return;
			}
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
					new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// The listener is cleared too, because a failed launch throws after the listener was
			// stored.
			mAsyncInProgress = false;
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(ERROR, e.toString()), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		// Cleared before the callback, so a repeated result returns false and the callback may
		// start another flow.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		mAsyncInProgress = false;
		// For example, RESULT_CANCELED gives USER_CANCELED, RESULT_OK with null data gives ERROR,
		// and RESULT_OK without RESPONSE_CODE defaults to OK.
		int response = resultCode != Activity.RESULT_OK ? USER_CANCELED
				: data == null ? ERROR : data.getIntExtra(RESPONSE_CODE, OK);
		Purchase purchase = null;
		if (response == OK) {
			purchase = verify(data.getStringExtra("INAPP_PURCHASE_DATA"),
					data.getStringExtra("INAPP_DATA_SIGNATURE"));
			response = purchase == null ? VERIFICATION_FAILED : OK;
		}
		IabResult result = new IabResult(response, "Purchase");
		log("Purchase: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Checks a SHA1withRSA signature over the JSON's UTF-8 bytes using the Base64 X.509 key.
	 * Returns null on a mismatch or on any exception: a bad key or bad Base64, a null argument, or
	 * JSON that Purchase cannot parse.
	 */
	private Purchase verify(String data, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			verifier.update(data.getBytes("UTF-8"));
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return new Purchase(data);
			}
			log("Signature does not match: " + data);
		} catch (Exception e) {
			log("Unreadable purchase: " + e);
		}
		return null;
	}

	public static class IabAsyncInProgressException extends Exception {
		IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}
