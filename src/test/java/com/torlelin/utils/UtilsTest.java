/*
 * Runs three separate checks. InputUtils tracks pressed keys from key events sent through the
 * current KeyboardFocusManager, handleLongExceStr breaks long text into lines, and
 * FuncsStapleDto.equalObjs compares values where null is allowed.
 */
package com.torlelin.utils;

import static org.junit.Assert.*;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void pressedKeysAreTrackedUntilReleased() {
        // Requires SHIFT to read as not pressed before this test sends any event.
        assertFalse(InputUtils.isKeyPressed(KeyEvent.VK_SHIFT));
        JButton source = new JButton();
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.dispatchEvent(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
        assertTrue(InputUtils.isKeyPressed(KeyEvent.VK_SHIFT));
        kfm.dispatchEvent(new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
        assertFalse(InputUtils.isKeyPressed(KeyEvent.VK_SHIFT));
    }

    @Test
    public void longTextIsWrappedAtWhitespaceAndShortTextKept() {
        // With width 4, "aaa bbb" breaks after the space into "aaa " and "bbb", each ending in a
        // newline. "abcdefgh" has no space, so at width 6 it is cut after six characters.
        assertEquals("aaa \nbbb\n", InputUtils.handleLongExceStr("aaa bbb", 4));
        assertEquals("abcdef\ngh\n", InputUtils.handleLongExceStr("abcdefgh", 6));
        // Text within the width comes back as it is, with no newline added.
        assertEquals("short", InputUtils.handleLongExceStr("short", 10));
    }

    @Test
    public void equalObjsTreatsTwoNullsAsEqual() {
        assertTrue(FuncsStapleDto.equalObjs(null, null));
        assertTrue(FuncsStapleDto.equalObjs("a", "a"));
        assertFalse(FuncsStapleDto.equalObjs("a", null));
        assertFalse(FuncsStapleDto.equalObjs(null, "a"));
    }
}
