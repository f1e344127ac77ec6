package com.torlelin.image.agent.controller;

import static org.junit.Assert.*;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appium.backend.commands.browser.AppiumScriptClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Elements' text, properties, tables, pickers and lists; SIM cards; browser tabs; run a method; Appium element
 * ids: through the start's proxy on the stand-in device.
 */
public class ElementValuesTest extends ElementScreen {

    @Test
    public void elementPropertiesListsPickersAndTables() throws Throwable {
        assertEquals("android.widget.Button", run("elementGetProperty NATIVE \"xpath=//*[@text='OK']\" 0 class").get("text"));
        assertEquals(true, run("elementSetProperty NATIVE \"xpath=//*[@resource-id='name']\" 0 text hi").get("status"));
        assertTrue(ui().contains("text=\"hi\" resource-id=\"name\""));
        // Item 6 is scrolled into the list, then clicked where it shows.
        assertEquals(true, run("elementListSelect \"xpath=//*[@resource-id='list']\" \"text=Item 6\" 0 true").get("status"));
        assertTrue(ui().contains("text=\"Item 6\" resource-id=\"\" content-desc=\"\" focusable=\"true\" focused=\"true\""));
        assertEquals(true, run("setPickerValues NATIVE \"xpath=//*[@resource-id='picker']\" 0 0 05").get("status"));
        assertTrue(input().endsWith("[\"swipe\",\"360\",\"700\",\"360\",\"500\",\"300\"],[\"tap\",\"360\",\"750\"]]"));
        // The cell under the Price header on the Apple row, read from the screen.
        assertEquals("SEVEN", run("getTableCellText NATIVE \"xpath=//*[@text='Price']\" 0 \"xpath=//*[@text='Apple']\" 0 0 0").get("text"));
    }

    @Test
    public void simCards() throws Throwable {
        assertArrayEquals(new String[]{"Home", "Travel"}, (String[]) run("getSimCards true").get("items"));
        assertEquals("Home", run("getSimCard").get("text"));
        assertEquals(true, run("setSimCard Travel").get("status"));
        assertEquals("Travel", run("getSimCard").get("text"));
        assertEquals(false, run("setSimCard Work").get("status"));
    }

    @Test
    public void browserTabsNeedAWebInspector() throws Throwable {
        Map<?, ?> tabs = run("getBrowserTabIdList");
        assertEquals(false, tabs.get("status"));
        assertEquals("Failed to get Window Handles.: No web inspector is reached on " + serial, tabs.get("errorMessage"));
    }

    @Test
    public void runsAMethodOfTheDevice() throws Throwable {
        assertEquals("Form phone\n", run("run \"shell getprop ro.product.model\"").get("text"));
    }

    @Test
    public void nativeApiCallsRunOnInstrumentedAppsOnly() throws Throwable {
        String call = "runNativeAPICall NATIVE \"xpath=//*[@text='OK']\" 0 \"a script\"";
        assertEquals(InternalException.USER_INPUT_ERROR, run(call).get("causeId"));
        File state = new File(dir, "device.json");
        FileUtils.write(state, FileUtils.readFileToString(state, StandardCharsets.UTF_8)
                .replace("\"activities\"", "\"instrumentation\": \"com.a.Runner\", \"activities\""), StandardCharsets.UTF_8);
        // The script reaches the element, whose stand-in has no property of that name.
        assertEquals("Wrong property 'jsExe:a script'", run(call).get("text"));
    }

    @Test
    public void appiumElementIdsAndScriptClient() throws Throwable {
        String[] ids = (String[]) run("findElements NATIVE \"\" xpath \"//*[@class='android.widget.Button']\"").get("ids");
        assertEquals(2, ids.length);
        assertTrue(controller.getById(ids[1]).isPresent());
        assertFalse(controller.getById("none").isPresent());
        AppiumScriptClient client = new AppiumScriptClient(controller, Optional.empty());
        assertEquals(true, client.click("NATIVE", "xpath=//*[@text='Cancel']", 0, 1).get("status"));
        assertEquals("[[\"swipe\",\"340\",\"250\",\"340\",\"250\",\"100\"]]", input());
    }

    @Test
    public void listSelectSwipesOnlyForItemsOutsideTheList() throws Throwable {
        // Item 1 shows in the list's upper half: it is clicked where it is.
        assertEquals(true, run("elementListSelect \"xpath=//*[@resource-id='list']\" \"text=Item 1\" 0 true").get("status"));
        assertEquals("[[\"swipe\",\"120\",\"550\",\"120\",\"550\",\"100\"]]", input());
        // Item 4 lies just below the list: it is swiped in before the click, which lands on the list.
        assertEquals(true, run("elementListSelect \"xpath=//*[@resource-id='list']\" \"text=Item 4\" 0 true").get("status"));
        assertTrue(input(), input().matches(".*\\[\"swipe\",\"120\",\"[4-7]\\d\\d\",\"120\",\"[4-7]\\d\\d\",\"100\"]]"));
    }
}
