/*
 * Sends the app's requests to one business server whose host and port can be changed at run time.
 * Each business method packs its arguments into key/value pairs with params. post turns them into
 * a URL-encoded form body, or postFile into a multipart body, and both hand the bytes and a
 * wrapped callback to the shared NetworkCenterProxy. Login and logout are either sent as packets
 * through that proxy or asked of DataCenterService by broadcast. The single instance keeps the
 * proxy and the address, so setNetProxy and setNetworkParams affect every request made after them.
 */
package com.quarirex.crutch.networkmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.quarirex.crutch.service.DataCenterService;
import com.torteren.datacenter.aidl.HttpParam;
import com.torteren.datacenter.aidl.INetResult;
import com.torteren.datacenter.databuffer.MakeRequestPacket;
import com.torteren.datacenter.databuffer.NetProtocolLayer;
import com.torteren.datacenter.msgdistribute.MsgDistribute;
import com.torteren.datacenter.network.NetworkCenterProxy;
import com.torteren.datacenter.utils.DataCenterLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's network layer: the login path through the data-centre library, and one HTTP POST per
 * business method to http://busiIP:port/method.
 */
public class NetWorkManager {

	public static final String TAG = "NetWorkManager";
	/** A login broadcast waits (every 50 ms, at most 10 s) for the service to come up. */
	private static final int SERVICE_WAIT_MILLIS = 50;
	/**
	 * 200 tries of 50 ms give the 10 s bound; the wait ends sooner as soon as listeners appear.
	 */
	private static final int SERVICE_WAIT_TRIES = 200;
	/**
	 * Every body is encoded with this charset, which matches the charset=UTF-8 named in the form
	 * content types.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static NetWorkManager sInstance;
	/** Replaced by the app's own in App.onCreate. */
	private NetworkCenterProxy mNetProxy = new NetworkCenterProxy(null, "", "", null);
	/**
	 * Retries are posted to the main looper rather than waited out in a loop, so the looper stays
	 * free to run the service's onCreate in between.
	 */
	private final Handler mMain = new Handler(Looper.getMainLooper());
	/** The business address: the access server's until check-in gives another. */
	private String mBusiIP = "conn-http.crutch.example";
	/**
	 * mBusiIP and mPort are read anew by every getBusinessUrl call, so a change applies only to
	 * requests built after it.
	 */
	private int mPort = 8801;

	/**
	 * Synchronized so that two threads asking first still get the same instance.
	 */
	public static synchronized NetWorkManager getInstance() {
		if (sInstance == null) {
			sInstance = new NetWorkManager();
		}
		return sInstance;
	}

	public void setNetProxy(NetworkCenterProxy proxy, Map<String, String> properties) {
		// Each request reads mNetProxy when it is sent, so only later requests go through the new
		// proxy.
		mNetProxy = proxy;
	}

	/** POSTs the form to url; cb gets (0, 0, body) or (0, -1, null). */
	public void httpPostRequest(String url, String form, INetResult cb) {
		// The form is sent as given, so it must already be URL-encoded and must not be null; the
		// callingId passed here is always 0.
		mNetProxy.request(0, url, "application/x-www-form-urlencoded; charset=UTF-8", form.getBytes(UTF8), cb);
	}

	public void setNetworkParams(int port, String busiIP) {
		// No check is made: getBusinessUrl joins any host and port as they are.
		mPort = port;
		mBusiIP = busiIP;
	}

	/** 1 no network, 3 access OK, 4 access failed, 6 login OK, 7 login failed, 9 network up. */
	public void networkStateChanged(int state) {
		// Only logs the state; no field is changed.
		DataCenterLog.i(TAG, "network state " + state);
	}

	/** Sends the login packet (0x0011); cb gets nRet 0 and the 0x0012 answer, and the push poll starts. */
	public void requestLogin(short cmdId, byte[] packet, INetResult cb) {
		// getBusinessUrl("") ends in ":8801/" with the default port, so the packet goes to the
		// server's root path.
		mNetProxy.sendPacket(getBusinessUrl(""), cmdId, packet, cb);
	}

	/** Asks DataCenterService to log in: starts it, and broadcasts once it has registered its receiver. */
	public void requestLogin(String account, String password, Context ctx) {
		// The service is started first because its receiver exists only once it has been created;
		// broadcastToService then holds the broadcast back until that point.
		ctx.startService(new Intent(ctx, DataCenterService.class));
		// setPackage limits delivery to this app's own receivers.
		Intent intent = new Intent(DataCenterService.PHONE_LOGIN_ACTION).setPackage(ctx.getPackageName())
				.putExtra(DataCenterService.PACKAGE_NAME, ctx.getPackageName())
				.putExtra(DataCenterService.USERID, account)
				.putExtra(DataCenterService.PASSWORD, password);
		broadcastToService(ctx, intent, SERVICE_WAIT_TRIES);
	}

