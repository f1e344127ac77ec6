package com.torlelin.image.agent.appium.cache;

import com.torlelin.image.ElementPosition;
import com.torlelin.image.agent.appium.backend.context.AppiumBackendContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The elements handed out to Appium clients by id. Where each was found is kept until clear(), so
 * a later command on the same zone and xpath skips the search; the ids stay valid after clear().
 */
public class AppiumElementCache {

    private static final String XPATH_PREFIX = "xpath=";

    private final Map<String, AppiumElement> elements = new LinkedHashMap<>();
    private int nextId = 1;

    public synchronized String storeElement(String zone, String xpath, ElementPosition found) {
        String id = String.valueOf(nextId++);
        elements.put(id, new AppiumElement(zone, xpath, found));
        return id;
    }

    public synchronized Optional<AppiumElement> getById(String id) {
        return Optional.ofNullable(elements.get(id));
    }

    public synchronized void setContextForAll(String[] ids, AppiumBackendContext context) {
        for (String id : ids) {
            AppiumElement element = elements.get(id);
            if (element != null) {
                element.context = context;
            }
        }
    }

    /**
     * A locator ("xpath=..." or a bare xpath) in a zone is cacheable when it selects an element
     * handed out by id.
     */
    public synchronized boolean isCacheable(String type, String zone) {
        return find(type, zone) != null;
    }

    public synchronized ElementPosition getCached(String type, String zone) {
        AppiumElement element = find(type, zone);
        return element != null ? element.found : null;
    }

    public synchronized void putCached(String type, String zone, ElementPosition found) {
        AppiumElement element = find(type, zone);
        if (element != null) {
            element.found = found;
        }
    }

    public synchronized void clear() {
        for (AppiumElement element : elements.values()) {
            element.found = null;
        }
    }

    private AppiumElement find(String type, String zone) {
        if (type == null) {
            return null;
        }
        String xpath = type.regionMatches(true, 0, XPATH_PREFIX, 0, XPATH_PREFIX.length())
                ? type.substring(XPATH_PREFIX.length()) : type;
        for (AppiumElement element : elements.values()) {
            if (element.isSelectedBy(zone, xpath)) {
                return element;
            }
        }
        return null;
    }
}
