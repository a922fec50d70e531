/*
 * Drives the login screen under Robolectric against the server the tests talk to. It checks three
 * things: which user and stick end up in the UserBean singleton, which toast a refused login
 * shows, and that a remembered login carries a fresh LoginActivity on to MainActivity with no
 * input. Every test starts from AppTestSupport.startApp, makes its own accounts through
 * AppTestSupport, and reads results through UserBean and Robolectric shadows.
 */
package com.quarirex.crutch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quarirex.crutch.AppTestSupport;
import com.quarirex.crutch.R;
import com.quarirex.crutch.entity.UserBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Log in from the launcher; a remembered login logs in by itself. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	@Before
	public void setUp() {
		// Runs before every test, so each begins from the app state startApp sets up; tests never
		// share an account.
		AppTestSupport.startApp();
	}

	@Test
	public void registeredUserReachesMainScreenWithDeviceCard() throws Exception {
		String phone = AppTestSupport.accountWithStick();
		// accountWithStick binds a stick whose serial is "SN" plus the phone, and the assertions
		// below rely on that rule.
		String sn = "SN" + phone;

		MainActivity main = AppTestSupport.logInToMain(phone, "secret1");
		assertEquals(AppTestSupport.userId(phone), UserBean.getInstance().userId);
		assertEquals(sn, UserBean.getInstance().sn);
		// waitText holds until the device name field shows nick_name1 filled with "Grandpa", so
		// the device card has loaded, not just the screen.
		AppTestSupport.waitText(main, R.id.home_devicename, main.getString(R.string.nick_name1, "Grandpa"));
	}

	@Test
	public void wrongPasswordShowsServersMessageAndStays() throws Exception {
		String phone = AppTestSupport.registerAccount("secret1");
		LoginActivity login = AppTestSupport.logIn(phone, "wrong99").get();
		assertFalse(login.isFinishing());
		// The expected text is fetched, not written in: a second request with another wrong
		// password asks the server for its refusal msg, and the toast must match it exactly.
		String refusal = new org.json.JSONObject(AppTestSupport.http("GET", "phone/index.do?userId=" + phone + "&password=x", null)).getString("msg");
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
		// No started activity means the login screen neither moved on nor was replaced.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyPasswordIsRefusedWithItsToast() throws Exception {
		// The expected toast is the app's own password_is_empty string, not a server message.
		LoginActivity login = AppTestSupport.logIn("13900000000", "").get();
		assertEquals(login.getString(R.string.password_is_empty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rememberedLoginStartsTheNextRunLoggedIn() throws Exception {
		String phone = AppTestSupport.accountWithStick();
		AppTestSupport.logInToMain(phone, "secret1");
		// Clearing userId and sn makes the last assertion meaningful: only the automatic login of
		// the new LoginActivity can fill them again.
		UserBean.getInstance().userId = 0;
		UserBean.getInstance().sn = "";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// No credentials are typed into this LoginActivity, and it finishes only once the
		// remembered login has gone through, so the test waits on isFinishing rather than a fixed
		// delay.
		AppTestSupport.idleUntil(() -> login.isFinishing());
		Intent next = AppTestSupport.next(login);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(AppTestSupport.userId(phone), UserBean.getInstance().userId);
	}
}
