/*
 * Wraps in-app billing subscriptions for three SKUs and tracks when the current subscription
 * expires. init first makes sure an account email is stored, launching the account picker if
 * needed, whose result must be routed through handleActivityResult. It then starts IabHelper
 * setup, which chains to an inventory query: owned purchases set the expiry and are reported to
 * the backend, and if there are none and nothing is stored, the expiry is fetched from the backend
 * instead. subscribe launches a purchase flow whose result also arrives through
 * handleActivityResult and is persisted only after the backend accepts it. The expiry and email
 * live in the SUBSCRIPTION preferences file, reached through a static Context.
 */
package com.braterel.android.store.payment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.braterel.android.store.KLAPException;
import com.braterel.android.store.KLAPMasterHelper;

import java.util.concurrent.TimeUnit;

public class KLAPPaymentHelper implements
		IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener, 
		KLAPMasterHelper.OnGetPaymentInfo,
		IabHelper.OnIabPurchaseFinishedListener,
                KLAPMasterHelper.OnPostPaymentInfo 
                {

	private static final int RC_PURCHASE = 1001;
    private static final int RC_EMAIL = 1002;
	/**
	 * Static, so the Context of the last constructed instance is used by every instance and by the
	 * static preference helpers. It must be an Activity for subscribe and for the account picker.
	 */
	private static Context mContext;

	private static final String KEY_EXPIRE_TIME = "EXPIRE_TIME";
	public static final String KEY_SUBSCRIPTION = "SUBSCRIPTION";
	public static final String KEY_EMAIL = "EMAIL";
	
	/**
	 * Fixed day counts of 30, 180 and 360 are used, so a yearly purchase at time T expires at T
	 * plus 31,104,000,000 ms.
	 */
	private final long MILLIS_MONTH = TimeUnit.DAYS.toMillis(30);
    private final long MILLIS_HALF_YEAR = TimeUnit.DAYS.toMillis(180);
    private final long MILLIS_YEAR = TimeUnit.DAYS.toMillis(360);
    /**
     * These codes are the paymentType values sent to and expected from the backend.
     */
    private static final int TYPE_MONTHLY = 1;
    private static final int TYPE_HALF_YEARLY = 2;
    private static final int TYPE_YEARLY= 3;
    
    /**
     * Zero means no known expiry; onQueryInventoryFinished uses it to decide whether to ask the
     * backend.
     */
    private long mExpireTime = 0;
	private String SKU_MONTHLY;
    private String SKU_HALF_YEARLY;
    private String SKU_YEARLY;
    private String DEVELOPER_KEY;
    private boolean isSetupDone;
    private IabHelper mHelper;
    private OnSetupListener mOnSetupListener;
    private OnSubscribeListener mOnSubscribeListener;
    
    public KLAPPaymentHelper(Context context) {
    	mContext = context;
    }
    
	/**
	 * Must run before subscribe, and before handleActivityResult receives a non-picker request
	 * code, since both use mHelper. mHelper is created here only when an email is already stored,
	 * or later once the picker returns one.
	 */
	public void init(String dEVELOPER_KEY, String sKU_MONTHLY, 
			String sKU_HALF_YEARLY, String sKU_YEARLY, OnSetupListener listener) {
		DEVELOPER_KEY = dEVELOPER_KEY;
		SKU_MONTHLY = sKU_MONTHLY;
		SKU_HALF_YEARLY = sKU_HALF_YEARLY;
		SKU_YEARLY = sKU_YEARLY;
		mOnSetupListener = listener;
		if (getEmail() == null) {
			launchAccountPicker();
		} else {
			mHelper = new IabHelper(mContext, DEVELOPER_KEY);
			mHelper.enableDebugLogging(true);
			mHelper.startSetup(this);
		}
		
	}

	/**
	 * Compares against the in-memory expiry, which can be newer than the stored one after a
	 * purchase whose backend post has not succeeded. Throws until a setup path has set
	 * isSetupDone.
	 */
	public boolean isSubscribed() throws KLAPException {
		if (isSetupDone) {
			return (System.currentTimeMillis() < mExpireTime);
		}
		throw new KLAPException("Setup is not done");
	}
	
	/**
	 * The listener is stored before launching so that onIabPurchaseFinished and the post callbacks
	 * can report to it. An async operation already in progress is reported as a failure right
	 * away.
	 */
	public void subscribe(String sku, OnSubscribeListener listener) {
		mOnSubscribeListener = listener;
		try {
			mHelper.launchSubscriptionPurchaseFlow((Activity)mContext, sku, RC_PURCHASE, this);
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
			mOnSubscribeListener.onSubscribeListenerFailure(e.getMessage());
		}
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
                        Log.e("Android", "xxxxxxxxxxxx onIabSetupFinished");
		if (result.isFailure()) {
                            Log.e("Android", "xxxxxxxxxxxx result.isFailure()");
			mOnSetupListener.onSetupListenerFailure("Failure");
		} else {
			try {
				mHelper.queryInventoryAsync(this);
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}
	}
    
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (result.isFailure()) {
			mOnSetupListener.onSetupListenerFailure("Purchase cancelled");
		} else {
			// Starts from the stored expiry, then each owned SKU overwrites it in the order
			// monthly, half-yearly, yearly, so the longest owned plan wins. For example, owning
			// monthly bought at T and yearly bought at U gives U plus 360 days. Each owned
			// purchase is also posted with a null listener, so those posts report nothing.
			mExpireTime = getExpireTime();
			KLAPMasterHelper masterHelper = new KLAPMasterHelper(mContext);
			Purchase purchase = null;
            String sku = SKU_MONTHLY;
			if ((purchase = inventory.getPurchase(sku)) != null) {
				masterHelper.postPaymentInfo(TYPE_MONTHLY, purchase.getPurchaseTime(), null);
				mExpireTime = purchase.getPurchaseTime() + MILLIS_MONTH;
			}
			
			sku = SKU_HALF_YEARLY;
			if ((purchase = inventory.getPurchase(sku)) != null) {
				masterHelper.postPaymentInfo(TYPE_HALF_YEARLY, purchase.getPurchaseTime(), null);
				mExpireTime = purchase.getPurchaseTime() + MILLIS_HALF_YEAR;
			}
			
			sku = SKU_YEARLY;
			if ((purchase = inventory.getPurchase(sku)) != null) {
				masterHelper.postPaymentInfo(TYPE_YEARLY, purchase.getPurchaseTime(), null);
				mExpireTime = purchase.getPurchaseTime() + MILLIS_YEAR;
			}
			// The backend is asked only when there is no stored expiry and no owned purchase. A
			// stored expiry that has already passed still completes setup, and isSubscribed then
			// returns false.
			if (mExpireTime == 0) {
				masterHelper.getPaymentInfo(this);
			} else {
				setExpireTime(mExpireTime);
				isSetupDone = true;
				mOnSetupListener.onSetupListenerSuccess();
			}
		}
	}
    
	@Override
	public void onGetPaymentInfoSuccess(int paymentType, long purchaseTime) {
		// An unknown paymentType matches no case, including the 0 that GetTask reports for a
		// missing field. The expiry then stays 0, and setup still succeeds as unsubscribed.
		switch (paymentType) {
		case TYPE_MONTHLY:
			mExpireTime = purchaseTime + MILLIS_MONTH;
			break;
		case TYPE_HALF_YEARLY:
			mExpireTime = purchaseTime + MILLIS_HALF_YEAR;
			break;
		case TYPE_YEARLY:
			mExpireTime = purchaseTime + MILLIS_YEAR;
			break;
		}
		setExpireTime(mExpireTime);
		isSetupDone = true;
		mOnSetupListener.onSetupListenerSuccess();
	}

	@Override
	public void onGetPaymentInfoError(Exception e) {
		// Resets to the unsubscribed, not-set-up state, so isSubscribed throws until init runs
		// again.
		mExpireTime = 0;
		isSetupDone = false;
		mOnSetupListener.onSetupListenerFailure(e.getMessage());
	}
	
	@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
		// A failed purchase is reported at once. A successful one sets the in-memory expiry from
		// the matching SKU, then waits for the backend post to call back before persisting. A null
		// purchase, or an SKU matching none of the three, leaves the expiry unchanged and calls no
		// listener.
		if (result.isFailure()) {
                        Log.e("Android", "aaaaaaaaaaaaaaa onIabPurchaseFinished start");
			mOnSubscribeListener.onSubscribeListenerFailure("Purchase failed");
		} else {
                            Log.e("Android", "aaaaaaaaaaaaaaa onIabPurchaseFinished end");
			KLAPMasterHelper masterHelper = new KLAPMasterHelper(mContext);
			if (info != null && info.getSku().equals(SKU_MONTHLY)) {
				masterHelper.postPaymentInfo(TYPE_MONTHLY, info.getPurchaseTime(), 
                                                            KLAPPaymentHelper.this);
				mExpireTime = info.getPurchaseTime() + MILLIS_MONTH;
			} else if (info != null && info.getSku().equals(SKU_HALF_YEARLY)) {
				masterHelper.postPaymentInfo(TYPE_HALF_YEARLY, info.getPurchaseTime(), 
                                                            KLAPPaymentHelper.this);
				mExpireTime = info.getPurchaseTime() + MILLIS_HALF_YEAR;
			} else if (info != null && info.getSku().equals(SKU_YEARLY)) {
				masterHelper.postPaymentInfo(TYPE_YEARLY, info.getPurchaseTime(), 
                                                            KLAPPaymentHelper.this);
				mExpireTime = info.getPurchaseTime() + MILLIS_YEAR;
			}
		}
	}
	
	@Override
	public void onPostPaymentInfoSuccess() {
                        Log.e("Android", "aaaaaaaaaaaaaaa onPostPaymentInfoSuccess");
		// Only purchase-flow posts pass this helper as their listener, so mExpireTime here is the
		// value just set in onIabPurchaseFinished.
		setExpireTime(mExpireTime);
		mOnSubscribeListener.onSubscribeListenerSuccess();
	}
	
	@Override
	public void onPostPaymentInfoError(Exception e) {
		// The stored expiry is left untouched, but mExpireTime already holds the new value, so
		// isSubscribed on this instance reflects the purchase.
		mOnSubscribeListener.onSubscribeListenerFailure(e.getMessage());
	}
	
	private static void setExpireTime(long expireTime) {
		SharedPreferences preferences = mContext.
				getSharedPreferences(KEY_SUBSCRIPTION, Context.MODE_PRIVATE);
		// apply writes to disk asynchronously, but getExpireTime sees the new value at once
		// through the in-memory preferences.
		preferences.edit().putLong(KEY_EXPIRE_TIME, expireTime).apply();
	}
	
	public static long getExpireTime() {
		SharedPreferences preferences = mContext.
				getSharedPreferences(KEY_SUBSCRIPTION, Context.MODE_PRIVATE);
		// Returns 0 when no expiry has been saved.
		return preferences.getLong(KEY_EXPIRE_TIME, 0);
	}
	
	private static void setEmail(String email) {
		SharedPreferences preferences = mContext.
				getSharedPreferences(KEY_SUBSCRIPTION, Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_EMAIL, email).apply();
	}
	
	public static String getEmail() {
		SharedPreferences preferences = mContext.
				getSharedPreferences(KEY_SUBSCRIPTION, Context.MODE_PRIVATE);
		return preferences.getString(KEY_EMAIL, null);
	}
	
	public interface OnSetupListener {
		void onSetupListenerSuccess();
		void onSetupListenerFailure(String msg);
	}
	
	public interface OnSubscribeListener {
		void onSubscribeListenerSuccess();
		void onSubscribeListenerFailure(String msg);
	}
    
    /**
     * Account-picker results are handled here and return true; every other request code is
     * forwarded to mHelper, which must already exist. Cancelling the picker shows a prompt and
     * reopens it, so setup cannot go on without an account.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_EMAIL) {
			if (resultCode == Activity.RESULT_OK) {
				setEmail(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
				mHelper = new IabHelper(mContext, DEVELOPER_KEY);
				mHelper.enableDebugLogging(true);
				mHelper.startSetup(this);
			} else {
                Log.e("Android","xxxxxxxxxxxx handleActivityResult");
				Toast.makeText(mContext, "Please select account",
						Toast.LENGTH_SHORT).show();
				launchAccountPicker();
			}
			return true;
		}
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	private void launchAccountPicker() {
		// Offers Google and legacy IMAP accounts with alwaysPromptForAccount set to false. The
		// result comes back to the host Activity's onActivityResult with RC_EMAIL.
		Intent intent = AccountPicker.newChooseAccountIntent(null, null, 
				new String[] {"com.google", "com.google.android.legacyimap"}, false, 
				null, null, null, null);
		((Activity) mContext).startActivityForResult(intent, RC_EMAIL);
	}
}
