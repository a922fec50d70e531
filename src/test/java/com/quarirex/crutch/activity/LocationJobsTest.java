/*
 * Drives the home card, the live-location screen, route planning, the day's track and the weather
 * detail through Robolectric. Before and during each test the backend is set up through
 * AppTestSupport: positions are reported, devices bound and weather fed. The shadow geocoder and
 * LocationManager supply addresses and the phone's own fix. Time moves only through idle(seconds),
 * which runs the main looper's due tasks, so timer refreshes and playback steps happen at fixed
 * points. Each test registers a new phone, so the sn, the city and the backend data belong to that
 * test alone. openMonitor and device() are the common entry points, and openMonitor returns once
 * the panel shows the battery level.
 */
package com.quarirex.crutch.activity;

import static com.quarirex.crutch.AppTestSupport.marker;
import static com.quarirex.crutch.AppTestSupport.text;
import static com.quarirex.crutch.AppTestSupport.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.quarirex.crutch.AppTestSupport;
import com.quarirex.crutch.R;
import com.quarirex.crutch.entity.CurDeviceInfo;
import com.quarirex.crutch.entity.DeviceInfoBean;
import com.quarirex.crutch.entity.UserBean;
import com.quarirex.crutch.entity.WeatherBean;
import com.quarirex.crutch.networkmanager.HttpResultParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Home card, live location, navigation, a day's track, weather detail. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

	/**
	 * Report timestamps are built as TODAY plus HHmmss, while the screens show dates as DAY, for
	 * example DAY + " 08:30:00".
	 */
	private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
	private static final String DAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	/**
	 * Derived from the newly registered phone, so the device key and the weather city are unique
	 * to each test.
	 */
	private String phone, sn, city;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startApp();
		phone = AppTestSupport.registerAccount("secret1");
		sn = "SN" + phone;
		city = "City" + phone;
		// Every reverse-geocode answers with this line in the test's own city, and the weather
		// below is keyed by that city.
		address("1 Bund Road", city);
		// Two days of weather: the first entry is today, which the home card and the monitor show,
		// and the second appears in the detail grid.
		AppTestSupport.http("POST", "feed/weather", AppTestSupport.form("city", city, "date", DAY, "days",
				"[{\"weather\":\"强沙尘暴\",\"dayOfWeek\":\"Mon\",\"low\":\"18\",\"high\":\"25\"},"
				+ "{\"weather\":\"雨夹雪\",\"dayOfWeek\":\"Tue\",\"low\":\"1\",\"high\":\"4\"}]"));
	}

	@Test
	public void homeCardShowsTheDeviceAndIsRefreshedOnTheTimer() throws Exception {
		// Location type "1" is shown as gps_location, "2" as wifi_location and "0" as
		// lbs_location, judging by the assertions in the tests below.
		device(sn, "31.2304", "121.4737", "80", "1", TODAY + "083000");
		MainActivity main = AppTestSupport.logInToMain(phone, "secret1");
		// The weather line is built from today's low and high, "18~25℃".
		waitText(main, R.id.home_weather, main.getString(R.string.weather1, "18~25℃"));
		assertCard(main, DAY + " 08:30:00", "1 Bund Road", "80%");

		// The geocoder's answer is changed before the new report, so the next refresh looks up the
		// new address.
		address("2 Nanjing Road", city);
		AppTestSupport.report(sn, "lat", "31.24", "lng", "121.48", "elec", "35", "time", TODAY + "091500");
		// One second of looper time is enough for the home screen's timer to fetch the new report.
		idle(1);
		waitText(main, R.id.home_power, main.getString(R.string.power1, "35%"));
		assertCard(main, DAY + " 09:15:00", "2 Nanjing Road", "35%");
		// the device loses its position: the next round clears time and address
		AppTestSupport.report(sn, "elec", "30", "time", TODAY + "094500");
		idle(15);
		// After 15 seconds a further refresh has run and shows an empty time and address instead
		// of keeping the old values.
		waitText(main, R.id.home_locationtime, "");
		assertEquals("", text(main, R.id.home_locationaddress));
	}

	@Test
	public void liveLocationShowsTheDeviceSwitchesZoomsAndAsksItToReport() throws Exception {
		String other = sn + "b";
		device(other, "39.9087", "116.3975", "55", "2", TODAY + "070000");
		MonitorActivity mo = openMonitor();
		// The panel's name comes from the same CurDeviceInfo singleton that the app fills on
		// login.
		assertEquals(CurDeviceInfo.getInstance().getNickName(), text(mo, R.id.device_nickname_tv));
		assertEquals(mo.getString(R.string.gps_location), text(mo, R.id.device_locType_tv));
		assertEquals(DAY + " 08:30:00", text(mo, R.id.device_locTime_tv));
		assertEquals("1 Bund Road", text(mo, R.id.device_locAddress_tv));
		waitText(mo, R.id.device_temperature_tv, "18~25℃");
		assertEquals(R.drawable.qiangshachenbao, shadowOf(((ImageView) mo.findViewById(R.id.device_temperature_iv)).getDrawable()).getCreatedFromResId());
		BaiduMap map = map(mo);
		LatLng device = marker(map).getPosition();
		assertEquals(31.2304, device.latitude, 1e-9);
		// The map opens at zoom 17 on the device's marker, and the zoom buttons below step it by
		// 1.
		assertEquals(17f, map.getMapStatus().zoom, 0);
		// Opening the panel queues a watch_dw command for the device on the backend.
		assertTrue(AppTestSupport.http("GET", "device/commands?sn=" + sn, null).contains("watch_dw"));

		mo.findViewById(R.id.map_zoomin_btn).performClick();
		assertEquals(18f, map.getMapStatus().zoom, 0);
		mo.findViewById(R.id.map_zoomout_btn).performClick();
		assertEquals(17f, map.getMapStatus().zoom, 0);
		// Centres the map on the phone's fix of 31.2 that openMonitor simulated, and also sets
		// that fix as the map's location data.
		mo.findViewById(R.id.map_loc_btn).performClick();
		assertEquals(31.2, map.getMapStatus().target.latitude, 1e-9);
		assertEquals(31.2, map.getLocationData().latitude, 1e-9);
		mo.findViewById(R.id.device_loc_btn).performClick();
		assertEquals(device, map.getMapStatus().target);

		// The switch dialog lists the bound devices; the loop clicks the entry whose sn is the
		// second device.
		mo.findViewById(R.id.device_cut_iv).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
		for (int i = 0; i < grid.getCount(); i++) {
			if (other.equals(((DeviceInfoBean) grid.getAdapter().getItem(i)).getSn())) {
				grid.performItemClick(null, i, i);
			}
		}
		// Switching loads the other device: its battery, its location type (wifi for type "2") and
		// its marker at 39.9087.
		waitText(mo, R.id.device_powerRatio_tv, "55%");
		// The choice is also stored in the UserBean singleton.
		assertEquals(other, UserBean.getInstance().sn);
		assertEquals(mo.getString(R.string.wifi_location), text(mo, R.id.device_locType_tv));
		assertEquals(39.9087, marker(map).getPosition().latitude, 1e-9);
	}

	@Test
	public void navigationPlansTheRouteFromMyPositionToTheDevice() throws Exception {
		MonitorActivity mo = openMonitor();
		mo.findViewById(R.id.device_navigation_iv).performClick();
		Intent next = AppTestSupport.next(mo);
		// The route screen is given the device's address as its destination.
		assertEquals("1 Bund Road", next.getStringExtra("navigation_end_poi_address"));
		NaviRoutePlanActivity navi = Robolectric.buildActivity(NaviRoutePlanActivity.class, next).setup().get();
		// Lets route planning finish on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// The text itself is the failure message, so an unexpected result shows what was displayed
		// instead.
		assertTrue(text(navi, R.id.content_tv), text(navi, R.id.content_tv).matches("全程约[0-9.]+公里"));
		List<LatLng> route = null;
		// Keeps the last Polyline overlay; route stays null if none was drawn, and the next line
		// would then throw.
		for (Overlay o : map(navi).getOverlays()) {
			route = o instanceof Polyline ? ((Polyline) o).getPoints() : route;
		}
		// The route runs from the phone's 31.2 to the device's 31.2304.
		assertEquals(31.2, route.get(0).latitude, 1e-9);
		assertEquals(31.2304, route.get(route.size() - 1).latitude, 1e-9);
	}

	@Test
	public void liveLocationWithoutPositionsOrAddresses() throws Exception {
		// Every geocoder lookup now fails, so neither the device nor the phone gets an address or
		// a city.
		shadowOf(SDKInitializer.getGeocoder()).setErrorMessage("offline");
		MonitorActivity mo = openMonitor();
		// The address field shows load_fail instead of staying empty.
		waitText(mo, R.id.device_locAddress_tv, mo.getString(R.string.load_fail));
		mo.findViewById(R.id.weather_layout).performClick();
		// Without a city there is no weather to open, so the tap starts nothing.
		assertNull(shadowOf(mo).getNextStartedActivity());
		// the phone's fix has no city, so the app has no position of the phone
		mo.findViewById(R.id.map_loc_btn).performClick();
		assertEquals(mo.getString(R.string.loc_fail), ShadowToast.getTextOfLatestToast());
		mo.findViewById(R.id.device_navigation_iv).performClick();
		NaviRoutePlanActivity navi = AppTestSupport.next(mo, NaviRoutePlanActivity.class);
		// Navigation still opens, but route planning reports failure.
		assertEquals(navi.getString(R.string.route_plan_fialed), text(navi, R.id.content_tv));

		// A report carrying only a time gives the device no position at all.
		AppTestSupport.report(sn, "time", TODAY + "090000");
		idle(15);
		final View none = mo.findViewById(R.id.no_device_info_tv);
		// The refresh after 15 seconds swaps the location panel for the no-info text and removes
		// the marker.
		AppTestSupport.idleUntil(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, mo.findViewById(R.id.device_locInfo_layout).getVisibility());
		assertNull(marker(map(mo)));
		mo.findViewById(R.id.device_navigation_iv).performClick();
		// With no device position, the navigation button starts nothing.
		assertNull(shadowOf(mo).getNextStartedActivity());
	}

	@Test
	public void weatherDetailShowsTodayAndTheNextDays() throws Exception {
		MonitorActivity mo = openMonitor();
		waitText(mo, R.id.device_temperature_tv, "18~25℃");
		mo.findViewById(R.id.weather_layout).performClick();
		// its background slides back and forth for ever: frames only as the clock is advanced
		ShadowChoreographer.setPaused(true);
		// The weather extra passed by the monitor fills today's city, weather, range and date.
		WeatherActivity w = AppTestSupport.next(mo, WeatherActivity.class);
		assertEquals(city, text(w, R.id.city_tv));
		assertEquals("强沙尘暴", text(w, R.id.weather_tv));
		assertEquals("18~25℃", text(w, R.id.temperature_tv));
		assertEquals(DAY, text(w, R.id.date_tv));
		GridView grid = (GridView) w.findViewById(R.id.weather_gridview);
		// The grid lists only the days after today; here that is the single second day.
		assertEquals(1, grid.getCount());
		View day = grid.getAdapter().getView(0, null, grid);
		assertEquals("Tue", ((TextView) day.findViewById(R.id.weather_tv_date)).getText().toString());
		assertEquals("1~4℃", ((TextView) day.findViewById(R.id.weather_tv_temp)).getText().toString());
		assertEquals(R.drawable.w6, shadowOf(((ImageView) day.findViewById(R.id.weather_tv_iv)).getDrawable()).getCreatedFromResId());

		// rain falls on the screen until it is closed
		AppTestSupport.http("POST", "feed/weather", AppTestSupport.form("city", city, "date", DAY, "days",
				"[{\"weather\":\"小雨\",\"dayOfWeek\":\"Mon\",\"low\":\"5\",\"high\":\"9\"}]"));
		// Fetches the new feed directly and parses it with the app's parser, so the second screen
		// is given rain without going back through the monitor.
		WeatherBean rain = HttpResultParser.paserWeatherBean(new JSONObject(AppTestSupport.http("POST", "getWeather",
				AppTestSupport.form("city", city))).getString("data"));
		ActivityController<WeatherActivity> rainy = Robolectric.buildActivity(WeatherActivity.class,
				new Intent(mo, WeatherActivity.class).putExtra("weather_info_s", rain)).setup();
		View drops = rainy.get().findViewById(R.id.snowview);
		// The rain animation view is shown for rain.
		assertEquals(View.VISIBLE, drops.getVisibility());
		rainy.pause().stop().destroy();
		// Clears the invalidation flag after destroy, so that any redraw during the next second
		// would show up.
		shadowOf(drops).clearWasInvalidated();
		idle(1);
		// No redraw after the screen is destroyed: the animation stopped with the screen.
		assertFalse(shadowOf(drops).wasInvalidated());
	}

	@Test
	public void dayTrackPlaysWithItsRouteLineAndShowsAPointsDetails() throws Exception {
		// Four points ten minutes apart, latitudes 31.2300 to 31.2330 in steps of 0.001; their
		// types 0, 2 and 1 map to lbs, wifi and gps.
		device(sn, "31.2300", "121.4700", "80", "1", TODAY + "080000");
		AppTestSupport.report(sn, "lat", "31.2310", "lng", "121.4710", "type", "0", "time", TODAY + "081000");
		AppTestSupport.report(sn, "lat", "31.2320", "lng", "121.4720", "type", "2", "time", TODAY + "082000");
		AppTestSupport.report(sn, "lat", "31.2330", "lng", "121.4730", "type", "1", "time", TODAY + "083000");
		DrivedWayActivity dw = open(AppTestSupport.logInToMain(phone, "secret1"), R.id.home_track_tv, DrivedWayActivity.class);
		final ProgressBar bar = (ProgressBar) dw.findViewById(R.id.play_seek_bar);
		// Playback starts by itself; the progress is 1 once the first point has been shown.
		AppTestSupport.idleUntil(() -> bar.getProgress() == 1);
		idle(5);
		// The maximum equals the number of points, so 4 means playback has finished.
		assertEquals(4, bar.getProgress());
		assertEquals(4, bar.getMax());
		List<Polyline> lines = lines(map(dw));
		assertEquals(3, lines.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(31.2300 + 0.001 * i, lines.get(i).getPoints().get(0).latitude, 1e-9);
			assertEquals(31.2310 + 0.001 * i, lines.get(i).getPoints().get(1).latitude, 1e-9);
		}

		// Taps the marker of the 08:10 point, which has type 0.
		map(dw).performMarkerClick(point(map(dw), TODAY + "081000"));
		// The detail shows the time without seconds, and the address is reverse-geocoded while the
		// panel is open.
		assertEquals(DAY + " 08:10", text(dw, R.id.info_time_tv));
		assertEquals(dw.getString(R.string.lbs_location), text(dw, R.id.location_type_tv));
		waitText(dw, R.id.info_address_tv, "1 Bund Road");

		View play = dw.findViewById(R.id.playback_contral);
		play.performClick(); // finished: from the start again
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, bar.getProgress());
		play.performClick(); // pause
		idle(5);
		assertEquals(1, bar.getProgress());
		play.performClick(); // go on, then slower: a point every 1.5 s
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, bar.getProgress());
		// After resuming, the speed button takes one step at once; then the next point comes
		// between 1 and 2 seconds later.
		dw.findViewById(R.id.playback_speed_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, bar.getProgress());
		idle(1);
		assertEquals(3, bar.getProgress());
		idle(1);
		assertEquals(4, bar.getProgress());
	}

	@Test
	public void dayTrackDayIsPickedByCalendarPreviousAndNext() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		// The same clock time 24 hours earlier, formatted like TODAY.
		String yesterday = f.format(new Date(System.currentTimeMillis() - 86400000L));
		device(sn, "31.2300", "121.4700", "80", "1", TODAY + "080000");
		AppTestSupport.report(sn, "lat", "30.1", "lng", "120.1", "time", yesterday + "100000");
		AppTestSupport.report(sn, "lat", "30.2", "lng", "120.2", "time", yesterday + "110000");
		DrivedWayActivity dw = open(AppTestSupport.logInToMain(phone, "secret1"), R.id.home_track_tv, DrivedWayActivity.class);
		final BaiduMap map = map(dw);
		// The track screen loads today's track first.
		AppTestSupport.idleUntil(() -> point(map, TODAY + "080000") != null);
		// On today there is no later day, so the next-day control is hidden.
		assertEquals(View.INVISIBLE, dw.findViewById(R.id.next_day_tv).getVisibility());

		dw.findViewById(R.id.playback_time_tv).performClick();
		PopupWindow calendar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(calendar.isShowing());
		dw.findViewById(R.id.last_day_tv).performClick(); // moves the calendar's day: loads it
		AppTestSupport.idleUntil(() -> point(map, yesterday + "100000") != null);
		// Loading another day removes the markers of the day shown before.
		assertNull(point(map, TODAY + "080000"));
		assertTrue(!calendar.isShowing());
		// The title shows the loaded day as yyyy-MM-dd.
		assertEquals(yesterday, text(dw, R.id.playback_time_tv).replace("-", ""));
		assertEquals(View.VISIBLE, dw.findViewById(R.id.next_day_tv).getVisibility());

		dw.findViewById(R.id.last_day_tv).performClick(); // the day before has no track
		AppTestSupport.assertToast(dw.getString(R.string.df_no_drived_way));
		// With no track, the play controls are hidden and the old markers are removed.
		assertEquals(View.GONE, dw.findViewById(R.id.dw_play_layout).getVisibility());
		assertNull(point(map, yesterday + "100000"));
		// Next day goes back to yesterday and reloads its track.
		dw.findViewById(R.id.next_day_tv).performClick();
		AppTestSupport.idleUntil(() -> point(map, yesterday + "110000") != null);
		assertEquals(View.VISIBLE, dw.findViewById(R.id.dw_play_layout).getVisibility());
	}

	// ---- the world around the app, and what the user does ----

	private void device(String which, String lat, String lng, String elec, String type, String time) throws Exception {
		// Reports before binding, so the device already has a position when it is bound to the
		// phone.
		AppTestSupport.report(which, "lat", lat, "lng", lng, "elec", elec, "type", type, "time", time);
		AppTestSupport.bind(phone, which);
	}

	private static void address(String line, String locality) {
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, line);
		a.setLocality(locality);
		// Replaces the answer for every later lookup, in the same way as a new address line.
		shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Collections.singletonList(a));
	}

	private static void phoneAt(double lat, double lng) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The fix is stamped with the current time before it is delivered.
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Runs the main looper so that the listeners receive the fix before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Home -> live location, with the phone at 31.2, 121.4; returns once the panel shows the battery. */
	private MonitorActivity openMonitor() throws Exception {
		device(sn, "31.2304", "121.4737", "80", "1", TODAY + "083000");
		MainActivity main = AppTestSupport.logInToMain(phone, "secret1");
		// Opening the monitor before the device list has loaded would leave the panel without a
		// device.
		AppTestSupport.idleUntil(() -> CurDeviceInfo.getInstance().getDeviceList() != null);
		MonitorActivity mo = open(main, R.id.home_location_tv, MonitorActivity.class);
		// The phone's fix is given only after the screen has opened, so that the screen's own
		// location listener receives it.
		phoneAt(31.2, 121.4);
		idle(1);
		waitText(mo, R.id.device_powerRatio_tv, "80%");
		return mo;
	}

	/**
	 * Taps a view, then returns the activity that the tap started, as a screen of the given class.
	 */
	static <T extends Activity> T open(Activity from, int id, Class<T> screen) throws Exception {
		from.findViewById(id).performClick();
		return AppTestSupport.next(from, screen);
	}

	static BaiduMap map(Activity a) {
		// Looks up the map view by R.id.mapview on the monitor, route and track screens.
		return ((MapView) a.findViewById(R.id.mapview)).getMap();
	}

	private static List<Polyline> lines(BaiduMap map) {
		List<Polyline> lines = new ArrayList<Polyline>();
		for (Overlay o : map.getOverlays()) {
			if (o instanceof Polyline) {
				lines.add((Polyline) o);
			}
		}
		return lines;
	}

	/** The track marker of the point reported at time, or null. */
	private static Marker point(BaiduMap map, String time) {
		for (Overlay o : map.getOverlays()) {
			// Markers without extra info are skipped; track markers carry their report time under
			// "point_time".
			if (o instanceof Marker && ((Marker) o).getExtraInfo() != null && time.equals(((Marker) o).getExtraInfo().getString("point_time"))) {
				return (Marker) o;
			}
		}
		return null;
	}

	private static void assertCard(MainActivity main, String time, String address, String power) throws Exception {
		waitText(main, R.id.home_locationtime, main.getString(R.string.time1, time));
		waitText(main, R.id.home_locationaddress, main.getString(R.string.address1, address));
		waitText(main, R.id.home_power, main.getString(R.string.power1, power));
	}

	static void idle(int seconds) {
		// Advances the main looper's clock by this many seconds and runs every task that falls due
		// within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
