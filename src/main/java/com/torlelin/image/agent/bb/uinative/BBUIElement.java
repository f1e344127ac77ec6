/*
 * Drives one on-device UI element through a BBDeviceAdaptor while presenting it as a Selenium
 * WebElement. Actions go out as Gson-serialized BBLocatorCommand objects that locate the element
 * by class, text or partial text plus an index, and parseResponse checks each reply for a
 * ResponseCode of "00". Position and size are resolved once into the cached bounds, either from a
 * known BBField scaled by rate and shifted by the offsets or by a locator request, then rotated
 * when landscape is set. When a text lookup fails, getLocation can rewrite the locator to target a
 * field whose options list holds that text, so a later click sends the text as newValue.
 */
package com.torlelin.image.agent.bb.uinative;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class BBUIElement implements WebElement {
    public enum LocatorType { clazz, text, partial_text }

    /**
     * Cached on-screen rectangle; null until getLocation or getSize fills it, after which both
     * return it unchanged.
     */
    public Rectangle bounds;
    @Getter
    private BBField field;
    /**
     * Scale applied to field coordinates and size, but not to the offsets or to bounds fetched
     * from the device.
     */
    private double rate = 1.0;
    boolean landscape = false;
    /**
     * Only its height is read, by rotateLandscape.
     */
    Rectangle screen;
    BBDeviceAdaptor adaptor = null;
    @Getter
    LocatorType locatorType;
    @Getter
    String locatorValue;
    @Getter
    int index;
    /**
     * Set by findInOptions so that click carries newValue, the option text to choose.
     */
    boolean hasNewValue = false;
    String newValue = null;
    int xOffset = 0;
    int yOffset = 0;
    /**
     * Maximum number of script characters sent per scriptAggregator request.
     */
    private final static int CHUNK_SIZE = 700;

    public BBUIElement(BBField field, LocatorType locatorType, String locatorValue, int index, double rate, boolean landscape, Rectangle screen, BBDeviceAdaptor adaptor, int xOffset, int yOffset) {
        this.landscape = landscape;
        this.rate = rate;
        this.screen = screen;
        this.locatorType = locatorType;
        this.locatorValue = locatorValue;
        this.index = index;
        this.field = field;
        this.adaptor = adaptor;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    @Override
    public void clear() {
        sendKeys("");
    }

    /**
     * Maps the enum onto the method names sent to the device; the index picks the n-th match.
     */
    public BBLocatorCommand buildLocatorCommand() {
        BBLocatorCommand loc = new BBLocatorCommand();
        switch (locatorType) {
            case clazz:
                loc.method = "class";
                break;
            case text:
                loc.method = "text";
                break;
            case partial_text:
                loc.method = "partial_text";
                break;
            default:
                break;
        }
        loc.value = this.locatorValue;
        loc.index = this.index;
        return loc;
    }

    /**
     * Serializes the command to JSON, logs it and sends it; an IOException is rethrown unchecked.
     */
    private String sendCommand(BBLocatorCommand cmd) {

        Gson gson = new Gson();
        String j = gson.toJson(cmd);
        System.out.println(j);
        try {
            return this.adaptor.sendRequest(j);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Asks for the outcome of the aggregated script with the index forced to 0, then cuts the raw
     * reply between the ScriptResult":" marker and the last "}]} without parsing JSON; if either
     * marker is missing it logs the reply and returns null.
     */
    private String fetchScriptResult() {

        BBLocatorCommand cmd = buildLocatorCommand();
        cmd.index = 0;
        cmd.operation = "script";
        String res = sendCommand(cmd);
        String resScr = "ScriptResult\":\"";
        int at = res.indexOf(resScr);
        if (at >= 0) {
            int start = at + resScr.length();
            int end = res.lastIndexOf("\"}]}");
            if (end >= 0) {
                return res.substring(start, end);
            }
        }
        System.out.println(res);
        return null;
    }

    /**
     * Sends the script as plain-text scriptAggregator requests rather than JSON commands, then
     * fetches the result with a separate script request.
     */
    public String runScript(String scr) {
        String script = "";
        String cmd = "";

//if script is larger than CHUNK_SIZE, split to many requests
        String resetBuffer = "true";
        // E.g. 1500 characters make ceil(1500/700)=3 pieces, 0–700, 700–1400 and 1400–1500; a
        // script of up to 700 characters, empty included, gives at most one and takes the
        // single-request branch.
        int cntChunk = (int) Math.ceil(scr.length() / (double) CHUNK_SIZE);
        if (cntChunk > 1) {
            for (int i = 0; i < cntChunk; i++) {
                int start = i * CHUNK_SIZE;
                int end = start + CHUNK_SIZE;
                // The last piece ends at the script length, since it may be shorter than
                // CHUNK_SIZE.
                if (i == cntChunk - 1) {
                    end = scr.length();
                }
                String partialScr = scr.substring(start, end);
                String partCmd = "operation:scriptAggregator,resetBuffer:" + resetBuffer + ",scriptPart:" + partialScr;
                // Only the first piece asks for a buffer reset; every later piece is sent with
                // false.
                resetBuffer = "false";
                System.out.println("sending -->" + partCmd);
                try {
                    String res = this.adaptor.sendRequest(partCmd);
                    System.out.println("itr - scriptAggregator resp" + res);
                    System.out.println("scriptAggregator resp" + res);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            String partCmd = "operation:scriptAggregator,resetBuffer:" + resetBuffer + ",scriptPart:" + scr;

            try {
                String res = this.adaptor.sendRequest(partCmd);
                System.out.println("itr - scriptAggregator resp" + res);
                System.out.println("scriptAggregator resp" + res);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }
        // Replies to the piece requests are only logged; the returned value comes from
        // fetchScriptResult.
        return fetchScriptResult();
    }

    @Override
    public void click() {
        BBLocatorCommand cmd = buildLocatorCommand();
        cmd.operation = "click";
        // After findInOptions rewrote the locator, the click targets the matched field and carries
        // the option text.
        if (hasNewValue) {
            cmd.newValue = newValue;
        }
        parseResponse(sendCommand(cmd));
    }

    /**
     * Overwrites this element's locator with the text option, so later calls use it too; bounds
     * already cached stay as they were.
     */
    public void select(String option) {
        this.locatorType = LocatorType.text;
        this.locatorValue = option;
        click();
    }

    @Override
    public WebElement findElement(By by) {
        return null;
    }

    @Override
    public List<WebElement> findElements(By by) {
        return null;
    }

    @Override
    public String getAttribute(String s) {
        // Only location and size are answered; any other name yields null.
        if (s.equals("location")) {
           return getLocation().toString();
        }else if (s.equals("size")) {
            return getSize().toString();
        }
        return null;
    }

    @Override
    public String getCssValue(String s) {
        return null;
    }

    @Override
    public Point getLocation() {
        // Resolves bounds on the first call; with a field, e.g. origin.x 100, rate 0.5 and xOffset
        // 10 give x = 60, otherwise a locator request is made.
        if (this.bounds == null) {
            if (field != null) {
                this.bounds = new Rectangle((int) (field.origin.x * rate + this.xOffset), (int) (field.origin.y * rate + this.yOffset), (int) (field.size.width * rate), (int) (field.size.height * rate));
            } else {
                try {
                    this.bounds = fetchBounds();
                } catch (Exception e) {
                    // A failed lookup by text gets a second chance among the fields' option lists;
                    // findInOptions sets bounds itself when it succeeds.
                    boolean found = false;
                    if (this.locatorType == LocatorType.text) {
                        found = findInOptions();
                        if (!found) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        throw new RuntimeException(e);
                    }

                }
            }
            // Rotation happens only when bounds are first computed, so the cached value is rotated
            // once.
            if (landscape) {
                rotateLandscape();
            }
        }
        return new Point(this.bounds.x, this.bounds.y);
    }

    /**
     * Walks the flattened UI tree for fields whose options list holds locatorValue, counting each
     * field at most once because of the break, and adopts the index-th such field; e.g. with index
     * 1 the second matching field wins. It then switches to a class locator on that field's class
     * with index 0 and keeps the option text in newValue. Returns false if the tree is missing,
     * its code is not "00", or too few fields match.
     */
    private boolean findInOptions() {
        BBResponse resp = this.adaptor.getUiTree();
        int currIndx = 0;
        if (resp != null && "00".equals(resp.ResponseCode)) {
            ArrayList<BBField> options = new ArrayList<>();
            for (BBField f : resp.Fields) {
                f.poplateScroll(0,0);
                BBUtils.flattenFields(f, options);
            }
            for (BBField f : options) {
                if (f.options != null) {
                    for (String op : f.options) {
                        if (locatorValue != null && locatorValue.equals(op)) {
                            if (currIndx == index) {
                                System.out.println("found in options");
                                field = f;
                                if (f.options != null) {
                                    // Unlike the field branch of getLocation, these bounds use the
                                    // raw origin with no rate or offsets.
                                    this.bounds = new Rectangle(f.origin.x, f.origin.y, f.size.width, f.size.height);
                                } else {
                                    this.bounds = new Rectangle();
                                }
                                this.locatorType = LocatorType.clazz;
                                this.newValue = this.locatorValue;
                                this.locatorValue = f.clazz;
                                this.hasNewValue = true;
                                index = 0;
                                return true;
                            }
                            currIndx++;
                            break;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Expects {"response":{"value":...}} and takes the first entry when value is an array. A
     * ResponseCode other than "00" throws with ResponseDesc, and a missing ResponseCode throws
     * with the "message" entry. On success it logs ResponseDesc, tolerating its absence, and
     * returns the value element.
     */
    private JsonElement parseResponse(String res) {
        System.out.println("To Verify: "+res);
        JsonReader jReader = new JsonReader(new StringReader(res));
        JsonParser jParser = new JsonParser();
        JsonObject jObj = jParser.parse(jReader).getAsJsonObject();
        JsonElement element = jObj.get("response").getAsJsonObject().get("value");
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            element = array.get(0);
        }
        String errMsg = null;
        if(element.getAsJsonObject().get("ResponseCode")!=null) {
            if (!"00".equals(element.getAsJsonObject().get("ResponseCode").getAsString())) {
                errMsg = element.getAsJsonObject().get("ResponseDesc").getAsString();
                throw new RuntimeException(errMsg);
            }
            try {
                System.out.println(element.getAsJsonObject().get("ResponseDesc").getAsString());
            }
            catch (Exception e){

            }
        }
        else {
            errMsg = element.getAsJsonObject().get("message").getAsString();
            throw new RuntimeException(errMsg);
        }
        return element;
    }


    /**
     * Turns portrait bounds into landscape ones using the screen height, e.g. x=10, y=20, w=30,
     * h=40 on a screen 800 high becomes x=20, y=800-10-30=760, w=40, h=30.
     */
    private void rotateLandscape() {
        if (this.bounds == null) {
            return;
        }
        int x = this.bounds.x;
        int y = this.bounds.y;
        int w = this.bounds.width;
        int h = this.bounds.height;
        this.bounds.x = y;
        this.bounds.y = screen.height - x - w;
        this.bounds.width = h;
        this.bounds.height = w;
    }

    @Override
    public Dimension getSize() {

        // Same resolution as getLocation but without the option-list fallback, so a failed lookup
        // always throws.
        if (this.bounds == null) {
            if (field != null) {
                this.bounds = new Rectangle((int) (field.origin.x * rate + this.xOffset), (int) (field.origin.y * rate + this.yOffset), (int) (field.size.width * rate), (int) (field.size.height * rate));
            } else {
                try {
                    this.bounds = fetchBounds();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }

            }
            if (landscape) {
                rotateLandscape();
            }
        }

        return new Dimension(this.bounds.width, this.bounds.height);
    }

    /**
     * Sends a locator request and picks the index-th entry of the Fields array, unwrapping a
     * nested array to its first item. Offsets are added but rate is not applied, and a field with
     * no origin yields an empty rectangle at 0,0.
     */
    private Rectangle fetchBounds() {
        BBLocatorCommand cmd = buildLocatorCommand();
        cmd.operation = "locator";
        String res = sendCommand(cmd);
        System.out.println(res);
        JsonElement element = parseResponse(res);
        String errMsg = null;
        element = element.getAsJsonObject().get("Fields");
        JsonArray array = element.getAsJsonArray();
        element = array.get(this.index);
        if (element.isJsonArray()) {
            array = element.getAsJsonArray();
            element = array.get(0);
        }
        Gson g = new Gson();
        BBField field = g.fromJson(element, BBField.class);
        if (field.origin == null) {
            System.out.println("found element with no location, can be menu item");
            return new Rectangle();
        }
        return new Rectangle(field.origin.x +this.xOffset, field.origin.y+this.yOffset, field.size.width, field.size.height);
    }

    @Override
    public String getTagName() {
        return null;
    }

    @Override
    public String getText() {
        // Prefers the field's text, then its label; without a field it falls back to getAttribute,
        // which yields null for "text".
        if (field != null) {
            if (field.text != null) {
                return field.text;
            }
            return field.label;

        }
        return getAttribute("text");
    }

    @Override
    public boolean isDisplayed() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public void sendKeys(CharSequence... charSequences) {
        // Each CharSequence goes out as its own setvalue request with its text as newValue; clear
        // relies on this with an empty string.
        for (CharSequence charSequence : charSequences) {
            String st = charSequence.toString();
            BBLocatorCommand cmd = buildLocatorCommand();
            cmd.operation = "setvalue";
            cmd.newValue = st;
            parseResponse(sendCommand(cmd));
        }
    }

    @Override
    public void submit() {

    }

    public void setProperty(String property, String value) {
        // Sends a click operation carrying value as newValue, with this element's current locator.
        BBLocatorCommand cmd = buildLocatorCommand();
        cmd.operation = "click";
        cmd.newValue = value;
        parseResponse(sendCommand(cmd));
    }


}
