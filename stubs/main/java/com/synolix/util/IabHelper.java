// Stand-in for Google Play in-app billing (not rebuilt here), answering unpaid: set-up succeeds, nothing is owned,
// a purchase flow fails without a purchase, nothing can be consumed. Answers come later on the main thread.
package com.synolix.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	public IabHelper(Context context) {
	}

	/**
	 * This empty body ignores the flag, whereas Google's IabHelper sample turns on its debug
	 * logging.
	 */
	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(() -> listener.onIabSetupFinished(
				new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		handler.post(() -> listener.onQueryInventoryFinished(
				new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory()));
	}

	/**
	 * This answers at once and without any set-up check. Google's IabHelper sample throws
	 * IllegalStateException before set-up and otherwise opens Play's purchase screen.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"No payment: billing is a stand-in"), null);
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		handler.post(() -> listener.onConsumeFinished(purchase,
				new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned.")));
	}
}
