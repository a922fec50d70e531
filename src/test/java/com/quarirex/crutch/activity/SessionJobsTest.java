/*
 * Exercises the ways a session ends or is taken over from the main screen: exit from the me tab, a
 * double back press, a login on another phone, the home page web links and a forced upgrade. Each
 * test logs in through AppTestSupport. Server effects are read from standin.State and the
 * remembered-login flag from ConfigurationData. A takeover is simulated by posting a binary packet
 * to the server and an upgrade by posting a multipart package feed. noNewerPackage resets that
 * feed after every test.
 */
package com.quarirex.crutch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.quarirex.crutch.AppTestSupport;
import com.quarirex.crutch.R;
import com.quarirex.crutch.utils.ConfigurationData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Exit, logged in elsewhere, home pages, upgrade: from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

	private String phone;
	/**
	 * Set only by upgradeDialog, so the upgrade tests can reach the screen that showed the dialog;
	 * other tests use a local of the same name.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startApp();
		phone = AppTestSupport.accountWithStick();
	}

	@After
	public void noNewerPackage() throws Exception {
		// Feeding version 0.0.0, not forced, after every test keeps a package fed by an upgrade
		// test from prompting in the next one.
		feedPackage("0.0.0", "0");
	}

	@Test
	public void exitFromMeTabClosesSessionAndAutoLogin() throws Exception {
		MainActivity main = AppTestSupport.logInToMain(phone, "secret1");
		main.findViewById(R.id.mian_settings_layout).performClick();
		// The exit entry is looked up only once the me tab has put it in the view tree.
		AppTestSupport.idleUntil(() -> main.findViewById(R.id.user_txt_exit) != null);
		main.findViewById(R.id.user_txt_exit).performClick();
		assertTrue(main.isFinishing());
		// The server clears sessionId when the logout request arrives, which comes after the
		// screen is already finishing.
		AppTestSupport.idleUntil(() -> standin.State.account(phone).sessionId == null);
		assertNull(standin.State.account(phone).sessionId);
		// autoLogin defaults to true, so false means the exit cleared the remembered login.
		assertFalse(autoLogin());
	}

	@Test
	public void secondBackPressWithinThreeSecondsClosesMainScreen() throws Exception {
		MainActivity main = AppTestSupport.logInToMain(phone, "secret1");
		pressBack(main);
		assertEquals(main.getString(R.string.exit_try_again), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The second press follows the first at once, inside the three seconds, so it closes the
		// screen.
		pressBack(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void loggedInElsewhereOnMainScreenOffersLoginAgain() throws Exception {
		MainActivity main = AppTestSupport.logInToMain(phone, "secret1");
		AlertDialog dialog = loggedInOnAnotherPhone();
		// The dialog is built on MainActivity itself, the screen in front here.
		assertSame(main, ((ContextWrapper) dialog.getContext()).getBaseContext());
		// The positive button logs in again: main finishes, the remembered login is cleared and
		// LoginActivity is started.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idleUntil(() -> main.isFinishing());
		assertTrue(main.isFinishing());
		assertFalse(autoLogin());
		AppTestSupport.next(main, LoginActivity.class);
	}

	@Test
	public void loggedInElsewhereOnOtherScreenOffersExit() throws Exception {
		MainActivity main = AppTestSupport.logInToMain(phone, "secret1");
		Activity about = AppTestSupport.fromMeTab(main, R.id.user_txt_about_us, AboutUsActivity.class);
		AlertDialog dialog = loggedInOnAnotherPhone();
		assertSame(about, ((ContextWrapper) dialog.getContext()).getBaseContext());
		// On another screen the dialog is built on that screen, and its negative button exits:
		// AboutUsActivity and the main screen behind it both finish.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppTestSupport.idleUntil(() -> main.isFinishing());
		assertTrue(about.isFinishing() && main.isFinishing());
		assertFalse(autoLogin());
	}

	@Test
	public void homePageIconsOpenShopHelpAndHealthPages() throws Exception {
		MainActivity main = AppTestSupport.logInToMain(phone, "secret1");
		int[] icons = { R.id.home_shop_tv, R.id.home_help_tv, R.id.home_health_manage_tv };
		for (int i = 0; i < icons.length; i++) {
			int icon = icons[i];
			// The lambda captures icon, a fresh effectively final copy on each pass, since i
			// changes.
			AppTestSupport.idleUntil(() -> main.findViewById(icon) != null);
			main.findViewById(icon).performClick();
			Activity web = AppTestSupport.next(main, WebViewActivity.class);
			String url = shadowOf((WebView) web.findViewById(R.id.web_layout)).getLastLoadedUrl();
			// Icons load URLs ending in /page/1, /page/2 and /page/3 in order. The part from
			// "page/" on is then fetched from the server and must be an HTML page with a title.
			assertTrue(url, url.endsWith("/page/" + (i + 1)));
			assertTrue(AppTestSupport.http("GET", url.substring(url.indexOf("page/")), null).contains("<title>"));
		}
	}

	@Test
	public void forcedNewerPackageIsDownloadedAndInstalled() throws Exception {
		AlertDialog dialog = upgradeDialog();
		dialog.findViewById(R.id.dialog_ok_btn).performClick();
		Intent install = AppTestSupport.next(main);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file must be exactly as long as the resource APK feedPackage sent, so the
		// whole package was downloaded before the install intent.
		assertEquals(new File("target/resources.ap_").length(), new File(install.getData().getPath()).length());
	}

	@Test
	public void cancellingForcedUpgradeExits() throws Exception {
		AlertDialog dialog = upgradeDialog();
		dialog.findViewById(R.id.dialog_cancel_btn).performClick();
		// Cancelling a forced upgrade ends like exit: the screen finishes, the server session is
		// cleared and the remembered login is off.
		assertTrue(main.isFinishing());
		AppTestSupport.idleUntil(() -> standin.State.account(phone).sessionId == null);
		assertNull(standin.State.account(phone).sessionId);
		assertFalse(autoLogin());
	}

	/** A forced newer package is fed; the main screen starts and asks to upgrade. */
	private AlertDialog upgradeDialog() throws Exception {
		feedPackage("9.9.9", "1");
		main = AppTestSupport.logInToMain(phone, "secret1");
		// pushDialog is shared from AccountJobsTest; the upgrade prompt is told apart by its
		// must_upgrade_msg title.
		AppTestSupport.idleUntil(() -> AccountJobsTest.pushDialog() != null);
		AlertDialog dialog = AccountJobsTest.pushDialog();
		assertEquals(main.getString(R.string.must_upgrade_msg), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		return dialog;
	}

	/** The same account logs in on another phone (check-in, login packet); returns the app's popup. */
	private AlertDialog loggedInOnAnotherPhone() throws Exception {
		JSONObject in = AppTestSupport.checkIn(phone);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// DataOutputStream writes big-endian: a short, an int, a byte, then each string as
		// writeUTF does, a two-byte length followed by modified UTF-8. userId and sessionId come
		// from a fresh check-in of the same account.
		out.writeShort(0x0011);
		out.writeInt(in.getInt("userId"));
		out.writeUTF(in.getString("sessionId"));
		out.writeByte(2);
		for (String s : new String[] { "14", "other", "another-phone", "1.0", "crutch" }) {
			out.writeUTF(s);
		}
		// Status 200 means the server took the packet; the app learns of it by push, hence the
		// wait for a dialog.
		assertEquals(200, post("packet", "application/octet-stream", bytes.toByteArray()));
		AppTestSupport.idleUntil(() -> AccountJobsTest.pushDialog() != null);
		return AccountJobsTest.pushDialog();
	}

	/** Feeds the stand-in an upgrade package (the app's resource APK) of that version. */
	private static void feedPackage(String version, String forced) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String[] kv : new String[][] { { "version", version }, { "isforced", forced } }) {
			// Each plain field becomes one part under boundary b: delimiter line,
			// Content-Disposition header, blank line, value, CRLF.
			body.write(("--b\r\nContent-Disposition: form-data; name=\"" + kv[0] + "\"\r\n\r\n" + kv[1] + "\r\n").getBytes("UTF-8"));
		}
		body.write("--b\r\nContent-Disposition: form-data; name=\"apk\"; filename=\"crutch.apk\"\r\n\r\n".getBytes("UTF-8"));
		// The APK part is the build's own target/resources.ap_, the same file the install test
		// measures.
		body.write(Files.readAllBytes(Paths.get("target/resources.ap_")));
		// The closing delimiter --b-- ends the body; b must match the boundary named in the
		// Content-Type passed below.
		body.write("\r\n--b--\r\n".getBytes("UTF-8"));
		assertEquals(200, post("feed/package", "multipart/form-data; boundary=b", body.toByteArray()));
	}

	private static int post(String path, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + AppTestSupport.HOST + "/" + path).openConnection();
		// With doOutput set, HttpURLConnection sends the body and turns its default GET into a
		// POST.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		OutputStream out = c.getOutputStream();
		out.write(body);
		out.close();
		// Only the status code is returned; the response body is never read.
		return c.getResponseCode();
	}

	private static void pressBack(Activity screen) {
		// Both key down and key up are dispatched, as a real press produces them.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static boolean autoLogin() {
		return ConfigurationData.readSpDataBoolean(RuntimeEnvironment.getApplication(), "if_aouto_login", true);
	}
}
