// Stands in for the service's data store: all accounts, devices, codes, files and queued pushes,
// in memory. Everything is guarded by LOCK (Business.handle holds it); the push queues have their
// own monitor so a long poll never blocks the business calls.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class State {

	public static class Account {
		public int userId;
		public String account;
		/** md5(md5(plain)), 32 lower-case hex */
		public String password;
		/** null until logged in */
		public String sessionId;
		/** current device, "" if none */
		public String sn = "";
		/** set by forgetPwd: the next updPassword may leave the old password empty */
		boolean resetAllowed;
	}

	/** One user bound to one device. */
	static class Binding {
		int userId;
		/** 0 admin, 1 guardian */
		int role;
		String relation = "";
	}

	/** One report of a device's position. time "yyyyMMddHHmmss", type 0 LBS, 1 GPS, 2 WIFI. */
	static class Point {
		String time;
		double lat, lng;
		int type;
	}

	/** One alert as one user gets it; msg is what qryDeviceAlertUserList and push type 2 carry. */
	static class Alert {
		int userId;
		String sn;
		JsonObject msg;
		boolean read;
	}

	static class Device {
		String sn, imei;
		String nicName = "", birthday = "", height = "", weight = "", mobileno = "", headIconPath = "";
		int sex = 1, elec, positionType = 1;
		List<Binding> bindings = new ArrayList<Binding>();
		int familyId = nextId(), whiteId = nextId();
		JsonArray family, white;
		List<JsonObject> reminders = new ArrayList<JsonObject>();
		List<JsonObject> stealth = new ArrayList<JsonObject>();
		List<JsonObject> fences = new ArrayList<JsonObject>();
		List<Point> track = new ArrayList<Point>();
		JsonArray commands = new JsonArray();

		Binding binding(int userId) {
			for (Binding b : bindings) {
				if (b.userId == userId) {
					return b;
				}
			}
			return null;
		}

		Binding admin() {
			for (Binding b : bindings) {
				if (b.role == 0) {
					return b;
				}
			}
			return null;
		}
	}

	public static final Object LOCK = new Object();
	private static final Map<String, LinkedList<String>> PUSHES = new HashMap<String, LinkedList<String>>();
	static final Random RANDOM = new Random();
	private static int lastId = 100;

	static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	static final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	/** phone (or email) -> the last SMS code sent to it */
	static final Map<String, String> codes = new HashMap<String, String>();
	/** served under files/<name>: uploads, device QR PNGs, fed packages */
	static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	static final List<Alert> alerts = new ArrayList<Alert>();
	/** city -> fed weather (the object getWeather answers as data) */
	static final Map<String, JsonObject> weather = new LinkedHashMap<String, JsonObject>();
	static JsonObject lastWeather;
	/** the fed package: fileName, version, versionDesc, isforced, and its 4-digit number under "number" */
	static JsonObject pack;

	static int nextId() {
		synchronized (LOCK) {
			return ++lastId;
		}
	}

	public static Account account(String account) {
		synchronized (LOCK) {
			return account == null ? null : accounts.get(account);
		}
	}

	static Account account(int userId) {
		synchronized (LOCK) {
			for (Account a : accounts.values()) {
				if (a.userId == userId) {
					return a;
				}
			}
			return null;
		}
	}

	static Device deviceByImei(String imei) {
		for (Device d : devices.values()) {
			if (d.imei.equals(imei)) {
				return d;
			}
		}
		return devices.get(imei);
	}

	/** The SMS gateway stand-in: a new random 6-digit code for the phone, logged. */
	static void sendCode(String phone, String why) {
		String code = String.valueOf(100000 + RANDOM.nextInt(900000));
		codes.put(phone, code);
		System.out.println("[sms to " + phone + "] " + why + ": " + code);
	}

	public static void pushToSession(String sessionId, int type, String content) {
		if (sessionId == null) {
			return;
		}
		JsonObject jo = new JsonObject();
		jo.addProperty("type", type);
		jo.addProperty("content", content);
		synchronized (PUSHES) {
			LinkedList<String> queue = PUSHES.get(sessionId);
			if (queue == null) {
				queue = new LinkedList<String>();
				PUSHES.put(sessionId, queue);
			}
			queue.add(jo.toString());
			PUSHES.notifyAll();
		}
	}

	public static void push(int userId, int type, String content) {
		Account a = account(userId);
		if (a != null) {
			pushToSession(a.sessionId, type, content);
		}
	}

	public static String pollPush(String sessionId, long waitMillis) {
		long end = System.currentTimeMillis() + waitMillis;
		synchronized (PUSHES) {
			while (true) {
				LinkedList<String> queue = PUSHES.get(sessionId);
				if (queue != null && !queue.isEmpty()) {
					return queue.removeFirst();
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				try {
					PUSHES.wait(left);
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
	}
}
