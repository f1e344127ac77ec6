package com.torlelin.image.agent;

import com.torlelin.device.dump.DumpNode;

import java.util.List;

/**
 * Lists a dump node and all its descendants, parent before children.
 */
public class NodeCollector {

    public static void collect(DumpNode node, List<DumpNode> nodes) {
        if (node == null) {
            return;
        }
        nodes.add(node);
        for (DumpNode child : node.getChildren()) {
            collect(child, nodes);
        }
    }
}
