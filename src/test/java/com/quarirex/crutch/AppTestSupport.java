package com.quarirex.crutch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.quarirex.crutch.activity.LoginActivity;
import com.quarirex.crutch.activity.MainActivity;
import com.quarirex.crutch.entity.CurDeviceInfo;
import com.quarirex.crutch.entity.UserBean;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.service.DataCenterService;
import com.quarirex.crutch.utils.MsgUtil;
import com.torteren.datacenter.utils.Utils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * What the job tests share: the stand-in server, the service brought up as the host would, the
 * stand-in's feeds (SMS codes, device reports) and the login from the launcher.
 */
public class AppTestSupport {

	public static final String HOST = "conn-http.crutch.example:8801";

	/** Starts the stand-in, clears the app's login state and brings up DataCenterService. */
	public static DataCenterService startApp() {
		StandInServer.start();
		NetWorkManager.getInstance().setNetworkParams(StandInServer.PORT, "conn-http.crutch.example");
		UserBean.getInstance().userId = 0;
		UserBean.getInstance().sn = "";
		CurDeviceInfo.getInstance().setDeviceList(null);
		CurDeviceInfo.getInstance().setSn("");
		MsgUtil.categoryInfo = null; // as in a new process: no category names known yet
		// answers to the previous test's last requests land now, not in this test
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return Robolectric.buildService(DataCenterService.class).create().get();
	}

	public static String newPhone() {
		return "139" + (10000000 + new Random().nextInt(89999999));
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		idleUntil(condition, 20000);
	}

