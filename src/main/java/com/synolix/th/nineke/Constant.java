/*
 * Holds the fixed strings shared by the login, payment and start-up code: server endpoints, login
 * method names, the storage folder, the package name and client keys. Every member is a public
 * compile-time constant, so no instance is needed.
 */
package com.synolix.th.nineke;

public class Constant {

	public static final String TAG = "GamePortal";

	public final static int TAMTAY_CHANNEL_ID = 0;
	public final static String TAMTAY_APP_ID = "YOUR_APP_ID";
	public final static String TAMTAY_APP_SECRET = "YOUR_APP_SECRET";
	public static final String kURLGameloeLoginFacebook = "https://ids.gameportal.example/facebook/login?m=1";
	public static final String kURLGameloeLogout = "https://ids.gameportal.example/users/logout";
	public static final String kURLGameloeLoginDeviceID = "https://ids.gameportal.example/api/client";
	public static final String kURLGameloeLoginAccount = "https://ids.gameportal.example/api/client";
	public static final String kURLGameloePayment = "https://ids.gameportal.example/api/payment";
	/**
	 * AppActivity.createFolder creates this folder at start-up if it does not exist.
	 */
	public static final String kSDCARD_PATH = "/sdcard/gameportal";
	/**
	 * AppActivity.getPackageInfo hashes and logs the signing certificates of this package.
	 */
	public static final String kPACKAGE_NAME = "com.synolix.th.nineke";

	/**
	 * Login method names, kept as plain strings.
	 */
	public static final String BASIC_AUTHEN_DEVICE = "device";
	public static final String BASIC_AUTHEN_FACEBOOK = "facebook";
	public static final String BASIC_AUTHEN_STANDARD = "standard";
	public static final String BASIC_AUTHEN_GOOGLE = "google";
	public static final String BASIC_AUTHEN_EMAIL = "email";
	
	public static final String kURLKohSamuiBasicAuthen = "https://auth.partner.example/oauth/login";
	
	public static final String API_KEY = "YOUR_API_KEY";
	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String kURLGameloeLoginGoogle = "https://ids.gameportal.example/google/login?m=1";
	
}
