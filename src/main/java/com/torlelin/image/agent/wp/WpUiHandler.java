package com.torlelin.image.agent.wp;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.UiHandler;
import com.torlelin.image.agent.wp.element.UiElement;

/**
 * The UI side of a Windows Phone device.
 */
public interface WpUiHandler extends UiHandler {

    /**
     * The dump in the form the point locator reads.
     */
    DumpNode convertDump(DumpNode root);

    UiElement findElement(DumpNode node, Integer index);

    boolean clickListElement(String list, String text, int index);

    /**
     * The height of the system bar at the bottom of the screen, kept clear of swipes.
     */
    int getBottomPadding();
}
