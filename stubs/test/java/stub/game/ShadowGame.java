// Stand-in for the game's C++ side (not rebuilt here): under Robolectric it receives AppActivity's native onNative...
// calls, prints each one and keeps it for the start and the tests.
package stub.game;

import com.synolix.th.nineke.AppActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AppActivity.class)
public class ShadowGame extends ShadowActivity {

	/** Every call the game got, in order, written as name(argument, ...). */
	public static final List<String> calls = new CopyOnWriteArrayList<>();

	private static void got(String name, String... arguments) {
		String call = name + "(" + String.join(", ", arguments) + ")";
		System.out.println("game got: " + call);
		calls.add(call);
	}

	@Implementation
	protected void onNativeSetDeviceID(String userId) {
		got("onNativeSetDeviceID", userId);
	}

	@Implementation
	protected void onNativeSetFacebookID(String userId) {
		got("onNativeSetFacebookID", userId);
	}

	@Implementation
	protected void onNativeLoginSucceed(String accessToken, String userId) {
		got("onNativeLoginSucceed", accessToken, userId);
	}

	@Implementation
	protected void onNativeLoginFailed(String error) {
		got("onNativeLoginFailed", error);
	}

	@Implementation
	protected void onNativePurchaseSucceed(String result) {
		got("onNativePurchaseSucceed", result);
	}

	@Implementation
	protected void onNativePurchaseFail(String code) {
		got("onNativePurchaseFail", code);
	}
}
