/*
 * Sends verifyMobile through the shared NetWorkManager, first to StandInServer and then to a
 * loopback port that was just closed. Answer records the callback's arguments and thread. await
 * idles until a call arrives, then checks that it ran exactly once, on the main looper.
 */
package com.quarirex.crutch.networkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.quarirex.crutch.AppTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

import standin.StandInServer;

/** A business call through NetWorkManager and the library, against the stand-in and with the server down. */
@RunWith(RobolectricTestRunner.class)
public class NetWorkManagerTest {

	private static final String HOST = "conn-http.crutch.example";
	private final NetWorkManager nm = NetWorkManager.getInstance();

	/** One callback's arguments, and whether it ran on the main looper. */
	static class Answer implements NetResult {
		/**
		 * This is the value await polls. The other fields are read only after it changes.
		 */
		volatile int calls;
		int nRet;
		byte[] data;
		boolean onMain;

		@Override
		public void onResult(int callingId, int nRet, byte[] data) {
			this.nRet = nRet;
			this.data = data;
			onMain = Looper.myLooper() == Looper.getMainLooper();
			calls++;
		}

		/**
		 * Decodes data as UTF-8 JSON and returns one top-level string. It throws if data is null
		 * or is not JSON.
		 */
		String json(String key) throws Exception {
			return new JSONObject(new String(data, "UTF-8")).getString(key);
		}
	}

	/**
	 * This runs after each test as well as before, because the manager is shared: a test that
	 * points it at a closed port must not leave it there.
	 */
	@Before
	@After
	public void resetAddress() {
		StandInServer.start();
		nm.setNetworkParams(StandInServer.PORT, HOST);
	}

	private static Answer await(final Answer a) throws Exception {
		AppTestSupport.idleUntil(() -> a.calls != 0, 10000);
		assertEquals(1, a.calls);
		assertTrue(a.onMain);
		return a;
	}

	@Test
	public void businessCallAnswersAndGetsNullWhenTheServerIsDown() throws Exception {
		String phone = AppTestSupport.newPhone();
		Answer up = new Answer();
		nm.verifyMobile(phone, "", "2", up);
		assertEquals("0", await(up).json("retCode"));

		// Binding port 0 gets a free loopback port from the system. Closing it at once leaves a
		// port nothing listens on, so the request cannot connect.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int closed = s.getLocalPort();
		s.close();
		nm.setNetworkParams(closed, HOST);
		Answer down = new Answer();
		nm.verifyMobile(phone, "", "2", down);
		// A failed request must still call back once on the main looper, with null data and a
		// non-zero nRet.
		assertNull(await(down).data);
		assertTrue(down.nRet != 0);
	}
}
