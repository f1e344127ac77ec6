package com.torlelin.image.agent.controller;

import com.torlelin.environment.AppEnvironment;
import com.torlelin.image.ControllerInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * The device of the command tests: an Android stand-in (stubs/bin/adb/adb) with app com.a in front, a log,
 * a button and an edit field in its UI dump, and a 400x800 screen, red on the left half and blue on the right;
 * {@link #controller} is put on it behind the licence check.
 */
public abstract class StandInDevice {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File dir;
	protected ControllerInterface controller;

	protected String serial() {
		return "grpa-1";
	}

	@Before
	public void setUpDevice() throws IOException {
		System.setProperty(AppEnvironment.BASE_DIR_PROPERTY, new File("stubs").getAbsolutePath());
		String state = System.getenv("ADB_STUB_STATE");
		dir = new File(state != null ? state : new File(System.getProperty("java.io.tmpdir"), "adb-stub-state").getPath(), serial());
		FileUtils.deleteDirectory(dir);
		FileUtils.write(new File(dir, "device.json"), """
				{"props": {"ro.build.version.release": "11", "ro.build.version.sdk": "30", "sys.boot_completed": "1",
				           "ro.product.model": "GroupA"},
				 "packages": {"com.a": {"versionCode": 2, "versionName": "2.0", "activities": [".Main"]}},
				 "focus": "com.a/.Main", "processes": {"1234": "com.a"}}
				""", StandardCharsets.UTF_8);
		FileUtils.write(new File(dir, "logcat.txt"), "01-01 10:00:00.000 I/Tag( 12): hello\n", StandardCharsets.UTF_8);
		FileUtils.write(new File(dir, "ui.xml"), """
				<?xml version='1.0' encoding='UTF-8'?><hierarchy rotation="0">
				<node index="0" text="" class="android.widget.FrameLayout" package="com.a" bounds="[0,0][400,800]">
				<node index="0" text="OK" resource-id="com.a:id/ok" class="android.widget.Button" package="com.a" clickable="true" bounds="[10,10][110,60]"/>
				<node index="1" text="" resource-id="com.a:id/name" class="android.widget.EditText" package="com.a" focusable="true" focused="true" bounds="[10,100][390,150]"/>
				</node></hierarchy>
				""".trim(), StandardCharsets.UTF_8);
		BufferedImage screen = new BufferedImage(400, 800, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 400; x++) {
			for (int y = 0; y < 800; y++) {
				screen.setRGB(x, y, x < 200 ? 0xff0000 : 0x0000ff);
			}
		}
		ImageIO.write(screen, "png", new File(dir, "screen.png"));
		controller = ExampleStart.create("grpa", serial());
	}

	@After
	public void tearDownDevice() throws IOException {
		FileUtils.deleteDirectory(dir);
		System.clearProperty(AppEnvironment.BASE_DIR_PROPERTY);
	}

	/** Runs one command line through the start, as a client types it. */
	protected Map<?, ?> run(String line) throws Throwable {
		return (Map<?, ?>) ControllerStart.run(controller, line);
	}

	protected String deviceState() throws IOException {
		return FileUtils.readFileToString(new File(dir, "device.json"), StandardCharsets.UTF_8);
	}
}
