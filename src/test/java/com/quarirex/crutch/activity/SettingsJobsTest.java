/*
 * Walks an admin through four settings screens reached from the me tab: family numbers, white
 * list, reminders and quiet hours. Each edit is saved and checked against what the server then
 * holds. A newly joined guardian then opens the same screen and is refused on every edit. logIn
 * switches accounts and waits for the isAdmin flag, open and guardianOpens start a screen and wait
 * for its data, edit and fill drive the name and phone dialog, saveIn carries an editor's result
 * back to its list, and held and assertHeld query the server.
 */
package com.quarirex.crutch.activity;

import static com.quarirex.crutch.AppTestSupport.form;
import static com.quarirex.crutch.AppTestSupport.http;
import static com.quarirex.crutch.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.crutch.AppTestSupport;
import com.quarirex.crutch.R;
import com.quarirex.crutch.utils.SPUtils;
import com.quarirex.crutch.view.PickerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The device settings from the me tab, edited by the admin and seen by a guardian. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * admin is the account that bound the stick; sn follows the "SN" plus phone rule.
	 */
	private String admin, sn;
	/**
	 * The main screen of whoever is logged in; logIn exits through it before the next login, so it
	 * must always hold the current session.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startApp();
		admin = AppTestSupport.accountWithStick();
		sn = "SN" + admin;
	}

	@Test
	public void familyNumbersFourSlotsEditedAndSaved() throws Exception {
		logIn(admin, true);
		Activity fam = open(FamilyNumActivity.class, R.id.user_txt_sos_num);
		assertEquals(4, list(fam).getCount());
		edit(fam, 0, "Son", "13911112222", null);
		// Each refusal leaves row 1 as it was: the toast is checked and the dialog cancelled. The
		// last case reuses row 0's number and is refused as a repeat.
		edit(fam, 1, "Daughter", "", R.string.entry_phone_num);
		edit(fam, 1, "", "13933334444", R.string.entry_name);
		edit(fam, 1, "Daughter", "13911112222", R.string.exist_repeat_phone_num);
		// Renaming row 0 while keeping its own number passes, so the repeat check does not count
		// the row being edited.
		edit(fam, 0, "Eldest son", "13911112222", null);
		save(fam);
		// held reads the server's copy, proving save sent the list and did not only change the
		// screen.
		assertEquals("13911112222", held("queryFamilyNum").getJSONObject(0).getString("number"));

		fam = open(FamilyNumActivity.class, R.id.user_txt_sos_num);
		assertEquals("Eldest son", text(row(fam, 0), R.id.name_tv));
		assertEquals(4, list(fam).getCount());

		Activity seen = guardianOpens(FamilyNumActivity.class, R.id.user_txt_sos_num);
		assertEquals("13911112222", text(row(seen, 0), R.id.phone_tv));
		assertEquals(View.GONE, seen.findViewById(R.id.confirm_btn).getVisibility());
		// The guardian's delete button is refused with the non-admin toast.
		refused(seen, R.id.del_btn);

		// a list saved empty elsewhere opens with four slots to fill
		http("POST", "updFamilyNum", form("sn", sn, "phone", "[]"));
		// An empty list written straight to the server still opens as four empty slots.
		assertEquals(4, list(open(FamilyNumActivity.class, R.id.user_txt_sos_num)).getCount());
	}

	@Test
	public void whiteListAddEditDeleteSave() throws Exception {
		logIn(admin, true);
		Activity wl = open(WhiteListActivity.class, R.id.user_txt_fm_set);
		edit(wl, 0, "Doctor", "13955556666", null);
		wl.findViewById(R.id.right_btn).performClick();
		// right_btn adds an entry through the same name and phone dialog, with no row tapped.
		fill("Nurse", "13977778888", null);
		assertEquals(5, list(wl).getCount());
		edit(wl, 0, "Dr. Li", "13955556666", null);
		edit(wl, 1, "", "13900000001", R.string.entry_name);
		edit(wl, 1, "Shop", "", R.string.entry_phone_num);
		// 13977778888 is Nurse's number, so giving it to row 1 is refused as a repeat.
		edit(wl, 1, "Shop", "13977778888", R.string.exist_repeat_phone_num);
		// Deleting row 1 of five leaves the four the server holds after save, and Nurse moves from
		// index 4 to 3.
		row(wl, 1).findViewById(R.id.del_btn).performClick();
		save(wl);
		JSONArray held = held("queryWhiteList");
		assertEquals(4, held.length());
		assertEquals("Dr. Li", held.getJSONObject(0).getString("alias"));

		wl = open(WhiteListActivity.class, R.id.user_txt_fm_set);
		assertEquals("13977778888", text(row(wl, 3), R.id.phone_tv));

		Activity seen = guardianOpens(WhiteListActivity.class, R.id.user_txt_fm_set);
		assertEquals("Dr. Li", text(row(seen, 0), R.id.name_tv));
		// A guardian sees the entries but neither the add nor the confirm button.
		assertEquals(View.GONE, seen.findViewById(R.id.right_btn).getVisibility());
		assertEquals(View.GONE, seen.findViewById(R.id.confirm_btn).getVisibility());
		refused(seen, R.id.del_btn);
	}

	/** Reminders write and show their days Monday first, '0' for a chosen day. */
	@Test
	public void remindersAddEditSwitchDelete() throws Exception {
		logIn(admin, true);
		Activity rem = open(RemindSetActivity.class, R.id.user_txt_remind_set);
		rem.findViewById(R.id.right_btn).performClick();
		// Saving before anything is filled is refused with entry_marked_words.
		saveIn(rem, EditRemindSetActivity.class, e -> {
			e.findViewById(R.id.save_btn).performClick();
			assertEquals(e.getString(R.string.entry_marked_words), ShadowToast.getTextOfLatestToast());
			pickTime(e, R.id.time_set_tv, "07", "30");
			AppTestSupport.editDialog(e, R.id.marked_words_ll, "Take the pills");
			check(e, R.id.mon_cbox, R.id.wed_cbox, R.id.sun_cbox, R.id.switch_cb);
		});
		// alertdate is Monday first with '0' for a chosen day: Monday, Wednesday and Sunday give
		// 0101110, zeros at positions 1, 3 and 7.
		assertHeld("queryRemind", "alerttime", "07:30", "alertdate", "0101110", "remark", "Take the pills", "isopen", "1");
		assertEquals("07:30", text(row(rem, 0), R.id.time_tv));
		// days indexes week_array Monday first, so 0, 2 and 6 are Monday, Wednesday and Sunday.
		assertEquals(days(rem, 0, 2, 6), text(row(rem, 0), R.id.week_tv));
		// Once a reminder exists the add button is hidden; it shows again when the list is emptied
		// at the end.
		assertEquals(View.GONE, rem.findViewById(R.id.right_btn).getVisibility());

		row(rem, 0).findViewById(R.id.item_layout).performClick();
		saveIn(rem, EditRemindSetActivity.class, e -> {
			assertTrue(checked(e, R.id.mon_cbox) && !checked(e, R.id.tue_cbox) && checked(e, R.id.sun_cbox));
			// workday_rb replaces the chosen days with Monday to Friday, which is 0000011 in the
			// Monday-first form.
			e.findViewById(R.id.workday_rb).performClick();
		});
		assertHeld("queryRemind", "alertdate", "0000011", "alerttime", "07:30");
		assertEquals(days(rem, 0, 1, 2, 3, 4), text(row(rem, 0), R.id.week_tv));
		// The row's switch changes isopen from 1 to 2 on the server without opening the editor.
		row(rem, 0).findViewById(R.id.switch_iv).performClick();
		waitForServer();
		assertHeld("queryRemind", "isopen", "2");

		Activity seen = guardianOpens(RemindSetActivity.class, R.id.user_txt_remind_set);
		assertEquals("Take the pills", text(row(seen, 0), R.id.hint_tv));
		assertEquals(View.GONE, seen.findViewById(R.id.right_btn).getVisibility());
		refused(seen, R.id.switch_iv);

		// logIn exits the guardian first, then waits for isAdmin to read true again.
		logIn(admin, true);
		rem = open(RemindSetActivity.class, R.id.user_txt_remind_set);
		row(rem, 0).findViewById(R.id.del_btn).performClick();
		// An effectively final copy for the lambda, since rem was reassigned above.
		Activity shown = rem;
		idleUntil(() -> list(shown).getCount() == 0);
		assertEquals(0, held("queryRemind").length());
		assertEquals(View.VISIBLE, rem.findViewById(R.id.right_btn).getVisibility());
	}

	/** Quiet hours write and show their days Sunday first, '0' for a chosen day. */
	@Test
	public void quietHoursAddEditSwitchDelete() throws Exception {
		logIn(admin, true);
		Activity st = open(StealthTimeSetActivity.class, R.id.user_txt_undisturb_set);
		st.findViewById(R.id.right_btn).performClick();
		saveIn(st, EditStealthTimeActivity.class, e -> {
			pickTime(e, R.id.start_time_tv, "21", "00");
			pickTime(e, R.id.end_time_tv, "07", "15");
			check(e, R.id.mon_cbox, R.id.wed_cbox, R.id.sun_cbox, R.id.switch_cb);
		});
		// weeks is Sunday first with '0' for a chosen day: Sunday, Monday and Wednesday give
		// 0010111.
		assertHeld("queryStealthTime", "begintime", "21:00", "endtime", "07:15", "weeks", "0010111", "openflag", "1");
		// The row joins begin and end with a hyphen, even though the end is earlier in the day.
		assertEquals("21:00-07:15", text(row(st, 0), R.id.time_tv));
		// The row still names its days Monday first through week_array, whatever order the server
		// stores.
		assertEquals(days(st, 0, 2, 6), text(row(st, 0), R.id.week_tv));

		st.findViewById(R.id.right_btn).performClick();
		// A second period saved with no day chosen is stored with openflag 2, and its row reads
		// never.
		saveIn(st, EditStealthTimeActivity.class, e -> check(e, R.id.switch_cb));
		assertEquals("2", held("queryStealthTime").getJSONObject(1).getString("openflag"));
		assertEquals(st.getString(R.string.never), text(row(st, 1), R.id.week_tv));
		// Deleting goes to the server at once, with no confirm step.
		row(st, 1).findViewById(R.id.del_btn).performClick();
		waitForServer();
		assertEquals(1, list(st).getCount());
		assertEquals(1, held("queryStealthTime").length());

		row(st, 0).findViewById(R.id.item_layout).performClick();
		saveIn(st, EditStealthTimeActivity.class, e -> {
			assertTrue(checked(e, R.id.sun_cbox) && checked(e, R.id.wed_cbox) && !checked(e, R.id.sat_cbox));
			e.findViewById(R.id.workday_rb).performClick();
		});
		// workday_rb in the Sunday-first form: Monday to Friday chosen gives 1000001.
		assertHeld("queryStealthTime", "weeks", "1000001", "begintime", "21:00");
		assertEquals(days(st, 0, 1, 2, 3, 4), text(row(st, 0), R.id.week_tv));
		row(st, 0).findViewById(R.id.switch_iv).performClick();
		waitForServer();
		assertHeld("queryStealthTime", "openflag", "2");

		Activity seen = guardianOpens(StealthTimeSetActivity.class, R.id.user_txt_undisturb_set);
		assertEquals("21:00-07:15", text(row(seen, 0), R.id.time_tv));
		assertEquals(View.GONE, seen.findViewById(R.id.right_btn).getVisibility());
		refused(seen, R.id.switch_iv);
		refused(seen, R.id.del_btn);
		// The guardian's refused taps leave the one stored period untouched.
		assertEquals(1, held("queryStealthTime").length());
	}

	/**
	 * An editor step may throw checked exceptions, which a java.util.function.Consumer could not.
	 */
	private interface Fill {
		void in(Activity editor) throws Exception;
	}

	/** Logs out whoever is in, logs in from the launcher and waits until the app knows the role. */
	private void logIn(String account, boolean isAdmin) throws Exception {
		// On first use main is null and nothing is exited. Toasts are reset afterwards so a later
		// check cannot match one left from the previous session.
		if (main != null) {
			main.findViewById(R.id.mian_settings_layout).performClick();
			main.findViewById(R.id.user_txt_exit).performClick();
		}
		ShadowToast.reset();
		main = AppTestSupport.logInToMain(account, "secret1");
		// The default is the opposite of the role wanted, so an unset isAdmin keeps the wait going
		// until the app writes it.
		idleUntil(() -> SPUtils.getBooleanValue(main, "isAdmin", !isAdmin) == isAdmin);
	}

	/** Opens a settings screen from the me tab as the user does and waits for its data. */
	private <T extends Activity> T open(Class<T> screen, int entry) throws Exception {
		T a = AppTestSupport.fromMeTab(main, entry, screen);
		// Returns only after waitForServer sees the screen's loading dialog closed.
		waitForServer();
		return a;
	}

	/** A second account joins the device with the admin's code (a guardian) and opens the screen. */
	private Activity guardianOpens(Class<? extends Activity> screen, int entry) throws Exception {
		String guardian = AppTestSupport.registerAccount("secret1");
		// A new account on every call; it joins with admin's code, then replaces admin in main
		// through logIn.
		AppTestSupport.joinAsGuardian(guardian, sn, admin, null);
		logIn(guardian, false);
		return open(screen, entry);
	}

	/** A guardian taps a control of the first row: told that only the admin edits. */
	private static void refused(Activity a, int control) {
		ShadowToast.reset();
		row(a, 0).findViewById(control).performClick();
		assertEquals(a.getString(R.string.non_admin_cannot_edit), ShadowToast.getTextOfLatestToast());
	}

	/** Taps a row's name, types into the dialog and confirms; refusal is the toast expected or null. */
	private static void edit(Activity a, int position, String name, String phone, Integer refusal) {
		row(a, position).findViewById(R.id.name_tv).performClick();
		fill(name, phone, refusal);
	}

	private static void fill(String name, String phone, Integer refusal) {
		// The dialog opened by the row tap or the add button is the latest dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.name_et)).setText(name);
		((TextView) d.findViewById(R.id.phone_et)).setText(phone);
		ShadowToast.reset();
		d.findViewById(R.id.dialog_ok_btn).performClick();
		// A refused entry leaves the dialog open beside its toast, so it is cancelled; either way
		// the dialog must end closed.
		if (refusal != null) {
			assertEquals(d.getContext().getString(refusal), ShadowToast.getTextOfLatestToast());
			d.findViewById(R.id.dialog_cancel_btn).performClick();
		}
		assertFalse(d.isShowing());
	}

	private static void save(Activity a) throws Exception {
		a.findViewById(R.id.confirm_btn).performClick();
		waitForServer();
		// A successful save shows instruction_has_been_issued and finishes the screen.
		assertEquals(a.getString(R.string.instruction_has_been_issued), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	/** Follows the editor the list started, fills it in, saves, and hands its result back to the list. */
	private static void saveIn(Activity list, Class<? extends Activity> editor, Fill fill) throws Exception {
		// Robolectric records an activity started for result but does not run it. So the editor is
		// built from the same intent here, and its result code is then handed back through
		// receiveResult so the list reloads.
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(editor.getName(), started.intent.getComponent().getClassName());
		Activity e = Robolectric.buildActivity(editor, started.intent).setup().get();
		fill.in(e);
		e.findViewById(R.id.save_btn).performClick();
		waitForServer();
		assertTrue(e.isFinishing());
		// Only the editor's result code is passed back, with no data intent.
		shadowOf(list).receiveResult(started.intent, shadowOf(e).getResultCode(), null);
		waitForServer();
	}

	private static void pickTime(Activity e, int field, String hour, String minute) {
		e.findViewById(field).performClick();
		// setSelected is given the two-digit text the picker shows.
		Dialog d = ShadowDialog.getLatestDialog();
		((PickerView) d.findViewById(R.id.hour_pv)).setSelected(hour);
		((PickerView) d.findViewById(R.id.minute_pv)).setSelected(minute);
		d.findViewById(R.id.dialog_ok_btn).performClick();
	}

	private static void check(Activity e, int... boxes) {
		// Only ever checks boxes; a box already checked stays checked.
		for (int box : boxes) {
			((CheckBox) e.findViewById(box)).setChecked(true);
		}
	}

	private static boolean checked(Activity e, int box) {
		return ((CheckBox) e.findViewById(box)).isChecked();
	}

	/** The names of week_array (Monday first) at the indexes, as the lists join them. */
	private static String days(Activity a, int... indexes) {
		String[] names = a.getResources().getStringArray(R.array.week_array);
		StringBuilder sb = new StringBuilder();
		for (int i : indexes) {
			// A comma separates names with none before the first, so indexes 0, 2, 6 give the
			// Monday, Wednesday and Sunday names in that order.
			sb.append(sb.length() == 0 ? "" : ",").append(names[i]);
		}
		return sb.toString();
	}

	private JSONArray held(String query) throws Exception {
		return new JSONObject(http("POST", query, form("sn", sn))).getJSONArray("data");
	}

	/** What the server holds as the first item of the query, key by key. */
	private void assertHeld(String query, String... kv) throws Exception {
		JSONObject item = held(query).getJSONObject(0);
		for (int i = 0; i < kv.length; i += 2) {
			// The key doubles as the assertion message, so a failure names the field.
			assertEquals(kv[i], kv[i + 1], item.getString(kv[i]));
		}
	}

	private static void waitForServer() throws Exception {
		// Ends when the latest dialog is not a ProgressDialog or is no longer showing. If no
		// dialog was ever shown, instanceof is false and it returns at once.
		idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.id_swipelistview);
	}

	/** The row as the list shows it. */
	private static View row(Activity a, int position) {
		ListView lv = list(a);
		// With no convertView the adapter builds the row fresh, so it exists even though the list
		// was never laid out.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
