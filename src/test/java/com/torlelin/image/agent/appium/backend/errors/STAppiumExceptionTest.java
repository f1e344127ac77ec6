/*
 * Checks that the STAppiumException factories pick the expected ErrorCode and build the expected
 * messages.
 */
package com.torlelin.image.agent.appium.backend.errors;

import static org.junit.Assert.assertEquals;

import com.torlelin.image.agent.appium.backend.model.ElementQuery;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class STAppiumExceptionTest {

    @Test
    public void errorsMapToTheirCodes() {
        // A lookup by ElementQuery maps to the 404 code, and a lookup by element id maps to the
        // 500 code.
        assertEquals(ErrorCode.NO_SUCH_ELEMENT_404, STAppiumException.newNoSuchElementException(new ElementQuery()).err);
        assertEquals(ErrorCode.NO_SUCH_ELEMENT_500, STAppiumException.newNoSuchElementException("id1").err);

        STAppiumException e = STAppiumException.newUnknownErrorException(List.of(new Exception("x"), new Exception("y")));
        assertEquals(ErrorCode.UNHANDLED_ERROR, e.err);
        // The cause messages are joined with a comma and space after the fixed prefix.
        assertEquals("An unknown server-side error occurred. following errors occurred: x, y", e.getMessage());

        e = STAppiumException.newNoSuchWindowException("w3", Arrays.asList("w1", "w2"));
        assertEquals(ErrorCode.NO_SUCH_WINDOW, e.err);
        // appendMessage adds its text after a single space.
        e.appendMessage("(closed)");
        assertEquals("Window-handle 'w3' doesn't exists. Only the following window-handles are available: w1, w2 (closed)", e.getMessage());
    }
}
