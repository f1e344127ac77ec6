package com.torlelin.image;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.screen.DeviceImageSource;

import org.openqa.selenium.WebElement;

import java.awt.Point;

/**
 * An element found on a device screen: where it is, how big, where to click it, the screen it was
 * found on and the dump node or web element behind it.
 */
public class ElementPosition {
    private Point location;
    private int width;
    private int height;
    private Point clickPoint;
    private DeviceImageSource screen;
    private DumpNode nativeNode;
    private WebElement element;

    public Point getLocation() {
        return location;
    }

    public void setLocation(Point location) {
        this.location = location;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The point set for a click, else the centre.
     */
    public Point getClickPoint() {
        return clickPoint != null ? clickPoint : getCenter();
    }

    public void setClickPoint(Point clickPoint) {
        this.clickPoint = clickPoint;
    }

    public Point getCenter() {
        return new Point(location.x + width / 2, location.y + height / 2);
    }

    public DeviceImageSource getScreen() {
        return screen;
    }

    public void setScreen(DeviceImageSource screen) {
        this.screen = screen;
    }

    public DumpNode getNativeNode() {
        return nativeNode;
    }

    public void setNativeNode(DumpNode nativeNode) {
        this.nativeNode = nativeNode;
    }

    public WebElement getElement() {
        return element;
    }

    public void setElement(WebElement element) {
        this.element = element;
    }
}
