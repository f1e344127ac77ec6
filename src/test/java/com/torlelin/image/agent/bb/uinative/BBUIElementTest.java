/*
 * Drives BBUIElement through BBSocketAdaptor against a device process, a Python script that serves
 * a UI tree from a JSON state file. Before each test, the script starts with that file, and the
 * first line it prints is taken as the port and put in bb.device.port. A new adaptor is then
 * built, and after each test the process is destroyed. Elements are located by text, partial text
 * or class, and tree reads go back to the device, so changes made by one call show in the next
 * read.
 */
package com.torlelin.image.agent.bb.uinative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.torlelin.image.agent.bb.uinative.BBUIElement.LocatorType;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;

public class BBUIElementTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Process device;
    private BBDeviceAdaptor adaptor;

    @Before
    public void startDevice() throws Exception {
        File state = tmp.newFile("state.json");
        // The tree is one Manager scrolled by 100 in y, holding two fields. One is an empty
        // EditField labelled Name at (10,120), sized 200x30. The other is a ChoiceField showing
        // Red, with options Red and Blue, at (10,300), sized 150x40.
        Files.writeString(state.toPath(), "{\"Fields\":[{\"clazz\":\"Manager\",\"origin\":{\"x\":0,\"y\":0},\"scroll\":{\"x\":0,\"y\":100},\"Fields\":["
                + "{\"clazz\":\"EditField\",\"label\":\"Name\",\"text\":\"\",\"origin\":{\"x\":10,\"y\":120},\"size\":{\"width\":200,\"height\":30}},"
                + "{\"clazz\":\"ChoiceField\",\"text\":\"Red\",\"options\":[\"Red\",\"Blue\"],\"origin\":{\"x\":10,\"y\":300},\"size\":{\"width\":150,\"height\":40}}]}]}");
        device = new ProcessBuilder("python3", "stubs/bb/bb_device.py", state.getPath()).start();
        // readLine blocks until the script prints its port.
        String port = new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
        System.setProperty("bb.device.port", port);
        adaptor = new BBSocketAdaptor();
    }

    @After
    public void stopDevice() {
        device.destroy();
    }

    private BBUIElement element(LocatorType type, String value) {
        // Builds an element from a locator alone, with no field, in portrait (false), and with 5
        // and 7 as the last two arguments; these show up as an x,y shift in the location test.
        return new BBUIElement(null, type, value, 0, 1.0, false, null, adaptor, 5, 7);
    }

    /**
     * Re-reads the whole tree from the device on each call, flattens nested fields and returns the
     * first one of the given class; get() throws if there is none.
     */
    private BBField treeField(String clazz) {
        List<BBField> all = new ArrayList<>();
        for (BBField f : adaptor.getUiTree().Fields) {
            BBUtils.flattenFields(f, all);
        }
        return all.stream().filter(f -> clazz.equals(f.clazz)).findFirst().get();
    }

    @Test
    public void valueSetIsReadBackFromTheDevice() {
        element(LocatorType.text, "Name").sendKeys("hello");
        // An element built from a tree field, with no locator, reads back the text the device
        // stored.
        assertEquals("hello", new BBUIElement(treeField("EditField"), null, null, 0, 1.0, false, null, adaptor, 0, 0).getText());

        element(LocatorType.clazz, "EditField").setProperty("text", "world");
        assertEquals("world", treeField("EditField").text);
    }

    @Test
    public void locationAndSizeComeFromTheLocatedField() {
        BBUIElement name = element(LocatorType.partial_text, "am");
        // The partial text am matches the label Name. The location is the field origin (10,120)
        // plus the shift (5,7), and the size is the field's own.
        assertEquals(new Point(15, 127), name.getLocation());
        assertEquals(new Dimension(200, 30), name.getSize());
    }

    @Test
    public void landscapeFieldBoundsAreRotatedWhateverIsAskedFirst() {
        Rectangle screen = new Rectangle(0, 0, 480, 800);
        BBUIElement located = new BBUIElement(treeField("EditField"), null, null, 0, 1.0, true, screen, adaptor, 0, 0);
        // With landscape on and a 480x800 screen, x becomes the field's y (120), and y becomes 800
        // - 10 - 200 = 590. Width and height swap to 30x200.
        assertEquals(new Point(120, 590), located.getLocation());
        assertEquals(new Dimension(30, 200), located.getSize());
        // A second element asks for size first, so the result is shown not to depend on call
        // order.
        BBUIElement sized = new BBUIElement(treeField("EditField"), null, null, 0, 1.0, true, screen, adaptor, 0, 0);
        assertEquals(new Dimension(30, 200), sized.getSize());
        assertEquals(new Point(120, 590), sized.getLocation());
    }

    @Test
    public void optionTextIsFoundInItsListAndSelected() {
        BBUIElement blue = element(LocatorType.text, "Blue");
        // With the choice field origin (10,300) and the manager scroll of 100, y is 300 - 100 =
        // 200.
        assertEquals(new Point(10, 200), blue.getLocation()); // the list's origin less its manager's scroll
        // Clicking the option sets the choice to Blue, and select then sets it back to Red by
        // option text.
        blue.click();
        assertEquals("Blue", treeField("ChoiceField").text);

        element(LocatorType.clazz, "ChoiceField").select("Red");
        assertEquals("Red", treeField("ChoiceField").text);
    }

    @Test
    public void scriptIsSentInChunksThenFetched() {
        BBUIElement e = element(LocatorType.clazz, "Manager");
        // A 1500-character script and a short one must both come back unchanged from runScript.
        String script = "x".repeat(1000) + "y".repeat(500);
        assertEquals(script, e.runScript(script));
        assertEquals("short", e.runScript("short"));
    }

    @Test
    public void deviceErrorIsThrownWithItsDescription() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> element(LocatorType.clazz, "ButtonField").sendKeys("x"));
        // The device's error text, naming the class and index, becomes the RuntimeException
        // message.
        assertEquals("no field class=ButtonField at index 0", e.getMessage());
    }
}
