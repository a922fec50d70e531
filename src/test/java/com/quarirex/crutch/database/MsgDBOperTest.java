/*
 * Exercises MsgDBOper on the Robolectric application context. Messages are inserted for a user,
 * read back all at once or by type, and deleted by device. The tests hold it to three rules.
 * Results come newest first by their time text. Inserting an id again adds no copy. Rows are kept
 * apart by both user id and sn.
 */
package com.quarirex.crutch.database;

import static org.junit.Assert.assertEquals;

import com.quarirex.crutch.entity.MsgInfoDetail;
import com.quarirex.crutch.entity.UserBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MsgDBOperTest {

	// Each test uses its own user id: the instance is process-wide.
	private static UserBean user(int userId, String sn) {
		UserBean bean = new UserBean();
		bean.userId = userId;
		bean.sn = sn;
		return bean;
	}

	/**
	 * Every other field is derived from the id, so a row read back can be checked against the id
	 * it was stored under.
	 */
	private static MsgInfoDetail msg(String id, int type, String time) {
		MsgInfoDetail m = new MsgInfoDetail();
		m.id = id;
		m.serviceId = "s" + id;
		m.msgType = type;
		m.time = time;
		m.msgContent = "content " + id;
		m.lat = "22.5";
		m.lng = "113.9";
		m.address = "addr " + id;
		return m;
	}

	private static List<String> ids(List<MsgInfoDetail> list) {
		List<String> ids = new ArrayList<String>();
		for (MsgInfoDetail m : list) {
			ids.add(m.id);
		}
		return ids;
	}

	private static MsgDBOper db() {
		return MsgDBOper.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void newestFirstWithoutDuplicatesAndByType() {
		UserBean u = user(101, "SN-A");
		db().insertMsgs(u, Arrays.asList(msg("1", 2, "2024-05-01 08:00:00"), msg("2", 3, "2024-05-03 09:30:00"),
				msg("3", 2, "2024-05-02 23:59:59")));
		// Fetched again (e.g. not yet marked read on the server): nothing is doubled.
		db().insertMsgs(u, Arrays.asList(msg("2", 3, "2024-05-03 09:30:00"), msg("4", 2, "2024-05-04 07:00:00")));

		List<MsgInfoDetail> all = db().queryAllMsg(u);
		// Times run 1 at 1 May 08:00, 3 at 2 May 23:59:59, 2 at 3 May 09:30 and 4 at 4 May 07:00,
		// which gives 4, 2, 3, 1 newest first. A second copy of 2 would show up as a fifth id.
		assertEquals(Arrays.asList("4", "2", "3", "1"), ids(all));
		assertEquals("content 2", all.get(1).msgContent);
		assertEquals("s2", all.get(1).serviceId);
		assertEquals(3, all.get(1).msgType);
		assertEquals("addr 2", all.get(1).address);

		// The type is passed as text. Type 9 has no rows and must give an empty list rather than
		// null.
		assertEquals(Arrays.asList("4", "3", "1"), ids(db().queryMsgByType(u, "2")));
		assertEquals(Arrays.asList("2"), ids(db().queryMsgByType(u, "3")));
		assertEquals(0, db().queryMsgByType(u, "9").size());
	}

	@Test
	public void keptPerUserAndDeviceAndDeletedByDevice() {
		// a and b share user 202 on two devices, while other shares device SN-A with a different
		// user, so each pair differs in exactly one key.
		UserBean a = user(202, "SN-A");
		UserBean b = user(202, "SN-B");
		UserBean other = user(203, "SN-A");
		db().insertMsgs(a, Arrays.asList(msg("1", 2, "2024-05-01 08:00:00"), msg("2", 2, "2024-05-01 09:00:00")));
		db().insertMsgs(b, Arrays.asList(msg("1", 2, "2024-05-01 08:00:00")));
		db().insertMsgs(other, Arrays.asList(msg("1", 2, "2024-05-01 08:00:00")));

		assertEquals(Arrays.asList("2", "1"), ids(db().queryAllMsg(a)));
		assertEquals(Arrays.asList("1"), ids(db().queryAllMsg(b)));

		// Only user 202 on SN-A goes; b (other device) and other (other user on SN-A) each keep
		// their one row.
		db().deleteBySn(202, "SN-A");
		assertEquals(0, db().queryAllMsg(a).size());
		assertEquals(1, db().queryAllMsg(b).size());
		assertEquals(1, db().queryAllMsg(other).size());
	}
}
