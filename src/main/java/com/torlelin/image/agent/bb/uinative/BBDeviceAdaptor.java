/*
 * Contract for talking to the device: send a raw request string, or fetch its UI tree.
 */
package com.torlelin.image.agent.bb.uinative;

import java.io.IOException;

public interface BBDeviceAdaptor {

  String sendRequest(String command) throws IOException;

  BBResponse getUiTree();
}
