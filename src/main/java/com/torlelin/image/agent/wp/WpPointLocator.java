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
        return node == null ? null : new HybridWebElement(handler, xpath(node), node, null);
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

    /** The node's path from the root: /name[i]/... with i its place among same-named siblings. */
    private static String xpath(DumpNode node) {
        if (node.getParent() == null) {
            return "/" + node.getName();
        }
        int index = 1;
        for (DumpNode s : node.getParent().getChildren()) {
            if (s == node) {
                break;
            }
            index += s.getName().equals(node.getName()) ? 1 : 0;
        }
        return xpath(node.getParent()) + "/" + node.getName() + "[" + index + "]";
    }
}
