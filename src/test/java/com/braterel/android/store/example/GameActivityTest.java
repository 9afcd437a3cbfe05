/*
 * Robolectric tests driving GameActivity against a billing service bound in-process and an HTTP
 * backend on the klap.backend port. setUp registers both before any activity exists. Each test
 * seeds the account email, builds the activity and polls with await, since results come from
 * background threads and main-looper posts.
 */
package com.braterel.android.store.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.braterel.android.store.KLAPException;
import com.braterel.android.store.KLAPMasterHelper;
import com.braterel.android.store.StoreBackendStandIn;
import com.braterel.android.store.payment.KLAPPaymentHelper;

import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * Must match IabHelper's bind action and package, or the registered service is not found.
	 */
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String EMAIL = "player@example.com";
	private static final long DAY = TimeUnit.DAYS.toMillis(1);

	private Application app;
	private BillingServiceStandIn billing;
	private StoreBackendStandIn backend;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		billing = new BillingServiceStandIn(app);
		// bindService for exactly this intent now hands IabHelper the billing binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), billing);
		// Set before any activity is built, because onCreate passes it to init; purchases that
		// billing signs then pass verification.
		GameActivity.developerKey = billing.developerKey();
		backend = new StoreBackendStandIn(URI.create(System.getProperty("klap.backend")).getPort());
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private GameActivity start(String email) {
		// Clears the preferences and stores the email; putString with null removes the key, so
		// start(null) begins with no account.
		app.getSharedPreferences(KLAPPaymentHelper.KEY_SUBSCRIPTION, Context.MODE_PRIVATE).edit()
				.clear().putString(KLAPPaymentHelper.KEY_EMAIL, email).commit();
		return Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	private GameActivity started(String email) throws InterruptedException {
		GameActivity game = start(email);
		await(() -> game.status != null);
		return game;
	}

	/**
	 * Polls for up to 10 s, idling the main looper each round so that posted work, such as
	 * IabHelper's inventory result, actually runs.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void accountChoiceStoresThePickedAccountAndSetsUp() throws Exception {
		GameActivity game = start(null);
		// With no stored email the activity asks for an account with request code 1002; a cancel
		// shows a toast and asks again.
		assertEquals(1002, shadowOf(game).getNextStartedActivityForResult().requestCode);
		game.onActivityResult(1002, Activity.RESULT_CANCELED, null);
		assertEquals("Please select account", ShadowToast.getTextOfLatestToast());
		assertEquals(1002, shadowOf(game).getNextStartedActivityForResult().requestCode);

		game.onActivityResult(1002, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
		assertEquals(EMAIL, KLAPPaymentHelper.getEmail());
		await(() -> game.status != null);
		assertEquals("ready", game.status);
	}

	@Test
	public void setupPostsTheOwnedSubscriptionAndStoresItsExpiry() throws Exception {
		// A half-yearly subscription bought a day ago gives an expected expiry of bought plus 180
		// days, and the backend gets paymentType 2.
		long bought = System.currentTimeMillis() - DAY;
		billing.own("half_yearly", bought);
		GameActivity game = started(EMAIL);
		assertEquals("ready", game.status);
		assertEquals(bought + 180 * DAY, KLAPPaymentHelper.getExpireTime());
		assertTrue(game.payment.isSubscribed());
		await(() -> backend.record(EMAIL) != null);
		assertEquals(2, backend.record(EMAIL).getInt("paymentType"));
		assertEquals(bought, backend.record(EMAIL).getLong("purchaseTime"));
	}

	@Test
	public void setupWithNothingOwnedTakesTheBackendRecord() throws Exception {
		// Billing owns nothing here; a yearly record (type 3) bought 200 days ago is posted
		// straight to the backend. Expiry is therefore 360 - 200 = 160 days ahead, and the account
		// counts as subscribed.
		long bought = System.currentTimeMillis() - 200 * DAY;
		start(EMAIL);
		new KLAPMasterHelper(app).postPaymentInfo(3, bought, null);
		await(() -> backend.record(EMAIL) != null);
		GameActivity game = started(EMAIL);
		assertEquals("ready", game.status);
		assertEquals(bought + 360 * DAY, KLAPPaymentHelper.getExpireTime());
		assertTrue(game.payment.isSubscribed());

		// A new email with no backend record still reaches ready but is not subscribed.
		game = started("newcomer@example.com");
		assertEquals("ready", game.status);
		assertFalse(game.payment.isSubscribed());
	}

	@Test
	public void setupFailsWithoutBackendOrBilling() throws Exception {
		// With the backend stopped, setup reports the generic error even though billing binds.
		backend.stop();
		assertEquals("Something went wrong!", started(EMAIL).status);

		// Now binding fails too, so status is Failure and isSubscribed throws, because setup never
		// completed.
		shadowOf(app).declareActionUnbindable(BIND);
		GameActivity game = started(EMAIL);
		assertEquals("Failure", game.status);
		assertThrows(KLAPException.class, game.payment::isSubscribed);
	}

	@Test
	public void isSubscribedNeedsSetupAndAnUnexpiredSubscription() throws Exception {
		// start(null) stops at the account choice, so setup is not done and isSubscribed throws.
		KLAPException e = assertThrows(KLAPException.class, start(null).payment::isSubscribed);
		assertEquals("Setup is not done", e.getMessage());

		// A monthly subscription bought 31 days ago counts as expired.
		billing.own("monthly", System.currentTimeMillis() - 31 * DAY);
		assertFalse(started(EMAIL).payment.isSubscribed());
	}

	@Test
	public void subscribePostsTheBoughtSubscription() throws Exception {
		GameActivity game = started(EMAIL);
		game.buyYearly();
		// The buy flow launches with request code 1001, the code the result is then fed back on.
		assertEquals(1001, shadowOf(game).getLastIntentSenderRequest().requestCode);
		long bought = System.currentTimeMillis();
		game.onActivityResult(1001, Activity.RESULT_OK, billing.buyResult("yearly", bought));
		await(() -> "subscribed".equals(game.status));
		assertEquals(bought + 360 * DAY, KLAPPaymentHelper.getExpireTime());
		assertEquals(3, backend.record(EMAIL).getInt("paymentType"));
	}

	@Test
	public void subscribeFailsOnCancelForeignSignatureOrBackendDown() throws Exception {
		GameActivity game = started(EMAIL);
		game.buyYearly();
		game.onActivityResult(1001, Activity.RESULT_CANCELED, null);
		assertEquals("Purchase failed", game.status);

		// Reset so that the next assertion sees only the next callback.
		game.status = null;
		game.buyYearly();
		// A new service generates its own key pair, so this signature fails verification: the
		// status is Purchase failed and nothing reaches the backend.
		Intent foreign = new BillingServiceStandIn(app).buyResult("yearly", System.currentTimeMillis());
		game.onActivityResult(1001, Activity.RESULT_OK, foreign);
		assertEquals("Purchase failed", game.status);
		assertNull(backend.record(EMAIL));

		game.status = null;
		// A valid purchase with the backend down ends in the generic error instead of subscribed.
		backend.stop();
		game.buyYearly();
		game.onActivityResult(1001, Activity.RESULT_OK, billing.buyResult("yearly", System.currentTimeMillis()));
		await(() -> game.status != null);
		assertEquals("Something went wrong!", game.status);
	}

	@Test
	public void masterHelperRoundTripsPaymentInfo() throws Exception {
		start(EMAIL);
		KLAPMasterHelper master = new KLAPMasterHelper(app);
		assertEquals(EMAIL, master.getEmail());
		master.postPaymentInfo(1, 1234L, null);
		await(() -> backend.record(EMAIL) != null);
		// A one-slot array lets the anonymous callback hand its result out; the test waits for it
		// to fill.
		String[] read = new String[1];
		master.getPaymentInfo(new KLAPMasterHelper.OnGetPaymentInfo() {
			public void onGetPaymentInfoSuccess(int paymentType, long purchaseTime) {
				read[0] = paymentType + "@" + purchaseTime;
			}

			public void onGetPaymentInfoError(Exception e) {
				read[0] = e.getMessage();
			}
		});
		await(() -> read[0] != null);
		assertEquals("1@1234", read[0]);
	}
}
