/*
 * Tests HttpResultParser on plain JUnit, with no Android runner. For each parser, a body that is
 * not JSON, or is null or empty, must still give a result object: either a non-zero code or an
 * empty, non-null list. A well-formed body must fill the typed fields.
 */
package com.quarirex.crutch.networkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quarirex.crutch.entity.DrivingTrackPointsAck;
import com.quarirex.crutch.entity.FenceAck;
import com.quarirex.crutch.entity.WearnSetsInfo;

import org.junit.Test;

public class HttpResultParserTest {

	@Test
	public void trackPointsAreNeverNull() {
		DrivingTrackPointsAck ack = HttpResultParser.paserDrivingTrackPoint("not json");
		assertNotEquals(0, ack.resultCode);
		assertTrue(ack.driveTrackPoints.isEmpty());

		// retCode arrives as the string "0", yet it must be read back as the number 0 in
		// resultCode.
		ack = HttpResultParser.paserDrivingTrackPoint("{\"retCode\":\"0\",\"message\":\"\",\"data\":["
				+ "{\"lat\":39.9,\"lng\":116.4,\"devtime\":\"20240101080000\",\"gpstime\":\"20240101080000\",\"locationType\":2}]}");
		assertEquals(0, ack.resultCode);
		assertEquals(116.4, ack.driveTrackPoints.get(0).lng, 0);
		assertEquals(2, ack.driveTrackPoints.get(0).locationType);
	}

	@Test
	public void fencesAreNeverNull() {
		assertNotEquals(0, HttpResultParser.paserSearchFence(null).retCode);

		FenceAck ack = HttpResultParser.paserSearchFence("{\"retCode\":\"0\",\"message\":\"\",\"data\":[{\"fenceId\":7,"
				+ "\"desc\":\"home\",\"mindType\":1,\"radius\":300,\"mapType\":0,\"status\":0,\"lat\":39.9,\"lon\":116.4}]}");
		assertEquals(0, ack.retCode);
		assertEquals(7, ack.data.get(0).baseInfo.fenceId);
		// The sample has no baidu_address key, so the field must stay null rather than become an
		// empty string.
		assertEquals(null, ack.data.get(0).baseInfo.baidu_address);
	}

	@Test
	public void categoriesAreNeverNull() {
		WearnSetsInfo info = HttpResultParser.paserWearningCategory("");
		assertNotNull(info.data);
		assertTrue(info.data.isEmpty());

		info = HttpResultParser.paserWearningCategory("{\"retCode\":\"0\",\"data\":[{\"typeId\":101001,\"typeName\":\"SOS\"}]}");
		assertEquals(101001, (int) info.data.get(0).typeId);
	}

	@Test
	public void remindersOfEmptyDataAreAnEmptyList() {
		assertTrue(HttpResultParser.parseRemindSet("").isEmpty());
		// In the array form the flag is keyed isopen, and it must end up in openFlag.
		assertEquals("1", HttpResultParser.parseRemindSet("[{\"id\":\"3\",\"isopen\":\"1\"}]").get(0).openFlag);
	}
}
