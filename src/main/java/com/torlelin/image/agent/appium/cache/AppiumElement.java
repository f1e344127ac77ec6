package com.torlelin.image.agent.appium.cache;

import com.torlelin.image.ElementPosition;
import com.torlelin.image.agent.appium.backend.context.AppiumBackendContext;

import java.util.Objects;

/**
 * An element an Appium client holds by id: the zone and the xpath that select it, the backend
 * context it belongs to, and where it was last found (null once the cache is cleared).
 */
public class AppiumElement {

    private final String zone;
    private final String xpath;
    ElementPosition found;
    AppiumBackendContext context;

    AppiumElement(String zone, String xpath, ElementPosition found) {
        this.zone = zone;
        this.xpath = xpath;
        this.found = found;
    }

    boolean isSelectedBy(String zone, String xpath) {
        return Objects.equals(this.zone, zone) && this.xpath.equals(xpath);
    }

    /**
     * A partial xpath relative to the parent one: "./a" and "a" go below the parent, "//a" and
     * "/a" are appended as they are. A blank parent leaves the partial xpath alone.
     */
    public static String joinXpath(String parent, String partial) {
        if (parent == null || parent.trim().isEmpty()) {
            return partial;
        }
        if (partial.startsWith(".")) {
            partial = partial.substring(1);
        }
        return partial.startsWith("/") ? parent + partial : parent + "/" + partial;
    }

    /**
     * The oneBasedIndex-th of the elements the xpath selects.
     */
    public static String indexXpath(String xpath, int oneBasedIndex) {
        return "(" + xpath + ")[" + oneBasedIndex + "]";
    }
}
