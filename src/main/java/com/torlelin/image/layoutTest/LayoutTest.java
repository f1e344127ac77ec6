package com.torlelin.image.layoutTest;

import com.torlelin.device.screen.DeviceImageSource;
import com.torlelin.image.ElementPosition;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A layout test: relations between elements of the screen, read from a layout file:
 * <pre>
 * &lt;layout name="Login"&gt;
 *   &lt;relation name="title over button" type="above"&gt;   (above, below, left, right, inside)
 *     &lt;element zone="default" id="title" index="0"/&gt;
 *     &lt;element zone="default" id="button"/&gt;
 *   &lt;/relation&gt;
 * &lt;/layout&gt;
 * </pre>
 * The caller finds the elements (getElementsToInit, by zone) and puts their places in; testLayout then checks each
 * relation between its first element and each other one. An element not found fails its relations.
 */
public class LayoutTest {
    private final Map<String, Map<LayoutElement, ElementPosition>> elements = new LinkedHashMap<>();
    private final Map<String, String> types = new LinkedHashMap<>();
    private final Map<String, List<Object[]>> relations = new LinkedHashMap<>();
    private String name;

    public void loadFromXML(String path) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
        name = root.getAttribute("name");
        NodeList rels = root.getElementsByTagName("relation");
        for (int i = 0; i < rels.getLength(); i++) {
            Element rel = (Element) rels.item(i);
            List<Object[]> members = new ArrayList<>();
            NodeList els = rel.getElementsByTagName("element");
            for (int j = 0; j < els.getLength(); j++) {
                Element e = (Element) els.item(j);
                String index = e.getAttribute("index");
                LayoutElement le = new LayoutElement(e.getAttribute("id"), index.isEmpty() ? 0 : Integer.parseInt(index));
                elements.computeIfAbsent(e.getAttribute("zone"), z -> new LinkedHashMap<>()).put(le, null);
                members.add(new Object[]{e.getAttribute("zone"), le});
            }
            types.put(rel.getAttribute("name"), rel.getAttribute("type"));
            relations.put(rel.getAttribute("name"), members);
        }
    }

    public String getName() {
        return name;
    }

    public Map<String, Map<LayoutElement, ElementPosition>> getElementsToInit() {
        return elements;
    }

    /**
     * Per relation: "Layout" (the layout's name), "Layout_elements" (its elements) and the relation's type with
     * whether it holds.
     */
    public Map<String, Map<String, Object>> testLayout() {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<Object[]>> rel : relations.entrySet()) {
            List<Object[]> members = rel.getValue();
            boolean holds = members.size() > 1;
            for (int i = 1; i < members.size(); i++) {
                holds &= holds(types.get(rel.getKey()), place(members.get(0)), place(members.get(i)));
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("Layout", name);
            List<String> names = new ArrayList<>();
            members.forEach(m -> names.add(m[0] + ":" + m[1]));
            r.put("Layout_elements", names);
            r.put(types.get(rel.getKey()), holds);
            result.put(rel.getKey(), r);
        }
        return result;
    }

    private Rectangle place(Object[] member) {
        ElementPosition p = elements.get(member[0]).get(member[1]);
        return p == null ? null : p.getBounds();
    }

    private static boolean holds(String type, Rectangle a, Rectangle b) {
        if (a == null || b == null) {
            return false;
        }
        switch (type) {
            case "above": return a.y + a.height <= b.y;
            case "below": return b.y + b.height <= a.y;
            case "left": return a.x + a.width <= b.x;
            case "right": return b.x + b.width <= a.x;
            case "inside": return b.contains(a);
            default: throw new IllegalArgumentException("Unknown layout relation: " + type);
        }
    }

    /** Outlines the elements found on the screen's image. */
    public void drawOnScrean(DeviceImageSource screen) {
        Graphics2D g = screen.getImage().createGraphics();
        g.setColor(Color.RED);
        for (Map<LayoutElement, ElementPosition> zone : elements.values()) {
            for (ElementPosition p : zone.values()) {
                if (p != null) {
                    g.draw(p.getBounds());
                }
            }
        }
        g.dispose();
    }
}
