/*
 * Callback contract for receiving screen data; image fetching throws unless overridden, and the
 * start and stop listening hooks do nothing by default.
 */
package com.torlelin.cloudagent.device;

import com.torlelin.cloudagent.device.ws.ScreenDataDTO;
import com.torlelin.device.android.ImageInfo;

public interface ScreenListener {

    void newScreen(ScreenDataDTO screenDataDTO);

    default ImageInfo getImage(long timeout) {
        throw new UnsupportedOperationException("getImage");
    }

    default void stopListening() {

    }

    default void startListening() {

    }
}
