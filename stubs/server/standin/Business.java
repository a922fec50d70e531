// Stands in for the service's business server: every business method the app posts (accounts,
// codes, devices, binding, guardians, uploads, upgrade, feedback, pages) here, the device settings,
// tracks, alerts and weather in DeviceSettings. Answers are JSON {"retCode":"0","message":..,"data":..};
// a refusal has another retCode and a message. Nothing is canned: every answer comes from State.
//
// Routes that only the stand-in has (a test or a person feeds the world with them):
// - POST device/report: a device reports. sn (required), imei (default: sn), lat, lng (decimal
//   degrees, BD09), elec (battery 0-100), type (position type: 0 LBS, 1 GPS, 2 WIFI); optional
//   time ("yyyyMMddHHmmss", default now), alert (a category typeId of queryWearningCatagory, e.g.
//   101001 SOS) and address. The first report creates the device (with its QR PNG of the imei and
//   four empty family number slots). Each report adds a track point; an alert becomes a message for
//   every user bound to the device and a push of type 2 to each of them.
// - GET device/commands?sn=: JSON array of the commands the app sent to the device
//   (locationDevice: its params; monitorDevice: {"command":"watch_monitor","userid","phone"}), each
//   with "time".
// - POST feed/weather: city, date ("yyyy-MM-dd", shown as the forecast date), days = JSON array,
//   today first, of {"weather","dayOfWeek","low","high"}. getWeather answers the city's weather,
//   or the last one fed when the city has none; nothing fed -> retCode "1".
// - POST feed/package: version (e.g. "1.2.0"), isforced ("1" = forced), versionDesc, and the APK
//   bytes as a file (any field). checkUpgrade offers it when its version, dots removed and cut or
//   padded to 4 digits as the app does, is above the app's.
// - GET sms?phone=: the last SMS code sent to that phone, plain text (every code is also printed).
// - GET files/<name>, GET page/1|2|3 (shop, help, health).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Business {

	static final String DEFAULT_HOST = "conn-http.crutch.example:8801";

	/** The body for one request; null when there is no such method or file (404). */
	public static byte[] handle(String method, Map<String, String> params, Map<String, byte[]> files) {
		synchronized (State.LOCK) {
			if (method.startsWith("files/")) {
				return State.files.get(method.substring(6));
			}
			if (method.startsWith("page/")) {
				return page(method.substring(5));
			}
			if ("sms".equals(method)) {
				String code = State.codes.get(p(params, "phone"));
				return code == null ? null : code.getBytes(StandardCharsets.UTF_8);
			}
			JsonElement answer = answer(method, params, files);
			if (answer == null) {
				answer = DeviceSettings.answer(method, params);
			}
			return answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
		}
	}

	public static String contentType(String method) {
		if (method.endsWith(".png")) {
			return "image/png";
		} else if (method.endsWith(".jpg")) {
			return "image/jpeg";
		} else if (method.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		} else if (method.startsWith("files/")) {
			return "application/octet-stream";
		} else if (method.startsWith("page/")) {
			return "text/html; charset=UTF-8";
		} else if ("sms".equals(method)) {
			return "text/plain; charset=UTF-8";
		}
		return "application/json; charset=UTF-8";
	}

	private static JsonElement answer(String method, Map<String, String> params, Map<String, byte[]> files) {
		if ("verifyMobile".equals(method)) {
			return verifyMobile(params);
		} else if ("compareVerifyCode".equals(method)) {
			String code = State.codes.get(p(params, "account"));
			return code != null && code.equals(p(params, "code")) ? ok("verified") : fail("1003", "Wrong verification code");
		} else if ("forgetPwd".equals(method)) {
			return forgetPwd(params);
		} else if ("registerUser".equals(method)) {
			return registerUser(params);
		} else if ("updPassword".equals(method)) {
			return updPassword(params);
		} else if ("changeDevice".equals(method)) {
			return changeDevice(params);
		} else if ("unBindDevice".equals(method)) {
			return unBindDevice(params);
		} else if ("queryDeviceList".equals(method)) {
			return queryDeviceList(params);
		} else if ("loadGuardianList".equals(method)) {
			return loadGuardianList(params);
		} else if ("transferAdmin".equals(method)) {
			return transferAdmin(params);
		} else if ("addGuardian".equals(method)) {
			return addGuardian(params);
		} else if ("getBindRole".equals(method)) {
			return getBindRole(params);
		} else if ("bindDevice".equals(method)) {
			return bindDevice(params);
		} else if ("loadDeviceInfo".equals(method)) {
			State.Device d = State.devices.get(p(params, "sn"));
			int userId = num(p(params, "userid"));
			if (d == null || d.binding(userId) == null) {
				return fail("1006", "This device is not bound to you");
			}
			return ok("", deviceJson(d, userId, params));
		} else if ("updDeviceInfo".equals(method)) {
			return updDeviceInfo(params);
		} else if ("upload".equals(method)) {
			return upload(params, files);
		} else if ("checkUpgrade".equals(method)) {
			return checkUpgrade(params);
		} else if ("feedback".equals(method)) {
			if (p(params, "content").trim().length() == 0) {
				return fail("1", "Please write your feedback");
			}
			System.out.println("[feedback from " + p(params, "userid") + "] " + p(params, "content"));
			return ok("Thank you for your feedback");
		} else if ("device/report".equals(method)) {
			return report(params);
		} else if ("device/commands".equals(method)) {
			State.Device d = State.devices.get(p(params, "sn"));
			return d == null ? new JsonArray() : d.commands;
		} else if ("feed/weather".equals(method)) {
			return feedWeather(params);
		} else if ("feed/package".equals(method)) {
			return feedPackage(params, files);
		}
		return null;
	}

	// ---- accounts and codes ----

	private static JsonObject verifyMobile(Map<String, String> params) {
		String phone = p(params, "mobileno");
		if (phone.length() == 0) {
			return fail("1", "Please enter the phone number");
		}
		boolean known = State.accounts.containsKey(phone);
		if ("2".equals(p(params, "type")) && known) {
			return fail("1001", "This phone number is already registered");
		}
		if ("1".equals(p(params, "type")) && !known) {
			return fail("1002", "This phone number is not registered");
		}
		State.sendCode(phone, "your verification code");
		return ok("The verification code has been sent");
	}

	private static JsonObject forgetPwd(Map<String, String> params) {
		String phone = p(params, "mobileno");
		State.Account a = State.accounts.get(phone);
		if (a == null) {
			return fail("1002", "This phone number is not registered");
		}
		if (!p(params, "code").equals(State.codes.get(phone))) {
			return fail("1003", "Wrong verification code");
		}
		State.codes.remove(phone);
		a.resetAllowed = true;
		return ok("verified");
	}

	private static JsonObject registerUser(Map<String, String> params) {
		String account = p(params, "account");
		if (State.accounts.containsKey(account)) {
			return fail("1001", "This phone number is already registered");
		}
		if (account.length() == 0 || !p(params, "code").equals(State.codes.get(account))) {
			return fail("1003", "Wrong verification code");
		}
		State.codes.remove(account);
		State.Account a = new State.Account();
		a.userId = 10000 + State.nextId();
		a.account = account;
		a.password = md5(md5(p(params, "pwd")));
		State.accounts.put(account, a);
		return ok("Registered");
	}

	private static JsonObject updPassword(Map<String, String> params) {
		State.Account a = State.accounts.get(p(params, "account"));
		if (a == null) {
			return fail("1002", "This account does not exist");
		}
		String old = p(params, "oldpwd");
		if (old.length() == 0 ? !a.resetAllowed : !md5(md5(old)).equals(a.password)) {
			return fail("1005", "The old password is wrong");
		}
		if (p(params, "newpwd").length() == 0) {
			return fail("1", "Please enter the new password");
		}
		a.password = md5(md5(p(params, "newpwd")));
		a.resetAllowed = false;
		return ok("The password has been changed");
	}

	// ---- devices, binding, guardians ----

	private static JsonObject changeDevice(Map<String, String> params) {
		State.Device d = State.devices.get(p(params, "sn"));
		int userId = num(p(params, "userid"));
		State.Account a = State.account(userId);
		if (a == null || d == null || d.binding(userId) == null) {
			return fail("1006", "This device is not bound to you");
		}
		if ("0".equals(p(params, "flag"))) {
			a.sn = d.sn;
			return ok("Switched");
		}
		return ok("Offline");
	}

	private static JsonObject unBindDevice(Map<String, String> params) {
		State.Device d = State.devices.get(p(params, "sn"));
		int userId = num(p(params, "userid"));
		State.Binding b = d == null ? null : d.binding(userId);
		if (b == null) {
			return fail("1006", "This device is not bound to this user");
		}
		if ("2".equals(p(params, "type"))) {
			if (b.role == 0) {
				return fail("1007", "The admin cannot be removed");
			}
		} else if (b.role == 0 && d.bindings.size() > 1) {
			return fail("4022", "Please hand the admin role to a guardian first");
		}
		d.bindings.remove(b);
		if (b.role == 0 && "1".equals(p(params, "restore"))) {
			d.nicName = d.birthday = d.height = d.weight = d.mobileno = d.headIconPath = "";
			d.sex = 1;
			d.family = emptySlots(d.familyId);
			d.white = emptySlots(d.whiteId);
			d.reminders.clear();
			d.stealth.clear();
			d.fences.clear();
		}
		State.Account a = State.account(userId);
		if (a != null && d.sn.equals(a.sn)) {
			a.sn = "";
			for (State.Device other : State.devices.values()) {
				if (other.binding(userId) != null) {
					a.sn = other.sn;
					break;
				}
			}
		}
		if ("2".equals(p(params, "type"))) {
			State.push(userId, 30, command("watch_unBind", d.sn, "The admin removed you from the device"));
		}
		return ok("Unbound");
	}

	private static JsonObject queryDeviceList(Map<String, String> params) {
		int userId = num(p(params, "userid"));
		List<State.Device> bound = new ArrayList<State.Device>();
		for (State.Device d : State.devices.values()) {
			if (d.binding(userId) != null) {
				bound.add(d);
			}
		}
		JsonArray data = new JsonArray();
		for (State.Device d : pageItems(bound, params)) {
			data.add(deviceJson(d, userId, params));
		}
		return ok("", data);
	}

	private static JsonObject loadGuardianList(Map<String, String> params) {
		State.Device d = State.devices.get(p(params, "sn"));
		if (d == null) {
			return fail("1010", "No such device");
		}
		JsonArray data = new JsonArray();
		for (State.Binding b : pageItems(d.bindings, params)) {
			JsonObject jo = new JsonObject();
			jo.addProperty("userId", String.valueOf(b.userId));
			jo.addProperty("role", String.valueOf(b.role));
			jo.addProperty("relation", b.relation);
			jo.addProperty("mobileno", State.account(b.userId).account);
			jo.addProperty("headIconPath", "");
			data.add(jo);
		}
		return ok("", data);
	}

	/** The items on the page params ask for: "page" counts from 1, "pagesize" items a page (both at least 1). */
	private static <T> List<T> pageItems(List<T> items, Map<String, String> params) {
		int pageSize = Math.max(1, num(p(params, "pagesize")));
		long from = (Math.max(1, num(p(params, "page"))) - 1L) * pageSize;
		return items.subList((int) Math.min(from, items.size()), (int) Math.min(from + pageSize, items.size()));
	}

	private static JsonObject transferAdmin(Map<String, String> params) {
		State.Device d = State.devices.get(p(params, "sn"));
		State.Binding me = d == null ? null : d.binding(num(p(params, "userid")));
		if (me == null || me.role != 0) {
			return fail("1008", "Only the admin can hand the admin role over");
		}
		State.Binding to = d.binding(num(p(params, "touserid")));
		if (to == null) {
			return fail("1006", "This user is not a guardian of the device");
		}
		me.role = 1;
		to.role = 0;
		State.push(to.userId, 30, command("watch_become_admin", d.sn, "You are now the admin of the device"));
		return ok("The admin role has been handed over");
	}

	private static JsonObject addGuardian(Map<String, String> params) {
		State.Device d = State.devices.get(p(params, "sn"));
		if (d == null) {
			return fail("1010", "No such device");
		}
		State.Account a = State.accounts.get(p(params, "mobileno"));
		JsonObject data = new JsonObject();
		if (a == null) {
			data.addProperty("sendMsg", "true");
			data.addProperty("content", "Please install the walking stick app, register with this phone number and bind the stick with IMEI " + d.imei + ".");
			return ok("Invitation ready", data);
		}
		if (d.binding(a.userId) != null) {
			return fail("1009", "This user is already a guardian of the device");
		}
		State.Binding b = new State.Binding();
		b.userId = a.userId;
		b.role = d.admin() == null ? 0 : 1;
		b.relation = p(params, "relation");
		d.bindings.add(b);
		if (a.sn.length() == 0) {
			a.sn = d.sn;
		}
		State.push(a.userId, 30, command("watch_bind_device", d.sn, "You were added as a guardian of the device"));
		data.addProperty("sendMsg", "false");
		return ok("Guardian added", data);
	}

	private static JsonObject getBindRole(Map<String, String> params) {
		State.Device d = State.deviceByImei(p(params, "imei"));
		int userId = num(p(params, "userid"));
		if (d == null) {
			return fail("1010", "No device has this IMEI");
		}
		if (d.binding(userId) != null) {
			return fail("1011", "You have bound this device already");
		}
		State.Binding admin = d.admin();
		State.Account adminAccount = admin == null ? null : State.account(admin.userId);
		JsonObject data = new JsonObject();
		data.addProperty("role", admin == null ? 0 : 1);
		data.addProperty("userId", String.valueOf(admin == null ? userId : admin.userId));
		data.addProperty("sn", d.sn);
		data.addProperty("mobileno", adminAccount == null ? "" : adminAccount.account);
		data.addProperty("simPhone", d.mobileno);
		data.addProperty("email", "");
		if (adminAccount != null) {
			State.sendCode(adminAccount.account, "code for a new guardian of " + d.sn);
		}
		return ok("", data);
	}

	private static JsonObject bindDevice(Map<String, String> params) {
		State.Device d = State.deviceByImei(p(params, "imei"));
		if (d == null) {
			d = State.devices.get(p(params, "sn"));
		}
		int userId = num(p(params, "userid"));
		State.Account a = State.account(userId);
		if (d == null || a == null) {
			return fail("1010", "No such device or user");
		}
		if (d.binding(userId) != null) {
			return fail("1011", "You have bound this device already");
		}
		State.Binding admin = d.admin();
		State.Binding b = new State.Binding();
		b.userId = userId;
		b.relation = p(params, "relation_named");
		if (admin != null) {
			String phone = State.account(admin.userId).account;
			if (!p(params, "code").equals(State.codes.get(phone))) {
				return fail("1003", "Wrong verification code");
			}
			State.codes.remove(phone);
			b.role = 1;
		} else {
			b.role = 0;
			setProfile(d, params);
		}
		d.bindings.add(b);
		a.sn = d.sn;
		if (admin != null) {
			State.push(admin.userId, 30, command("watch_bind_device", d.sn, "A new guardian bound the device"));
		}
		return ok("Bound", deviceJson(d, userId, params));
	}

	private static JsonObject updDeviceInfo(Map<String, String> params) {
		State.Device d = State.devices.get(p(params, "sn"));
		State.Binding b = d == null ? null : d.binding(num(p(params, "userId")));
		if (b == null) {
			return fail("1006", "This device is not bound to you");
		}
		setProfile(d, params);
		if (params.containsKey("relation_named")) {
			b.relation = params.get("relation_named");
		}
		if (params.containsKey("url")) {
			d.headIconPath = params.get("url");
		}
		return ok("Saved");
	}

	/** Copies the wearer's profile fields that params holds. */
	private static void setProfile(State.Device d, Map<String, String> params) {
		d.nicName = params.containsKey("nicName") ? params.get("nicName") : d.nicName;
		d.birthday = params.containsKey("birthday") ? params.get("birthday") : d.birthday;
		d.height = params.containsKey("height") ? params.get("height") : d.height;
		d.weight = params.containsKey("weight") ? params.get("weight") : d.weight;
		d.mobileno = params.containsKey("mobileno") ? params.get("mobileno") : d.mobileno;
		d.sex = params.containsKey("sex") ? num(params.get("sex")) : d.sex;
	}

	static JsonObject deviceJson(State.Device d, int userId, Map<String, String> params) {
		State.Binding b = d.binding(userId);
		JsonObject jo = new JsonObject();
		jo.addProperty("sn", d.sn);
		jo.addProperty("imei", d.imei);
		jo.addProperty("role", b.role);
		jo.addProperty("sex", d.sex);
		jo.addProperty("nicName", d.nicName);
		jo.addProperty("headIconPath", d.headIconPath);
		jo.addProperty("mobileno", d.mobileno);
		jo.addProperty("birthday", d.birthday);
		jo.addProperty("height", d.height);
		jo.addProperty("weight", d.weight);
		jo.addProperty("relation_named", b.relation);
		jo.addProperty("tdcodePath", fileUrl(params, "qr_" + d.sn + ".png"));
		return jo;
	}

	/** Push type 30 content: {"command","details":text shown to the user,"des":sn}. */
	private static String command(String command, String sn, String text) {
		JsonObject jo = new JsonObject();
		jo.addProperty("command", command);
		jo.addProperty("details", text + " (" + sn + ")");
		jo.addProperty("des", sn);
		return jo.toString();
	}

	// ---- device reports, files, upgrade ----

	private static JsonObject report(Map<String, String> params) {
		String sn = p(params, "sn");
		if (sn.length() == 0) {
			return fail("1", "sn is required");
		}
		String alert = p(params, "alert");
		if (alert.length() > 0 && DeviceSettings.category(num(alert)) == null) {
			return fail("1", "Unknown alert type " + alert);
		}
		State.Point point = new State.Point();
		point.time = params.containsKey("time") ? params.get("time") : new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		try {
			point.lat = Double.parseDouble(params.containsKey("lat") ? params.get("lat") : "0");
			point.lng = Double.parseDouble(params.containsKey("lng") ? params.get("lng") : "0");
		} catch (NumberFormatException e) {
			return fail("1", "lat and lng must be numbers");
		}
		if (!point.time.matches("[0-9]{14}")) {
			return fail("1", "time must be yyyyMMddHHmmss");
		}
		point.type = params.containsKey("type") ? num(params.get("type")) : 1;
		State.Device d = State.devices.get(sn);
		if (d == null) {
			d = new State.Device();
			d.sn = sn;
			d.imei = params.containsKey("imei") ? params.get("imei") : sn;
			d.family = emptySlots(d.familyId);
			d.white = emptySlots(d.whiteId);
			State.files.put("qr_" + sn + ".png", qrPng(d.imei));
			State.devices.put(sn, d);
		}
		d.track.add(point);
		d.positionType = point.type;
		d.elec = params.containsKey("elec") ? num(params.get("elec")) : d.elec;
		if (alert.length() > 0) {
			DeviceSettings.alert(d, point, num(alert), p(params, "address"));
		}
		return ok("Reported");
	}

	static JsonArray emptySlots(int id) {
		JsonArray slots = new JsonArray();
		for (int grade = 1; grade <= 4; grade++) {
			JsonObject jo = new JsonObject();
			jo.addProperty("id", String.valueOf(id));
			jo.addProperty("alias", "");
			jo.addProperty("number", "");
			jo.addProperty("grade", grade);
			slots.add(jo);
		}
		return slots;
	}

	private static byte[] qrPng(String text) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300), "PNG", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JsonObject upload(Map<String, String> params, Map<String, byte[]> files) {
		if (files == null || files.isEmpty()) {
			return fail("1", "No file");
		}
		byte[] bytes = files.values().iterator().next();
		String ext = bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 ? ".jpg" : bytes.length > 0 && bytes[0] == (byte) 0x89 ? ".png" : "";
		String name = "upload" + State.nextId() + ext;
		State.files.put(name, bytes);
		JsonObject jo = ok("Uploaded");
		jo.addProperty("url", fileUrl(params, name));
		return jo;
	}

	private static JsonObject feedPackage(Map<String, String> params, Map<String, byte[]> files) {
		String version = p(params, "version");
		if (version.length() == 0 || files == null || files.isEmpty()) {
			return fail("1", "version and a file are required");
		}
		JsonObject jo = new JsonObject();
		jo.addProperty("fileName", "crutch-" + version + ".apk");
		jo.addProperty("version", version);
		jo.addProperty("versionDesc", p(params, "versionDesc"));
		jo.addProperty("isforced", "1".equals(p(params, "isforced")) ? "1" : "0");
		jo.addProperty("number", versionNumber(version));
		State.files.put("crutch-" + version + ".apk", files.values().iterator().next());
		State.pack = jo;
		return ok("Package kept");
	}

	private static JsonObject checkUpgrade(Map<String, String> params) {
		int mine = Integer.MAX_VALUE;
		try {
			for (JsonElement e : JsonParser.parseString(p(params, "versions")).getAsJsonArray()) {
				if ("115".equals(e.getAsJsonObject().get("packType").getAsString())) {
					mine = versionNumber(e.getAsJsonObject().get("version").getAsString());
				}
			}
		} catch (RuntimeException e) {
			return fail("1", "Bad versions");
		}
		JsonObject item = new JsonObject();
		if (State.pack != null && State.pack.get("number").getAsInt() > mine) {
			JsonObject info = State.pack.deepCopy();
			info.remove("number");
			info.addProperty("packPath", fileUrl(params, info.get("fileName").getAsString()));
			item.addProperty("flag", "0");
			item.add("info", info);
		} else {
			item.addProperty("flag", "1");
		}
		JsonArray data = new JsonArray();
		data.add(item);
		return ok("", data);
	}

	/** "1.2.3" -> 1230: digits only, cut or padded with 0 to 4, as the app sends its own. */
	private static int versionNumber(String version) {
		String digits = (version.replaceAll("[^0-9]", "") + "0000").substring(0, 4);
		return Integer.parseInt(digits);
	}

	private static JsonObject feedWeather(Map<String, String> params) {
		JsonArray days;
		try {
			days = JsonParser.parseString(p(params, "days")).getAsJsonArray();
		} catch (RuntimeException e) {
			return fail("1", "days must be a JSON array");
		}
		if (days.size() == 0) {
			return fail("1", "days must not be empty");
		}
		JsonObject jo = new JsonObject();
		jo.addProperty("cityName", p(params, "city"));
		jo.addProperty("forecastDate", p(params, "date"));
		jo.add("weatherDataList", days);
		State.weather.put(p(params, "city"), jo);
		State.lastWeather = jo;
		return ok("Weather kept");
	}

	private static byte[] page(String which) {
		String title, body;
		if ("1".equals(which)) {
			title = "Shop";
			body = "Walking sticks, chargers and SIM cards for the smart walking stick.";
		} else if ("2".equals(which)) {
			title = "Help";
			body = "Bind the stick by scanning its QR code, set the family numbers, and press the SOS key to call them.";
		} else if ("3".equals(which)) {
			title = "Health";
			body = "Walk a little every day, drink enough water and keep the stick charged.";
		} else {
			return null;
		}
		return ("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1><p>" + body + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	// ---- helpers ----

	static String p(Map<String, String> params, String key) {
		String value = params == null ? null : params.get(key);
		return value == null ? "" : value;
	}

	static int num(String value) {
		try {
			return (int) Double.parseDouble(value);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static String fileUrl(Map<String, String> params, String name) {
		String host = p(params, "_host");
		return "http://" + (host.length() == 0 ? DEFAULT_HOST : host) + "/files/" + name;
	}

	static JsonObject ok(String message) {
		return fail("0", message);
	}

	static JsonObject ok(String message, JsonElement data) {
		JsonObject jo = fail("0", message);
		jo.add("data", data);
		return jo;
	}

	static JsonObject fail(String retCode, String message) {
		JsonObject jo = new JsonObject();
		jo.addProperty("retCode", retCode);
		jo.addProperty("message", message);
		return jo;
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
