package com.quarirex.crutch.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DesUtilTest {

	@Test
	public void roundTripGivesTheTextBack() throws Exception {
		String plain = "13800138000 密码 pw!";
		String cipher = DesUtil.encrypt(plain, DesUtil.DES_KEY);
		assertNotEquals(plain, cipher);
		assertFalse(cipher.contains("13800138000"));
		assertEquals(plain, DesUtil.decrypt(cipher, DesUtil.DES_KEY));
	}

	@Test
	public void wrongKeyDoesNotGiveTheTextBack() {
		String plain = "secret-password";
		String cipher = DesUtil.encrypt(plain, DesUtil.DES_KEY);
		String result;
		try {
			result = DesUtil.decrypt(cipher, "Another#Key1");
		} catch (Exception e) {
			return;
		}
		assertNotEquals(plain, result);
	}
}
