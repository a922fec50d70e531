/*
 * Checks the message centre, new-alert notifications and the dialogs raised by pushes about a
 * stick, all against the server the tests talk to. setUp registers a fresh account and has its
 * stick ("SN" plus the phone) report once. Each test then binds, reports alerts or changes
 * membership through AppTestSupport and watches the screens react, waiting through
 * AppTestSupport.idleUntil. settle drains the main looper after each test so late replies land in
 * the test that caused them. confirmDialog, unread and text are small probes the tests share.
 */
package com.quarirex.crutch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.crutch.AppTestSupport;
import com.quarirex.crutch.R;
import com.quarirex.crutch.database.MsgDBOper;
import com.quarirex.crutch.entity.CurDeviceInfo;
import com.quarirex.crutch.entity.UserBean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Message centre, new alert push, device command pushes, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

	/**
	 * Made fresh in setUp for each test; sn is always "SN" plus phone.
	 */
	private String phone;
	private String sn;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startApp();
		phone = AppTestSupport.registerAccount("secret1");
		sn = "SN" + phone;
		// Runs before any bind, so the stick has already reported when a test binds it.
		AppTestSupport.firstReport(sn);
	}

	@Test
	public void messageCentreKeepsServerAlertsFiltersByTypeAndOpensOne() throws Exception {
		AppTestSupport.bind(phone, sn);
		// Three alerts: the first two carry a position and an address, the third has neither.
		AppTestSupport.report(sn, "lat", "31.23", "lng", "121.47", "alert", "101001", "address", "Nanjing Road");
		AppTestSupport.report(sn, "lat", "31.24", "lng", "121.48", "alert", "101002", "address", "Bund");
		AppTestSupport.report(sn, "alert", "101005");
		MainActivity main = AppTestSupport.logInToMain(phone, "secret1");
		main.findViewById(R.id.mian_msg_layout).performClick();
		MsgsActivity msgs = AppTestSupport.next(main, MsgsActivity.class);
		ListView list = (ListView) msgs.findViewById(R.id.listview);
		// Four rows for three stored alerts: the list carries one extra row, which the later
		// clicks treat as a date header at position 0.
		AppTestSupport.idleUntil(() -> list.getCount() == 4);
		assertEquals(4, list.getCount());
		// The local database holds the three alerts, and after the list has loaded, unread must
		// find none left on the server for this user.
		assertEquals(3, MsgDBOper.getInstance(msgs).queryAllMsg(UserBean.getInstance()).size());
		assertEquals(0, unread());

		// Filter by type: the names come from the server's categories.
		msgs.findViewById(R.id.right_btn).performClick();
		ListView types = (ListView) msgs.findViewById(R.id.msg_type_listview);
		// Six type rows: the all entry at 0, then five categories from the server, SOS first.
		AppTestSupport.idleUntil(() -> types.getCount() == 6);
		assertEquals(View.VISIBLE, msgs.findViewById(R.id.msg_type_layout).getVisibility());
		assertEquals(msgs.getString(R.string.all), text(types, 0, R.id.msg_type_tv));
		assertEquals("SOS", text(types, 1, R.id.msg_type_tv));
		shadowOf(types).performItemClick(1);
		assertEquals(View.GONE, msgs.findViewById(R.id.msg_type_layout).getVisibility());
		// Type 1 keeps one alert plus its header, so two rows remain, and the alert text carries
		// the device nickname before the type.
		assertEquals(2, list.getCount());
		assertTrue(text(list, 1, R.id.msg_content_tv).contains("Grandpa: SOS"));

		// Open it: the alert on the map with its text, time and address.
		shadowOf(list).performItemClick(1);
		MsgDetailActivity detail = AppTestSupport.next(msgs, MsgDetailActivity.class);
		assertEquals("Grandpa: SOS", ((TextView) detail.findViewById(R.id.content)).getText().toString());
		assertEquals("Nanjing Road", ((TextView) detail.findViewById(R.id.address)).getText().toString());

		// A date header or an alert without a position opens nothing; a type without alerts shows the empty text.
		shadowOf(types).performItemClick(5);
		assertEquals(2, list.getCount());
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		assertNull(shadowOf(msgs).getNextStartedActivity());
		shadowOf(types).performItemClick(4);
		// No reported alert has type 4, so the list is empty and no_msg shows.
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, msgs.findViewById(R.id.no_msg).getVisibility());
	}

	@Test
	public void newAlertGivesNotificationAndBadge() throws Exception {
		AppTestSupport.bind(phone, sn);
		MainActivity main = AppTestSupport.logInToMain(phone, "secret1");
		View badge = main.findViewById(R.id.main_msg_has_new_iv);
		assertEquals(View.GONE, badge.getVisibility());
		AppTestSupport.report(sn, "lat", "31.23", "lng", "121.47", "alert", "101001");
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The alert reaches the app asynchronously after the report, so the test polls until
		// notification id 2 is posted.
		AppTestSupport.idleUntil(() -> shadowOf(nm).getNotification(2) != null);
		Notification n = shadowOf(nm).getNotification(2);
		assertEquals("SOS", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Grandpa: SOS", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// The notification's tap reopens MainActivity with to_msg_center set rather than starting
		// MsgsActivity itself.
		assertTrue(open.getBooleanExtra("to_msg_center", false));
		assertEquals(View.VISIBLE, badge.getVisibility());
		main.findViewById(R.id.mian_msg_layout).performClick();
		// The badge hides on the tap itself, before MsgsActivity has been started.
		assertEquals(View.GONE, badge.getVisibility());
		AppTestSupport.next(main, MsgsActivity.class);
		// Reaching the message centre also cancels notification 2.
		assertNull(shadowOf(nm).getNotification(2));
	}

	@Test
	public void deviceCommandsShowDialogAndChangeState() throws Exception {
		// The admin A binds both sticks; this user joins both as guardian, sn last (its current device).
		String admin = AppTestSupport.registerAccount("secret2");
		// sn is joined after other so it becomes the current device; the idleUntil below waits for
		// both a two-entry list and that choice before tapping.
		String other = "SN2" + phone;
		AppTestSupport.report(other, "lat", "31.2", "lng", "121.4");
		AppTestSupport.bind(admin, other);
		AppTestSupport.bind(admin, sn);
		AppTestSupport.joinAsGuardian(phone, other, admin, "Son");
		AppTestSupport.joinAsGuardian(phone, sn, admin, "Son");
		MainActivity main = AppTestSupport.logInToMain(phone, "secret1");
		AppTestSupport.idleUntil(() -> CurDeviceInfo.getInstance().getDeviceList().size() == 2
				&& sn.equals(CurDeviceInfo.getInstance().getSn()));
		main.findViewById(R.id.home_fence_tv).performClick();
		// As a guardian only, the fence entry gives the non-admin toast and starts nothing.
		assertEquals(main.getString(R.string.non_admin_cannot_edit), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		// Made admin of the current stick: the admin's fence screen opens now.
		AppTestSupport.http("POST", "transferAdmin", AppTestSupport.form("sn", sn, "userid", AppTestSupport.userIdString(admin),
				"touserid", AppTestSupport.userIdString(phone)));
		// transferAdmin pushes to this user; once the dialog naming sn is confirmed, the same
		// fence entry opens SecureFenceListActivity.
		confirmDialog(sn);
		main.findViewById(R.id.home_fence_tv).performClick();
		assertEquals(SecureFenceListActivity.class.getName(), AppTestSupport.next(main).getComponent().getClassName());

		// A third user binds the stick with this admin's code.
		String third = AppTestSupport.registerAccount("secret3");
		AppTestSupport.joinAsGuardian(third, sn, phone, "Son");
		// The third user joins with this user's code, now that it is the admin, and that raises
		// another dialog naming sn.
		confirmDialog(sn);

		// Removed from the other stick by its admin: it leaves the list, the current one stays.
		AppTestSupport.http("POST", "unBindDevice", AppTestSupport.form("sn", other, "userid", AppTestSupport.userIdString(phone),
				"type", "2"));
		// unBindDevice with type 2 removes this user from other. After the dialog naming other is
		// confirmed, the device list keeps only sn and main.mAck still points at sn.
		confirmDialog(other);
		assertEquals(1, CurDeviceInfo.getInstance().getDeviceList().size());
		assertEquals(sn, CurDeviceInfo.getInstance().getDeviceList().get(0).getSn());
		assertEquals(sn, main.mAck.sn);
	}

	/** Lets the screens' requests still under way answer now, not in the next test: 300 ms without any. */
	@After
	public void settle() throws Exception {
		// quiet restarts each time the looper had work. The loop ends only once 300 ms pass with
		// the main looper idle at every 10 ms check, so a steady stream of work keeps it running.
		for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 300; Thread.sleep(10)) {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				quiet = System.currentTimeMillis();
			}
		}
	}

	/** Waits for the push dialog about the stick and presses its OK. */
	private static void confirmDialog(String about) throws Exception {
		// Requiring a showing dialog whose message names the serial keeps a dialog already
		// dismissed after an earlier push from ending the wait.
		AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(about));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains(about));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted before checking that the dialog closed.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	private int unread() throws Exception {
		// Counts the entries the server lists for this stick and user, read by the test as the
		// alerts still unread.
		return new JSONObject(AppTestSupport.http("POST", "qryDeviceAlertUserList", AppTestSupport.form("sn", sn,
				"userid", AppTestSupport.userIdString(phone)))).getJSONArray("data").length();
	}

	private static String text(ListView list, int i, int id) {
		// populateItems lays out the adapter's rows so getChildAt(i) returns a row; the list is
		// never attached to a window.
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
	}
}
