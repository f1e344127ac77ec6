/*
 * Runs find, count, wait, read-text and relative-area commands through ControllerStart.run on the
 * device that ElementScreen sets up, then checks each response map and the gestures the device
 * recorded through input(). The project tests write a project folder into the TemporaryFolder and
 * point the controller at it with setProjectBaseDirectory. They reset ProjectContext in a finally
 * block because it is a shared singleton, and a project left set would change how later tests
 * resolve zone names.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

import com.torlelin.image.ProjectContext;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Find, verify and wait for elements; read text; relative click and verify: through the start's proxy on the
 * stand-in device.
 */
public class FindAndReadTextTest extends ElementScreen {
    /**
     * OK matches a single button, and BUTTONS matches both buttons in screen order, OK then
     * Cancel, as the count of 2 and the getAllValues result show.
     */
    private static final String OK = "\"xpath=//*[@text='OK']\"";
    private static final String BUTTONS = "\"xpath=//*[@class='android.widget.Button']\"";

    /**
     * Holds each test's project folder; JUnit deletes it after every test, so project files never
     * leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsVerifiesAndWaitsForNativeElements() throws Throwable {
        assertEquals(true, run("verifyElementFound NATIVE " + OK + " 0").get("status"));
        assertEquals(true, run("verifyElementNotFound NATIVE \"xpath=//*[@text='Nope']\" 0").get("status"));
        assertEquals("Found: true", run("waitForElement NATIVE " + OK + " 0 1000").get("text"));
        assertEquals("Vanished: true", run("waitForElementToVanish NATIVE \"xpath=//*[@text='Nope']\" 0 1000").get("text"));
        assertEquals("120,250", run("getPosition NATIVE " + OK).get("text"));
        assertEquals(2, run("getElementCount NATIVE " + BUTTONS).get("count"));
        assertArrayEquals(new String[]{"OK", "Cancel"}, (String[]) run("getAllValues NATIVE " + BUTTONS + " text").get("values"));
        assertEquals("Found: true", run("isElementFound NATIVE " + OK + " 0").get("text"));
        // None of the find, wait, position or value commands touches the screen, so the recorded
        // gesture list stays empty.
        assertEquals("[]", input());
    }

    @Test
    public void aPathWithoutEqualsSignIsSearchedAsAPath() throws Throwable {
        // A locator without "=" is searched as an xpath as it stands; here contains() matches only
        // the Item 1 node.
        assertArrayEquals(new String[]{"Item 1"}, (String[]) run("getAllValues NATIVE \"//*[contains(@text,'Item 1')]\" text").get("values"));
    }

    @Test
    public void projectZoneElementsAreFoundByTheirAndroidLocatorOrImage() throws Throwable {
        File project = tmp.getRoot();
        FileUtils.write(new File(project, "project.properties"), "language=English\n", StandardCharsets.UTF_8);
        // The properties file defines element ok in zone Login by its Android text property, so it
        // resolves to the native OK button.
        FileUtils.write(new File(project, "Login/ok.properties"), "android.property=text\nandroid.value=OK\n", StandardCharsets.UTF_8);
        // An element of images only is found where its image is on the screen.
        ImageIO.write(ImageIO.read(new File(dir, "screen.png")).getSubimage(285, 335, 110, 45), "png", new File(project, "Login/seven.png"));
        // The try block covers every command that needs the project, so the finally block resets
        // the project directory even when an assertion fails.
        try {
            assertEquals(true, run("setProjectBaseDirectory \"" + project + "\"").get("status"));
            assertEquals(true, run("click Login ok 0 1").get("status"));
            assertEquals(1, run("getElementCount Login seven").get("count"));
            assertEquals(true, run("click Login seven 0 1").get("status"));
        } finally {
            ProjectContext.getInstance().setProjectDirectory(null);
        }
        // Each click is recorded as a 100 ms swipe that starts and ends at one point. OK is tapped
        // at 120,250. The crop spans x 285 to 395 and y 335 to 380, so its centre is 340 and
        // 357.5, truncated to 357.
        assertEquals("[[\"swipe\",\"120\",\"250\",\"120\",\"250\",\"100\"],[\"swipe\",\"340\",\"357\",\"340\",\"357\",\"100\"]]", input());
    }

    @Test
    public void isElementFoundAnswersANullZone() throws Throwable {
        File project = tmp.getRoot();
        FileUtils.write(new File(project, "project.properties"), "language=English\n", StandardCharsets.UTF_8);
        FileUtils.write(new File(project, "default/ok.properties"), "android.property=text\nandroid.value=OK\n", StandardCharsets.UTF_8);
        try {
            assertEquals(true, run("setProjectBaseDirectory \"" + project + "\"").get("status"));
            // The object repository takes a null zone as its default zone.
            Map<?, ?> found = controller.isElementFound(null, "ok", 0);
            // The log line keeps the zone as the literal "null" even though the lookup used the
            // default zone.
            assertEquals("Check if 'ok' is found in zone 'null' index 0", found.get("logLine"));
        } finally {
            ProjectContext.getInstance().setProjectDirectory(null);
        }
    }

    @Test
    public void readsNativeTextAndTheScreenByOcr() throws Throwable {
        assertTrue(((String) run("getText NATIVE").get("text")).startsWith("Hello\nOK\nCancel\nPrice"));
        assertEquals("Item 0\nItem 1\nItem 2\nItem 3",
                run("getTextIn NATIVE \"xpath=//*[@resource-id='list']\" 0 Inside 0 0").get("text"));
        // Reading a zone's text by OCR passes no licence check; searching for a text on the screen does.
        assertTrue(((String) run("getText TEXT").get("text")).contains("HELLO"));
        Map<?, ?> count = run("getElementCount TEXT HELLO");
        // A failed OCR search comes back as a response map with status false, not as a thrown
        // exception.
        assertEquals(false, count.get("status"));
        assertTrue(((String) count.get("errorMessage")).endsWith("Failed to operate OCR"));
    }

    @Test
    public void clicksAndVerifiesBesideAnElement() throws Throwable {
        // The first button right of OK is the first match within that area (OK itself is the first on the screen).
        assertEquals(true, run("clickIn NATIVE " + OK + " 0 Right " + BUTTONS + " 0 0").get("status"));
        // The tap lands on Cancel's centre at 340,250, the first button inside the area right of
        // OK.
        assertEquals("[[\"swipe\",\"340\",\"250\",\"340\",\"250\",\"100\"]]", input());
        assertEquals(true, run("verifyIn NATIVE " + OK + " 0 Right NATIVE \"xpath=//*[@text='Cancel']\" 0 0").get("status"));
        // Cancel lies right of OK, so a Left search finds nothing. isFoundIn answers false, and
        // verifyIn reports status false instead of throwing.
        assertEquals("Found: false", run("isFoundIn NATIVE " + OK + " 0 Left NATIVE \"xpath=//*[@text='Cancel']\" 0 0").get("text"));
        assertEquals(false, run("verifyIn NATIVE " + OK + " 0 Left NATIVE \"xpath=//*[@text='Cancel']\" 0 0").get("status"));
    }
}
