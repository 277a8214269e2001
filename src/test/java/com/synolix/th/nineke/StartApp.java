/*
 * Drives the app under Robolectric, acting as both the phone and the game. install prepares the
 * phone and creates AppActivity, and launch takes it to visible. play invokes AppActivity's public
 * static methods by name, and await waits out AsyncTask work and main-looper messages after each
 * step. The other tests use these helpers, and the start test runs a semicolon-separated game
 * script from the system properties device and game.
 */
package com.synolix.th.nineke;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.game.ShadowGame;
import stub.portal.Portal;

/** The start (see README): the host's part, then the game's calls through AppActivity's public static methods. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Built from a hex string; AppActivityTest hashes this certificate's bytes to check the logged
	 * key hash.
	 */
	static final Signature CERTIFICATE = new Signature("3082019a3082");

	static Portal portal;

	/** Starts the portal stand-in once and sends https to it, installs the app (certificate, device ID, /sdcard), creates AppActivity. */
	static ActivityController<AppActivity> install(String deviceId) throws Exception {
		// URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
		// second call, so it is set together with the first Portal. Returning null for other
		// schemes keeps the default handlers, including the http one the redirected connection
		// uses.
		if (portal == null) {
			portal = new Portal();
			URL.setURLStreamHandlerFactory(scheme -> !scheme.equals("https") ? null : new URLStreamHandler() {
				protected URLConnection openConnection(URL url) throws IOException {
					// Keeps the path and query but sends the request as plain http to Portal's
					// loopback port.
					return new URL("http", "127.0.0.1", portal.port, url.getFile()).openConnection();
				}
			});
		}
		Application app = RuntimeEnvironment.getApplication();
		// Gives the package a signing certificate and READ_PHONE_STATE, which reading the device
		// ID set on the next line requires.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { CERTIFICATE };
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
		new File("/sdcard").mkdirs();
		// Clearing here makes index 0 the first game call of this install.
		ShadowGame.calls.clear();
		// Only created: launch goes on to start, resume and show it, while PurchaseTest calls
		// install alone.
		return Robolectric.buildActivity(AppActivity.class).create();
	}

	static AppActivity launch(String deviceId) throws Exception {
		AppActivity activity = install(deviceId).start().resume().visible().get();
		await();
		return activity;
	}

	/** Idles the main looper until the app's background work is done. */
	static void await() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Five quiet checks 20 ms apart in a row are required, because a finished background task
		// may post to the main looper and main-looper work may start new tasks. Any busy check
		// resets the count, and there is no time limit.
		for (int quiet = 0; quiet < 5;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
	}

	/** Calls the static method the first word names, with the other words as its arguments, as JNI does. */
	static void play(String call) throws Exception {
		// "sendIAP tok 1001 YOUR_APP_ID chips_100" looks up sendIAP with four String parameters
		// and invokes it with a null receiver. Only static methods whose parameters are all
		// Strings, matching the word count, can be called; any other call gives
		// NoSuchMethodException.
		String[] words = call.trim().split("\\s+");
		Class<?>[] types = new Class<?>[words.length - 1];
		Arrays.fill(types, String.class);
		AppActivity.class.getMethod(words[0], types).invoke(null, (Object[]) Arrays.copyOfRange(words, 1, words.length));
		await();
	}

	@Test
	public void start() throws Exception {
		AppActivity activity = launch(System.getProperty("device", "356938035643809"));
		// For example -Dgame="loginByDeviceID;makeCallSupport 1800123". Blank pieces, including
		// the single empty one from an unset property, are skipped.
		for (String call : System.getProperty("game", "").split(";")) {
			if (call.isBlank()) {
				continue;
			}
			System.out.println("game calls: " + call.trim());
			play(call);
			// Drains every intent the call started, so each is printed once, after the call that
			// caused it.
			for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
				System.out.println("phone started: " + intent.getAction() + " " + intent.getData());
			}
		}
	}
}
