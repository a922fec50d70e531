/*
 * Service that checks in with the server, logs the user in and then keeps running to host the push
 * message listeners. A login broadcast for this package starts accessService, an HTTP check-in
 * whose reply supplies the business server address, session id and encryption key. login then
 * sends the binary login packet and stores the resulting UserLoginACK in ack, which the listeners
 * read. Every outcome, success or failure, is reported with a PHONE_LOGIN_SUCC_ACTION broadcast.
 * Logout is also requested by broadcast, and clients bound through DataCenterBinder reach the
 * instance and its public fields directly.
 */
package com.quarirex.crutch.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.receivemsglistener.ReceiveMsgManager;
import com.quarirex.crutch.utils.ContextUtil;
import com.torteren.datacenter.aidl.INetResult;
import com.torteren.datacenter.databuffer.HttpParse;
import com.torteren.datacenter.databuffer.MakeRequestPacket;
import com.torteren.datacenter.databuffer.MakeResponsePacket;
import com.torteren.datacenter.databuffer.NetProtocolLayer;
import com.torteren.datacenter.entity.CheckBizResult;
import com.torteren.datacenter.entity.UserLoginACK;
import com.torteren.datacenter.entity.UserLoginOutACK;
import com.torteren.datacenter.utils.DataCenterLog;
import com.torteren.datacenter.utils.EncryptUntils;
import com.torteren.datacenter.utils.Utils;

import java.util.Calendar;

import org.json.JSONObject;

public class DataCenterService extends Service {
	public static final String TAG = "CommCenterService";
	public static final String PHONE_LOGIN_ACTION = "com.torteren.datacenter.login";
	public static final String PHONE_LOGOUT_ACTION = "com.torteren.datacenter.loginout";
	public static final String PHONE_LOGIN_SUCC_ACTION = "com.torteren.action.loginSuccess";
	/**
	 * Client type byte sent in both the login and the logout request.
	 */
	public static final byte TYPE_ANDROID = 0x02;

	/**
	 * Extra keys read from the login and logout broadcasts.
	 */
	public static final String PACKAGE_NAME = "packageName";
	public static final String USERID = "userId";
	public static final String PASSWORD = "password";

	/**
	 * This app's package name; login and logout broadcasts are acted on only when their
	 * packageName extra equals it.
	 */
	private String mPackageName;
	/**
	 * Started in onCreate and quit in onDestroy.
	 */
	private HandlerThread mHandlerThread = new HandlerThread("CommCenterThread");
	private ConnectionChangeReceiver mReceiver;
	/**
	 * Set once a check-in succeeds; from then on netError retries only the login step, not the
	 * check-in.
	 */
	private boolean hasConnectedServer = false;
	/**
	 * Session id from the check-in reply, required when building the login packet.
	 */
	private String sessionId = "";
	/**
	 * Credentials from the last login broadcast, kept so netError can repeat the check-in.
	 */
	private String account = "";
	private String pwd = "";

	// 网络广播可能间隔很短连续发出两次，250ms之内的第二次只重置计时
	/** 网络广播间隔时间间隔 **/
	private long interval = 0;
	/**
	 * Latest login reply, null until the first successful login and afterwards updated in place;
	 * ReceiveMsgCenterListener ignores messages while it is null.
	 */
	public UserLoginACK ack;