	/** Runs the main looper until the condition holds (timeoutMs at most). */
	public static void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A request to the stand-in itself (the world around the app): body as text, "" on 404. */
	public static String http(String method, String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + "/" + path).openConnection();
		c.setRequestMethod(method);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		if (c.getResponseCode() != 200) {
			return "";
		}
		InputStream in = c.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}

	/** Form body from key, value pairs. */
	public static String form(String... kv) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			sb.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return sb.toString();
	}

	/** The last SMS code the stand-in's gateway sent to the phone. */
	public static String sms(String phone) throws Exception {
		return http("GET", "sms?phone=" + phone, null).trim();
	}

	private static final Map<String, String> PASSWORDS = new HashMap<String, String>();

	/** An account made on the stand-in as another phone would make it. */
	public static String registerAccount(String pwd) throws Exception {
		String phone = newPhone();
		PASSWORDS.put(phone, pwd);
		http("POST", "verifyMobile", form("mobileno", phone, "email", "", "type", "2"));
		JSONObject reg = new JSONObject(http("POST", "registerUser", form("account", phone, "code", sms(phone), "pwd", pwd)));
		assertEquals("0", reg.getString("retCode"));
		return phone;
	}

	/** A device report: creates the device on its first report. */
	public static void report(String sn, String... more) throws Exception {
		String[] kv = new String[more.length + 4];
		kv[0] = "sn";
		kv[1] = sn;
		kv[2] = "imei";
		kv[3] = "86" + sn;
		System.arraycopy(more, 0, kv, 4, more.length);
		http("POST", "device/report", form(kv));
	}

	/** A device's first report (it creates the device): at 31.23, 121.47, battery 80, a GPS fix. */
	public static void firstReport(String sn) throws Exception {
		report(sn, "lat", "31.23", "lng", "121.47", "elec", "80", "type", "1");
	}

	/** A check-in of an account registered here, as another phone would make it: its answer. */
	public static JSONObject checkIn(String account) throws Exception {
		String pwd = Utils.getMD5Str(Utils.getMD5Str(PASSWORDS.get(account), 0, 32), 0, 32);
		return new JSONObject(http("GET", "phone/index.do?userId=" + account + "&password=" + pwd, null));
	}

	/** The userId of an account registered here, from a check-in as another phone would make it. */
	public static int userId(String account) throws Exception {
		return checkIn(account).getInt("userId");
	}

	/** The same userId as text, as the stand-in's forms take it. */
	public static String userIdString(String account) throws Exception {
		return String.valueOf(userId(account));
	}

	/** Binds a reported device to the account as another phone of that user would (first binder: admin). */
	public static void bind(String account, String sn) throws Exception {
		JSONObject r = new JSONObject(http("POST", "bindDevice", form("userid", String.valueOf(userId(account)), "imei", "86" + sn,
				"sn", sn, "role", "0", "nicName", "Grandpa", "sex", "1", "mobileno", "13800000000")));
		assertEquals("0", r.getString("retCode"));
	}

	/**
	 * An account (password secret1) with a stick bound: its screens do not log in again, so no
	 * login is left running when a test ends.
	 */
	public static String accountWithStick() throws Exception {
		String phone = registerAccount("secret1");
		firstReport("SN" + phone);
		bind(phone, "SN" + phone);
		return phone;
	}

	/** The account binds the stick as a guardian from its phone, with the admin's code (relation null: none sent). */
	public static void joinAsGuardian(String account, String sn, String admin, String relation) throws Exception {
		String userId = userIdString(account);
		http("POST", "getBindRole", form("imei", "86" + sn, "userid", userId));
		String code = sms(admin);
		String bind = relation == null ? form("userid", userId, "imei", "86" + sn, "sn", sn, "code", code)
				: form("userid", userId, "imei", "86" + sn, "sn", sn, "code", code, "relation_named", relation);
		JSONObject r = new JSONObject(http("POST", "bindDevice", bind));
		assertEquals("0", r.getString("retCode"));
	}

	/** Types the account and password on the launcher and presses log in; returns the launcher. */
	public static ActivityController<LoginActivity> logIn(String account, String pwd) throws Exception {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		logIn(login.get(), account, pwd);
		return login;
	}

	/** Types the account and password on a login screen already shown and presses log in. */
	public static void logIn(final LoginActivity login, String account, String pwd) throws Exception {
		((EditText) login.findViewById(R.id.login_account_et)).setText(account);
		((EditText) login.findViewById(R.id.login_password_et)).setText(pwd);
		login.findViewById(R.id.login_btn).performClick();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog progress = ShadowDialog.getLatestDialog();
				return login.isFinishing() || (progress == null ? ShadowToast.shownToastCount() > 0 : !progress.isShowing());
			}
		});
	}

	/** Logs in from the launcher and starts the main screen it opens. */
	public static MainActivity logInToMain(String account, String pwd) throws Exception {
		return logInToMain(Robolectric.buildActivity(LoginActivity.class).setup().get(), account, pwd);
	}

	/** Logs in on a login screen already shown and starts the main screen it opens. */
	public static MainActivity logInToMain(LoginActivity login, String account, String pwd) throws Exception {
		logIn(login, account, pwd);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertNotNull("login did not open the main screen: " + ShadowToast.getTextOfLatestToast(), next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** Waits until the app starts a screen (all screens share one queue of started intents) and returns its intent. */
	public static Intent next(Activity from) throws Exception {
		Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertNotNull("nothing was started", next[0]);
		return next[0];
	}

	/** Waits for the screen that from starts next and brings it up. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
		Intent next = next(from);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Opens the me tab and taps one of its rows; returns the screen it starts. */
	public static <T extends Activity> T fromMeTab(MainActivity main, int row, Class<T> screen) throws Exception {
		main.findViewById(R.id.mian_settings_layout).performClick();
		idleUntil(() -> main.findViewById(row) != null);
		main.findViewById(row).performClick();
		return next(main, screen);
	}

	/** Taps a row that opens dialog_edittext, types the text and confirms. */
	public static void editDialog(Activity screen, int row, String text) throws Exception {
		screen.findViewById(row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText(text);
		dialog.findViewById(R.id.dialog_ok_btn).performClick();
	}

	/** Waits for the toast, checks its text and forgets the toasts shown so far. */
	public static void assertToast(String text) throws Exception {
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}

	/** Waits until the view shows the text, and checks it. */
	public static void waitText(final Activity a, final int id, final String expected) throws Exception {
		idleUntil(() -> expected.equals(text(a, id)));
		assertEquals(expected, text(a, id));
	}

	/** The text the view shows, or null without such a view. */
	public static String text(Activity a, int id) {
		TextView tv = (TextView) a.findViewById(id);
		return tv == null ? null : tv.getText().toString();
	}

	/** The first marker on the map, or null. */
	public static Marker marker(BaiduMap map) {
		for (Overlay o : map.getOverlays()) {
			if (o instanceof Marker) {
				return (Marker) o;
			}
		}
		return null;
	}
}
