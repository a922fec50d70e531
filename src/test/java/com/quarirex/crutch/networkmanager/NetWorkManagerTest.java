package com.quarirex.crutch.networkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.IBinder;
import android.os.Looper;

import com.torteren.datacenter.aidl.INetResult;
import com.torteren.datacenter.databuffer.HttpParse;
import com.torteren.datacenter.databuffer.MakeRequestPacket;
import com.torteren.datacenter.databuffer.MakeResponsePacket;
import com.torteren.datacenter.entity.CheckBizResult;
import com.torteren.datacenter.entity.UserLoginACK;
import com.torteren.datacenter.msgdistribute.MsgDistribute;
import com.torteren.datacenter.msgdistribute.MsgInfo;
import com.torteren.datacenter.msgdistribute.ReceiveMessageListener;
import com.torteren.datacenter.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Random;

import standin.StandInServer;
import standin.State;

/** The login path, a business call and a push, through NetWorkManager and the library, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetWorkManagerTest {

	private static final String HOST = "conn-http.crutch.example";
	private final NetWorkManager nm = NetWorkManager.getInstance();

	/** One callback's arguments, and whether it ran on the main looper. */
	static class Answer implements NetResult, INetResult {
		volatile int calls;
		int nRet;
		byte[] data;
		boolean onMain;

		@Override
		public void onResult(int callingId, int reNet, byte[] data) {
			onNetResult(callingId, reNet, data);
		}

		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void onNetResult(int callingId, int nRet, byte[] data) {
			this.nRet = nRet;
			this.data = data;
			onMain = Looper.myLooper() == Looper.getMainLooper();
			calls++;
		}

		String json(String key) throws Exception {
			return new JSONObject(new String(data, "UTF-8")).getString(key);
		}
	}

	@Before
	@After
	public void resetAddress() {
		StandInServer.start();
		nm.setNetworkParams(8801, HOST);
	}

	private static String newPhone() {
		return "139" + (10000000 + new Random().nextInt(89999999));
	}

	private static void idleUntil(Object[] flag) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (flag[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static Answer await(final Answer a) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (a.calls == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(1, a.calls);
		assertTrue(a.onMain);
		return a;
	}

	/** Registers a new phone account through the app's business calls and the SMS stand-in. */
	private String register(String pwd) throws Exception {
		String phone = newPhone();
		Answer a = new Answer();
		nm.verifyMobile(phone, "", "2", a);
		assertEquals("0", await(a).json("retCode"));
		Answer sms = new Answer();
		nm.httpGetRequest(nm.getBusinessUrl("sms?phone=" + phone), sms);
		String code = new String(await(sms).data, "UTF-8").trim();
		Answer reg = new Answer();
		nm.registerUser(phone, code, pwd, reg);
		assertEquals("0", await(reg).json("retCode"));
		return phone;
	}

	/** The check-in as DataCenterService.accessService sends it. */
	private Answer checkIn(String account, String pwd) throws Exception {
		Answer a = new Answer();
		nm.httpGetRequest("http://" + HOST + ":8801/phone/index.do?userId=" + account + "&password="
				+ Utils.getMD5Str(Utils.getMD5Str(pwd, 0, 32), 0, 32), a);
		return await(a);
	}

	/** Check-in, then the 0x0011 packet, as DataCenterService does; returns the 0x0012 answer. */
	private UserLoginACK login(String account, String pwd) throws Exception {
		CheckBizResult r = HttpParse.getInstance().paserCheckIn(checkIn(account, pwd).data);
		assertEquals(238, r.mRet);
		nm.setNetworkParams(r.mPort, r.mBusiIP);
		byte[] packet = MakeRequestPacket.makeLogin_0x0011(r.userId, r.mSessionId, (byte) 0x02, "15",
				"robolectric", "000000000000000", "1.0", "crutch");
		Answer a = new Answer();
		nm.requestLogin((short) 0x0011, packet, a);
		assertEquals(0, await(a).nRet);
		UserLoginACK ack = new MakeResponsePacket().makeLoginACKObj_0x0012(a.data);
		assertEquals(r.userId, ack.userId);
		return ack;
	}

	private void logout(int userId) throws Exception {
		Answer a = new Answer();
		nm.requestLoginOut(userId, (byte) 0x02, a);
		assertEquals(0, await(a).nRet);
		assertEquals(0, new MakeResponsePacket().makeLoginOffACKObj_0x0014(a.data).mnRet);
	}

	@Test
	public void loginAnswersWithTheAccountAndAWrongPasswordGetsTheServersMessage() throws Exception {
		String phone = register("secret1");
		Answer wrong = checkIn(phone, "secret2");
		assertTrue(HttpParse.getInstance().paserCheckIn(wrong.data).mRet != 238);
		assertEquals("Wrong password", wrong.json("msg"));

		UserLoginACK ack = login(phone, "secret1");
		assertEquals(State.account(phone).userId, ack.userId);
		assertEquals("", ack.sn);
		assertNotNull(ack.time);
		logout(ack.userId);
		assertNull(State.account(phone).sessionId);
	}

	@Test
	public void businessCallAnswersAndGetsNullWhenTheServerIsDown() throws Exception {
		String phone = newPhone();
		Answer up = new Answer();
		nm.verifyMobile(phone, "", "2", up);
		assertEquals("0", await(up).json("retCode"));

		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int closed = s.getLocalPort();
		s.close();
		nm.setNetworkParams(closed, HOST);
		Answer down = new Answer();
		nm.verifyMobile(phone, "", "2", down);
		assertNull(await(down).data);
		assertTrue(down.nRet != 0);
	}

	@Test
	public void pushOfType2ReachesItsListenerOnTheMainLooper() throws Exception {
		String phone = register("secret1");
		final Object[] got = new Object[2];
		MsgDistribute.getInstance().registerMsgListen(new ReceiveMessageListener(2) {
			@Override
			public void receive(MsgInfo msg) {
				got[1] = Looper.myLooper() == Looper.getMainLooper();
				got[0] = msg.content;
			}
		});
		UserLoginACK ack = login(phone, "secret1");
		State.push(ack.userId, 2, "{\"msgType\":\"1\",\"msgContent\":\"SOS\"}");
		idleUntil(got);
		assertEquals("{\"msgType\":\"1\",\"msgContent\":\"SOS\"}", got[0]);
		assertEquals(true, got[1]);
		logout(ack.userId);
	}
}
