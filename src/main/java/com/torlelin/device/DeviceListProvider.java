/*
 * Builds an XML text listing devices: a fresh DOM document gets a devices root, each device adds
 * one child element whose attributes come from its DeviceInfo and current state, and a JAXP
 * transformer serializes the tree with indentation. An empty collection gives a devices element
 * with no children. Any parser or transformer failure comes back as one IllegalStateException with
 * the cause attached.
 */
package com.torlelin.device;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.StringWriter;
import java.util.Collection;

/**
 * The devices as XML: one {@code <device>} element per device under {@code <devices>}, with the
 * attributes a device query (lockDevice) tests: serialnumber (lower case), name, os, version,
 * remote and status.
 */
public class DeviceListProvider {

    public static String formatDevices(Collection<Device> devices) {
        try {
            // A new empty document for each call; nothing is kept between calls.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("devices");
            doc.appendChild(root);
            for (Device device : devices) {
                DeviceInfo info = device.getDeviceInfo();
                Element e = doc.createElement("device");
                // Lower-cased so lookups by serial do not depend on case; a null serial throws
                // here.
                e.setAttribute("serialnumber", info.getSerialNumber().toLowerCase());
                // String.valueOf turns a null name into "null" instead of passing null to
                // setAttribute.
                e.setAttribute("name", String.valueOf(info.getName()));
                // The platform's enum name in lower case, e.g. IOS becomes "ios".
                e.setAttribute("os", String.valueOf(info.getDeviceType()).toLowerCase());
                // Written as a double, e.g. 9 becomes "9.0" and an unset version "0.0".
                e.setAttribute("version", String.valueOf(info.getOsVersion()));
                e.setAttribute("remote", String.valueOf(info.isRemote()));
                // The state's enum name, "Unknown" for a device whose state was never changed.
                e.setAttribute("status", String.valueOf(device.getState()));
                root.appendChild(e);
            }
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            // Only indentation is set; other output settings stay at the transformer's defaults.
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            // Covers both building and serializing, so callers handle a single unchecked
            // exception.
            throw new IllegalStateException("Failed to list the devices", e);
        }
    }
}