	/**
	 * The service registers its push listeners right after its broadcast receiver (in onCreate), so
	 * once MsgDistribute has listeners the receiver is there.
	 */
	private void broadcastToService(final Context ctx, final Intent intent, final int tries) {
		// Once tries reaches 0, the broadcast goes out whether or not listeners appeared.
		if (MsgDistribute.getInstance().hasListeners() || tries == 0) {
			ctx.sendBroadcast(intent);
			return;
		}
		// Each step counts tries down by one: with 200 tries, the last send comes about 200 × 50
		// ms = 10 s after the first check.
		mMain.postDelayed(new Runnable() {
			@Override
			public void run() {
				broadcastToService(ctx, intent, tries - 1);
			}
		}, SERVICE_WAIT_MILLIS);
	}

	/** Sends the logout packet (0x0013) for the current session and stops the push poll. */
	public void requestLoginOut(int userId, byte type, INetResult cb) {
		// NetProtocolLayer.sessionId is read at the moment of the call, so the packet carries
		// whatever session is current then.
		byte[] packet = MakeRequestPacket.makeLoginOut_0x0013(userId, NetProtocolLayer.sessionId, type);
		mNetProxy.sendPacket(getBusinessUrl(""), NetProtocolLayer.CMD_LOGOUT, packet, cb);
	}

	/** Asks DataCenterService to log out. */
	public void requestLoginOut(Context ctx) {
		// Unlike login, this neither starts the service nor waits for it, so the broadcast reaches
		// the service only if it is already running.
		ctx.sendBroadcast(new Intent(DataCenterService.PHONE_LOGOUT_ACTION).setPackage(ctx.getPackageName())
				.putExtra(DataCenterService.PACKAGE_NAME, ctx.getPackageName()));
	}

	public String getBusinessUrl(String path) {
		// The path is appended unencoded; for example, port 8801 and path "queryDeviceQ" give a
		// URL ending in ":8801/queryDeviceQ".
		return "http://" + mBusiIP + ":" + mPort + "/" + path;
	}

	/** Posts the params as a form to the business address's path "/" + method; cb gets the body or null. */
	void post(String method, List<HttpParam> params, NetResult cb) {
		StringBuilder form = new StringBuilder();
		// Pairs are joined in list order, with '&' only between them; an empty list gives an empty
		// body.
		for (HttpParam p : params) {
			if (form.length() > 0) {
				form.append('&');
			}
			// Keys and values are URL-encoded, so a value "a b&c" is sent as "a+b%26c"; a null
			// value becomes "key=".
			form.append(encode(p.key)).append('=').append(encode(p.value));
		}
		mNetProxy.request(0, getBusinessUrl(method), "application/x-www-form-urlencoded; charset=UTF-8",
				form.toString().getBytes(UTF8), result(cb));
	}

