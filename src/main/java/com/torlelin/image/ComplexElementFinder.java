package com.torlelin.image;

import com.torlelin.device.DevicePlatform;
import com.torlelin.image.agent.Controller;
import com.torlelin.imagestudio.model.Project;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Counts a complex element of the repository by each of its identifications: its image on the
 * screen, its native locator in the device's dump and its web property in the web view. A zone
 * element has no text of its own, so nothing is counted by OCR.
 */
public class ComplexElementFinder {

    public ComplexResult find(ZoneController zoneController, UiHandler handler, String zone, String element,
                              BufferedImage screen, Rectangle window, int index, boolean a, long timeout, boolean b,
                              boolean c, String language, boolean d, Object e, Project project, String webSettings,
                              Controller controller) {
        ComplexResult result = new ComplexResult();
        result.imageCount = zoneController.countElements(screen, element, zone, window);
        ZoneElement zoneElement = zoneController.getElement(zone, element);
        if (zoneElement == null) {
            return result;
        }
        DevicePlatform platform = handler.getDeviceType();
        if (zoneElement.hasNativeValues(platform) && zoneElement.getNativeLocator(platform) != null) {
            List nodes = handler.findElements(null, zoneElement.getNativeLocator(platform));
            result.nativeCount = nodes != null ? nodes.size() : 0;
        }
        if (zoneElement.hasWebValues()) {
            result.webCount = handler.countWebElements(webSettings, 0, zoneElement.getWebProperty(), zoneElement.getWebValue(), window);
        }
        return result;
    }
}
