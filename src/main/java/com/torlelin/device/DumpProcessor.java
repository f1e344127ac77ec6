package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;

import java.awt.Rectangle;

/**
 * Places a web dump on the screen: moves its nodes by the web view's place, then marks which are on screen.
 */
public class DumpProcessor {

    /** With a context that is the web view's bounds on the screen, moves every node by the view's place. */
    public static void process(DumpNode node, Object context) {
        if (context instanceof Rectangle) {
            Rectangle view = (Rectangle) context;
            Rectangle b = node.getBounds();
            b.translate(view.x, view.y);
            node.setBounds(b, view);
            for (DumpNode child : node.getChildren()) {
                process(child, context);
            }
        }
    }

    /** Marks each node on screen when it overlaps the root (the view). */
    public static void finish(DumpNode root) {
        mark(root, root.getBounds());
    }

    private static void mark(DumpNode node, Rectangle view) {
        node.setBounds(node.getBounds(), view);
        for (DumpNode child : node.getChildren()) {
            mark(child, view);
        }
    }
}
