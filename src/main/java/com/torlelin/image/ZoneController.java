package com.torlelin.image;

import com.torlelin.device.screen.DeviceImageSource;
import com.torlelin.image.ocr.OcrHelper;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the repository's zones and elements, and finds element images on the screen of the device it works on
 * (its finder).
 */
public class ZoneController {
    /** How far (0..255 per channel, on average) an element image may differ from the screen and still match. */
    private static final int MATCH_TOLERANCE = 10;

    private volatile List<ZoneElement> zones;
    private volatile UiHandler finder;

    public ZoneController(List<ZoneElement> zones) {
        this.zones = zones;
    }

    public void setZones(List<ZoneElement> zones) {
        this.zones = zones;
    }

    public UiHandler getFinder() {
        return finder;
    }

    public void setFinder(UiHandler finder) {
        this.finder = finder;
    }

    /** Drops the element images read so far; they are read again when next used. */
    public void clearImages() {
        zones.forEach(ZoneElement::clearImage);
    }

    public List<ZoneElement> getElements(String zone, String element) {
        List<ZoneElement> found = new ArrayList<>();
        for (ZoneElement e : zones) {
            if (e.getZone().equals(zone) && e.getName().equals(element)) {
                found.add(e);
            }
        }
        return found;
    }

    /** The element, or null when the zone has none of that name. */
    public ZoneElement getElement(String zone, String element) {
        List<ZoneElement> found = getElements(zone, element);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Whether the name joins two or more of the zone's elements with '+' (e.g. "icon+label"). */
    public boolean hasComposition(String zone, String element, boolean ignoreCase) {
        String[] parts = element.split("\\+");
        if (parts.length < 2) {
            return false;
        }
        for (String part : parts) {
            boolean known = false;
            for (ZoneElement e : zones) {
                known |= e.getZone().equals(zone) && (ignoreCase ? e.getName().equalsIgnoreCase(part) : e.getName().equals(part));
            }
            if (!known) {
                return false;
            }
        }
        return true;
    }

    public List<String> getZonesWithElement(String element) {
        List<String> found = new ArrayList<>();
        for (ZoneElement e : zones) {
            if (e.getName().equals(element) && !found.contains(e.getZone())) {
                found.add(e.getZone());
            }
        }
        return found;
    }

    /** The text read (OCR) from the device's screen within the area. */
    public String getZoneText(String zone, Rectangle area) {
        return OcrHelper.getInstance().recognize(finder.getScreen(false).getImage(), area, 1, false, false,
                null, null, 0, null, null);
    }

    /** The zone's area in the window (a zone covers the window it is searched in), on the current screen. */
    public ElementPosition getZoneElement(String zone, Rectangle window) {
        DeviceImageSource screen = finder.getScreen(false);
        return ElementPosition.fromRectangle(window != null ? window
                : new Rectangle(screen.getImage().getWidth(), screen.getImage().getHeight())).withScreen(screen).build();
    }

    /** The part of the device's screen the zone covers in the window. */
    public DeviceImageSource captureZone(String zone, Rectangle window) {
        DeviceImageSource screen = finder.getScreen(false);
        return window == null ? screen : new DeviceImageSource(ImageUtils.crop(screen.getImage(), window), finder);
    }

    /** How many times the element's image appears in the area of the screen image. */
    public int countElements(BufferedImage screen, String element, String zone, Rectangle area) {
        return matches(screen, zone, element, area).size();
    }

    /** The index-th place (0 first) where the element's image appears in the area; null when there is none. */
    public ElementPosition findElement(BufferedImage screen, String zone, String element, int index, Rectangle area) {
        List<Rectangle> found = matches(screen, zone, element, area);
        return index < found.size() ? ElementPosition.fromRectangle(found.get(index)).build() : null;
    }

    private List<Rectangle> matches(BufferedImage screen, String zone, String element, Rectangle area) {
        ZoneElement e = getElement(zone, element);
        if (e == null || e.getImage() == null) {
            return new ArrayList<>();
        }
        Rectangle r = area != null ? area : new Rectangle(screen.getWidth(), screen.getHeight());
        return ImageUtils.findAll(screen, e.getImage(), r, MATCH_TOLERANCE);
    }
}
