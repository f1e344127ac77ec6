/*
 * A Serializable holder for a UI element's class and bounds strings, which toXpath combines into
 * an XPath expression that matches both attributes.
 */
package com.torlelin.device.android;

import java.io.Serializable;

public class UiObject implements Serializable {
	String clazz;
	String bounds;

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}
	
	
	public String getBounds() {
		return bounds;
	}

	public void setBounds(String bounds) {
		this.bounds = bounds;
	}

	public String toXpath() {
		StringBuilder xpath = new StringBuilder();
		xpath.append("//");
		xpath.append("*[");
		xpath.append("@class='").append(getClazz()).append("' and ");
		xpath.append("@bounds='").append(getBounds()).append("']");
		
		return xpath.toString();
	}
}
