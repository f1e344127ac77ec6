package com.torlelin.image.agent.bb.uinative;

import java.util.List;

/** The device's UI tree (Gson). */
public class BBResponse {
    String ResponseCode;
    List<BBField> Fields;
}
