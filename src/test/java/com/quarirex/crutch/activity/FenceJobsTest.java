/*
 * Drives the safety-fence screens the way a user taps them, from MainActivity into
 * SecureFenceListActivity, then into AddFenceActivity for both create and edit, with
 * PoiSearchActivity for place search. A child screen's result reaches its parent only when the
 * test passes it back with receiveResult. The list reacts to an OK result by loading again. The
 * fields sn, main and list are shared by the helpers, and list is set only by openAddScreen, so
 * each test calls that first. What the screens save is checked against the backend through
 * fences(), and the backend is also changed directly, as if from another phone.
 */
package com.quarirex.crutch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarirex.crutch.AppTestSupport;
import com.quarirex.crutch.R;
import com.quarirex.crutch.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Safety fences from the home page, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FenceJobsTest {

	/**
	 * Device key, "SN" plus the account's phone; every direct backend call in this class uses it.
	 */
	private String sn;
	private MainActivity main;
	/**
	 * Assigned in openAddScreen; reloadList, row and name all read it, so it is null until a test
	 * has opened the add screen.
	 */
	private SecureFenceListActivity list;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startApp();
		String phone = AppTestSupport.accountWithStick();
		sn = "SN" + phone;
		// The geocoder answers every lookup with this one address, so reverse geocoding gives city
		// "Shanghai" and the park's first address line, both asserted later.
		Address park = new Address(Locale.CHINA);
		park.setFeatureName("People's Park");
		park.setAddressLine(0, "231 Nanjing Road West");
		park.setLocality("Shanghai");
		park.setLatitude(31.2325);
		park.setLongitude(121.4718);
		shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Arrays.asList(park));
		main = AppTestSupport.logInToMain(phone, "secret1");
		// Login finishes asynchronously; this waits until the isAdmin preference is true before
		// any test taps the home screen.
		AppTestSupport.idleUntil(() -> SPUtils.getBooleanValue(main, "isAdmin", false));
	}

	@Test
	public void fencesAreAddedByPlaceSearchEditedSwitchedDeletedAndLimitedToFive() throws Exception {
		// Add: the map centres on the stick, a place search moves the centre, then name, radius, alarms.
		AddFenceActivity add = openAddScreen();
		// A simulated phone fix at 31.2, 121.4, delivered to the add screen's LocationManager.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.4);
		shadowOf((LocationManager) add.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
		AppTestSupport.idleUntil(() -> marker(add) != null);
		// The marker sits at 31.23, not at the phone's 31.2, so the map is not centred on the
		// phone.
		assertEquals(31.23, marker(add).getPosition().latitude, 1e-9);
		add.findViewById(R.id.right_btn).performClick();
		// The search intent carries the city that the geocoder returned for the map centre.
		Intent searchIntent = AppTestSupport.next(add);
		assertEquals("Shanghai", searchIntent.getStringExtra("city"));
		PoiSearchActivity search = Robolectric.buildActivity(PoiSearchActivity.class, searchIntent).setup().get();
		((EditText) search.findViewById(R.id.search_et)).setText("park");
		ListView places = (ListView) search.findViewById(R.id.listview);
		// Results arrive asynchronously; the search for "park" is expected to yield exactly the
		// one geocoder address.
		AppTestSupport.idleUntil(() -> places.getCount() == 1);
		shadowOf(places).performItemClick(0);
		// Hands the picked place back to the add screen, which moves its marker to the park's
		// latitude, 31.2325.
		shadowOf(add).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		assertEquals(31.2325, marker(add).getPosition().latitude, 1e-9);
		((EditText) add.findViewById(R.id.et_addFence_area)).setText("Park");
		((SeekBar) add.findViewById(R.id.radius_seekbar)).setProgress(200);
		// Toggling the out alarm is expected to be saved as mindType 1.
		add.findViewById(R.id.ll_cb_out).performClick();
		// save blocks until the add screen finishes with RESULT_OK and the list has received that
		// result.
		save(list, add);
		AppTestSupport.idleUntil(() -> "Park".equals(name(list)));
		assertEquals("Park", name(list));
		// Reads the stored fence back from the backend, not from the list, so the assertions check
		// what was actually sent.
		JsonObject fence = fences().get(0);
		assertEquals("Park", fence.get("desc").getAsString());
		assertEquals(500, fence.get("radius").getAsInt());
		assertEquals(1, fence.get("mindType").getAsInt());
		// The longitude and address come from the place picked in search, not from the phone's fix
		// at 121.4.
		assertEquals(121.4718, fence.get("lon").getAsDouble(), 1e-9);
		assertEquals("231 Nanjing Road West", fence.get("baiduAddress").getAsString());

		// Edit: the saved fence comes back filled in; rename it.
		row(list, 0).findViewById(R.id.fornt_content_layout).performClick();
		// Tapping a row's content opens the same add screen in edit mode, with the fence's fields
		// filled in.
		AddFenceActivity edit = AppTestSupport.next(list, AddFenceActivity.class);
		assertEquals("Park", ((EditText) edit.findViewById(R.id.et_addFence_area)).getText().toString());
		((EditText) edit.findViewById(R.id.et_addFence_area)).setText("Home");
		save(list, edit);
		AppTestSupport.idleUntil(() -> "Home".equals(name(list)));
		assertEquals("Home", name(list));
		// The radius is still 500 after only the name was changed, so editing resends the fields
		// that were left alone.
		assertEquals(500, fences().get(0).get("radius").getAsInt());

		// Switch off, and on again.
		row(list, 0).findViewById(R.id.switch_iv).performClick();
		// The icon swaps only after the backend answers; off is stored as status 1 and on as
		// status 0.
		AppTestSupport.idleUntil(() -> switchIcon(list) == R.drawable.ic_stealth_time_close);
		assertEquals(R.drawable.ic_stealth_time_close, switchIcon(list));
		assertEquals(1, fences().get(0).get("status").getAsInt());
		row(list, 0).findViewById(R.id.switch_iv).performClick();
		AppTestSupport.idleUntil(() -> switchIcon(list) == R.drawable.ic_stealth_time_open);
		assertEquals(0, fences().get(0).get("status").getAsInt());

		// Five at most: four more from another phone, then the add button refuses.
		for (int i = 0; i < 4; i++) {
			// Four fences posted directly bring the device to five, without the open list knowing
			// about them.
			AppTestSupport.http("POST", "addfence", AppTestSupport.form("sn", sn, "desc", "F" + i, "lat", "31.2", "lon", "121.4",
					"radius", "300", "mindType", "0", "status", "1"));
		}
		// The list has to load again to learn that there are five fences; the add button checks
		// that count locally.
		ListView rows = reloadList(5);
		list.findViewById(R.id.right_btn).performClick();
		// At the limit, the add button starts no screen and only shows a toast.
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(list.getString(R.string.fs_add_limit), ShadowToast.getTextOfLatestToast());

		// Delete.
		row(list, 0).findViewById(R.id.item_unbind).performClick();
		// Deleting a row removes it from the list once the backend confirms; the backend is left
		// with four.
		AppTestSupport.idleUntil(() -> rows.getCount() == 4);
		assertEquals(4, fences().size());
		assertEquals(list.getString(R.string.deleted_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addFenceRefusesMissingNameOrAlarmsAndShowsServersRefusal() throws Exception {
		// Each test opens the add screen afresh, which also sets list for the steps further down.
		AddFenceActivity add = openAddScreen();
		((MapView) add.findViewById(R.id.mapView)).getMap().performMapClick(new LatLng(31.22, 121.46));
		// Saving with an empty name is refused locally with a toast.
		add.findViewById(R.id.btn_addFence_add_area).performClick();
		assertEquals(add.getString(R.string.addfence_area_cannot_be_null), ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.et_addFence_area)).setText("School");
		// After these two toggles no alarm is selected, which the toast below confirms.
		add.findViewById(R.id.ll_cb_in).performClick();
		add.findViewById(R.id.ll_cb_out).performClick();
		add.findViewById(R.id.btn_addFence_add_area).performClick();
		assertEquals(add.getString(R.string.addfence_atleast_one), ShadowToast.getTextOfLatestToast());

		// Another phone fills the five places meanwhile: the server's refusal is shown.
		for (int i = 0; i < 5; i++) {
			// Five fences posted directly fill the device, while this screen still believes there
			// is room.
			AppTestSupport.http("POST", "addfence", AppTestSupport.form("sn", sn, "desc", "F" + i, "lat", "31.2", "lon", "121.4"));
		}
		// One alarm is switched on again so the local checks pass and the request reaches the
		// backend.
		add.findViewById(R.id.ll_cb_in).performClick();
		add.findViewById(R.id.btn_addFence_add_area).performClick();
		AppTestSupport.assertToast("A device has at most 5 fences");
		// On the backend's refusal the screen stays open and shows the message, so the user can
		// retry.
		assertFalse(add.isFinishing());

		// A fence deleted elsewhere can't be deleted here.
		ListView rows = reloadList(5);
		AppTestSupport.http("POST", "deleteFence", AppTestSupport.form("sn", sn, "fenceId", fences().get(0).get("fenceId").getAsString()));
		row(list, 0).findViewById(R.id.item_unbind).performClick();
		AppTestSupport.assertToast(list.getString(R.string.fs_del_area_fail));
		// A failed delete leaves the row in place.
		assertEquals(5, rows.getCount());

		// All removed elsewhere: the list loaded again is empty.
		for (JsonObject f : fences()) {
			// Empties the device directly; the list only notices after reloadList.
			AppTestSupport.http("POST", "deleteFence", AppTestSupport.form("sn", sn, "fenceId", f.get("fenceId").getAsString()));
		}
		assertEquals(0, reloadList(0).getCount());
	}

	/** Home -> fence list -> its add screen, as the user taps; the list stays in list. */
	private AddFenceActivity openAddScreen() throws Exception {
		// The list screen is kept in the list field so that later helpers can work on it.
		main.findViewById(R.id.home_fence_tv).performClick();
		list = AppTestSupport.next(main, SecureFenceListActivity.class);
		list.findViewById(R.id.right_btn).performClick();
		return AppTestSupport.next(list, AddFenceActivity.class);
	}

	/** Hands the list an add screen's OK, so it loads again, and waits until it shows count rows. */
	private ListView reloadList(int count) throws Exception {
		// An OK result for the add screen is what makes the list load again; the result intent
		// itself is null.
		shadowOf(list).receiveResult(new Intent(list, AddFenceActivity.class), Activity.RESULT_OK, null);
		ListView rows = (ListView) list.findViewById(R.id.id_swipelistview);
		// The wait is the only synchronisation; if the count is never reached, idleUntil decides
		// what happens.
		AppTestSupport.idleUntil(() -> rows.getCount() == count);
		return rows;
	}

	/** Saves on the edit screen and hands its result to the list. */
	private void save(SecureFenceListActivity list, AddFenceActivity add) throws Exception {
		add.findViewById(R.id.btn_addFence_add_area).performClick();
		// Saving goes over the network, so the screen finishes only after the backend answers.
		AppTestSupport.idleUntil(() -> add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// Returns the add screen's OK to the list, which then loads again; the caller waits for
		// the new row content.
		shadowOf(list).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
	}

	private static Marker marker(AddFenceActivity add) {
		return AppTestSupport.marker(((MapView) add.findViewById(R.id.mapView)).getMap());
	}

	/** The device's fences as the stand-in keeps them. */
	private List<JsonObject> fences() throws Exception {
		List<JsonObject> list = new ArrayList<JsonObject>();
		// searchFence answers with a JSON object whose "data" array holds one object per fence.
		for (JsonElement e : JsonParser.parseString(AppTestSupport.http("POST", "searchFence", AppTestSupport.form("sn", sn)))
				.getAsJsonObject().getAsJsonArray("data")) {
			list.add(e.getAsJsonObject());
		}
		return list;
	}

	private static android.view.View row(Activity list, int i) {
		ListView rows = (ListView) list.findViewById(R.id.id_swipelistview);
		// Lays out the adapter's rows so that getChildAt returns real views; it returns null past
		// the last row.
		shadowOf(rows).populateItems();
		return rows.getChildAt(i);
	}

	private static int switchIcon(Activity list) {
		// Reports the drawable resource the switch icon was created from, for the first row only.
		return shadowOf(((ImageView) row(list, 0).findViewById(R.id.switch_iv)).getDrawable()).getCreatedFromResId();
	}

	/** The first row's fence name, null while the list is empty. */
	private static String name(Activity list) {
		android.view.View row = row(list, 0);
		return row == null ? null : ((TextView) row.findViewById(R.id.tv_item_sucurelist_name)).getText().toString();
	}
}
