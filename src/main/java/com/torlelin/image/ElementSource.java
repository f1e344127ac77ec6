package com.torlelin.image;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A captured element: its name and its objects.
 */
public class ElementSource {
    /** An element is kept as name.png / name.properties, so its name must be a file name. */
    private static final Pattern INVALID_NAME = Pattern.compile("[\\\\/:*?\"<>|]");

    private final List<ElementObject> objects = new ArrayList<>();
    private String name;

    public ElementSource(ElementImage image) {
        objects.add(new ElementObject(image));
    }

    /**
     * Names the element; false (and the name left as it was) when the name is empty or no file name. With trim, the
     * name is trimmed first; without allowSpaces, a name with spaces is refused.
     */
    public boolean setName(String name, boolean allowSpaces, boolean trim) {
        String n = name == null ? "" : trim ? name.trim() : name;
        if (n.isEmpty() || INVALID_NAME.matcher(n).find() || (!allowSpaces && n.contains(" "))) {
            return false;
        }
        this.name = n;
        return true;
    }

    public List<ElementObject> getObjects() {
        return objects;
    }
}
