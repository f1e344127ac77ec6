package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.DumpNode;

/**
 * A dump of the page shown in a web view: its DOM, each element with its bounds in the view.
 */
public class WebDump {

    private final DumpNode root;

    public WebDump(DumpNode root) {
        this.root = root;
    }

    public DumpNode getRoot() {
        return root;
    }
}
