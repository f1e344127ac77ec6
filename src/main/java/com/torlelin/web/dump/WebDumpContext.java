package com.torlelin.web.dump;

import java.awt.Rectangle;

/**
 * Where a web dump comes from: the frame it was taken in and the web view's bounds on the screen (null: the
 * main frame, at the dump's own coordinates).
 */
public class WebDumpContext {

    private final String frame;
    private final Rectangle viewBounds;

    public WebDumpContext(String frame, Rectangle viewBounds) {
        this.frame = frame;
        this.viewBounds = viewBounds;
    }

    public String getFrame() {
        return frame;
    }

    public Rectangle getViewBounds() {
        return viewBounds;
    }
}
