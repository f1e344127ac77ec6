package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.dump.DumpNode;

import java.awt.Rectangle;
import java.util.List;

/**
 * The text of the native elements within an area of the screen.
 */
public class NativeTextExtractor {

    /** The text of the dump nodes in the list whose centre lies in area, one line each. */
    public static String extractText(List elements, Rectangle area, boolean onlyVisible, Rectangle exclude) {
        @SuppressWarnings("unchecked")
        List<DumpNode> nodes = (List<DumpNode>) elements;
        return NativeUiHelper.nodeListToText(nodes, area, exclude != null, exclude, onlyVisible);
    }
}
