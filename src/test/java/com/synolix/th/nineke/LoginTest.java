/*
 * Tests the device, e-mail and Facebook logins end to end. StartApp.play makes the game's login
 * call, the app posts to the Portal server that StartApp routes https to, and the result is read
 * from the last call ShadowGame recorded. The final test calls LoginHelper.checkAccountBaseLogin
 * directly on fixed answers.
 */
package com.synolix.th.nineke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookLogin;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.game.ShadowGame;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Group 1 captures the access token and group 2 the numeric user ID. PurchaseTest reuses this
	 * pattern to rewrite a login call into a sendIAP command.
	 */
	static final String SUCCEED = "onNativeLoginSucceed\\((\\w+), (\\d+)\\)";

	/**
	 * Throws IndexOutOfBoundsException when nothing has been recorded yet.
	 */
	static String lastCall() {
		return ShadowGame.calls.get(ShadowGame.calls.size() - 1);
	}

	@Test
	public void accountLoginSucceedsForAListedAccountAndFailsWithThePortalsMessage() throws Exception {
		StartApp.launch("356938035643809");
		// Portal looks the password up under account.<email> in stubs/portal.properties. The wrong
		// password gets its "Wrong password" failure, which reaches the game as the login error.
		StartApp.play("loginByAccountBase player@mail.example secret");
		assertTrue(lastCall().matches(SUCCEED));
		StartApp.play("loginByAccountBase player@mail.example wrong");
		assertEquals("onNativeLoginFailed(Wrong password)", lastCall());
	}

	@Test
	public void deviceLoginGivesOneDeviceTheSameUser() throws Exception {
		StartApp.launch("490154203237518");
		StartApp.play("loginByDeviceID");
		String first = lastCall();
		StartApp.play("loginByDeviceID");
		// Replacing with "$2" reduces each call to its user ID. The tokens differ on every login,
		// but Portal keys users by kind and ID, so one device keeps one user.
		assertEquals(first.replaceAll(SUCCEED, "$2"), lastCall().replaceAll(SUCCEED, "$2"));
	}

	@Test
	public void facebookLoginTellsTheFacebookIdThenLogsIn() throws Exception {
		StartApp.launch("356938035643809");
		StartApp.play("loginByFacebook");
		// Index 1 because launch's onNativeSetDeviceID is at 0. The Facebook ID is expected before
		// the login success at index 2, and logging out must clear the signed-in account.
		assertEquals("onNativeSetFacebookID(" + FacebookLogin.getUserId() + ")", ShadowGame.calls.get(1));
		assertTrue(ShadowGame.calls.get(2).matches(SUCCEED));
		StartApp.play("logoutByFacebook");
		assertNull(FacebookLogin.getUserId());
	}

	@Test
	public void eachLoginLogsOutFirst() throws Exception {
		StartApp.launch("356938035643809");
		// Clearing drops the requests made during launch. The expected order shows each login
		// posting a logout first: the device login then goes to /api/client and Facebook to
		// /facebook/login.
		StartApp.portal.paths.clear();
		StartApp.play("loginByDeviceID");
		StartApp.play("loginByFacebook");
		assertEquals(List.of("/users/logout", "/api/client", "/users/logout", "/facebook/login"),
				StartApp.portal.paths);
	}

	@Test
	public void answersWithoutSuccessLeaveAnErrorForTheGame() throws Exception {
		// No launch is needed here. strError is static, so each assertion reads the message set by
		// the call just before it: null input, a non-JSON body, then a failed answer.
		assertNull(LoginHelper.checkAccountBaseLogin(null));
		assertTrue(LoginHelper.strError.contains("reach"));
		assertNull(LoginHelper.checkAccountBaseLogin("<html>Bad Gateway</html>"));
		assertTrue(LoginHelper.strError.contains("could not be read"));
		LoginHelper.checkAccountBaseLogin("{\"success\":false,\"message\":\"Banned\"}");
		assertEquals("Banned", LoginHelper.strError);
	}
}
