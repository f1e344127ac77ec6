package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListProvider;
import com.torlelin.device.manager.DeviceManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Locks devices for clients. A request is an XPath condition on the device attributes of
 * {@link DeviceListProvider#formatDevices} (e.g. {@code @serialnumber='abc'} or {@code @os='android'});
 * the first matching device that no other client holds is locked for the client.
 */
public class DeviceLockManager {

    private static final DeviceLockManager INSTANCE = new DeviceLockManager();

    /** serial number -> client id */
    private final Map<String, String> locks = new HashMap<>();

    public static DeviceLockManager getInstance() {
        return INSTANCE;
    }

    /**
     * Locks a device matching the query for the client, naming it deviceName when one is given.
     * An invalid query throws an InternalException caused by the XPathExpressionException.
     */
    public synchronized LockRequest requestLock(String query, String deviceName, String clientId) {
        XPathExpression expression;
        try {
            expression = XPathFactory.newInstance().newXPath().compile("/devices/device[" + query + "]");
        } catch (XPathExpressionException e) {
            throw new InternalException(e, "Invalid device query: " + query, InternalException.USER_INPUT_ERROR);
        }
        Collection<Device> devices = DeviceManager.getInstance().getDevices();
        NodeList matches;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(DeviceListProvider.formatDevices(devices))));
            matches = (NodeList) expression.evaluate(doc, XPathConstants.NODESET);
        } catch (Exception e) {
            throw new InternalException(e, "Invalid device query: " + query, InternalException.USER_INPUT_ERROR);
        }
        if (matches.getLength() == 0) {
            return new LockRequest(false, null, null, "No device matches " + query);
        }
        for (int i = 0; i < matches.getLength(); i++) {
            String serial = ((Element) matches.item(i)).getAttribute("serialnumber");
            for (Device device : devices) {
                String sn = device.getSerialNumber();
                if (sn.equalsIgnoreCase(serial) && Objects.equals(clientId, locks.getOrDefault(sn, clientId))) {
                    locks.put(sn, clientId);
                    if (deviceName != null && !deviceName.isEmpty()) {
                        device.getDeviceInfo().setName(DeviceManager.getInstance().generateName(device.getDeviceInfo(), deviceName));
                    }
                    return new LockRequest(true, device.getFullName(), sn, null);
                }
            }
        }
        return new LockRequest(false, null, null, "Every device matching " + query + " is locked by another client");
    }

    /**
     * Frees the device for every client.
     */
    synchronized void unlock(String serialNumber) {
        locks.remove(serialNumber);
    }
}
