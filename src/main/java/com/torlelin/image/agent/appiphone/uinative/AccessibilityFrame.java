package com.torlelin.image.agent.appiphone.uinative;

/**
 * Gson target for an element's frame: its origin and size in points.
 */
public class AccessibilityFrame {
	public Origin origin;
	public Size size;

	public static class Origin {
		public double x;
		public double y;

		public String toString() {
			return "x: " + x + ", y: " + y;
		}
	}

	public static class Size {
		public double width;
		public double height;

		public String toString() {
			return "width: " + width + ", height: " + height;
		}
	}
}
