/*
 * Copies a web view's dump tree into nodes that all share one WebDumpContext, so every node can
 * act on its live element. Each operation builds a script that finds the element by its XPath and
 * then runs the body. The script runs through the device in the context's frame. A successful
 * result becomes an OperationResult with the script's answer, and a failed one becomes an
 * ErrorResult carrying the message.
 */
package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.ElementAction;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.ErrorResult;
import com.torlelin.image.OperationResult;
import com.torlelin.image.VisibilityMode;
import com.torlelin.image.WebOperation;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.utils.JSResult;
import com.torlelin.web.dump.WebDumpContext;
import org.json.JSONObject;

/**
 * A node of a web view's dump. Operations on it run as scripts in the web view, which find the element by its
 * XPath in the page.
 */
public class WebDumpElement extends DumpNode {

    private static final int SCRIPT_TIMEOUT = 10000;

    /**
     * Gives the frame that every script of this tree runs in; all nodes of one dump share it.
     */
    private final WebDumpContext context;

    /** The root of the dump (with no parent), or a node below parent. */
    public WebDumpElement(WebDumpContext context, WebDump dump, WebDumpElement parent) {
        // Starts the copy from the dump's root, which builds the whole tree.
        this(context, dump.getRoot());
    }

    private WebDumpElement(WebDumpContext context, DumpNode source) {
        super(source);
        this.context = context;
        // Copies recursively, so every descendant is a WebDumpElement with the same context.
        for (DumpNode child : source.getChildren()) {
            addChild(new WebDumpElement(context, child));
        }
    }

    @Override
    public boolean isWeb() {
        return true;
    }

    /** A node outside the web view is scrolled into it before use. */
    @Override
    public boolean needsScrolling() {
        return "false".equals(getPropertyValue("onScreen"));
    }

    /**
     * The body must assign result; its text becomes the operation's answer.
     */
    private OperationResult run(Device device, String body) {
        String script = "var e = document.evaluate(" + JSONObject.quote(getXPath())
                + ", document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue; " + body;
        JSResult result = JSResult.createJSResult(
                device.runJavascript(context.getFrame(), SCRIPT_TIMEOUT, script, SCRIPT_TIMEOUT));
        return result.isSucceed() ? new OperationResult(result.getResult(), false) : new ErrorResult(result.getMessage());
    }

    public void makeVisible(Device device, VisibilityMode mode) {
        // The forced mode aligns the element to the top of the view. The other mode uses
        // scrollIntoViewIfNeeded where the browser has it, which leaves an already visible element
        // in place, and otherwise falls back to scrollIntoView.
        run(device, mode == VisibilityMode.FORCE_MAKE_VISIBLE ? "e.scrollIntoView(true); result = '';"
                : "e.scrollIntoViewIfNeeded ? e.scrollIntoViewIfNeeded() : e.scrollIntoView(); result = '';");
    }

    public OperationResult perform(Device device, WebOperation operation) {
        // Every WebOperation does a DOM click on the element.
        return run(device, "e.click(); result = '';");
    }

    public OperationResult execute(Device device, ElementOperation operation, String value) {
        switch (operation) {
            case WEB_SELECT:
                // Sets the value, fires a bubbling change event, and answers the value as the
                // element now holds it.
                return run(device, "e.value = " + JSONObject.quote(value)
                        + "; e.dispatchEvent(new Event('change', {bubbles: true})); result = e.value;");
            case TABLE_GET_ROWS:
                // Answers the table's row count as text.
                return run(device, "result = '' + e.rows.length;");
            default:
                // Any other operation reads the property that value names.
                return run(device, "result = '' + e[" + JSONObject.quote(value) + "];");
        }
    }

    public OperationResult performAction(Device device, ElementAction action, String... values) {
        switch (action) {
            case SET_PROPERTY:
                return run(device, "e[" + JSONObject.quote(values[0]) + "] = " + JSONObject.quote(values[1])
                        + "; e.dispatchEvent(new Event('change', {bubbles: true})); result = '';");
            case TABLE_SCROLL_TO_ROW:
                // Rows are indexed from zero; a non-numeric row throws NumberFormatException
                // before any script runs.
                return run(device, "e.rows[" + Integer.parseInt(values[0]) + "].scrollIntoView(); result = '';");
            default:
                // Any other action reads the property named by the first value.
                return run(device, "result = '' + e[" + JSONObject.quote(values[0]) + "];");
        }
    }
}
