package com.torlelin.image.agent.wp;

import com.torlelin.device.HybridWebElement;
import com.torlelin.device.dump.DumpNode;

import java.awt.Point;

/**
 * Finds the element of a Windows Phone dump at a point of the screen: the deepest node whose bounds hold it.
 */
public class WpPointLocator {
    private final WpUiHandler handler;
    private final Point point;
    private final boolean clickableOnly;

    public WpPointLocator(WpUiHandler handler, Point point, boolean clickableOnly) {
        this.handler = handler;
        this.point = point;
        this.clickableOnly = clickableOnly;
    }

    /** The element at the point, or null when no node holds it. */
    public HybridWebElement locate(DumpNode root) {
        DumpNode node = deepest(root);
        return node == null ? null : new HybridWebElement(handler, node.getXPath(), node, null);
    }

    private DumpNode deepest(DumpNode node) {
        for (DumpNode c : node.getChildren()) {
            DumpNode n = deepest(c);
            if (n != null) {
                return n;
            }
        }
        boolean holds = node.getBounds().contains(point);
        return holds && (!clickableOnly || "true".equals(node.getPropertyValue("clickable"))) ? node : null;
    }
}
