package com.torlelin.device.android;

import static org.junit.Assert.assertEquals;

import com.torlelin.device.android.emulator.AndroidVirtualDeviceInstance;

import org.junit.Test;

public class UiObjectTest {
	@Test
	public void xpathNamesClassAndBounds() {
		UiObject o = new UiObject();
		o.setClazz("android.widget.Button");
		o.setBounds("[0,0][10,20]");
		assertEquals("//*[@class='android.widget.Button' and @bounds='[0,0][10,20]']", o.toXpath());
	}

	@Test
	public void virtualDeviceOsVersionComesFromItsTarget() {
		AndroidVirtualDeviceInstance avd = new AndroidVirtualDeviceInstance();
		avd.setTarget("android-23");
		assertEquals("6.0", avd.getOsVersion());
		avd.setTarget("Google APIs");
		assertEquals("", avd.getOsVersion());
	}
}
