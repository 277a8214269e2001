/*
 * Builds the portal's login and logout forms and turns a login answer into JSON, leaving a message
 * for the game in the static strError when the login fails. Every login goes through postLogin,
 * which puts the app's type, ID, secret and channel fields ahead of the player's credentials and
 * hands them to JsonHelper.post. The caller then passes the string that post returned, which may
 * be null, to checkAccountBaseLogin.
 */
package com.synolix.th.nineke;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Logs the player out of and in to the game portal. */
public class LoginHelper {

	/** What the game is shown when the last login failed. */
	public static String strError = "";

	public static String postLogout() {
		// No fields are given, so the logout form body is empty.
		return JsonHelper.post(Constant.kURLGameloeLogout);
	}

	public static String postDeviceIDLogin(String deviceId) {
		return postLogin(Constant.kURLGameloeLoginDeviceID, Constant.BASIC_AUTHEN_DEVICE, "device_id", deviceId);
	}

	public static String postAccountBaseLogin(String email, String password) {
		return postLogin(Constant.kURLGameloeLoginAccount, Constant.BASIC_AUTHEN_EMAIL, "email", email,
				"password", password);
	}

	public static String postFacebookLogin(String token) {
		return postLogin(Constant.kURLGameloeLoginFacebook, Constant.BASIC_AUTHEN_FACEBOOK, "access_token", token);
	}

	/** Posts a login of the given kind, with the app's credentials and the player's. */
	private static String postLogin(String url, String type, String... credentials) {
		// Wrapped in an ArrayList because the list from Arrays.asList has a fixed size and addAll
		// would throw. A device login ends up as ten strings: type, app_id, app_secret and
		// channel_id pairs, then device_id and its value.
		List<String> fields = new ArrayList<>(Arrays.asList("type", type, "app_id", Constant.TAMTAY_APP_ID,
				"app_secret", Constant.TAMTAY_APP_SECRET, "channel_id", String.valueOf(Constant.TAMTAY_CHANNEL_ID)));
		fields.addAll(Arrays.asList(credentials));
		return JsonHelper.post(url, fields.toArray(new String[0]));
	}

	/** Returns the portal's answer as JSON, or null when there is none; where the login failed, sets strError. */
	public static JSONObject checkAccountBaseLogin(String response) {
		if (response == null) {
			strError = "Could not reach the game portal, please try again!";
			return null;
		}
		try {
			JSONObject obj = new JSONObject(response);
			// optBoolean gives false when "success" is missing, so such an answer counts as a
			// failure too. The object is still returned, so callers must check success themselves.
			// {"success":false,"message":"Banned"} sets strError to "Banned".
			if (!obj.optBoolean("success")) {
				strError = obj.optString("message", "Login failed, please try again!");
			}
			return obj;
		} catch (JSONException e) {
			// Reached for a body that is not a JSON object, for example "<html>Bad
			// Gateway</html>".
			strError = "The game portal's answer could not be read, please try again!";
			return null;
		}
	}
}
