/*
 * Gson fills public fields with an element as reported by XCTest, and getAsUIElement converts it
 * and all of its subviews, recursively, into the UIElement model. The conversion picks name,
 * label, text and value by fixed fallback orders and derives the class through
 * UIAElementClass.findClass. A placeholder then forces the text-field class. The order of steps
 * matters: text is chosen using the class from findClass before the placeholder override, and a
 * missing value is then filled from that chosen text.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;

public class XCTestUIElement {
	public AccessibilityFrame accessibilityFrame;
	public AccessibilityFrame visibleFrame;
	@SerializedName("class")
	public String clazz = null;
	public String[] classes;
	public XCTestUIElement[] subviews;
	public String text = null;
	public String label = null;
	public String accessibilityLabel = null;
	public boolean checked = false;
	public String placeholder = null;
	public String value = null;
	public boolean isEnabled = true;
	public boolean visible = true;
	public String knownSuperClass = null;
	public String description = null;
	public String xcElementType = null;

	/**
	 * Produces a new UIElement tree and leaves this object unchanged; the automator flag is set on
	 * every converted node.
	 */
	public UIElement getAsUIElement() {
		UIElement retVal = new UIElement();

		retVal.setAccessibilityFrame(accessibilityFrame);
		retVal.setAutomator(true);
		retVal.setIsEnabled(isEnabled);
		retVal.setAccessibilityLabel(accessibilityLabel);
		retVal.setXcElementType(xcElementType);
		retVal.setName(decideOnName());
		retVal.setLabel(decideOnLabel());
		retVal.setValue(value);
		retVal.setPlaceholder(placeholder);
		// Maps visible to "0" or "1", the values UIElement.isHidden reads, so an invisible element
		// and its subtree drop out of collectElementIn.
		retVal.setIsHidden(visible ? "0" : "1");
		retVal.setKnownSuperClass(knownSuperClass);

		retVal.setClazz(UIAElementClass.findClass(description, knownSuperClass, clazz)
				.name());

		// At this point getValue still holds the raw XCTest value, so the text decision never sees
		// the fallback value that is filled in below.
		retVal.setText(decideText(retVal.getClazz(), retVal.getXcElementType(),
				retVal.getValue(), retVal.getLabel(), retVal.getPlaceholder(),
				text));

		// Runs after the text decision, so decideText sees the class from findClass, not
		// UIATextField. Any non-null placeholder, even an empty one, forces the class.
		if (placeholder != null) {
			retVal.setClazz(UIAElementClass.UIATextField.name());
		}

		if (value == null) {
			retVal.setValue(decideOnValue(retVal.getText(), retVal.getLabel(),
					retVal.getAccessibilityLabel()));
		}

		if (subviews != null) {
			UIElement[] subs = new UIElement[subviews.length];
			for (int i = 0; i < subviews.length; i++) {
				subs[i] = subviews[i].getAsUIElement();
			}

			retVal.setSubviews(subs);
		}

		return retVal;
	}

	/**
	 * The value wins only for text-field types. For example, type "XCUIElementTypeTextField" with
	 * value "abc" gives "abc"; with value null and placeholder "Search" it gives "Search";
	 * otherwise label wins, and oldText is the last resort.
	 */
	private static String decideText(String clazz, String xcElementType,
			String value, String label, String placeHolder, String oldText) {
		if (((xcElementType != null && xcElementType.contains("TextField")) || (clazz != null && clazz
				.contains("TextField"))) && value != null) {
			return value;
		}

		if (placeHolder != null) {
			return placeHolder;
		}

		if (label != null) {
			return label;
		}

		return oldText;
	}

	/**
	 * Skips empty strings as well as nulls. For example, accessibilityLabel "" with label "OK"
	 * gives the name "OK", and when both are empty the name is null.
	 */
	private String decideOnName() {
		if (!Strings.isNullOrEmpty(accessibilityLabel)) {
			return accessibilityLabel;
		} else if (!Strings.isNullOrEmpty(label)) {
			return label;
		}
		return null;
	}

	/**
	 * Checks only for null, unlike decideOnName, so label "" with accessibilityLabel "Go" gives
	 * the label "" while the name becomes "Go".
	 */
	private String decideOnLabel() {
		if (label != null) {
			return label;
		} else if (accessibilityLabel != null) {
			return accessibilityLabel;
		} else if (value != null) {
			return value;
		}
		return null;
	}

	/**
	 * Used only when XCTest sent no value; the chosen text is tried first, so the value usually
	 * ends up equal to the displayed text.
	 */
	private static String decideOnValue(String text, String label,
			String accessibilityLabel) {
		if (text != null) {
			return text;
		} else if (label != null) {
			return label;
		} else if (accessibilityLabel != null) {
			return accessibilityLabel;
		}
		return null;
	}

	public String toString() {
		return toString(0);
	}

	/**
	 * Follows the layout of UIElement.toString: intend spaces of indent, four more per subview
	 * level, and a frame line only when accessibilityFrame is set.
	 */
	public String toString(int intend) {
		String space = "";
		for (int i = 0; i < intend; i++) {
			space += " ";
		}

		StringBuffer sb = new StringBuffer();
		sb.append(space);
		sb.append("clazz: ");
		sb.append(clazz);
		sb.append("\n");
		sb.append(space);
		sb.append("accessibilityLabel: ");
		sb.append(accessibilityLabel);
		sb.append("\n");
		sb.append(space);
		sb.append("accessibilityIdentifier: ");
		sb.append("\n");
		sb.append(space);
		sb.append("tag: ");
		sb.append("\n");

		sb.append(space);
		sb.append("title: ");
		sb.append("\n");

		sb.append(space);
		sb.append("text: ");
		sb.append(text);
		sb.append("\n");

		if (accessibilityFrame != null) {
			sb.append(space);
			if (accessibilityFrame.origin != null) {
				sb.append(accessibilityFrame.origin.toString());
				sb.append("  ");
			}
			if (accessibilityFrame.size != null) {
				sb.append(accessibilityFrame.size.toString());
			}
			sb.append("\n");
		}

		if (subviews != null) {
			for (XCTestUIElement subview : subviews) {
				sb.append(space);
				sb.append("subviews:");
				sb.append("\n");
				sb.append(subview.toString(intend + 4));
				sb.append("\n");
			}
		}

		return sb.toString();
	}
}
