/*
 * Keeps a static set of held key codes, filled by a global AWT key dispatcher that is registered
 * when the class loads, and answers queries on that set; it also wraps long text into lines. The
 * dispatcher and isKeyPressed both lock on the class object, because the set is a plain HashSet.
 */
package com.torlelin.utils;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputUtils {
	private static Set<Integer> keyEventConstantPressedSet = new HashSet<Integer>();
	// tracks the keys currently held down, without consuming the events
	static {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent ke) {
					synchronized (InputUtils.class) {
						switch (ke.getID()) {
						case KeyEvent.KEY_PRESSED:
							keyEventConstantPressedSet.add(ke.getKeyCode());
							break;
						case KeyEvent.KEY_RELEASED:
							keyEventConstantPressedSet.remove(ke.getKeyCode());
							break;
						}
					// Returning false lets every key event go on to normal delivery.
					return false;
				}
			}
		});
	}

	public static boolean isKeyPressed(Integer keyEventConst) {
		synchronized (InputUtils.class) {
			return keyEventConstantPressedSet.contains(keyEventConst);
		}
	}

	public static String handleLongExceStr(String text, int sizeToShow) {
		// For example, "ab cd ef" with sizeToShow 5 becomes "ab cd \nef\n"; text shorter than
		// sizeToShow comes back unchanged.
		if(text.length() >= sizeToShow){
		String retvalue = "";
		// breaks the text into lines of at most sizeToShow characters, preferably at whitespace
		Pattern regex = Pattern.compile("(.{1," + sizeToShow + "}(?:\\s|$))|(.{0," + sizeToShow + "})", Pattern.DOTALL);

		Matcher regexMatcher = regex.matcher(text);

		while (regexMatcher.find()) {
			// Skips blank matches, such as the zero-length match at the end of the text.
			if ((regexMatcher.group() != null && !regexMatcher.group().trim().isEmpty()))
				retvalue += regexMatcher.group() + "\n";
		}
		return retvalue;
		}
		return text;
	}
}
