package com.torlelin.device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The names of a handler's contexts: NON_INSTRUMENTED (the device's own UI), INSTRUMENTED when the app in front is
 * instrumented, WEBVIEW_0 when it shows a web view.
 */
public class ContextLister {

    public static Collection<String> getContextNames(ContextSource source) {
        List<String> names = new ArrayList<>();
        names.add("NON_INSTRUMENTED");
        if (source.isInstrumentedApp()) {
            names.add("INSTRUMENTED");
        }
        if (source.isHybrid()) {
            names.add("WEBVIEW_0");
        }
        return names;
    }
}
