/*
 * Tests in-app purchase from the game's sendIAP call through to the portal's payment answer. The
 * default IabHelper answers as unpaid, and PaidHelper replaces AppActivity.mHelper with billing
 * that answers at once as paid, owned or not consumable. loggedIn builds sendIAP from a real
 * device login, so the purchase carries a live access token. Results are read from ShadowGame's
 * calls and from Portal's list of request paths.
 */
package com.synolix.th.nineke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.synolix.util.IabHelper;
import com.synolix.util.IabResult;
import com.synolix.util.Inventory;
import com.synolix.util.Purchase;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.game.ShadowGame;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/** Test code only: Play billing once the player has paid. */
	static class PaidHelper extends IabHelper {
		/**
		 * When null, the purchase flow echoes the extraData the app passed in. A non-null value,
		 * such as "{}", replaces that payload with a different one.
		 */
		String payload; // of its purchases; null: the one the purchase flow was given
		/**
		 * When false, consumeAsync answers with response 6, which is not OK, and leaves consumed
		 * unchanged.
		 */
		boolean consumes = true;
		int consumed;

		PaidHelper() {
			// Installing itself as AppActivity.mHelper swaps the app's billing, so it must be
			// created after install or launch has set AppActivity.me.
			super(AppActivity.me);
			AppActivity.mHelper = this;
		}

		@Override
		public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
			// Reports chips_500 as owned, with a purchase carrying the current payload, the way a
			// paid but unconsumed purchase is found at start-up.
			listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Owned"), new Inventory() {
				@Override
				public List<String> getAllOwnedSkus() {
					return List.of("chips_500");
				}

				@Override
				public Purchase getPurchase(String sku) {
					return purchase(sku, payload);
				}
			});
		}

		@Override
		public void launchPurchaseFlow(Activity act, String sku, int requestCode,
				OnIabPurchaseFinishedListener listener, String extraData) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Paid"),
					purchase(sku, payload != null ? payload : extraData));
		}

		@Override
		public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
			consumed += consumes ? 1 : 0;
			listener.onConsumeFinished(purchase, new IabResult(consumes ? BILLING_RESPONSE_RESULT_OK : 6, "Consume"));
		}
	}

	static Purchase purchase(String sku, String payload) {
		try {
			// Only productId and developerPayload are set, the two fields Portal's payment reads.
			// JSONException is rethrown unchecked so the overrides above need not declare it.
			return new Purchase(new JSONObject(Map.of("productId", sku, "developerPayload", payload)).toString(), "");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Launches the app, logs in with the device ID and gives the game's sendIAP call for the product. */
	static String loggedIn(String deviceId, String sku) throws Exception {
		StartApp.launch(deviceId);
		StartApp.play("loginByDeviceID");
		// A last call of "onNativeLoginSucceed(abc123, 1001)" becomes "sendIAP abc123 1001
		// YOUR_APP_ID chips_100".
		return LoginTest.lastCall().replaceAll(LoginTest.SUCCEED, "sendIAP $1 $2 YOUR_APP_ID " + sku);
	}

	@Test
	public void unpaidPurchaseChargesNothing() throws Exception {
		// The default billing fails the flow with no purchase, so neither the game nor the portal
		// is expected to hear anything.
		String sendIAP = loggedIn("356938035643809", "chips_100");
		int calls = ShadowGame.calls.size();
		StartApp.portal.paths.clear();
		StartApp.play(sendIAP);
		assertEquals(calls, ShadowGame.calls.size());
		assertTrue(StartApp.portal.paths.isEmpty());
	}

	@Test
	public void paidPurchaseIsConsumedAndReported() throws Exception {
		// Each test uses its own device ID, so it gets its own portal user.
		String sendIAP = loggedIn("352099001761481", "chips_100");
		PaidHelper paid = new PaidHelper();
		StartApp.play(sendIAP);
		assertEquals(1, paid.consumed);
		assertEquals("onNativePurchaseSucceed(100)", LoginTest.lastCall());

		// A token Portal never issued finds no user, and the portal's message is expected to reach
		// the game's failure call unchanged.
		StartApp.play(sendIAP.replaceAll("sendIAP \\w+", "sendIAP expired"));
		assertEquals("onNativePurchaseFail(The payment's access token is not a live login)", LoginTest.lastCall());
	}

	@Test
	public void ownedPurchaseFoundAtStartIsConsumedAndReported() throws Exception {
		// The sku "" leaves "sendIAP <token> <user> YOUR_APP_ID " after the replacement, so word 1
		// is the token. install then creates a new activity without starting it, and PaidHelper is
		// put in place before await runs the start-up inventory query.
		String token = loggedIn("358240051111110", "").split(" ")[1];
		StartApp.install("358240051111110");
		PaidHelper paid = new PaidHelper();
		paid.payload = new JSONObject(Map.of("token", token)).toString();
		StartApp.await();
		assertEquals(1, paid.consumed);
		assertEquals("onNativePurchaseSucceed(500)", LoginTest.lastCall());
	}

	@Test
	public void purchaseIsReportedOnlyWithTheSentPayloadAndOnceConsumed() throws Exception {
		String sendIAP = loggedIn("356938035643809", "chips_100");
		PaidHelper paid = new PaidHelper();
		int calls = ShadowGame.calls.size();
		// A payload other than the one the app sent must stop the purchase before consumption. The
		// second run sends the right payload, but consumption fails, so nothing is reported and
		// the count taken before both runs still holds.
		paid.payload = "{}";
		StartApp.play(sendIAP);
		assertEquals(0, paid.consumed);

		paid.payload = null;
		paid.consumes = false;
		StartApp.portal.paths.clear();
		StartApp.play(sendIAP);
		assertEquals(calls, ShadowGame.calls.size());
		assertFalse(StartApp.portal.paths.contains("/api/payment"));
	}
}
