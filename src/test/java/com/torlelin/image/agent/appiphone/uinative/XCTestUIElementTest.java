/*
 * Parses a recorded XCTest element tree with Gson and converts it with getAsUIElement. The tests
 * check the class mapping, the text fields and the hit test in UIElement.collectElementIn.
 */
package com.torlelin.image.agent.appiphone.uinative;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import org.junit.Test;

public class XCTestUIElementTest {
	/**
	 * Single quotes are accepted because Gson.fromJson on a string reads in lenient mode. The
	 * button is marked invisible, and the static text has a placeholder but no value.
	 */
	static final String TREE = "{'class': 'XCUIElementTypeWindow', 'accessibilityFrame': {'origin': {'x': 0, 'y': 0}, 'size': {'width': 100, 'height': 200}},"
			+ " 'subviews': ["
			+ "  {'class': 'XCUIElementTypeTextField', 'value': 'typed', 'label': 'Name',"
			+ "   'accessibilityFrame': {'origin': {'x': 10.7, 'y': 10}, 'size': {'width': 20, 'height': 20}}},"
			+ "  {'class': 'XCUIElementTypeButton', 'label': 'Go', 'visible': false,"
			+ "   'accessibilityFrame': {'origin': {'x': 10, 'y': 10}, 'size': {'width': 20, 'height': 20}}},"
			+ "  {'class': 'XCUIElementTypeStaticText', 'placeholder': 'hint', 'accessibilityLabel': 'Far',"
			+ "   'accessibilityFrame': {'origin': {'x': 50, 'y': 50}, 'size': {'width': 10, 'height': 10}}}]}";

	private static UIElement tree() {
		return new Gson().fromJson(TREE, XCTestUIElement.class).getAsUIElement();
	}

	@Test
	public void buildsTheElementTree() {
		UIElement root = tree();
		// The window has no specific mapping and becomes the generic UIAElement class.
		assertEquals(UIAElementClass.UIAElement.name(), root.getClazz());
		UIElement field = root.getSubviews()[0];
		assertEquals("UIATextField", field.getClazz());
		assertEquals("typed", field.getText());
		assertEquals("Name", field.getName());
		UIElement hinted = root.getSubviews()[2];
		// A static text with a placeholder is classed as a text field, and the placeholder fills
		// both its text and its value.
		assertEquals("UIATextField", hinted.getClazz());
		assertEquals("hint", hinted.getText());
		assertEquals("hint", hinted.getValue());
		// An element of an unmapped type is classed by its knownSuperClass.
		assertEquals("UIATextField", new Gson().fromJson("{'class': 'XCUIElementTypeOther', 'knownSuperClass': 'UITextField'}",
				XCTestUIElement.class).getAsUIElement().getClazz());
	}

	@Test
	public void collectsTheVisibleElementsAtAPoint() {
		UIElement root = tree();
		List<UIElement> at = new ArrayList<>();
		// The point (10,10) hits the root and the text field, whose origin x of 10.7 still covers
		// x 10. The button with the same frame is skipped because it is invisible.
		UIElement.collectElementIn(10, 10, root, at);
		assertEquals(List.of(root, root.getSubviews()[0]), at);

		List<UIElement> all = new ArrayList<>();
		// Negative coordinates collect every visible element, in tree order.
		UIElement.collectElementIn(-1, -1, root, all);
		assertEquals(List.of(root, root.getSubviews()[0], root.getSubviews()[2]), all);

		List<UIElement> edge = new ArrayList<>();
		// (30,30) is the far corner of the 20-by-20 frame at (10,10) and does not count as inside
		// it, so only the root matches.
		UIElement.collectElementIn(30, 30, root, edge);
		assertEquals(List.of(root), edge);
	}
}
