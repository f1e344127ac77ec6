/*
 * Checks the XPath text built by UiObject, and the version lookup and ordering of
 * AndroidVirtualDeviceInstance.
 */
package com.torlelin.device.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.torlelin.device.android.emulator.AndroidVirtualDeviceInstance;

import java.util.Map;

import org.junit.Test;

public class UiObjectTest {
	@Test
	public void xpathNamesClassAndBounds() {
		UiObject o = new UiObject();
		o.setClazz("android.widget.Button");
		o.setBounds("[0,0][10,20]");
		// Class and bounds are joined with "and" inside one predicate.
		assertEquals("//*[@class='android.widget.Button' and @bounds='[0,0][10,20]']", o.toXpath());
	}

	@Test
	public void virtualDeviceOsVersionComesFromItsTarget() {
		AndroidVirtualDeviceInstance avd = new AndroidVirtualDeviceInstance();
		avd.setTarget("android-23");
		// A target of the form android-23 maps to 6.0, and a target with no API level gives an
		// empty string.
		assertEquals("6.0", avd.getOsVersion());
		avd.setTarget("Google APIs");
		assertEquals("", avd.getOsVersion());
	}

	/**
	 * Builds an instance from a config map alone.
	 */
	private static AndroidVirtualDeviceInstance avd(Map<String, String> config) {
		AndroidVirtualDeviceInstance avd = new AndroidVirtualDeviceInstance();
		avd.setConfig(config);
		return avd;
	}

	@Test
	public void virtualDevicesCompareTheSameBothWays() {
		AndroidVirtualDeviceInstance small = avd(Map.of("hw.ramSize", "1024"));
		AndroidVirtualDeviceInstance big = avd(Map.of("hw.ramSize", "2048"));
		AndroidVirtualDeviceInstance more = avd(Map.of("hw.ramSize", "1024", "hw.lcd.density", "420"));
		// compareTo must be antisymmetric: a.compareTo(b) and b.compareTo(a) have opposite signs,
		// including when one config has an extra key.
		assertEquals(-Integer.signum(small.compareTo(big)), Integer.signum(big.compareTo(small)));
		assertNotEquals(0, small.compareTo(more));
		assertEquals(-Integer.signum(small.compareTo(more)), Integer.signum(more.compareTo(small)));
		// The AvdId entry plays no part in the ordering, so configs that differ only there compare
		// equal.
		assertEquals(0, small.compareTo(avd(Map.of("hw.ramSize", "1024", "AvdId", "other"))));
	}
}
