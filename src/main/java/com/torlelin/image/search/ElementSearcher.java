package com.torlelin.image.search;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.ElementPosition;
import org.w3c.dom.NodeList;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the nodes of a UI dump that an XPath query selects.
 */
public class ElementSearcher {

    private static final ElementSearcher INSTANCE = new ElementSearcher();

    private volatile SearchMode mode = SearchMode.CENTER;

    public static ElementSearcher getInstance() {
        return INSTANCE;
    }

    public SearchMode getMode() {
        return mode;
    }

    public void setMode(SearchMode mode) {
        this.mode = mode;
    }

    /**
     * The nodes under root that the query selects, in document order; with visibleOnly only those on screen, and
     * without all only the first.
     */
    public DumpNode[] findNodes(String xpath, DumpNode root, boolean visibleOnly, boolean all) {
        List<DumpNode> found = new ArrayList<>();
        try {
            NodeList list = (NodeList) XPathFactory.newInstance().newXPath()
                    .evaluate(xpath, root.toElement(), XPathConstants.NODESET);
            for (int i = 0; i < list.getLength() && (all || found.isEmpty()); i++) {
                DumpNode node = DumpNode.of(list.item(i));
                if (node != null && (!visibleOnly || !"false".equals(node.getPropertyValue("onScreen")))) {
                    found.add(node);
                }
            }
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Bad XPath '" + xpath + "': " + e.getMessage(), e);
        }
        return found.toArray(new DumpNode[0]);
    }

    /** The nodes the query selects whose bounds lie within the options' bounds. */
    public DumpNode[] search(String xpath, DumpNode root, SearchOptions options) {
        List<DumpNode> found = new ArrayList<>();
        for (DumpNode node : findNodes(xpath, root, false, options.all)) {
            if (options.bounds == null || isInside(options.bounds, node.getBounds(), false)) {
                found.add(node);
            }
        }
        return found.toArray(new DumpNode[0]);
    }

    /**
     * The first node the query selects within the area (all of it, or by its centre in CENTER mode), as a found
     * element; null when none.
     */
    public ElementPosition search(int imgMatchRatio, Rectangle area, boolean dontRescale, Rectangle zoneRect,
                                  String query, DumpNode dump) {
        String xpath = query.toLowerCase().startsWith("xpath=") ? query.substring("xpath=".length()) : query;
        for (DumpNode node : findNodes(xpath, dump, false, true)) {
            Rectangle b = node.getBounds();
            if (area == null || isInside(area, b, mode == SearchMode.LEGACY_MODE)) {
                return ElementPosition.fromRectangle(b).withNode(node).build();
            }
        }
        return null;
    }

    /** Whether inner lies in outer: wholly, or by its centre. */
    public boolean isInside(Rectangle outer, Rectangle inner, boolean whole) {
        return outer == null || (whole ? outer.contains(inner)
                : outer.contains(inner.getCenterX(), inner.getCenterY()));
    }
}
