/*
 * Drives the account screens end to end. Each test moves between activities with
 * AppTestSupport.next, types into fields and clicks, then checks toasts, the user singleton and
 * the server's account state. Expected refusal texts are not written into the tests: message()
 * sends the same request to the server and reads its answer, so the check holds for whatever the
 * server says. Waits go through idleUntil, latestToast and settle, which run the main looper while
 * network replies arrive.
 */
package com.quarirex.crutch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.crutch.AppTestSupport;
import com.quarirex.crutch.R;
import com.quarirex.crutch.entity.UserBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, forgotten password, change password, feedback, about us. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void setUp() {
		// Runs before every test, so each one builds its activities against a freshly started app.
		AppTestSupport.startApp();
	}

	@Test
	public void registerSetsPasswordAndLogsInToMainScreen() throws Exception {
		Activity reg = fromLogin(R.id.register_tv, RegisterActivity.class);
		String phone = AppTestSupport.newPhone();
		type(reg, R.id.phone_et, phone);
		type(reg, R.id.ver_code_et, codeFor(reg, R.id.get_ver_code_btn, phone));
		reg.findViewById(R.id.register_btn).performClick();
		Activity set = AppTestSupport.next(reg, SetPasswordActivity.class);
		type(set, R.id.pwd1_edt, "secret1");
		type(set, R.id.pwd2_edt, "secret1");
		set.findViewById(R.id.confirm_btn).performClick();
		AppTestSupport.next(set, MainActivity.class);
		assertEquals(standin.State.account(phone).userId, UserBean.getInstance().userId);
		// a user without a stick: the main screen logs in again
		String first = standin.State.account(phone).sessionId;
		// The session id changes only when a new login reaches the server. Waiting on it shows the
		// second login has happened before the popup is checked.
		AppTestSupport.idleUntil(() -> !first.equals(standin.State.account(phone).sessionId));
		// Two more seconds let any push that follows the new login arrive. A null popup below then
		// means none came, not merely none yet.
		settle();
		assertNull("a new user is told it logged in elsewhere", pushDialog());
	}

	@Test
	public void registerRefusesWrongCodeShortAndMismatchedPasswords() throws Exception {
		Activity reg = fromLogin(R.id.register_tv, RegisterActivity.class);
		String phone = AppTestSupport.newPhone();
		type(reg, R.id.phone_et, phone);
		// The real code is fetched first so that an SMS exists, then a wrong code is typed. The
		// toast must equal the server's own answer to that wrong code.
		String code = codeFor(reg, R.id.get_ver_code_btn, phone);
		type(reg, R.id.ver_code_et, "000000");
		reg.findViewById(R.id.register_btn).performClick();
		assertEquals(message("compareVerifyCode", "account", phone, "code", "000000", "flag", "1"), latestToast());
		type(reg, R.id.ver_code_et, code);
		reg.findViewById(R.id.register_btn).performClick();
		Activity set = AppTestSupport.next(reg, SetPasswordActivity.class);
		// Five characters trips the minimum-length check, and two different passwords trip the
		// mismatch check. Each refusal keeps the screen open.
		assertPasswordRefused(set, "12345", "12345", R.string.pwd_length_min);
		assertPasswordRefused(set, "secret1", "secret2", R.string.pwd_discord);
	}

	@Test
	public void forgottenPasswordIsResetByCodeAndTheNewOneLogsIn() throws Exception {
		String phone = AppTestSupport.accountWithStick();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_account_et, phone);
		login.findViewById(R.id.forget_tv).performClick();
		Activity val = AppTestSupport.next(login, ValidationActivity.class);
		// Clicking forget sends the code without a button on the validation screen, so the test
		// waits for the SMS before typing.
		AppTestSupport.idleUntil(() -> !AppTestSupport.sms(phone).isEmpty());
		type(val, R.id.vercode_et, "000000");
		val.findViewById(R.id.next_step_btn).performClick();
		assertEquals(message("forgetPwd", "mobileno", phone, "code", "000000"), latestToast());
		// A refused code keeps the validation screen open for another try.
		assertFalse(val.isFinishing());
		type(val, R.id.vercode_et, AppTestSupport.sms(phone));
		val.findViewById(R.id.next_step_btn).performClick();
		Activity set = AppTestSupport.next(val, SetPasswordActivity.class);
		// After the refused mismatch, pwd1 still holds newpass1, so only pwd2 is retyped.
		assertPasswordRefused(set, "newpass1", "newpass2", R.string.pwd_discord);
		type(set, R.id.pwd2_edt, "newpass1");
		set.findViewById(R.id.confirm_btn).performClick();
		LoginActivity again = AppTestSupport.next(set, LoginActivity.class);
		assertEquals(set.getString(R.string.pwd_set_success), ShadowToast.getTextOfLatestToast());
		// Logging in through the returned login screen with the new password shows the reset
		// reached the server.
		AppTestSupport.logInToMain(again, phone, "newpass1");
	}

	@Test
	public void changePasswordFromMeTab() throws Exception {
		String phone = AppTestSupport.accountWithStick();
		MainActivity main = AppTestSupport.logInToMain(phone, "secret1");
		Activity modify = AppTestSupport.fromMeTab(main, R.id.user_txt_modify_password, ModifyPasswordActivity.class);
		type(modify, R.id.old_psw_edt, "wrong99");
		type(modify, R.id.password_edt, "newpass1");
		type(modify, R.id.submit_pwd_edt, "newpass1");
		modify.findViewById(R.id.submit_btn).performClick();
		assertEquals(message("updPassword", "account", phone, "oldpwd", "wrong99", "newpwd", "newpass1"), latestToast());
		type(modify, R.id.old_psw_edt, "secret1");
		modify.findViewById(R.id.submit_btn).performClick();
		// Success is seen as the screen finishing, and the toast is read only after that.
		AppTestSupport.idleUntil(() -> modify.isFinishing());
		assertEquals(modify.getString(R.string.update_pwd_success), ShadowToast.getTextOfLatestToast());
		AppTestSupport.logInToMain(phone, "newpass1");
	}

	@Test
	public void feedbackIsSentAndThankedButNotEmpty() throws Exception {
		MainActivity main = AppTestSupport.logInToMain(AppTestSupport.accountWithStick(), "secret1");
		Activity feedback = AppTestSupport.fromMeTab(main, R.id.user_txt_feedback, FeedbackActivity.class);
		feedback.findViewById(R.id.more_yjfk_ok).performClick();
		// An empty text is refused with a toast and the screen stays on the form.
		assertEquals(feedback.getString(R.string.set_feedback_null_forbidden), ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.more_yjfk_content, "The battery lasts two days.");
		feedback.findViewById(R.id.more_yjfk_ok).performClick();
		AppTestSupport.idleUntil(() -> feedback.isFinishing());
		assertEquals(feedback.getString(R.string.feedback_received_thankyou), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutUsShowsAppNameAndVersion() throws Exception {
		MainActivity main = AppTestSupport.logInToMain(AppTestSupport.accountWithStick(), "secret1");
		Activity about = AppTestSupport.fromMeTab(main, R.id.user_txt_about_us, AboutUsActivity.class);
		assertEquals(about.getString(R.string.app_name), ((TextView) about.findViewById(R.id.name_tv)).getText().toString());
		assertEquals("V1.0", ((TextView) about.findViewById(R.id.upgrade_hint_tv)).getText().toString());
	}

	private static void assertPasswordRefused(Activity set, String pwd1, String pwd2, int toast) {
		type(set, R.id.pwd1_edt, pwd1);
		type(set, R.id.pwd2_edt, pwd2);
		set.findViewById(R.id.confirm_btn).performClick();
		assertEquals(set.getString(toast), ShadowToast.getTextOfLatestToast());
		assertFalse(set.isFinishing());
	}

	/** What the stand-in answers to the same request (its refusal message). */
	private static String message(String method, String... form) throws Exception {
		// Posts the given form to the method, so the server answers the same request the screen
		// sent. The expected toast is that answer's message field.
		return new org.json.JSONObject(AppTestSupport.http("POST", method, AppTestSupport.form(form))).getString("message");
	}

	/** Clicks the screen's send-code button and returns the code the SMS gateway sent. */
	private static String codeFor(Activity screen, int button, String phone) throws Exception {
		screen.findViewById(button).performClick();
		// Sending is asynchronous, so the code is read only once the phone's SMS is non-empty.
		AppTestSupport.idleUntil(() -> !AppTestSupport.sms(phone).isEmpty());
		return AppTestSupport.sms(phone);
	}

	/** Waits for the next toast and returns its text. */
	private static String latestToast() throws Exception {
		// The count is taken before waiting, so a toast shown earlier is not mistaken for the new
		// one. The wait ends at the first new toast of any text.
		int before = ShadowToast.shownToastCount();
		AppTestSupport.idleUntil(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens the launcher, clicks one of its links and starts the screen it opens. */
	static Activity fromLogin(int link, Class<? extends Activity> screen) throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(link).performClick();
		return AppTestSupport.next(login, screen);
	}

	/** Runs the main looper for two seconds: what the network still brings arrives. */
	static void settle() throws Exception {
		// 200 rounds of idle and a 10 ms sleep give about two seconds of real time for replies
		// from other threads to be posted and run.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The app's popup showing (not a progress dialog), or null. */
	static AlertDialog pushDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// ProgressDialog extends AlertDialog, so it is excluded explicitly. The first showing
			// match in ShadowDialog's order is returned.
			if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/**
	 * The id must name an EditText; the text is set in one step, not typed key by key.
	 */
	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}
}