	/**
	 * 最近登陆是否需要登陆
	 */
	public boolean isNeedLogin = true;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "----------------------onCreate()");
		Log.d("TAG", "service process id is " + android.os.Process.myPid());
		mPackageName = getApplicationContext().getPackageName();
		// Must be set before any network check, because checkNetworkAvailable reads it without a
		// null test.
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mHandlerThread.start();
		registerRecevier();
		// Listeners get this service as their context, which is how they reach ack and isNeedLogin
		// and send broadcasts.
		ReceiveMsgManager.registerReceiveMsgListener(DataCenterService.this);
	}

	/**
	 * Returned from onBind; in-process clients call getService to reach this instance directly.
	 */
	public DataCenterBinder mBinder = new DataCenterBinder();

	public class DataCenterBinder extends Binder {
		public DataCenterService getService() {
			return DataCenterService.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "----------------------onStartCommand()");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		super.unbindService(conn);
	}

	/**
	 * First login step. It posts the account and a hashed password to the check-in address. On
	 * result code 238 it configures NetWorkManager with the returned port and business IP, saves
	 * the session id, key and user id, and calls login. Any other result, or a null parse, reports
	 * a failed login carrying the raw reply.
	 */
	@SuppressLint("NewApi")
	private void accessService(final String accountNum,
			final String password) {
		DataCenterLog.i(TAG, "2: =====================Start to Connect Server=====================");
		String url = "http://conn-http.crutch.example:8801/phone/index.do";
		// The account and password go in the request body, not in the address.
		StringBuffer form = new StringBuffer();
		form.append("userId=")
				.append(accountNum).append("&password=")
				.append(Utils.getMD5Str(Utils.getMD5Str(password, 0, 32), 0, 32));
		// The logged text stops at &password=, so a form such as userId=abc&password=… is logged
		// as url?userId=abc without the hash.
		DataCenterLog.e(TAG, url + "?" + form.substring(0, form.indexOf("&password=")));
		NetWorkManager.getInstance().httpPostRequest(url, form.toString(),
				new INetResult() {
					@Override
					public IBinder asBinder() {
						return null;
					}

					@Override
					public void onNetResult(int callingId, int nRet, byte[] data) {
						CheckBizResult checkInResult = HttpParse.getInstance()
								.paserCheckIn(data);
						if (checkInResult != null
								&& checkInResult.mRet == 238) {// 接入服务器成功
							DataCenterLog.i(TAG, "=====================access to server success=====================");
							NetWorkManager.getInstance().networkStateChanged(3);
							NetWorkManager.getInstance().setNetworkParams(
									checkInResult.mPort,
									checkInResult.mBusiIP
							);
							// These are set before login() runs, because login builds its packet
							// from sessionId and NetProtocolLayer.userId.
							sessionId = checkInResult.mSessionId;
							EncryptUntils.teaKey = checkInResult.mTeaKey;
							hasConnectedServer = true;
							NetProtocolLayer.userId = checkInResult.userId;
							login();
						} else {// 接入服务器失败
							DataCenterLog.i(TAG, "=====================access to server fail=====================");
							NetWorkManager.getInstance().networkStateChanged(4);
							// Failure uses the same broadcast as success, with user_id -1 and the
							// reply's msg field when the reply parses as JSON.
							notifyLoginSucc(DataCenterService.this,
									null,data);
						}
					}
				});
	}

	/**
	 * Second step, meaningful only after a successful check-in. It builds the 0x0011 login packet
	 * from user id, session id, client type and device and app details. On nRet 0 it decodes the
	 * 0x0012 reply into ack, logs it, broadcasts it and reports success; otherwise it reports
	 * failure.
	 */
	private void login() {
		DataCenterLog.i(TAG, "3: =====================Start to login=====================");
		short uCMDID = NetProtocolLayer.CMD_LOGIN;
		byte[] datas = MakeRequestPacket.makeLogin_0x0011(
				NetProtocolLayer.userId, sessionId, TYPE_ANDROID,
				ContextUtil.getDeviceVersionName(),
				ContextUtil.getDeviceModle(),
				ContextUtil.getIMEI(getApplicationContext()),
				ContextUtil.getAppVersionName(getApplicationContext()),
				ContextUtil.getAppPackageLastName(getApplicationContext()));
		NetWorkManager.getInstance().requestLogin(uCMDID, datas,
				new INetResult() {
					@Override
					public IBinder asBinder() {
						return null;
					}

					@Override
					public void onNetResult(int callingId, int nRet, byte[] data) {
						DataCenterLog.d(TAG, "----->>> nRet = " + nRet);
						// Any login reply, successful or not, sets isNeedLogin back to true.
						isNeedLogin = true;
						if (nRet == 0) {
							DataCenterLog.i(TAG, "=====================login successful！=====================");
							MakeResponsePacket responseProtocol = new MakeResponsePacket();
							UserLoginACK _ack = responseProtocol
									.makeLoginACKObj_0x0012(data);
							// The first login keeps the new object. Later logins copy every field
							// into the existing instance, so ack keeps pointing at the same
							// object.
							if (ack == null) {
								ack = _ack;
							} else {
								ack.mnRet = _ack.mnRet;
								ack.time = _ack.time;
								ack.cbSize = _ack.cbSize;
								ack.userId = _ack.userId;
								ack.nickName = _ack.nickName;
								ack.sex = _ack.sex;
								ack.isActive = _ack.isActive;
								ack.activeDate = _ack.activeDate;
								ack.signature = _ack.signature;
								ack.photoId = _ack.photoId;
								ack.cityId = _ack.cityId;
								ack.carId = _ack.carId;
								ack.iconPhoto = _ack.iconPhoto;
								ack.carPhoto = _ack.carPhoto;
								ack.mobileNo = _ack.mobileNo;
								ack.email = _ack.email;
								ack.carMame = _ack.carMame;
								ack.nickNamepy = _ack.nickNamepy;
								ack.sn = _ack.sn;
								ack.isVisitor = _ack.isVisitor;
							}
							// Forced to false after the copy, whatever the reply said.
							ack.isVisitor = false;
							System.out.println("*******************************************");
							System.out.println("Ret = " + ack.mnRet);
							// Calendar months are zero-based, hence the +1: a time in March gives
							// MONTH 2 and prints 3.
							Calendar timer = ack.time;
							int year = timer.get(Calendar.YEAR);
							int month = timer.get(Calendar.MONTH) + 1;
							int hour = timer.get(Calendar.HOUR_OF_DAY);
							int day = timer.get(Calendar.DAY_OF_MONTH);
							int minute = timer.get(Calendar.MINUTE);
							int second = timer.get(Calendar.SECOND);
							System.out.println("Time = " + year + "-" + month
									+ "-" + day + " " + hour + ":" + minute
									+ ":" + second);
							System.out.println("cbSize = " + ack.cbSize);
							System.out.println("userId = " + ack.userId);
							System.out.println("nickName = " + ack.nickName);
							System.out.println("sex = " + ack.sex);
							System.out.println("isActive = " + ack.isActive);
							timer = ack.activeDate;
							year = timer.get(Calendar.YEAR);
							month = timer.get(Calendar.MONTH) + 1;
							hour = timer.get(Calendar.HOUR_OF_DAY);
							day = timer.get(Calendar.DAY_OF_MONTH);
							minute = timer.get(Calendar.MINUTE);
							second = timer.get(Calendar.SECOND);
							System.out.println("activeDate = " + year + "-"
									+ month + "-" + day + " " + hour + ":"
									+ minute + ":" + second);
							System.out.println("signature = "
									+ ack.signature);
							System.out.println("photoId = " + ack.photoId);
							System.out.println("cityId = " + ack.cityId);
							System.out.println("carId = " + ack.carId);
							System.out.println("iconPhoto = "
									+ ack.iconPhoto);
							System.out.println("carPhoto = " + ack.carPhoto);
							System.out.println("mobileNo = " + ack.mobileNo);
							System.out.println("email = " + ack.email);
							System.out.println("carMame = " + ack.carMame);
							System.out.println("nickNamepy = "
									+ ack.nickNamepy);
							System.out.println("sn = " + ack.sn);
							System.out.println("*******************************************");
							// The whole ack is broadcast as the data extra of set_user_bean before
							// the login result itself.
							sendBroadcast(new Intent("set_user_bean")
									.setPackage(getPackageName())
									.putExtra("data", ack));
							// Success carries user_id, sn and user_head_icon (from photoId)
							// extras.
							notifyLoginSucc(DataCenterService.this, ack,data);
							NetWorkManager.getInstance().networkStateChanged(6);
						} else {
							NetWorkManager.getInstance().networkStateChanged(7);
							notifyLoginSucc(DataCenterService.this, null,data);
						}
					}
				});
	}

	private ConnectivityManager connectivityManager;

	/**
	 * One receiver handles connectivity changes together with the login and logout requests.
	 */
	private void registerRecevier() {
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(PHONE_LOGIN_ACTION);
		filter.addAction(PHONE_LOGOUT_ACTION);
		mReceiver = new ConnectionChangeReceiver();
		ContextUtil.registerPrivateReceiver(this, mReceiver, filter);
	}

	private class ConnectionChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
					.getAction())) {
				DataCenterLog.i(TAG, "network state changed !!!");
				// Debounce for back-to-back connectivity broadcasts. The first one stamps the
				// time, a second within 250 ms resets the stamp to 0, and a later one restarts it.
				// Example: broadcasts at 1000 and 1100 ms leave interval at 0, and one at 2000
				// stamps 2000.
				if (interval == 0) {
					interval = SystemClock.elapsedRealtime();
				} else {
					if ((SystemClock.elapsedRealtime() - interval) < 250) {
						interval = 0;
					} else {
						interval = SystemClock.elapsedRealtime();
					}
				}
			} else if (PHONE_LOGIN_ACTION.equals(intent.getAction())) {
				String packageName = intent.getStringExtra(PACKAGE_NAME);
				String userId = intent.getStringExtra(USERID);
				String password = intent.getStringExtra(PASSWORD);
				// A request with a different or missing packageName is ignored, since equals
				// returns false for null.
				if (mPackageName.equals(packageName)) {
					// Stored so netError can repeat the check-in with the same credentials.
					account = userId;
					pwd = password;
					accessService(userId, password);
				}
			} else if (PHONE_LOGOUT_ACTION.equals(intent.getAction())) {
				String packageName = intent.getStringExtra(PACKAGE_NAME);
				if (mPackageName.equals(packageName)) {
					System.out.println(NetProtocolLayer.userId + "******LOGOUT");
					// Cleared before the request so netError does not log back in after a
					// deliberate logout.
					isNeedLogin = false;
					NetWorkManager.getInstance().requestLoginOut(
							NetProtocolLayer.userId, TYPE_ANDROID,
							new INetResult() {
								@Override
								public IBinder asBinder() {
									return null;
								}

								@Override
								public void onNetResult(int callingId, int nRet,
										byte[] data) throws RemoteException {
									if (nRet == 0) {
										DataCenterLog.i(TAG, "=====================loginOut successful！=====================");
										MakeResponsePacket responseProtocol = new MakeResponsePacket();
										UserLoginOutACK ack = responseProtocol
												.makeLoginOffACKObj_0x0014(data);
										System.out.println(ack.mnRet);
									} else {
										DataCenterLog.i(TAG, "=====================loginOut fail！=====================");
									}
								}
							});
				}
			}
		}
	}

	/**
	 * Returns true whenever an active network exists and is available, whatever its type or state.
	 * Otherwise it broadcasts a failed login with user_id -1, reports network state 1 and returns
	 * false. Any exception is printed and also yields false.
	 */
	private boolean checkNetworkAvailable(Context mContext) {
		try {
			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
			NetworkInfo mobileNetwork = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetwork = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			DataCenterLog.i(TAG, "network state, Mobile : "+ mobileNetwork.isConnected() + " WIFI : "+ wifiNetwork.isConnected());
			if (ni != null && ni.isAvailable()) {
				DataCenterLog.i(TAG, "network actived !!!");
				NetWorkManager.getInstance().networkStateChanged(9);
				// Both type checks only log; any available network returns true.
				if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
					if (ni.getState() == NetworkInfo.State.CONNECTED) {
						DataCenterLog.i(TAG, "wifi ok");
					}
					return true;
				}
				if (ni.getType() == ConnectivityManager.TYPE_MOBILE
						&& ni.getState() == NetworkInfo.State.CONNECTED) {
					DataCenterLog.i(TAG, "3G ok");
				}
				return true;
			} else {
				DataCenterLog.i(TAG, "no network availbale!!!");
				notifyLoginSucc(DataCenterService.this, null,null);
				NetWorkManager.getInstance().networkStateChanged(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "----------------------onDestroy()");
		// Unregistered only when onCreate created it, so an incomplete start does not unregister a
		// receiver that was never registered.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		mHandlerThread.quit();
		ReceiveMsgManager.unregisterReceiveMsgListener();
	}

	/**
	 * 网络异常处理
	 * **/
	@SuppressWarnings("unused")
	private void netError() {
		// Reports a failure first. Then, if a network is available, it retries from the earliest
		// unfinished step: the check-in while no server connection has been made, otherwise login,
		// but only while isNeedLogin is true.
		notifyLoginSucc(DataCenterService.this, null,null);
		if (checkNetworkAvailable(DataCenterService.this)) {
			if (!hasConnectedServer) {
				accessService(account, pwd);
			} else if (isNeedLogin) {
				login();
			}
		}
	}

	// 通知注册或登录成功
	private void notifyLoginSucc(Context mContext, UserLoginACK ack,byte[] data) {
		// Sent for every outcome of the check-in, the login and the network check; receivers tell
		// failure apart by user_id -1.
		Intent intt = new Intent(PHONE_LOGIN_SUCC_ACTION);
		intt.setPackage(mContext.getPackageName());
		if (ack != null) {
			intt.putExtra("user_id", ack.userId);
			intt.putExtra("sn", ack.sn);
			intt.putExtra("user_head_icon", ack.photoId);
		} else {
			intt.putExtra("user_id", -1);
		}
		// data is the raw server reply. When it is JSON, its msg field goes out as the data extra,
		// so {"msg":"x"} adds data=x. A reply that is not JSON is skipped after printing, and a
		// null data, as from the network check, adds no extra.
		if (data != null) {
			try {
				String response = new String(data);
				JSONObject jo = new JSONObject(response);
				String message = jo.optString("msg");
				intt.putExtra("data", message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mContext.sendBroadcast(intt);
	}

}
