package com.torlelin.device.dump;

/**
 * What a UI dump includes: the bounds of each node (x, y, width, height), whether it is on screen, and the
 * content of web views.
 */
public class DumpOptions {

    private boolean bounds;
    private boolean onScreen;
    private boolean webViews;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final DumpOptions options = new DumpOptions();

        /** Every attribute: bounds, on-screen state and web views. */
        public Builder includeAll() {
            return includeBounds(true).includeOnScreen(true).includeWebViews(true);
        }

        public Builder includeBounds(boolean include) {
            options.bounds = include;
            return this;
        }

        public Builder includeOnScreen(boolean include) {
            options.onScreen = include;
            return this;
        }

        public Builder includeWebViews(boolean include) {
            options.webViews = include;
            return this;
        }

        public DumpOptions build() {
            return options;
        }
    }
}
