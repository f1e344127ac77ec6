package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.NodeCollector;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * The text shown by dump nodes: their text properties, one line each.
 */
public class NativeUiHelper {

    /** The text of the node and its descendants. */
    public static String nodeToText(DumpNode node) {
        List<DumpNode> nodes = new ArrayList<>();
        NodeCollector.collect(node, nodes);
        return nodeListToText(nodes, null, false, null, false);
    }

    /**
     * The text of the nodes within area (by their centre); with useSecond, only nodes outside exclude (the
     * reference element's rectangle), and with onlyVisible only nodes on screen.
     */
    public static String nodeListToText(List<DumpNode> nodes, Rectangle area, boolean useSecond, Rectangle exclude,
                                        boolean onlyVisible) {
        StringBuilder text = new StringBuilder();
        for (DumpNode node : nodes) {
            String t = node.getPropertyValue("text");
            Rectangle b = node.getBounds();
            if (t == null || t.isEmpty() || (onlyVisible && "false".equals(node.getPropertyValue("onScreen")))
                    || (area != null && !area.contains(b.getCenterX(), b.getCenterY()))
                    || (useSecond && exclude != null && exclude.contains(b.getCenterX(), b.getCenterY()))) {
                continue;
            }
            text.append(text.length() > 0 ? "\n" : "").append(t);
        }
        return text.toString();
    }

    /** The text of a web dump's nodes within area. */
    public static String webDumpToText(WebDump dump, Rectangle area, boolean useSecond, Rectangle exclude) {
        List<DumpNode> nodes = new ArrayList<>();
        NodeCollector.collect(dump.getRoot(), nodes);
        return nodeListToText(nodes, area, useSecond, exclude, false);
    }
}
