package com.torlelin.image;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.screen.DeviceImageSource;

import org.openqa.selenium.WebElement;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * An element found on a device screen: where it is, how big, where to click it, the screen it was
 * found on and the dump node or web element behind it.
 */
public class ElementPosition {
    private final Rectangle bounds = new Rectangle();
    private Point clickPoint;
    private boolean clickMarker;
    private DeviceImageSource screen;
    private DumpNode nativeNode;
    private WebElement element;

    public static Builder builder() {
        return new Builder();
    }

    /** A builder of an element covering the rectangle. */
    public static Builder fromRectangle(Rectangle r) {
        return builder().withLocation(r.x, r.y).withWidth(r.width).withHeight(r.height);
    }

    public Point getLocation() {
        return bounds.getLocation();
    }

    public void setLocation(Point location) {
        bounds.setLocation(location);
    }

    public int getWidth() {
        return bounds.width;
    }

    public void setWidth(int width) {
        bounds.width = width;
    }

    public int getHeight() {
        return bounds.height;
    }

    public void setHeight(int height) {
        bounds.height = height;
    }

    /** The element's bounds on the screen; changing it moves the element. */
    public Rectangle getBounds() {
        return bounds;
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
        return new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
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

    public WebElement getElement() {
        return element;
    }

    public void setElement(WebElement element) {
        this.element = element;
    }

    public static class Builder {
        private final ElementPosition position = new ElementPosition();

        public Builder withLocation(int x, int y) {
            position.bounds.setLocation(x, y);
            return this;
        }

        public Builder withLocation(Point location) {
            position.bounds.setLocation(location);
            return this;
        }

        public Builder withWidth(int width) {
            position.bounds.width = width;
            return this;
        }

        public Builder withHeight(int height) {
            position.bounds.height = height;
            return this;
        }

        public Builder withPoint(Point clickPoint) {
            position.clickPoint = clickPoint;
            return this;
        }

        /** The click point, kept below the limits (the edge of the view it is in). */
        public Builder withClickPoint(int x, int limitX, int y, int limitY) {
            return withPoint(new Point(Math.min(x, limitX), Math.min(y, limitY)));
        }

        public Builder withClickMarker() {
            position.clickMarker = true;
            return this;
        }

        public Builder withScreen(DeviceImageSource screen) {
            position.screen = screen;
            return this;
        }

        public Builder withNode(DumpNode node) {
            position.nativeNode = node;
            return this;
        }

        public Builder withElement(WebElement element) {
            position.element = element;
            return this;
        }

        public ElementPosition build() {
            return position;
        }
    }
}
