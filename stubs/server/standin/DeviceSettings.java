// Stands in for the business server's per-device part: family numbers, white list, reminders,
// quiet hours, fences, tracks, battery, commands to the device, weather and alerts. Called by
// Business.handle under State.LOCK.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static standin.Business.fail;
import static standin.Business.num;
import static standin.Business.ok;
import static standin.Business.p;

class DeviceSettings {

	static final int[] CATEGORY_IDS = {101001, 101002, 101003, 101004, 101005, 101014};
	static final String[] CATEGORY_NAMES = {"SOS", "Low battery", "Left a safety fence", "Entered a safety fence",
			"Fall", "Switched off"};

	static final List<String> METHODS = Arrays.asList("getWeather", "queryWearningCatagory", "updDeviceAlertUser",
			"queryFamilyNum", "updFamilyNum", "queryWhiteList", "updWhiteList", "queryRemind", "deleteRemind", "updateRemind",
			"queryStealthTime", "deleteStealthSet", "updStealthSet", "searchFence", "deleteFence", "updateFence", "addfence",
			"queryDriveTrack", "findTrackHis", "getDataCurrent", "queryDeviceQ", "locationDevice", "monitorDevice",
			"qryDeviceAlertUserList");

	static JsonElement answer(String method, Map<String, String> params) {
		if (!METHODS.contains(method)) {
			return null;
		} else if ("getWeather".equals(method)) {
			JsonObject jo = State.weather.containsKey(p(params, "city")) ? State.weather.get(p(params, "city")) : State.lastWeather;
			return jo == null ? fail("1", "No weather for this place") : ok("", jo);
		} else if ("queryWearningCatagory".equals(method)) {
			JsonArray data = new JsonArray();
			for (int i = 0; i < CATEGORY_IDS.length; i++) {
				JsonObject jo = new JsonObject();
				jo.addProperty("typeId", CATEGORY_IDS[i]);
				jo.addProperty("typeName", CATEGORY_NAMES[i]);
				data.add(jo);
			}
			return ok("", data);
		} else if ("updDeviceAlertUser".equals(method)) {
			List<String> ids = Arrays.asList(p(params, "serviceids").split(","));
			for (State.Alert a : State.alerts) {
				if (ids.contains(a.msg.get("serviceId").getAsString())) {
					a.read = true;
				}
			}
			return ok("Marked read");
		}
		State.Device d = State.devices.get(p(params, "sn"));
		if (d == null) {
			return fail("1010", "No such device");
		}
		if ("queryFamilyNum".equals(method)) {
			return ok("", d.family);
		} else if ("updFamilyNum".equals(method)) {
			JsonArray slots = slots(d.familyId, params);
			if (slots == null) {
				return fail("1", "Bad numbers");
			}
			d.family = slots;
			return ok("Saved");
		} else if ("queryWhiteList".equals(method)) {
			return ok("", d.white);
		} else if ("updWhiteList".equals(method)) {
			JsonArray slots = slots(d.whiteId, params);
			if (slots == null) {
				return fail("1", "Bad numbers");
			}
			d.white = slots;
			return ok("Saved");
		} else if ("queryRemind".equals(method)) {
			return ok("", list(d.reminders));
		} else if ("deleteRemind".equals(method)) {
			return delete(d.reminders, p(params, "id"));
		} else if ("updateRemind".equals(method)) {
			return save(d.reminders, params, "alerttime", "alertdate", "remark", "isopen");
		} else if ("queryStealthTime".equals(method)) {
			return ok("", list(d.stealth));
		} else if ("deleteStealthSet".equals(method)) {
			return delete(d.stealth, p(params, "id"));
		} else if ("updStealthSet".equals(method)) {
			return save(d.stealth, params, "begintime", "endtime", "weeks", "openflag");
		} else if ("searchFence".equals(method)) {
			return ok("", list(d.fences));
		} else if ("deleteFence".equals(method)) {
			return delete(d.fences, p(params, "fenceId"));
		} else if ("updateFence".equals(method)) {
			JsonObject fence = find(d.fences, p(params, "fenceId"));
			if (fence == null) {
				return fail("1013", "No such fence");
			}
			setFence(d, fence, params);
			return ok("Saved");
		} else if ("addfence".equals(method)) {
			if (d.fences.size() >= 5) {
				return fail("1015", "A device has at most 5 fences");
			}
			JsonObject fence = new JsonObject();
			int id = State.nextId();
			fence.addProperty("fenceId", id);
			d.fences.add(fence);
			setFence(d, fence, params);
			JsonObject jo = ok("Added");
			jo.addProperty("data", id);
			return jo;
		} else if ("queryDriveTrack".equals(method)) {
			List<State.Point> points = sorted(d);
			Collections.reverse(points);
			return ok("", points(points, "", "99999999999999"));
		} else if ("findTrackHis".equals(method)) {
			return ok("", points(sorted(d), digits(p(params, "starttime")), digits(p(params, "endtime"))));
		} else if ("getDataCurrent".equals(method)) {
			TreeSet<String> days = new TreeSet<String>();
			for (State.Point point : d.track) {
				days.add(point.time.substring(0, 4) + "-" + point.time.substring(4, 6) + "-" + point.time.substring(6, 8));
			}
			JsonArray data = new JsonArray();
			for (String day : days) {
				JsonObject jo = new JsonObject();
				jo.addProperty("uploadtime", day);
				data.add(jo);
			}
			return ok("", data);
		} else if ("queryDeviceQ".equals(method)) {
			JsonObject jo = new JsonObject();
			jo.addProperty("elec", d.elec);
			jo.addProperty("curPositionType", d.positionType);
			return ok("", jo);
		} else if ("locationDevice".equals(method)) {
			JsonObject command = new JsonObject();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (!e.getKey().startsWith("_")) {
					command.addProperty(e.getKey(), e.getValue());
				}
			}
			return command(d, command);
		} else if ("monitorDevice".equals(method)) {
			boolean sos = false;
			for (JsonElement slot : d.family) {
				sos |= p(params, "phone").length() > 0 && p(params, "phone").equals(slot.getAsJsonObject().get("number").getAsString());
			}
			if (!sos) {
				return fail("1014", "The number is not one of the family (SOS) numbers");
			}
			JsonObject command = new JsonObject();
			command.addProperty("command", "watch_monitor");
			command.addProperty("userid", p(params, "userid"));
			command.addProperty("phone", p(params, "phone"));
			return command(d, command);
		} else if ("qryDeviceAlertUserList".equals(method)) {
			JsonArray data = new JsonArray();
			for (State.Alert a : State.alerts) {
				if (!a.read && a.sn.equals(d.sn) && a.userId == num(p(params, "userid"))) {
					data.add(a.msg);
				}
			}
			return ok("", data);
		}
		return null;
	}

	static String category(int typeId) {
		for (int i = 0; i < CATEGORY_IDS.length; i++) {
			if (CATEGORY_IDS[i] == typeId) {
				return CATEGORY_NAMES[i];
			}
		}
		return null;
	}

	/** A device alert: one message per bound user, each pushed as type 2. */
	static void alert(State.Device d, State.Point point, int typeId, String address) {
		String id = String.valueOf(State.nextId());
		String time;
		try {
			time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("yyyyMMddHHmmss").parse(point.time));
		} catch (ParseException e) {
			time = point.time;
		}
		String content = (d.nicName.length() > 0 ? d.nicName : d.sn) + ": " + category(typeId);
		for (State.Binding b : d.bindings) {
			JsonObject msg = new JsonObject();
			msg.addProperty("id", id);
			msg.addProperty("serviceId", String.valueOf(State.nextId()));
			msg.addProperty("msgType", typeId);
			msg.addProperty("lat", point.lat == 0 ? "" : String.valueOf(point.lat));
			msg.addProperty("lng", point.lng == 0 ? "" : String.valueOf(point.lng));
			msg.addProperty("time", time);
			msg.addProperty("msgContent", content);
			msg.addProperty("address", address);
			State.Alert a = new State.Alert();
			a.userId = b.userId;
			a.sn = d.sn;
			a.msg = msg;
			State.alerts.add(a);
			State.push(b.userId, 2, msg.toString());
		}
	}

	private static JsonObject command(State.Device d, JsonObject command) {
		command.addProperty("time", new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()));
		d.commands.add(command);
		return ok("The command has been sent to the device");
	}

	/** The app's Gson list of Linkman [{alias,number,grade}] as kept slots, each with the record id. */
	private static JsonArray slots(int id, Map<String, String> params) {
		try {
			JsonArray slots = new JsonArray();
			for (JsonElement e : JsonParser.parseString(p(params, "phone")).getAsJsonArray()) {
				JsonObject man = e.getAsJsonObject();
				JsonObject slot = new JsonObject();
				slot.addProperty("id", String.valueOf(id));
				slot.addProperty("alias", man.has("alias") ? man.get("alias").getAsString() : "");
				slot.addProperty("number", man.has("number") ? man.get("number").getAsString() : "");
				slot.addProperty("grade", man.has("grade") ? man.get("grade").getAsInt() : 0);
				slots.add(slot);
			}
			return slots;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static JsonArray list(List<JsonObject> items) {
		JsonArray array = new JsonArray();
		for (JsonObject item : items) {
			array.add(item);
		}
		return array;
	}

	private static JsonObject find(List<JsonObject> items, String id) {
		for (JsonObject item : items) {
			JsonElement key = item.has("id") ? item.get("id") : item.get("fenceId");
			if (key.getAsString().equals(id)) {
				return item;
			}
		}
		return null;
	}

	private static JsonObject delete(List<JsonObject> items, String id) {
		JsonObject item = find(items, id);
		if (item == null) {
			return fail("1013", "No such item");
		}
		items.remove(item);
		return ok("Deleted");
	}

	/** Adds an item (no id) or changes the item with that id. */
	private static JsonObject save(List<JsonObject> items, Map<String, String> params, String... keys) {
		JsonObject item;
		if (p(params, "id").length() > 0) {
			item = find(items, p(params, "id"));
			if (item == null) {
				return fail("1013", "No such item");
			}
		} else {
			item = new JsonObject();
			item.addProperty("id", String.valueOf(State.nextId()));
			items.add(item);
		}
		for (String key : keys) {
			if (params.containsKey(key)) {
				item.addProperty(key, params.get(key));
			}
		}
		return ok("Saved");
	}

	/** One open fence at a time: opening this one closes the others. */
	private static void setFence(State.Device d, JsonObject fence, Map<String, String> params) {
		for (String key : new String[] {"desc", "baiduAddress", "googleAddress", "fenceType", "timeType"}) {
			if (params.containsKey(key)) {
				fence.addProperty(key, params.get(key));
			}
		}
		for (String key : new String[] {"mindType", "radius", "mapType", "status"}) {
			fence.addProperty(key, params.containsKey(key) ? num(params.get(key)) : 0);
		}
		fence.addProperty("lat", dbl(p(params, "lat")));
		fence.addProperty("lon", dbl(p(params, "lon")));
		if (fence.get("status").getAsInt() == 0) {
			for (JsonObject other : d.fences) {
				if (other != fence) {
					other.addProperty("status", 1);
				}
			}
		}
	}

	private static List<State.Point> sorted(State.Device d) {
		List<State.Point> points = new ArrayList<State.Point>(d.track);
		Collections.sort(points, new Comparator<State.Point>() {
			@Override
			public int compare(State.Point a, State.Point b) {
				return a.time.compareTo(b.time);
			}
		});
		return points;
	}

	/** The points whose time (yyyyMMddHHmmss) lies in [from, to], in the given order. */
	private static JsonArray points(List<State.Point> points, String from, String to) {
		JsonArray data = new JsonArray();
		for (State.Point point : points) {
			if (point.time.compareTo(from) >= 0 && point.time.compareTo(to) <= 0) {
				JsonObject jo = new JsonObject();
				jo.addProperty("lat", point.lat);
				jo.addProperty("lng", point.lng);
				jo.addProperty("devtime", point.time);
				jo.addProperty("gpstime", point.time);
				jo.addProperty("locationType", point.type);
				data.add(jo);
			}
		}
		return data;
	}

	private static double dbl(String value) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String digits(String time) {
		return time.replaceAll("[^0-9]", "");
	}
}
