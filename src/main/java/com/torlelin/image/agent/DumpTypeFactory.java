/*
 * Maps each DumpType to a way of dumping a device, all with default options. WEB builds a web dump
 * element and runs it through DumpProcessor. APP takes an options dump, and any other type takes a
 * plain dump.
 */
package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DumpProcessor;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.WebDumpElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptionsFactory;
import com.torlelin.web.dump.WebDumpContext;

/**
 * Takes a UI dump of the given type from a device.
 */
public class DumpTypeFactory {

    public static DumpNode create(DumpType type, Device device) {
        switch (type) {
            case WEB:
                WebDumpElement web = new WebDumpElement(new WebDumpContext(null, null),
                        HybridWebElement.createWebDump(device, ""), null);
                DumpProcessor.process(web, device.getDumpContext());
                DumpProcessor.finish(web);
                return web;
            case APP:
                return device.getDumpWithOptions(DumpOptionsFactory.defaults());
            // Reached by OUT_APP, the only other constant; a null type fails at the switch with a
            // NullPointerException.
            default:
                return device.dump(DumpOptionsFactory.defaults());
        }
    }
}
