// Stand-in for Facebook sign-in (not rebuilt here): one account signs in, with a fresh access token, and out.
package com.facebook;

import android.app.Activity;

import java.math.BigInteger;
import java.security.SecureRandom;

public class FacebookLogin {

	private static final String USER_ID = "100000000000001";

	private static String accessToken;

	/** Signs the account in and returns its access token. */
	public static String logIn(Activity activity) {
		accessToken = new BigInteger(130, new SecureRandom()).toString(32);
		return accessToken;
	}

	/** The signed-in account's user ID, or null when no one is signed in. */
	public static String getUserId() {
		return accessToken == null ? null : USER_ID;
	}

	public static void logOut() {
		accessToken = null;
	}
}
