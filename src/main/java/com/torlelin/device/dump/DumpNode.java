package com.torlelin.device.dump;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.Rectangle;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A node of a device's UI dump: its name, its properties (the attributes of the dump XML) and its children.
 */
public class DumpNode {

    private static final Pattern BOUNDS = Pattern.compile("\\[(-?\\d+),(-?\\d+)\\]\\[(-?\\d+),(-?\\d+)\\]");

    private final String name;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final List<DumpNode> children = new ArrayList<>();
    private DumpNode parent;
    private Element element;

    public DumpNode(String name) {
        this.name = name;
    }

    /** A node with the name and properties of source, and no children. */
    protected DumpNode(DumpNode source) {
        this(source.name);
        properties.putAll(source.properties);
    }

    /**
     * Reads the dump XML a device gives (`uiautomator dump`): each element becomes a node; a node with
     * `bounds="[x1,y1][x2,y2]"` also gets the properties x, y, width, height and onScreen.
     */
    public static DumpNode parse(String xml, Rectangle screen) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            return fromElement(doc.getDocumentElement(), screen);
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad dump: " + e.getMessage(), e);
        }
    }

    private static DumpNode fromElement(Element e, Rectangle screen) {
        DumpNode node = new DumpNode(e.getTagName());
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            node.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        Matcher m = BOUNDS.matcher(e.getAttribute("bounds"));
        if (m.matches()) {
            Rectangle r = new Rectangle(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), 0, 0);
            r.add(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
            node.setBounds(r, screen);
        }
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                node.addChild(fromElement((Element) c, screen));
            }
        }
        return node;
    }

    public void setBounds(Rectangle r, Rectangle screen) {
        setProperty("x", String.valueOf(r.x));
        setProperty("y", String.valueOf(r.y));
        setProperty("width", String.valueOf(r.width));
        setProperty("height", String.valueOf(r.height));
        setProperty("onScreen", String.valueOf(screen == null || screen.intersects(r)));
    }

    public void addChild(DumpNode child) {
        child.parent = this;
        children.add(child);
    }

    public String getName() {
        return name;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /** The value of a property, or null when the node has none. */
    public String getPropertyValue(String key) {
        return properties.get(key);
    }

    /** The properties the request names that this node has. */
    public Iterable<DumpProperty> getProperties(PropertyRequest request) {
        List<DumpProperty> list = new ArrayList<>();
        for (String key : properties.keySet()) {
            if (request.includes(key)) {
                list.add(new DumpProperty(key, properties.get(key)));
            }
        }
        return list;
    }

    public Iterable<DumpNode> getChildren() {
        return children;
    }

    public DumpNode getParent() {
        return parent;
    }

    /** The node's path from the root: /name[i]/... with i its place among same-named siblings. */
    public String getXPath() {
        if (parent == null) {
            return "/" + name;
        }
        int index = 1;
        for (DumpNode sibling : parent.children) {
            if (sibling == this) {
                break;
            }
            index += sibling.name.equals(name) ? 1 : 0;
        }
        return parent.getXPath() + "/" + name + "[" + index + "]";
    }

    public Rectangle getBounds() {
        return new Rectangle(intProperty("x"), intProperty("y"), intProperty("width"), intProperty("height"));
    }

    private int intProperty(String key) {
        String v = properties.get(key);
        return v == null || v.isEmpty() ? 0 : (int) Double.parseDouble(v);
    }

    public boolean isWeb() {
        return false;
    }

    /** A node of the device's own UI dump. */
    public boolean isAutomator() {
        return !isWeb();
    }

    /** Only web nodes are scrolled into their view. */
    public boolean needsScrolling() {
        return false;
    }

    /** Same name and properties; with deep, the same children too. */
    public boolean matches(DumpNode other, boolean deep) {
        return other != null && name.equals(other.name) && properties.equals(other.properties)
                && (!deep || children.equals(other.children));
    }

    /** Builds the DOM form of the tree, which XPath queries run on. */
    public void prepare() {
        toDocument(false);
    }

    /**
     * The tree under this node as a DOM document; without copy, each element knows its node.
     */
    public Document toDocument(boolean copy) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(build(doc, !copy));
            return doc;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Element build(Document doc, boolean link) {
        Element e = doc.createElement(name);
        properties.forEach(e::setAttribute);
        for (DumpNode c : children) {
            e.appendChild(c.build(doc, link));
        }
        if (link) {
            e.setUserData(DumpNode.class.getName(), this, null);
            element = e;
        }
        return e;
    }

    /** The DOM element of this node, in a fresh document of its whole tree. */
    public Element toElement() {
        DumpNode root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        root.toDocument(false);
        return element;
    }

    /** The node behind a DOM element of {@link #toDocument(boolean)}. */
    public static DumpNode of(Node e) {
        return (DumpNode) e.getUserData(DumpNode.class.getName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DumpNode && matches((DumpNode) o, true);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + properties.hashCode();
    }
}
