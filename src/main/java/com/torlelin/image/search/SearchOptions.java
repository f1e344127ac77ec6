package com.torlelin.image.search;

import java.awt.Rectangle;

/**
 * How an XPath search over a dump runs: all matches or the first, and the screen bounds a node must lie in.
 */
public class SearchOptions {

    final boolean all;
    Rectangle bounds;

    private SearchOptions(boolean all) {
        this.all = all;
    }

    public static SearchOptions create(boolean all) {
        return new SearchOptions(all);
    }

    public SearchOptions withBounds(Rectangle bounds) {
        this.bounds = bounds;
        return this;
    }
}
