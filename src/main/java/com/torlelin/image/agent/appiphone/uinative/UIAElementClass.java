package com.torlelin.image.agent.appiphone.uinative;

/**
 * Element classes in their UIAutomation names.
 */
public enum UIAElementClass {
	UIATextField, UIAElement;

	/**
	 * The first class but UIAElement whose name, without its "UIA" prefix, appears in clazz, then knownSuperClass,
	 * then description; UIAElement when none does.
	 */
	public static UIAElementClass findClass(String description, String knownSuperClass, String clazz) {
		for (String s : new String[] { clazz, knownSuperClass, description }) {
			for (UIAElementClass c : values()) {
				if (c != UIAElement && s != null && s.contains(c.name().substring(3))) {
					return c;
				}
			}
		}
		return UIAElement;
	}
}
