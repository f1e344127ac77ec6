/*
 * Holds one node of a native iOS view tree that Gson fills from JSON, with the JSON key "class"
 * mapped to clazz and nested subviews forming the tree. toString walks the tree recursively and
 * indents each level by four more spaces. collectElementIn does a depth-first walk and gathers
 * every visible node whose accessibility frame contains a point. isHidden decides visibility from
 * the string-valued isHidden and alpha fields. XCTestUIElement builds instances of this type
 * through the package-private setters.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.google.gson.annotations.SerializedName;

import java.awt.Rectangle;
import java.util.List;

public class UIElement {
	@SerializedName("class")
	private String clazz;
	private String knownSuperClass;
	private UIElement[] subviews;
	private String accessibilityLabel;
	private String accessibilityIdentifier;
	private String title;
	private String text;
	private String currentTitle;
	private AccessibilityFrame accessibilityFrame;
	private AccessibilityFrame frame;
	/**
	 * Kept as a string, not a boolean; isHidden treats "true" in any letter case, or "1", as
	 * hidden, and treats anything else, including null, as visible.
	 */
	private String isHidden;
	/**
	 * Only the exact string "0" counts as fully transparent in isHidden; "0.0" or "0.00" leave the
	 * element visible.
	 */
	private String alpha;
	private String isAccessibilityElement;
	/**
	 * Starts at -1 and keeps that value unless setChecked is called, so getChecked returns -1 for
	 * an element that never had a checked state assigned.
	 */
	private int checked = -1;
	private String accessibilityHint;
	private String accessibilityValue;
	private String value;
	private String placeholder;
	private IosColor experi_backgroundColor;
	private IosColor experi_textColor;
	private String tag;
	private boolean isEnabled;
	private boolean isFirstResponder;
	private boolean isAutomator = false;
	private String xcElementType;
	private String name;
	private String label;

	public String toString() {
		return toString(0);
	}

	/**
	 * Builds the indent from level spaces and gives each child level + 4, so a root printed at 0
	 * has children at 4 spaces and grandchildren at 8. The frame line is written only when
	 * accessibilityFrame is set, and each subview gets its own "subviews:" header at the parent's
	 * indent.
	 */
	public String toString(int level) {
		final StringBuilder indent = new StringBuilder();
		for (int i = 0; i < level; i++) {
			indent.append(" ");
		}

		StringBuilder sb = new StringBuilder();
		sb.append(indent).append("clazz: ").append(clazz).append("\n");
		sb.append(indent).append("accessibilityLabel: ")
				.append(accessibilityLabel).append("\n");
		sb.append(indent).append("accessibilityIdentifier: ")
				.append(accessibilityIdentifier).append("\n");
		sb.append(indent).append("tag: ").append(tag).append("\n");

		sb.append(indent).append("title: ").append(title).append("\n");
		sb.append(indent).append("text: ").append(text).append("\n");
		sb.append(indent).append("isEnabled: ").append(isEnabled).append("\n");

		if (accessibilityFrame != null) {
			sb.append(indent);
			if (accessibilityFrame.origin != null) {
				sb.append(accessibilityFrame.origin.toString()).append("  ");
			}
			if (accessibilityFrame.size != null) {
				sb.append(accessibilityFrame.size.toString());
			}
			sb.append("\n");
		}

		if (subviews != null) {
			for (UIElement subview : subviews) {
				sb.append(indent).append("subviews:").append("\n");
				sb.append(subview.toString(level + 4)).append("\n");
			}
		}

		return sb.toString();
	}

	/**
	 * Adds nodes in pre-order, so a parent always comes before its matching children. A hidden
	 * node, or one without a complete frame (origin and size), is skipped together with its whole
	 * subtree. Children are searched only when the parent's frame holds the point, so a child
	 * drawn outside its parent is never found. Both elem and list must be non-null.
	 */
	public static void collectElementIn(int x, int y, UIElement elem,
			List<UIElement> list) {

		if (isHidden(elem)) {
			return;
		}

		if (elem.accessibilityFrame != null
				&& elem.accessibilityFrame.origin != null
				&& elem.accessibilityFrame.size != null) {
			// The casts truncate toward zero, so an origin of 10.7 becomes 10. Rectangle.contains
			// includes the left and top edges but not the right and bottom ones: a frame at (0,0)
			// with size 100x50 contains (99,49) but not (100,50), and a frame with zero width or
			// height contains nothing.
			Rectangle r = new Rectangle(
					(int) elem.accessibilityFrame.origin.x,
					(int) elem.accessibilityFrame.origin.y,
					(int) elem.accessibilityFrame.size.width,
					(int) elem.accessibilityFrame.size.height);

			// x == -1 collects every visible element regardless of position
			if (x == -1 || r.contains(x, y)) {
				list.add(elem);
				if (elem.subviews != null) {
					for (UIElement subElement : elem.subviews) {
						collectElementIn(x, y, subElement, list);
					}
				}
			}
		}
	}

	/**
	 * Returns true when either flag marks the element hidden. For example, isHidden "0" with alpha
	 * "0" is still hidden because of alpha. el must not be null, because its fields are read
	 * directly.
	 */
	public static boolean isHidden(UIElement el) {
		boolean isHiddenRetVal = el.isHidden != null
				&& ("true".equalsIgnoreCase(el.isHidden) || "1"
						.equals(el.isHidden));

		boolean isAlphaZero = el.alpha != null
				&& "0".equalsIgnoreCase(el.alpha);
		isHiddenRetVal = isAlphaZero || isHiddenRetVal;
		return isHiddenRetVal;
	}

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public String getKnownSuperClass() {
		return knownSuperClass;
	}

	public void setKnownSuperClass(String knownSuperClass) {
		this.knownSuperClass = knownSuperClass;
	}

	public UIElement[] getSubviews() {
		return subviews;
	}

	void setSubviews(UIElement[] subviews) {
		this.subviews = subviews;
	}

	public String getAccessibilityLabel() {
		return accessibilityLabel;
	}

	public void setAccessibilityLabel(String accessibilityLabel) {
		this.accessibilityLabel = accessibilityLabel;
	}

	public String getAccessibilityIdentifier() {
		return accessibilityIdentifier;
	}

	public void setAccessibilityIdentifier(String accessibilityIdentifier) {
		this.accessibilityIdentifier = accessibilityIdentifier;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public AccessibilityFrame getAccessibilityFrame() {
		return accessibilityFrame;
	}

	void setAccessibilityFrame(AccessibilityFrame accessibilityFrame) {
		this.accessibilityFrame = accessibilityFrame;
	}

	public AccessibilityFrame getFrame() {
		return frame;
	}

	public void setFrame(AccessibilityFrame frame) {
		this.frame = frame;
	}

	void setIsHidden(String isHidden) {
		this.isHidden = isHidden;
	}

	public String getAlpha() {
		return alpha;
	}

	public void setAlpha(String alpha) {
		this.alpha = alpha;
	}

	public int getChecked() {
		return checked;
	}

	public void setChecked(int checked) {
		this.checked = checked;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	public IosColor getExperiBackgroundColor() {
		return experi_backgroundColor;
	}

	public IosColor getExperiTextColor() {
		return experi_textColor;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public boolean getIsFirstResponder() {
		return isFirstResponder;
	}

	public boolean isAutomator() {
		return isAutomator;
	}

	public void setAutomator(boolean isAutomator) {
		this.isAutomator = isAutomator;
	}

	public String getXcElementType() {
		return xcElementType;
	}

	void setXcElementType(String xcElementType) {
		this.xcElementType = xcElementType;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the same field as getName, so both give the name that XCTestUIElement chose from
	 * accessibilityLabel or label.
	 */
	public String getID() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
