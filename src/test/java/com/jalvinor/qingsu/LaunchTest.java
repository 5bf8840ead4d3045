package com.jalvinor.qingsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.Phone;
import phone.Runner;

/** Launch, the agreement on the first run, then the hall. */
@RunWith(Runner.class)
public class LaunchTest {
	@Test
	public void agreeingOpensTheHallAndIsNotAskedAgain() {
		Phone phone = new Phone();
		String first = phone.screen();
		assertTrue(first, first.contains("平台协议及隐私政策"));
		assertTrue(first, first.contains("doc/first.jsp] 平台协议及隐私政策 欢迎使用"));

		phone.tap("同意");
		phone.waitFor(2);
		assertEquals(MainPage.class, phone.top().getClass());
		String hall = phone.screen();
		assertTrue(hall, hall.contains("林间晚风"));
		assertTrue(hall, hall.contains("1.5元/分钟"));

		Phone again = new Phone();
		assertFalse(again.screen().contains("平台协议及隐私政策"));
		again.waitFor(2);
		assertEquals(MainPage.class, again.top().getClass());
	}

	@Test
	public void declineClosesTheApp() {
		Phone phone = new Phone();
		phone.tap("暂不使用");
		assertNull(phone.top());
	}
}
