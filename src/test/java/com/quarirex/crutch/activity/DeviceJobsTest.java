/*
 * Exercises binding, listing, editing and guardian management of devices through the app's
 * screens. AppTestSupport.http is used alongside, to set up state as another phone would and to
 * read back what the server stored. Each test registers fresh accounts and creates devices with
 * newDevice, often binds them with bindElsewhere, then logs in and walks from the Me tab. Results
 * are compared as strings built by users and device, so one assertion covers a whole server list.
 * Camera, dialer, SMS and scanner are met as intents caught with next, and results are fed back
 * with receiveResult.
 */
package com.quarirex.crutch.activity;

import static com.quarirex.crutch.AppTestSupport.assertToast;
import static com.quarirex.crutch.AppTestSupport.editDialog;
import static com.quarirex.crutch.AppTestSupport.form;
import static com.quarirex.crutch.AppTestSupport.fromMeTab;
import static com.quarirex.crutch.AppTestSupport.http;
import static com.quarirex.crutch.AppTestSupport.idleUntil;
import static com.quarirex.crutch.AppTestSupport.next;
import static com.quarirex.crutch.AppTestSupport.text;
import static com.quarirex.crutch.AppTestSupport.userId;
import static com.quarirex.crutch.AppTestSupport.userIdString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quarirex.crutch.AppTestSupport;
import com.quarirex.crutch.R;
import com.quarirex.crutch.entity.CurDeviceInfo;
import com.quarirex.crutch.entity.DeviceInfoBean;
import com.quarirex.crutch.entity.UserBean;
import com.quarirex.crutch.view.MultiLayoutRadioGroup;
import com.quarirex.crutch.zxing.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The device jobs, from the launcher against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

	/**
	 * Every account is registered with this password, and loggedIn logs in with it.
	 */
	private static final String PWD = "secret1";

	@Before
	public void setUp() {
		AppTestSupport.startApp();
	}

	@Test
	public void firstBinderTypesTheImeiAndBecomesAdmin() throws Exception {
		// A fresh account and device per test keeps other tests' bindings out of the user lists
		// compared below.
		String phone = AppTestSupport.registerAccount(PWD);
		String sn = newDevice();
		MainActivity main = AppTestSupport.logInToMain(phone, PWD);
		BindDeviceActivity bind = fromMeTab(main, R.id.user_txt_bind_device, BindDeviceActivity.class);
		// Confirming with the field empty only shows a toast and stays on this screen.
		bind.findViewById(R.id.confirm_btn).performClick();
		assertToast(bind.getString(R.string.please_input_imei));
		((EditText) bind.findViewById(R.id.bind_device_imei_edt)).setText("86" + sn);
		// The IMEI is "86" followed by the serial, the same form bindElsewhere and the QR frame
		// use.
		bind.findViewById(R.id.confirm_btn).performClick();
		EntryDeviceDetailActivity entry = next(bind, EntryDeviceDetailActivity.class);

		// Binding is refused step by step until both the name and the device phone are filled in,
		// each toast naming what is missing.
		entry.findViewById(R.id.bind_device_btn).performClick();
		assertToast(entry.getString(R.string.entry_name));
		editDialog(entry, R.id.name_tv, "Grandpa");
		entry.findViewById(R.id.bind_device_btn).performClick();
		assertToast(entry.getString(R.string.please_entry_device_mobile_num));
		editDialog(entry, R.id.device_phone_layout, "13800000000");
		entry.findViewById(R.id.bind_device_btn).performClick();
		next(entry, MainActivity.class);

		// A lone binder is the device's only user, with role 0.
		assertEquals("[" + userId(phone) + "/0]", users(sn));
		assertEquals("Grandpa", device(userIdString(phone), sn).getString("nicName"));
		// UserBean's sn shows the new device became the session's current one.
		assertEquals(sn, UserBean.getInstance().sn);
	}

	@Test
	public void firstBinderScansTheQrCodeAndBecomesAdmin() throws Exception {
		String phone = AppTestSupport.registerAccount(PWD);
		String sn = newDevice();
		MainActivity main = AppTestSupport.logInToMain(phone, PWD);
		BindDeviceActivity bind = fromMeTab(main, R.id.user_txt_bind_device, BindDeviceActivity.class);
		bind.findViewById(R.id.richscan_btn).performClick();
		// next yields the intent the bind screen started rather than a running screen. The capture
		// screen is built from that intent by hand after the camera permission is granted.
		Intent scan = next(bind);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		Camera camera = Camera.open();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame is sized to the shadow camera's preview size, so the decoder reads it as a
		// whole frame.
		capture.onPreviewFrame(nv21Frame("86" + sn, size.width, size.height), camera);
		idleUntil(capture::isFinishing);
		// The capture screen finishes once it decodes. Its result is delivered to the bind screen
		// as the system would for that intent, and this fills the IMEI field.
		shadowOf(bind).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("86" + sn, text(bind, R.id.bind_device_imei_edt));

		bind.findViewById(R.id.confirm_btn).performClick();
		EntryDeviceDetailActivity entry = next(bind, EntryDeviceDetailActivity.class);
		editDialog(entry, R.id.name_tv, "Grandpa");
		editDialog(entry, R.id.device_phone_layout, "13800000000");
		entry.findViewById(R.id.bind_device_btn).performClick();
		next(entry, MainActivity.class);
		assertEquals("[" + userId(phone) + "/0]", users(sn));
	}

	@Test
	public void laterBinderJoinsAsGuardianWithTheAdminsCode() throws Exception {
		String admin = AppTestSupport.registerAccount(PWD);
		String sn = newDevice();
		bindElsewhere(admin, sn, "Grandpa");
		String phone = AppTestSupport.registerAccount(PWD);
		MainActivity main = AppTestSupport.logInToMain(phone, PWD);
		BindDeviceActivity bind = fromMeTab(main, R.id.user_txt_bind_device, BindDeviceActivity.class);
		((EditText) bind.findViewById(R.id.bind_device_imei_edt)).setText("860000");
		// An IMEI no device has is refused with the server's message.
		bind.findViewById(R.id.confirm_btn).performClick();
		assertToast("No device has this IMEI");
		((EditText) bind.findViewById(R.id.bind_device_imei_edt)).setText("86" + sn);
		bind.findViewById(R.id.confirm_btn).performClick();
		// A device that already has an admin shows a confirmation dialog first. Accepting it leads
		// to identity verification.
		dialogWith(R.id.dialog_title).findViewById(R.id.dialog_ok_btn).performClick();
		VerifyIdentityActivity verify = next(bind, VerifyIdentityActivity.class);
		// The hint names the admin's phone, to which the code was sent.
		assertEquals(verify.getString(R.string.vercode_send_to_num, admin), text(verify, R.id.num_hint_tv));

		verify.findViewById(R.id.next_step_btn).performClick();
		assertToast(verify.getString(R.string.entry_ver_code));
		((EditText) verify.findViewById(R.id.vercode_et)).setText("000000");
		// A wrong code is refused with the server's message, and the screen stays.
		verify.findViewById(R.id.next_step_btn).performClick();
		assertToast("Wrong verification code");
		((EditText) verify.findViewById(R.id.vercode_et)).setText(AppTestSupport.sms(admin));
		// The later binder must quote the code that the admin's phone received.
		verify.findViewById(R.id.next_step_btn).performClick();
		EntryDeviceDetailActivity entry = next(verify, EntryDeviceDetailActivity.class);
		editDialog(entry, R.id.name_tv, "Grandpa");
		// Only the name is entered, and binding still succeeds without a device phone.
		entry.findViewById(R.id.bind_device_btn).performClick();
		next(entry, MainActivity.class);
		// The admin keeps role 0, and the new user joins with role 1, listed in binding order.
		assertEquals("[" + userId(admin) + "/0, " + userId(phone) + "/1]", users(sn));
	}

	@Test
	public void deviceListShowsManagedAndFollowedAndSwitchesTheCurrentDevice() throws Exception {
		String other = AppTestSupport.registerAccount(PWD);
		String phone = AppTestSupport.registerAccount(PWD);
		String followed = newDevice();
		// other binds followed first, so phone joins it as a guardian, while phone is admin of
		// managed. The manage tab lists only managed and the attention tab only followed.
		bindElsewhere(other, followed, "Grandma");
		bindElsewhere(phone, followed, "Grandma");
		String managed = newDevice();
		bindElsewhere(phone, managed, "Grandpa");
		MainActivity main = AppTestSupport.logInToMain(phone, PWD);
		DeviceListActivity list = fromMeTab(main, R.id.user_txt_device_list, DeviceListActivity.class);
		idleUntil(() -> shown(list).size() > 0);
		assertEquals("[" + managed + "]", shown(list).toString());
		list.findViewById(R.id.attention_rb).performClick();
		assertEquals("[" + followed + "]", shown(list).toString());

		// row builds a fresh row view through the adapter, so the click runs the listeners set in
		// getView.
		row(list, followed).findViewById(R.id.item_layout).performClick();
		DeviceDetailActivity detail = next(list, DeviceDetailActivity.class);
		detail.findViewById(R.id.height_layout).performClick();
		// A guardian may open the detail screen, but editing a field is refused.
		assertToast(detail.getString(R.string.non_admin_cannot_edit));

		// mark_tv on a followed row makes it the current device. The list finishes, and UserBean
		// and CurDeviceInfo both hold the new serial.
		row(list, followed).findViewById(R.id.mark_tv).performClick();
		idleUntil(list::isFinishing);
		assertEquals(followed, UserBean.getInstance().sn);
		assertEquals(followed, CurDeviceInfo.getInstance().getSn());
	}

	@Test
	public void adminHandsAdminOverThenUnbindsANonCurrentDevice() throws Exception {
		String guardian = AppTestSupport.registerAccount(PWD);
		String phone = AppTestSupport.registerAccount(PWD);
		String other = newDevice();
		bindElsewhere(phone, other, "Grandma");
		bindElsewhere(guardian, other, "Grandma");
		String current = newDevice();
		bindElsewhere(phone, current, "Grandpa");
		MainActivity main = AppTestSupport.logInToMain(phone, PWD);
		DeviceListActivity list = fromMeTab(main, R.id.user_txt_device_list, DeviceListActivity.class);
		// Two rows: other, where phone is admin beside a guardian, and current.
		idleUntil(() -> shown(list).size() == 2);

		// A drag to the left on the row shows its back view, as a user opens it.
		ListView lv = (ListView) list.findViewById(R.id.id_swipelistview);
		// The child index is the adapter position minus the first visible position; position 1
		// with the list at the top is child 1.
		View shownRow = lv.getChildAt(shown(list).indexOf(other) - lv.getFirstVisiblePosition());
		float y = shownRow.getTop() + shownRow.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// x falls from 250 to 150 in 10 ms steps. The first event is a down and the last an up,
		// with moves between, so the list sees a 100 pixel drag to the left through the row's
		// middle.
		float[] xs = {250, 220, 180, 150, 150};
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, down + 10 * i, action, xs[i], y, 0);
			lv.dispatchTouchEvent(event);
			event.recycle();
		}
		// A second of looper time lets the row finish opening before the back view and the front's
		// offset are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, shownRow.findViewById(R.id.id_back).getVisibility());
		// A negative translation means the front view slid to the left.
		assertTrue(shownRow.findViewById(R.id.id_front).getTranslationX() < 0);

		// Unbinding a device that still has a guardian is refused until the admin role is handed
		// on. The refusal opens a dialog that lists the guardians.
		shownRow.findViewById(R.id.item_unbind).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
		assertToast("Please hand the admin role to a guardian first");
		Dialog transfer = dialogWith(R.id.guardian_rg);
		((RadioGroup) transfer.findViewById(R.id.guardian_rg)).check(1);
		// Choosing radio id 1 and confirming hands admin to the guardian and completes the unbind.
		transfer.findViewById(R.id.dialog_ok_btn).performClick();
		assertToast(list.getString(R.string.unbind_success));

		assertEquals("[" + current + "]", shown(list).toString());
		// Leaving for the attention tab and coming back must still show only current.
		list.findViewById(R.id.attention_rb).performClick();
		list.findViewById(R.id.manage_rb).performClick();
		assertEquals("[" + current + "]", shown(list).toString());
		// The guardian is left as the sole user of other, now with role 0.
		assertEquals("[" + userId(guardian) + "/0]", users(other));
		assertEquals("[" + userId(phone) + "/0]", users(current));
		// The current device stays current, since the unbound one was not current.
		assertEquals(current, UserBean.getInstance().sn);

		// unbound on the user's other phone: the list, shown again, is empty
		http("POST", "unBindDevice", form("userid", userIdString(phone), "sn", current, "type", "1", "restore", "2"));
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
		idleUntil(() -> shown(list).isEmpty());
		assertEquals("[]", shown(list).toString());
	}

	@Test
	public void adminEditsAnotherDevicesProfileHeadPictureAndSeesItsQrCode() throws Exception {
		String phone = AppTestSupport.registerAccount(PWD);
		String sn = newDevice();
		bindElsewhere(phone, sn, "Grandma");
		String current = newDevice();
		bindElsewhere(phone, current, "Grandpa");
		// current is the last device bound, so it is current, and sn is edited as a non-current
		// device.
		MainActivity main = loggedIn(phone, current);
		DeviceListActivity list = fromMeTab(main, R.id.user_txt_device_list, DeviceListActivity.class);
		idleUntil(() -> shown(list).size() == 2);
		row(list, sn).findViewById(R.id.item_layout).performClick();
		DeviceDetailActivity detail = next(list, DeviceDetailActivity.class);
		idleUntil(() -> "Grandma".equals(text(detail, R.id.name_tv)));
		// The bind button is visible for sn, whose admin is this user.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.bind_device_btn).getVisibility());
		String saved = detail.getString(R.string.save_device_info_success);

		// Renaming sn saves at once with a toast. The cached current device keeps its name
		// Grandpa, since only sn changed.
		editDialog(detail, R.id.name_tv, "Nana");
		assertToast(saved);
		assertEquals("Grandpa", CurDeviceInfo.getInstance().getNickName());
		// OK with the other field cleared and no choice made is refused. Picking mather_rb then
		// saves, and the stored relation_named is the daughter string.
		detail.findViewById(R.id.relation_layout).performClick();
		Dialog relation = ShadowDialog.getLatestDialog();
		((EditText) relation.findViewById(R.id.other_et)).setText("");
		relation.findViewById(R.id.dialog_ok_btn).performClick();
		assertToast(detail.getString(R.string.entry_device_relation));
		((MultiLayoutRadioGroup) relation.findViewById(R.id.raido_group)).check(R.id.mather_rb);
		relation.findViewById(R.id.dialog_ok_btn).performClick();
		editDialog(detail, R.id.height_layout, "165");
		editDialog(detail, R.id.weight_layout, "60");
		editDialog(detail, R.id.device_phone_layout, "13811112222");
		detail.findViewById(R.id.sex_layout).performClick();
		Dialog sex = ShadowDialog.getLatestDialog();
		((MultiLayoutRadioGroup) sex.findViewById(R.id.raido_group)).check(R.id.fowle_rb);
		sex.findViewById(R.id.dialog_ok_btn).performClick();
		detail.findViewById(R.id.birthday_layout).performClick();
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so updateDate(1950, 2, 7) is March 7, stored as
		// 1950-3-7 without padding.
		birthday.updateDate(1950, 2, 7);
		birthday.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		String uid = userIdString(phone);
		// Saves are asynchronous, so the wait is on the birthday, the last edit made.
		idleUntil(() -> device(uid, sn).getString("birthday").length() > 0);
		JSONObject d = device(uid, sn);
		// All fields are read back in one string. The value 2 is what sex holds after the fowle_rb
		// choice.
		assertEquals("Nana/165/60/13811112222/2/1950-3-7/" + detail.getString(R.string.daughter), d.getString("nicName") + "/"
				+ d.get("height") + "/" + d.get("weight") + "/" + d.get("mobileno") + "/" + d.get("sex") + "/" + d.get("birthday") + "/" + d.get("relation_named"));

		detail.findViewById(R.id.head_icon_iv).performClick();
		// Item 0 of the picture menu starts the camera. The test writes a 64 by 64 JPEG to the
		// EXTRA_OUTPUT path itself, then returns RESULT_OK with no data intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = next(detail);
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
		idleUntil(() -> device(uid, sn).getString("headIconPath").length() > 0);
		String url = device(uid, sn).getString("headIconPath");
		// The stored URL is cut after "/files/"'s slash position, so ".../files/a.jpg" is fetched
		// as "files/a.jpg" and must not be empty.
		assertTrue(http("GET", url.substring(url.indexOf("/files/") + 1), null).length() > 0);

		detail.findViewById(R.id.qr_code_layout).performClick();
		QrCodeActivity qr = next(detail, QrCodeActivity.class);
		assertEquals(qr.getString(R.string.serial_number, "86" + sn), text(qr, R.id.imei_tv));
		// The QR image is produced asynchronously, so the check waits for a drawable.
		idleUntil(() -> ((ImageView) qr.findViewById(R.id.qrcode_iv)).getDrawable() != null);
		assertNotNull(((ImageView) qr.findViewById(R.id.qrcode_iv)).getDrawable());
	}

	@Test
	public void adminSetsTheDevicePhoneAndCallsTheDevice() throws Exception {
		String phone = AppTestSupport.registerAccount(PWD);
		String sn = newDevice();
		bindElsewhere(phone, sn, "Grandpa");
		MainActivity main = loggedIn(phone, sn);
		DeviceMobileNumActivity num = fromMeTab(main, R.id.user_txt_device_num, DeviceMobileNumActivity.class);
		// The screen shows the device phone that bindElsewhere stored.
		assertEquals("13800000000", text(num, R.id.mobile_num_tv));
		// A seven-digit number is refused on save, and the eleven-digit one is saved to the
		// server.
		editDialog(num, R.id.mobile_num_tv, "1381111");
		num.findViewById(R.id.save_btn).performClick();
		assertToast(num.getString(R.string.entry_correct_phone_num));
		editDialog(num, R.id.mobile_num_tv, "13811112222");
		num.findViewById(R.id.save_btn).performClick();
		assertToast(num.getString(R.string.save_device_info_success));
		assertEquals("13811112222", device(userIdString(phone), sn).getString("mobileno"));

		// Back on the home tab, idling lets it load the current device before call_layout dials
		// its number.
		main.findViewById(R.id.main_homepage_iv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.call_layout).performClick();
		Intent dial = next(main);
		// Calling opens the dialer with a tel: URI of the saved number rather than placing the
		// call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13811112222", dial.getDataString());
	}

	@Test
	public void adminAddsRemovesGuardiansAndHandsAdminOver() throws Exception {
		String first = AppTestSupport.registerAccount(PWD);
		String second = AppTestSupport.registerAccount(PWD);
		String phone = AppTestSupport.registerAccount(PWD);
		String sn = newDevice();
		bindElsewhere(phone, sn, "Grandpa");
		MainActivity main = loggedIn(phone, sn);
		GuardianActivity guardians = fromMeTab(main, R.id.user_txt_guardian, GuardianActivity.class);
		assertEquals(guardians.getString(R.string.guardian), text(guardians, R.id.title_tv));
		ListView lv = (ListView) guardians.findViewById(R.id.guardian_lv);
		// The list starts with two rows, and transfer stays hidden until a third, a guardian with
		// an account, is added.
		idleUntil(() -> lv.getAdapter().getCount() == 2);
		assertEquals(View.GONE, guardians.findViewById(R.id.transfer_admin_btn).getVisibility());

		// Empty fields, then a three-digit number, are each refused with their own toast.
		addGuardian(guardians, "", "");
		assertToast(guardians.getString(R.string.entry_guardian_name_phone));
		addGuardian(guardians, "Son", "123");
		assertToast(guardians.getString(R.string.entry_correct_phone_num));
		addGuardian(guardians, "Son", first);
		idleUntil(() -> lv.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, guardians.findViewById(R.id.transfer_admin_btn).getVisibility());
		String stranger = AppTestSupport.newPhone();
		// A phone with no account gets an SMS invitation instead. The screen starts an smsto
		// intent with a non-empty body, and the list does not grow.
		addGuardian(guardians, "Niece", stranger);
		Intent sms = next(guardians);
		assertEquals("smsto:" + stranger, sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").length() > 0);
		addGuardian(guardians, "Daughter", second);
		idleUntil(() -> lv.getAdapter().getCount() == 4);

		// Removing through row 2 and confirming leaves phone and first on the server, so second is
		// the one removed.
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.mark_tv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
		idleUntil(() -> lv.getAdapter().getCount() == 3);
		assertEquals("[" + userId(phone) + "/0, " + userId(first) + "/1]", users(sn));

		guardians.findViewById(R.id.transfer_admin_btn).performClick();
		Dialog transfer = ShadowDialog.getLatestDialog();
		((RadioGroup) transfer.findViewById(R.id.guardian_rg)).check(1);
		// Radio id 1 picks first as the new admin.
		transfer.findViewById(R.id.dialog_ok_btn).performClick();
		assertToast(guardians.getString(R.string.transfer_success));
		// Transfer swaps the roles, first to 0 and phone to 1, and the screen closes.
		assertTrue(guardians.isFinishing());
		assertEquals("[" + userId(phone) + "/1, " + userId(first) + "/0]", users(sn));
	}

	@Test
	public void listenInCallsOnlyAFamilyNumber() throws Exception {
		String phone = AppTestSupport.registerAccount(PWD);
		String sn = newDevice();
		bindElsewhere(phone, sn, "Grandpa");
		// The family numbers are set on the server as a JSON array, so 13912345678 is the only
		// number listening accepts.
		http("POST", "updFamilyNum", form("sn", sn, "phone", "[{\"alias\":\"Me\",\"number\":\"13912345678\",\"grade\":1}]"));
		MainActivity main = loggedIn(phone, sn);

		// Empty, too short, and not a family number are refused in turn. Only the family number
		// issues the command.
		editDialog(main, R.id.listener_layout, "");
		assertToast(main.getString(R.string.entry_listen_mobile_num_hint));
		editDialog(main, R.id.listener_layout, "139123");
		assertToast(main.getString(R.string.entry_correct_phone_num));
		editDialog(main, R.id.listener_layout, "13900000001");
		assertToast(main.getString(R.string.not_is_sos_num));
		editDialog(main, R.id.listener_layout, "13912345678");
		assertToast(main.getString(R.string.instruction_has_been_issued));
		// The server's command list for the device must hold exactly one watch_monitor command
		// carrying the family number.
		JSONArray commands = new JSONArray(http("GET", "device/commands?sn=" + sn, null));
		assertEquals(1, commands.length());
		assertEquals("watch_monitor/13912345678", commands.getJSONObject(0).getString("command") + "/" + commands.getJSONObject(0).getString("phone"));
	}

	// ---- helpers ----

	private static String newDevice() throws Exception {
		// The serial is SN plus a fresh phone number, so it is unique per call. firstReport makes
		// the server know the device before any binding.
		String sn = "SN" + AppTestSupport.newPhone();
		AppTestSupport.firstReport(sn);
		return sn;
	}

	/** Logs in and waits until the main screen has loaded the current device (and stored the admin flag). */
	private static MainActivity loggedIn(String phone, String current) throws Exception {
		MainActivity main = AppTestSupport.logInToMain(phone, PWD);
		// Loading is asynchronous; the wait ends when the current device has the expected serial.
		idleUntil(() -> current.equals(CurDeviceInfo.getInstance().getSn()));
		return main;
	}

	/** The serials the device list shows, in order. */
	private static List<String> shown(DeviceListActivity screen) {
		ListView lv = (ListView) screen.findViewById(R.id.id_swipelistview);
		List<String> sns = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Every adapter item is a DeviceInfoBean, taken in adapter order.
			sns.add(((DeviceInfoBean) lv.getAdapter().getItem(i)).getSn());
		}
		return sns;
	}

	/** The device list's row of that serial, as the list draws it. */
	private static View row(DeviceListActivity screen, String sn) {
		ListView lv = (ListView) screen.findViewById(R.id.id_swipelistview);
		// The row is built at the serial's adapter position, not read from the laid-out children.
		return lv.getAdapter().getView(shown(screen).indexOf(sn), null, lv);
	}

	private static void addGuardian(GuardianActivity screen, String name, String phone) {
		// Opens the add dialog, fills in both fields, even empty ones, and confirms.
		screen.findViewById(R.id.add_guardian_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.nick_name_edt)).setText(name);
		((EditText) dialog.findViewById(R.id.phone_num_edt)).setText(phone);
		dialog.findViewById(R.id.dialog_ok_btn).performClick();
	}

	/** Waits for a shown dialog that has the view. */
	private static Dialog dialogWith(int id) throws Exception {
		// Both checks read the latest dialog, so a dialog shown earlier without the view does not
		// end the wait.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** The device as the server shows it to the user (userId as text). */
	private static JSONObject device(String userId, String sn) throws Exception {
		// One page of up to 50 devices is read. The first entry with the serial is returned, or
		// null if there is none.
		JSONArray all = new JSONObject(http("POST", "queryDeviceList", form("userid", userId, "page", "1", "pagesize", "50"))).getJSONArray("data");
		for (int i = 0; i < all.length(); i++) {
			if (sn.equals(all.getJSONObject(i).getString("sn"))) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** The device's users as the server has them: "userId/role", in binding order. */
	private static String users(String sn) throws Exception {
		// One page of up to 50 users is read, in the server's order.
		JSONArray all = new JSONObject(http("POST", "loadGuardianList", form("sn", sn, "page", "1", "pagesize", "50"))).getJSONArray("data");
		List<String> users = new ArrayList<String>();
		for (int i = 0; i < all.length(); i++) {
			// Two users give a string like "[12/0, 13/1]", so a whole list is compared in one
			// assertion.
			users.add(all.getJSONObject(i).getString("userId") + "/" + all.getJSONObject(i).getString("role"));
		}
		return users.toString();
	}

	/** Binds the device to the account as another phone would: admin if first, else with the admin's code. */
	private static void bindElsewhere(String phone, String sn, String name) throws Exception {
		String uid = userIdString(phone);
		// getBindRole gives the admin's phone, or empty when the device has none. The binder then
		// sends an empty code, or the SMS last received by that admin.
		String admin = new JSONObject(http("POST", "getBindRole", form("imei", "86" + sn, "userid", uid))).getJSONObject("data").getString("mobileno");
		JSONObject r = new JSONObject(http("POST", "bindDevice", form("userid", uid, "imei", "86" + sn, "sn", sn, "nicName", name,
				"mobileno", "13800000000", "relation_named", "Son", "code", admin.isEmpty() ? "" : AppTestSupport.sms(admin))));
		// Any retCode but "0" fails the setup here, before the test's own steps run.
		assertEquals("0", r.getString("retCode"));
	}

	/** A camera frame (NV21) of a white scene with the QR code of text in its middle. */
	private static byte[] nv21Frame(String text, int width, int height) throws Exception {
		// NV21 is width*height luma bytes followed by interleaved chroma at quarter resolution; a
		// 640 by 480 frame is 307200 plus 153600 bytes. Luma 0xFF is white and chroma 0x80 adds no
		// colour.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, 0, width * height, (byte) 0xFF);
		Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
		// The matrix is centred; a 300 module matrix in a 640 by 480 frame starts at left 170 and
		// top 90.
		int left = (width - qr.getWidth()) / 2;
		int top = (height - qr.getHeight()) / 2;
		for (int y = 0; y < qr.getHeight(); y++) {
			for (int x = 0; x < qr.getWidth(); x++) {
				// Only luma is touched: a set module turns its pixel black, and the chroma stays
				// neutral.
				if (qr.get(x, y)) {
					frame[(top + y) * width + left + x] = 0;
				}
			}
		}
		return frame;
	}
}
