/*
 * Checks several device helpers in isolation. TouchUtils rewrites getevent-style lines into
 * sendevent commands, DumpReflectionUtils lists methods as JSON, MockLocation checks its input,
 * and DeviceLogHelper finds the last dated iOS log line.
 */
package com.torlelin.device;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;

public class DeviceUtilitiesTest {
	@Test
	public void getEventLinesBecomeSendEvents() {
		// The three hex fields become decimal: 0003 is 3, 0035 is 53 and 000001f4 is 500. The
		// trailing carriage return is dropped, and lines not in device form pass through
		// unchanged.
		assertEquals("sendevent /dev/input/event1 3 53 500\nsleep 1\nadd device 1\n",
				TouchUtils.toSendEvents("/dev/input/event1: 0003 0035 000001f4\r\nsleep 1\nadd device 1\n"));
	}

	@Test
	public void getEventHeaderIsCopiedAndAllFValueIsMinusOne() {
		// ffffffff is read as a signed 32-bit value, giving -1, and the header line naming the
		// device is kept as it is.
		assertEquals("add device 1: /dev/input/event1\nsendevent /dev/input/event1 3 57 -1\n",
				TouchUtils.toSendEvents("add device 1: /dev/input/event1\n/dev/input/event1: 0003 0039 ffffffff\n"));
	}

	/**
	 * These classes give the reflection dump methods of varied visibility, parameter and return
	 * type, spread over a class chain.
	 */
	static class Base {
		private void a() {
		}

		void b(int x) {
		}
	}

	static class Sub extends Base {
		protected String c() {
			return null;
		}

		public void d() {
		}
	}

	static class Generic<T> {
		void e(Object x) {
		}
	}

	static class OfString extends Generic<String> {
	}

	@Test
	public void describesTheMethodsOfAGenericSuperclass() {
		JSONArray methods = new JSONArray(DumpReflectionUtils.describeMethods(OfString.class));
		// Only e is listed: OfString declares nothing, the walk reaches Generic, and no methods of
		// Object appear.
		assertEquals(1, methods.length());
		assertEquals("e", methods.getJSONObject(0).getString("mn"));
	}

	@Test
	public void describesNonPublicMethodsUpTheClassChain() {
		JSONArray methods = new JSONArray(DumpReflectionUtils.describeMethods(Sub.class));
		Set<String> names = new HashSet<>();
		for (int i = 0; i < methods.length(); i++) {
			names.add(methods.getJSONObject(i).getString("mn") + methods.getJSONObject(i).getJSONArray("p") + methods.getJSONObject(i).getString("r"));
		}
		// Each entry is keyed by name (mn), parameter type names (p) and return type (r). The
		// public d is absent, while the private a from Base is present.
		assertEquals(Set.of("a[]void", "b[\"int\"]void", "c[]java.lang.String"), names);
	}

	@Test
	public void mockLocationChecksItsValues() {
		// The latitude string is trimmed before parsing. A longitude of 181, an empty latitude and
		// a third value of 9000 are each refused with IllegalArgumentException.
		assertEquals(32.5, new MockLocation(" 32.5 ", "10").latitude(), 0);
		assertThrows("Longitude is invalid. It should be in the range from -180 to 180", IllegalArgumentException.class,
				() -> new MockLocation(0, 181));
		assertThrows(IllegalArgumentException.class, () -> new MockLocation("", "1"));
		assertThrows(IllegalArgumentException.class, () -> new MockLocation(0, 0, 9000));
	}

	@Test
	public void findsTheLastIosLogDate() throws Exception {
		// The expected date comes from the second line, not the final one, and the undated line is
		// passed over; input with no dated line throws.
		assertEquals("Mar 05 14:02:11", DeviceLogHelper.getInstance()
				.getLastIOSLogDateString("Mar 05 14:02:10 a\nMar 05 14:02:11 b\nnot dated\nMar 05 14:02:12 last"));
		assertThrows(Exception.class, () -> DeviceLogHelper.getInstance().getLastIOSLogDateString("no date\nhere"));
	}
}
