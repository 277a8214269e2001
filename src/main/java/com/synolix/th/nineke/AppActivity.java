/*
 * Runs the Cocos2d-x game activity and connects the native game code to device identity, in-app
 * billing through IabHelper, server login and payment reporting. Native code calls the static
 * entry points, which reach the single instance in me and post their work to mHandler, so
 * AsyncTasks are started on the main thread. Every login first runs LogoutTask, and its completion
 * starts the login task chosen by the shared iLoginType. A purchase goes from launchPurchaseFlow
 * through the payload check and consumption to PayMentTask, and each outcome is reported back
 * through the native callbacks.
 */
package com.synolix.th.nineke;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.FacebookLogin;
import com.synolix.util.IabHelper;
import com.synolix.util.IabResult;
import com.synolix.util.Inventory;
import com.synolix.util.Purchase;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {

	SharedPreferences mPrefs;

	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 10001;

	// The helper object
	public static IabHelper mHelper;

	private static final String TAG = "PokDeng";

	/**
	 * Payload JSON of the most recent purchase request. A finished purchase is accepted only if
	 * its developer payload equals this value, ignoring case, so a new sendIAP call replaces what
	 * is compared.
	 */
	private static String strPayload = "";

	/**
	 * Set only by doOnUnregistered, which stores the registration id it receives.
	 */
	static String ptoken = "";

	public static boolean isActivityStarted = false;

	/**
	 * Set in onCreate. Every static entry point dereferences it, so calling one before onCreate
	 * throws NullPointerException.
	 */
	public static AppActivity me;

	/**
	 * Created in onCreate on the main thread, so runnables posted to it run on the main looper,
	 * where the AsyncTasks are started.
	 */
	public static Handler mHandler;

	/**
	 * Chooses which login LogoutTask starts: 0 Facebook, 2 device id, 3 account base. It is read
	 * only when the logout completes, so a later login call overrides an earlier pending one.
	 */
	public static int iLoginType = 0;

	/**
	 * Token returned by FacebookLogin.logIn; LogoutTask reads it when it starts LoginFacebookTask.
	 */
	public static String tkfb;
	/**
	 * Holds the telephony device id or, when that is null or empty, the secure ANDROID_ID;
	 * readDeviceID fills it during onCreate.
	 */
	public static String uDeviceID;
	/**
	 * Credentials kept for LogoutTask, which passes them to LoginAccountBaseTask after the logout
	 * returns.
	 */
	public String m_email;
	public String m_password;

	/**
	 * Each field holds the last runnable posted for that task, so doStopCheckSFSConnected can
	 * remove a pending check.
	 */
	public Runnable taskCheckSFSConnected, taskUpdateAccountBase,
			taskPurchase, taskAccountBase, taskLoginDeviceID;

	boolean broadcastPush = true;

	private final int CODE_LOGIN_DONE = 1;
	/**
	 * 6 h × 60 min × 60 s × 1000 ms = 21,600,000 milliseconds, which fits in an int.
	 */
	private final int CACHE_DURATION_SIX_HOUR = 6 * 60 * 60 * 1000;

	/**
	 * Supplies the random part of each purchase payload.
	 */
	private SecureRandom random = new SecureRandom();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the display on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Create view
		mHandler = new Handler();
		me = this;

		// Must run before any device id login, because it fills uDeviceID and also hands the id to
		// native code.
		readDeviceID();
		createFolder();
		getPackageInfo();

		// iap setup
		initIAP();

	}

	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// RGB565 colour with depth and stencil buffers
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

	public String readDeviceID() {
		TelephonyManager tm = ((TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE));

		// tm can be null when there is no telephony service. uDeviceID then keeps its old value,
		// which is null on first launch, and the fallback below applies.
		if (tm != null) {
			uDeviceID = tm.getDeviceId();
		}

		if (uDeviceID == null || uDeviceID.length() == 0) {
			uDeviceID = android.provider.Settings.Secure.getString(
					getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		}

		onNativeSetDeviceID(uDeviceID);

		System.out.println("jdoe :: deviceID : " + uDeviceID);

		return uDeviceID;
	}

	public void createFolder() {
		File folder = new File(Constant.kSDCARD_PATH);

		// mkdir creates only the last directory in the path, and its boolean result is ignored.
		if (!folder.exists()) {
			folder.mkdir();
		}
	}

	public void getPackageInfo() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					Constant.kPACKAGE_NAME, PackageManager.GET_SIGNATURES);
			// Logs the Base64 form of a SHA-1 digest of each signing certificate of the package;
			// nothing else uses the value.
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:",
						Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {

			Log.d("KeyHash:", "Generagate keyhash failed coz name exception");

		} catch (NoSuchAlgorithmException e) {

			Log.d("KeyHash:", "Generagate keyhash failed coz algorithm exception");

		}
	}

	public void initIAP() {
		/*
		 * Note: If the user's device does not have in-app billing, or if it
		 * does not have the correct version, onIabSetupFinished() will be
		 * called with a result that indicates the problem.
		 */
		// Create the helper, passing it our context
		Log.d(TAG, "Creating IAB helper.");
		// The helper is static and shared by the purchase, inventory and consume listeners, which
		// all reach it through mHelper.
		mHelper = new IabHelper(this);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				// Querying at start-up lets mGotInventoryListener find an item left unconsumed and
				// pass it on to consumption and reporting.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

	}

	/**
	 * Entry point for native code. It goes through the instance in me, and the purchase itself
	 * starts on the main thread.
	 */
	public static void sendIAP(final String sid, final String ttid,
			final String app_id, final String sku) {

		Log.d("sendIAP:",
				">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + sku);

		me.sendPurchase(sid, ttid, app_id, sku);
	}

	public void sendPurchase(final String sid, final String ttid,
			final String app_id, final String sku) {
		// Stored on the instance, and each call replaces it.
		me.taskPurchase = new Runnable() {
			public void run() {
				Log.d("sendIAP1:",
						">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + sku);
				// send IAP
				strPayload = genaratePayLoad(sid, ttid, app_id);
				mHelper.launchPurchaseFlow(me, sku, RC_REQUEST,
						mPurchaseFinishedListener, strPayload);
			}
		};

		// A zero delay still defers the work to the main looper instead of running it on the
		// calling thread.
		mHandler.postDelayed(me.taskPurchase, 0);
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	        // Is it a failure?
	        if (result.isFailure()) {
	            Log.d(TAG, "Failed to query inventory: " + result);
	            return;
	        }

	        // Consume the first owned purchase that is found
	        List<String> ids = inventory.getAllOwnedSkus();
			// Only the first owned SKU that has a Purchase is consumed per query; any other owned
			// items are left as they are.
			for (String id : ids) {
				Log.e("Id inventory", id);
				Purchase p = inventory.getPurchase(id);
				if (p != null) {
					// When consumption succeeds, mConsumeFinishedListener reports the purchase to
					// the server through sendPayment.
					mHelper.consumeAsync(p, mConsumeFinishedListener);
					return;
				} 
			}
	    }
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// On response -1005 the flow goes on to the payload check just as it does on success.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// quit on failure, except for response -1005
			if ((result.isFailure()) && (result.getResponse() != -1005))
				return;

			// Verify payload
			if (verifyDeveloperPayload(purchase)) {
				// we have user purchase products, now invoke server side try to
				// consume, user can not make another purchase until last one
				// has been consumed
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// If it's successfully consumed, report the purchase to the server
			if (result.isSuccess()) {
				Log.d(TAG, "IAP success");
				
				// PayMentTask posts the original JSON and its signature, and the server's reply
				// decides between onNativePurchaseSucceed and onNativePurchaseFail.
				sendPayment(purchase.getOriginalJson(), purchase.getSignature());
			} else {
				Log.d(TAG, "IAP fail");
			}
		}
	};

	private void sendPayment(String orderData, String signature) {
		// The network post runs off the main thread, and the reply returns in onPostExecute on the
		// main thread.
		new PayMentTask().execute(orderData, signature);
	}

	private String genaratePayLoad(String sid, String ttid, String app_id) {
		JSONObject obj = new JSONObject();

		// 130 random bits written in base 32 give at most 26 characters, since each base-32 digit
		// holds 5 bits (130 / 5 = 26).
		String strRand = new BigInteger(130, random).toString(32);

		// Any exception from put is swallowed, so the returned payload may lack a field but is
		// still returned.
		try {
			obj.put("token", sid);
			obj.put("uid", ttid);
			obj.put("app_id", app_id);
			obj.put("payload", strRand);
		} catch (Exception e) {
		}

		Log.d(TAG, "genaratePayLoad: app_id " + app_id);

		return obj.toString();
	}

	/**
	 * Verifies the developer payload of a purchase against the one sent with
	 * the last purchase.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		// Only the payload of the latest sendIAP call matches, and case is ignored.
		return p.getDeveloperPayload().equalsIgnoreCase(strPayload);
	}

	private class PayMentTask extends AsyncTask<String, Void, String> {
		String data;

		@Override
		protected String doInBackground(String... params) {
			String orderData = params[0];
			String signature = params[1];
			// The first argument names the platform; params must hold the order data and then the
			// signature.
			return JsonHelper.postPayment("android", orderData, signature);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				// A reply that is not JSON, or that lacks code or message, throws and is only
				// printed, so neither native callback fires.
				JSONObject obj = new JSONObject(result);
				String code = obj.getString("code");
				String message = obj.getString("message");

				Log.e(TAG, "response: " + result);
				Log.e(TAG, "code: " + code);
				Log.e(TAG, "message: " + message);

				if (code.equals("completed")) {
					// balance is read only for completed replies; if it is missing, control also
					// ends in the catch.
					String money = obj.getString("balance");
					Log.e(TAG, "money: " + money);
					onNativePurchaseSucceed(money);
				} else {
					onNativePurchaseFail(message);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	public native void onNativePurchaseSucceed(String result);

	public native void onNativePurchaseFail(String code);

	/**
	 * Entry point for native code; the login itself waits until a logout has finished.
	 */
	public static void loginByAccountBase(String userName, String password) {
		me.loginAccountBase(userName, password);
	}

	public void loginAccountBase(final String email, final String password) {
		Log.e("GamePortal", "loginAccountBase");

		m_email = email;
		m_password = password;
		// 3 makes LogoutTask.onPostExecute start LoginAccountBaseTask.
		iLoginType = 3;

		me.taskAccountBase = new Runnable() {
			public void run() {
				// LogoutTask ignores these arguments and reads m_email and m_password once the
				// logout returns.
				new LogoutTask().execute(email, password);
			}
		};

		mHandler.postDelayed(me.taskAccountBase, 0);
	}

	public static void loginByDeviceID() {
		me.loginDeviceID();
	}

	public void loginDeviceID() {
		Log.e("GamePortal", "loginByDeviceID");
		// 2 makes LogoutTask start LoginDeviceIDTask, which logs in with uDeviceID.
		iLoginType = 2;

		me.taskLoginDeviceID = new Runnable() {
			public void run() {

				new LogoutTask().execute(uDeviceID);

			}
		};

		mHandler.postDelayed(me.taskLoginDeviceID, 0);
	}


	public static void loginByFacebook() {
		iLoginType = 0;

		mHandler.postDelayed(new Runnable() {
			public void run() {
				// The token is stored before the logout starts because LoginFacebookTask reads
				// tkfb only after the logout finishes.
				tkfb = FacebookLogin.logIn(me);
				me.onNativeSetFacebookID(FacebookLogin.getUserId());
				me.new LogoutTask().execute(tkfb);
			}
		}, 0);
	}

	public static void logoutByFacebook() {
		FacebookLogin.logOut();
	}

	
	/**
	 * Posts email and password. On success it passes access_token and user from result to native
	 * code; otherwise it reports LoginHelper.strError.
	 */
	class LoginAccountBaseTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return LoginHelper.postAccountBaseLogin(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String response) {
			// A null result from the checker is reported as a failure, the same as success being
			// false.
			JSONObject obj = LoginHelper.checkAccountBaseLogin(response);

			try {
				if (obj != null) {
					boolean success = obj.getBoolean("success");

					if (success) {
						JSONObject result = obj.getJSONObject("result");

						onNativeLoginSucceed(result.getString("access_token"),
								result.getString("user"));
					} else {
						onNativeLoginFailed(LoginHelper.strError);
					}
				} else {
					onNativeLoginFailed(LoginHelper.strError);
				}
			} catch (Exception e) {
				Log.e("Parsing error: {}", e.getMessage());
				onNativeLoginFailed(LoginHelper.strError);
			}

		}
	}
	
	/**
	 * Follows the account login flow but posts only the device id and reports a fixed message on
	 * failure.
	 */
	class LoginDeviceIDTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return LoginHelper.postDeviceIDLogin(params[0]);
		}

		@Override
		protected void onPostExecute(String response) {
			Log.d("", "==> onPostExecute() / BEGIN");

			// The account-base checker is reused here, so this reply must have the same success
			// and result shape.
			JSONObject obj = LoginHelper.checkAccountBaseLogin(response);

			try {
				if (obj != null) {
					boolean success = obj.getBoolean("success");

					if (success) {
						JSONObject result = obj.getJSONObject("result");
						Log.e("json uesr appActivity ",
								result.getString("user"));

						onNativeLoginSucceed(result.getString("access_token"),
								result.getString("user"));
					} else {
						onNativeLoginFailed("Login by device ID failed, please try again!");
					}
				} else {
					onNativeLoginFailed("Login by device ID failed, please try again!");
				}
			} catch (Exception e) {
				Log.e("Parsing error: {}", e.getMessage());
				onNativeLoginFailed("Login by device ID failed, please try again!");
			}

		}
	}
	
	/**
	 * Posts the Facebook token and reports success or failure the same way as the other login
	 * tasks.
	 */
	class LoginFacebookTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return LoginHelper.postFacebookLogin(params[0]);
		}

		@Override
		protected void onPostExecute(String response) {
			JSONObject obj = LoginHelper.checkAccountBaseLogin(response);

			try {
				if (obj != null) {
					boolean success = obj.getBoolean("success");

					if (success) {
						JSONObject result = obj.getJSONObject("result");
						onNativeLoginSucceed(result.getString("access_token"),
								result.getString("user"));
					} else {
						onNativeLoginFailed("Login facebook failed, please try again!");
					}
				} else {
					onNativeLoginFailed("Login facebook failed, please try again!");
				}
			} catch (Exception e) {
				Log.e("Parsing error: {}", e.getMessage());
				onNativeLoginFailed("Login facebook failed, please try again!");
			}

		}
	}

	// Logs out first, then starts the login for the current login type
	class LogoutTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return LoginHelper.postLogout();
		}

		@Override
		protected void onPostExecute(String response) {
			// Values other than 0, 2 and 3 start no login.
			switch (iLoginType) {
			case 0:// facebook
				new LoginFacebookTask().execute(tkfb);
				break;
			case 2:// device id
				new LoginDeviceIDTask().execute(uDeviceID);
				break;
			case 3:// account base
				new LoginAccountBaseTask().execute(m_email, m_password);
				break;
			}
		}
	}

	public native void onNativeLoginSucceed(String accessToken, String userId);

	public native void onNativeLoginFailed(String error);

	public native void onNativeSetFacebookID(String userId);

	public native void onNativeSetDeviceID(String userId);

	// Override function
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	 @Override
	 public void onSaveInstanceState(Bundle outState) {
		 super.onSaveInstanceState(outState);
	 }

	public static void stopCheckSFSConnected() {
		me.doStopCheckSFSConnected();
	}

	/**
	 * Removes the pending check from mHandler and clears the field, so a second call does nothing.
	 */
	public void doStopCheckSFSConnected() {
		if (AppActivity.me.taskCheckSFSConnected != null)
			mHandler.removeCallbacks(AppActivity.me.taskCheckSFSConnected);

		AppActivity.me.taskCheckSFSConnected = null;
	}

	public static native void onNativeCheckSFSConnected();

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in, and the user still places the
	 * call. A failure to start it is logged.
	 */
	public static void makeCallSupport(String number) {
		try {
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + number));
			me.startActivity(callIntent);
		} catch (Exception e) {
			Log.e("helloandroid dialing example", "Call failed", e);
		}
	}

	public static void makeOpenFanpage(String id) {
		Uri uri;
		try {
			me.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			uri = Uri.parse("fb://facewebmodal/f?href=" + id);
		} catch (PackageManager.NameNotFoundException e) {
			uri = Uri.parse(id);
		}
		Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
		me.startActivity(likeIng);
	}

	public void doOnUnregisteredError(String args) {

	}

	public void doOnUnregistered(final String registrationId) {

		// Stores the id it is given as the push token.
		ptoken = registrationId;
	}

	public void doOnRegisteredError(String errorId) {

	}

}