	/** Posts one file as multipart field "field" beside the params; cb gets the body or null. */
	void postFile(String method, String field, String filePath, List<HttpParam> params, NetResult cb) {
		// The boundary comes from the clock and is repeated in the content type, so both name the
		// same separator.
		String boundary = "----crutch" + System.currentTimeMillis();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (HttpParam p : params) {
				// Each param becomes a text part; a null value is sent as an empty part.
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.key
						+ "\"\r\n\r\n" + (p.value == null ? "" : p.value) + "\r\n").getBytes(UTF8));
			}
			File file = new File(filePath);
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
					+ "\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF8));
			// The whole file is read into the in-memory body before anything is sent.
			body.write(NetworkCenterProxy.readAll(new FileInputStream(file)));
			// The trailing "--" after the boundary ends the multipart body.
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(UTF8));
			mNetProxy.request(0, getBusinessUrl(method), "multipart/form-data; boundary=" + boundary,
					body.toByteArray(), result(cb));
		} catch (IOException e) {
			DataCenterLog.e(TAG, filePath + ": " + e);
			// A file that cannot be read gives the same failure shape as a failed request:
			// callingId 0, -1 and null data, passed through mNetProxy.answer.
			mNetProxy.answer(result(cb), 0, -1, null);
		}
	}

	private static String encode(String s) {
		try {
			// A null value is sent as an empty string; every Java platform supports UTF-8, so the
			// exception is not expected.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static INetResult result(final NetResult cb) {
		// Adapts the caller's NetResult to the proxy's INetResult and passes the three values on
		// unchanged; cb must not be null.
		return new INetResult() {
			@Override
			public IBinder asBinder() {
				return null;
			}

			@Override
			public void onNetResult(int callingId, int nRet, byte[] data) {
				cb.onResult(callingId, nRet, data);
			}
		};
	}

	private static List<HttpParam> params(String... keysAndValues) {
		List<HttpParam> list = new ArrayList<HttpParam>();
		// Arguments are read as key, value pairs, and an odd last key has no value and is dropped;
		// for example, ("a","1","b") gives only a=1.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			list.add(new HttpParam(keysAndValues[i], keysAndValues[i + 1]));
		}
		return list;
	}

	// ---- business methods (one POST each) ----

	/** type "2" register, "1" forgotten password: the server sends an SMS code to the phone. */
	public void verifyMobile(String phone, String email, String type, NetResult cb) {
		// The keys sent are mobileno, email and type; a null email is posted as an empty value.
		post("verifyMobile", params("mobileno", phone, "email", email, "type", type), cb);
	}

	/** flag "1": account is a phone, "0": an email. */
	public void compareVerifyCode(String account, String code, String flag, NetResult cb) {
		post("compareVerifyCode", params("account", account, "code", code, "flag", flag), cb);
	}

	public void forgetPwd(String phone, String code, NetResult cb) {
		post("forgetPwd", params("mobileno", phone, "code", code), cb);
	}

	/** pwd is plain; the server keeps md5(md5(pwd)). */
	public void registerUser(String account, String code, String pwd, NetResult cb) {
		post("registerUser", params("account", account, "code", code, "pwd", pwd), cb);
	}

	/** Plain passwords; an empty old one is allowed once after forgetPwd. */
	public void updPassword(String account, String oldPwd, String newPwd, NetResult cb) {
		post("updPassword", params("account", account, "oldpwd", oldPwd, "newpwd", newPwd), cb);
	}

	/** flag "0": make sn the current device, "1": set it offline. */
	public void changeDevice(String sn, String flag, int userId, NetResult cb) {
		// userId is sent as decimal text, so 42 goes as "42".
		post("changeDevice", params("sn", sn, "flag", flag, "userid", String.valueOf(userId)), cb);
	}

	/** type "1": unbind userId itself, "2": the admin removes guardian userId; restore "1" resets the device. */
	public void unBindDevice(String userId, String sn, String type, String role, String restore, NetResult cb) {
		// Every argument is passed as text, with no check of the type, role or restore values.
		post("unBindDevice", params("userid", userId, "sn", sn, "type", type, "role", role, "restore", restore), cb);
	}

	public void queryDeviceList(int userId, int page, int pageSize, NetResult cb) {
		post("queryDeviceList", params("userid", String.valueOf(userId), "page", String.valueOf(page), "pagesize", String.valueOf(pageSize)), cb);
	}

	public void loadGuardianList(String sn, int page, int pageSize, NetResult cb) {
		post("loadGuardianList", params("sn", sn, "page", String.valueOf(page), "pagesize", String.valueOf(pageSize)), cb);
	}

	public void transferAdmin(String sn, String toUserId, int userId, NetResult cb) {
		post("transferAdmin", params("sn", sn, "touserid", toUserId, "userid", String.valueOf(userId)), cb);
	}

	public void addGuardian(String sn, String relation, String mobileno, NetResult cb) {
		post("addGuardian", params("sn", sn, "relation", relation, "mobileno", mobileno), cb);
	}

	public void locationDevice(List<HttpParam> params, NetResult cb) {
		// The caller's list is posted as it is, keys and order included; the same holds for the
		// other list-taking methods below.
		post("locationDevice", params, cb);
	}

	public void queryDriveTrack(String sn, String coordType, NetResult cb) {
		post("queryDriveTrack", params("sn", sn, "coordtype", coordType), cb);
	}

	public void queryDeviceQ(String sn, NetResult cb) {
		post("queryDeviceQ", params("sn", sn), cb);
	}

	public void getWeather(double lat, double lng, String city, String date, NetResult cb) {
		// String.valueOf formats the coordinates, so 31.25 gives "31.25" but 0.0001 gives
		// "1.0E-4".
		post("getWeather", params("lat", String.valueOf(lat), "lng", String.valueOf(lng), "city", city, "date", date), cb);
	}

	public void loadDeviceInfo(String sn, String userId, NetResult cb) {
		post("loadDeviceInfo", params("sn", sn, "userid", userId), cb);
	}

	/** versions: [{"packType":"115","version":"NNNN"}] */
	public void checkUpgrade(String sn, String versions, NetResult cb) {
		// versions is a JSON text sent as one form value and URL-encoded like any other.
		post("checkUpgrade", params("sn", sn, "versions", versions), cb);
	}

	public void queryStealthTime(String sn, NetResult cb) {
		post("queryStealthTime", params("sn", sn), cb);
	}

	public void deleteStealthSet(String id, String sn, NetResult cb) {
		post("deleteStealthSet", params("id", id, "sn", sn), cb);
	}

	public void updStealthSet(List<HttpParam> params, NetResult cb) {
		post("updStealthSet", params, cb);
	}

	public void queryRemind(String sn, int userId, NetResult cb) {
		post("queryRemind", params("sn", sn, "userid", String.valueOf(userId)), cb);
	}

	public void deleteRemind(int userId, String sn, String id, NetResult cb) {
		post("deleteRemind", params("userid", String.valueOf(userId), "sn", sn, "id", id), cb);
	}

	public void updateRemind(List<HttpParam> params, NetResult cb) {
		post("updateRemind", params, cb);
	}

	public void queryWhiteList(String sn, NetResult cb) {
		post("queryWhiteList", params("sn", sn), cb);
	}

	public void updWhiteList(List<HttpParam> params, NetResult cb) {
		post("updWhiteList", params, cb);
	}

	public void queryFamilyNum(String sn, NetResult cb) {
		post("queryFamilyNum", params("sn", sn), cb);
	}

	public void updFamilyNum(List<HttpParam> params, NetResult cb) {
		post("updFamilyNum", params, cb);
	}

	public void updDeviceInfo(List<HttpParam> params, NetResult cb) {
		post("updDeviceInfo", params, cb);
	}

	public void searchFence(String sn, NetResult cb) {
		post("searchFence", params("sn", sn), cb);
	}

	public void deleteFence(int userId, int fenceId, String sn, NetResult cb) {
		// The key is sent exactly as spelled, "fenceId" in mixed case, unlike "userid" beside it.
		post("deleteFence", params("userid", String.valueOf(userId), "fenceId", String.valueOf(fenceId), "sn", sn), cb);
	}

	public void updateFence(List<HttpParam> params, NetResult cb) {
		post("updateFence", params, cb);
	}

	public void addfence(List<HttpParam> params, NetResult cb) {
		post("addfence", params, cb);
	}

	/** start, end: "yyyy-MM-dd HH:mm:ss" */
	public void findTrackHis(String sn, String start, String end, NetResult cb) {
		post("findTrackHis", params("sn", sn, "starttime", start, "endtime", end), cb);
	}

	public void getDataCurrent(String sn, NetResult cb) {
		post("getDataCurrent", params("sn", sn), cb);
	}

	public void getBindRole(String imei, int userId, NetResult cb) {
		post("getBindRole", params("imei", imei, "userid", String.valueOf(userId)), cb);
	}

	/** Keys userid, imei, sn, role, adminUserId, code, nicName, sex, birthday, height, weight, relation_named, mobileno. */
	public void bindDevice(List<HttpParam> params, NetResult cb) {
		post("bindDevice", params, cb);
	}

	public void upload(String field, String filePath, String userId, NetResult cb) {
		// Goes through postFile, so the body is multipart: a userid text part followed by the file
		// under field.
		postFile("upload", field, filePath, params("userid", userId), cb);
	}

	public void queryWearningCatagory(String sn, NetResult cb) {
		post("queryWearningCatagory", params("sn", sn), cb);
	}

	public void qryDeviceAlertUserList(String sn, int userId, NetResult cb) {
		post("qryDeviceAlertUserList", params("sn", sn, "userid", String.valueOf(userId)), cb);
	}

	/** serviceIds: comma separated, e.g. "5,7,9" */
	public void updDeviceAlertUser(String serviceIds, NetResult cb) {
		// Only serviceids is sent; no sn or user id goes with it.
		post("updDeviceAlertUser", params("serviceids", serviceIds), cb);
	}

	/** The device is told to call phone, which must be one of its family (SOS) numbers. */
	public void monitorDevice(int userId, String sn, String phone, NetResult cb) {
		// The phone number is sent as given; whether it is a family number is not checked here.
		post("monitorDevice", params("userid", String.valueOf(userId), "sn", sn, "phone", phone), cb);
	}

	public void feedback(int userId, String content, NetResult cb) {
		// content is URL-encoded, so an '&' or '=' in the text stays inside the value.
		post("feedback", params("userid", String.valueOf(userId), "content", content), cb);
	}
}
