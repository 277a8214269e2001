/*
 * Robolectric tests of AppActivity's start-up and its phone-side calls. Each test launches the app
 * through StartApp.launch, then makes the game's calls with StartApp.play, which invokes
 * AppActivity's static methods by name. The outcome is read from ShadowGame's recorded calls, from
 * ShadowLog, or from the intents the activity started.
 */
package com.synolix.th.nineke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stub.game.ShadowGame;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@Test
	public void startHandsOnTheDeviceIdMakesTheFolderLogsTheKeyHashAndSetsUpBilling() throws Exception {
		// Removes the folder first, so the isDirectory check below shows that launch created it.
		new File(Constant.kSDCARD_PATH).delete();
		StartApp.launch("356938035643809");
		// Index 0 holds the first call of this run, because install clears the list before the
		// activity is created.
		assertEquals("onNativeSetDeviceID(356938035643809)", ShadowGame.calls.get(0));
		assertTrue(new File(Constant.kSDCARD_PATH).isDirectory());
		// The expected key hash is the Base64 of the SHA-1 digest of the certificate that install
		// put on the package. Base64.DEFAULT adds a trailing newline, so the expected value uses
		// the same flag to match the logged text exactly.
		byte[] sha = MessageDigest.getInstance("SHA").digest(StartApp.CERTIFICATE.toByteArray());
		assertEquals(Base64.encodeToString(sha, Base64.DEFAULT), ShadowLog.getLogsForTag("KeyHash:").get(0).msg);
		// This log entry is present only because launch idles the main looper, where the billing
		// set-up answer is delivered.
		assertTrue(ShadowLog.getLogsForTag("PokDeng").stream()
				.anyMatch(log -> log.msg.equals("Setup successful. Querying inventory.")));
	}

	@Test
	public void stoppedConnectionCheckNoLongerRuns() throws Exception {
		AppActivity activity = StartApp.launch("356938035643809");
		boolean[] ran = { false };
		// The test swaps in a task that only sets a flag and posts it with a 1 s delay. It then
		// idles 2 s, so the flag stays false only if stopCheckSFSConnected removed that runnable
		// from mHandler.
		activity.taskCheckSFSConnected = () -> ran[0] = true;
		AppActivity.mHandler.postDelayed(activity.taskCheckSFSConnected, 1000);
		AppActivity.stopCheckSFSConnected();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(ran[0]);
	}

	@Test
	public void callSupportDialsTheNumber() throws Exception {
		AppActivity activity = StartApp.launch("356938035643809");
		// Runs AppActivity.makeCallSupport("1800123"), which is expected to start a DIAL intent
		// with that number as a tel: URI.
		StartApp.play("makeCallSupport 1800123");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:1800123", dial.getDataString());
	}

	@Test
	public void fanPageOpensInTheFacebookAppWhenItIsInstalledElseOnTheWeb() throws Exception {
		AppActivity activity = StartApp.launch("356938035643809");
		StartApp.play("makeOpenFanpage https://fb.example/page");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://fb.example/page", web.getDataString());

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		StartApp.play("makeOpenFanpage https://fb.example/page");
		assertEquals("fb://facewebmodal/f?href=https://fb.example/page",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void pushCallbacksKeepTheUnregisteredId() throws Exception {
		AppActivity activity = StartApp.launch("356938035643809");
		// The test expects the ID passed to the unregister callback to be kept in ptoken.
		activity.doOnUnregistered("registration-42");
		assertEquals("registration-42", AppActivity.ptoken);
	}
}
