/*
 * Wraps one element of a web view on a device as a Selenium WebElement. Its dump node holds bounds
 * relative to the web view's own node, and screenBounds adds the view's place to get screen
 * coordinates. Clicks and typed text go to the device at those coordinates. Reads and writes run
 * as scripts in the page, which find the element again by its XPath. createWebDump builds the dump
 * these elements come from and throws NoWebInspectorDetected when the dump script fails.
 */
package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.UiHandler;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.utils.JSResult;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * An element of a web view shown on a device: a node of the web dump inside its view's node. Clicks and keys go
 * to the device at the element's place; properties are read and set by scripts in the web view.
 */
public class HybridWebElement implements WebElement {

    /**
     * Used for both timeout arguments of every runJavascript call made here.
     */
    private static final int SCRIPT_TIMEOUT = 10000;
    /** Serialises the page, each element with its bounds in the view, and answers it as a script result. */
    private static final String DUMP_SCRIPT = "function d(e){var r=e.getBoundingClientRect();"
            + "var s='<'+e.tagName.toLowerCase()+' x=\"'+Math.round(r.left)+'\" y=\"'+Math.round(r.top)"
            + "+'\" width=\"'+Math.round(r.width)+'\" height=\"'+Math.round(r.height)+'\"';"
            + "for(var i=0;i<e.attributes.length;i++){var a=e.attributes[i];if(/^[a-zA-Z_][\\w.-]*$/.test(a.name))"
            + "s+=' '+a.name+'=\"'+a.value.replace(/&/g,'&amp;').replace(/\"/g,'&quot;').replace(/</g,'&lt;')+'\"';}"
            + "s+='>';for(var c=e.firstElementChild;c;c=c.nextElementSibling)s+=d(c);return s+'</'+e.tagName.toLowerCase()+'>';}"
            + "result = d(document.documentElement);";

    private final UiHandler device;
    private final String xpath;
    private final DumpNode node;
    /**
     * The web view element that holds this one; null when this element is the web view itself,
     * whose bounds are then used unchanged.
     */
    private final HybridWebElement webView;

    public HybridWebElement(UiHandler device, String xpath, DumpNode node, HybridWebElement webView) {
        this.device = device;
        this.xpath = xpath;
        this.node = node;
        this.webView = webView;
    }

    /** A dump of the page in the device's web view (settings: the frame, empty for the main one). */
    public static WebDump createWebDump(UiHandler device, String settings) {
        // A null or empty settings both pass null as the frame.
        JSResult result = JSResult.createJSResult(device.runJavascript(settings == null || settings.isEmpty() ? null
                : settings, SCRIPT_TIMEOUT, DUMP_SCRIPT, SCRIPT_TIMEOUT));
        if (!result.isSucceed()) {
            throw new NoWebInspectorDetected(result.getMessage());
        }
        return new WebDump(DumpNode.parse(result.getResult(), null));
    }

    /** The element of the web view this element is in. */
    public HybridWebElement getWebViewElement() {
        return webView != null ? webView : this;
    }

    /**
     * Adds the view's place to the node's view-relative bounds; for example, a node at (10, 20)
     * inside a view at (0, 100) ends up at (10, 120).
     */
    private Rectangle screenBounds() {
        Rectangle b = node.getBounds();
        if (webView != null) {
            b.translate(webView.node.getBounds().x, webView.node.getBounds().y);
        }
        return b;
    }

    /**
     * Prepends code that looks the element up by XPath and takes the first match; the body must
     * assign result, and JSONObject.quote turns the XPath into a JavaScript string literal.
     */
    private JSResult script(String body) {
        return JSResult.createJSResult(device.runJavascript(null, SCRIPT_TIMEOUT,
                "var e = document.evaluate(" + JSONObject.quote(xpath)
                        + ", document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue; " + body,
                SCRIPT_TIMEOUT));
    }

    public JSResult getProperty(String property) {
        // Adding to '' turns any value into text, so a missing property comes back as "undefined".
        return script("result = '' + e[" + JSONObject.quote(property) + "];");
    }

    /** Sets a property of the element (locator: the element's name, as the command gave it). */
    public void setProperty(String locator, String property, String value) {
        // Fires a bubbling change event so the page's own listeners see the new value.
        JSResult result = script("e[" + JSONObject.quote(property) + "] = " + JSONObject.quote(value)
                + "; e.dispatchEvent(new Event('change', {bubbles: true})); result = '';");
        if (!result.isSucceed()) {
            throw new IllegalStateException("Failed to set " + property + " of " + locator + ": " + result.getMessage());
        }
    }

    @Override
    public void click() {
        Rectangle b = screenBounds();
        // Taps the centre of the screen bounds; for example, bounds (10, 120, 100, 40) give a tap
        // at (60, 140).
        device.clickAt(null, 0, (int) b.getCenterX(), (int) b.getCenterY(), 1, false, 0);
    }

    @Override
    public void submit() {
        script("e.form.submit(); result = '';");
    }

    @Override
    public void sendKeys(CharSequence... keysToSend) {
        // Clicks first so the field has focus before the text is typed.
        click();
        device.sendText(String.join("", keysToSend), null, 0, false, 0, 0);
    }

    @Override
    public void clear() {
        script("e.value = ''; result = '';");
    }

    @Override
    public String getTagName() {
        return node.getName();
    }

    @Override
    public String getAttribute(String name) {
        return node.getPropertyValue(name);
    }

    @Override
    public boolean isSelected() {
        // parseBoolean gives true only for "true" (in any case); every other result is false.
        return Boolean.parseBoolean(getProperty("selected").getResult());
    }

    @Override
    public boolean isEnabled() {
        // Enabled means the dump node has no disabled attribute, whatever that attribute's value.
        return node.getPropertyValue("disabled") == null;
    }

    @Override
    public String getText() {
        return getProperty("innerText").getResult();
    }

    @Override
    public List<WebElement> findElements(By by) {
        // Returns an empty list for every locator; no search is made below this element.
        return new ArrayList<>();
    }

    @Override
    public WebElement findElement(By by) {
        throw new UnsupportedOperationException("find by " + by);
    }

    @Override
    public boolean isDisplayed() {
        // Only an onScreen value of exactly "false" hides the element, so a node without that
        // attribute counts as displayed.
        return !"false".equals(node.getPropertyValue("onScreen"));
    }

    @Override
    public Point getLocation() {
        Rectangle b = screenBounds();
        return new Point(b.x, b.y);
    }

    @Override
    public Dimension getSize() {
        // Size needs no translation, because only the place changes between view and screen.
        return new Dimension(node.getBounds().width, node.getBounds().height);
    }

    @Override
    public String getCssValue(String propertyName) {
        return getProperty("style." + propertyName).getResult();
    }
}
