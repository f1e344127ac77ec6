/*
 * Checks that TreeDocumentBuilder turns a tree of TreeNode objects into a DOM Document through an
 * ElementProcessor callback. The processor names, fills and gives attributes to the element for
 * each node, and any extra elements it returns are appended after the node's own child elements.
 */
package com.torlelin.data.tree;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TreeDocumentBuilderTest {

    /**
     * A minimal TreeNode whose parent is always null, so only the downward child links drive the
     * walk.
     */
    static class Node implements TreeNode<Node> {
        final String name;
        final List<Node> children;

        Node(String name, Node... children) {
            this.name = name;
            // A node built without children keeps null rather than an empty list, so the leaf here
            // exercises the builder on a null child list.
            this.children = children.length == 0 ? null : Arrays.asList(children);
        }

        public List<Node> getChildren() {
            return children;
        }

        public Node getParent() {
            return null;
        }
    }

    @Test
    public void buildsOneElementPerNodeThenTheExtraElements() throws Exception {
        // The leaf has a null name, so its element takes the name "node", as asserted below.
        Node leaf = new Node(null);
        Node root = new Node("root", new Node("child", leaf));
        Document doc = new TreeDocumentBuilder<Node>(new ElementProcessor<Node>() {
            public String getElementName(Node n) {
                return n.name;
            }

            public String getElementContent(Node n) {
                return n == leaf ? "text" : null;
            }

            public Map<String, String> getElementAttributes(Node n) {
                return n == root ? Collections.singletonMap("id", "1") : null;
            }

            public List<Element> getExtraChildElements(Node n, Document d) {
                // The extra element comes from the document being built, so it can be appended to
                // the root.
                return n == root ? Collections.singletonList(d.createElement("extra")) : null;
            }
        }).createDocument(root);

        Element r = doc.getDocumentElement();
        assertEquals("1", r.getAttribute("id"));
        assertEquals("child", r.getFirstChild().getNodeName());
        assertEquals("extra", r.getLastChild().getNodeName());
        Element n = (Element) r.getFirstChild().getFirstChild();
        assertEquals("node", n.getNodeName());
        assertEquals("text", n.getTextContent());
        // Each element keeps its source node as user data, checked here by identity with
        // assertSame.
        assertSame(leaf, n.getUserData("experitest"));
    }
}
