/*
 * Reads runtime information about a simulator through shell commands. listServices parses
 * `launchctl list` run inside the simulator into SimulatorService records, and getEnvironment
 * parses a local process's environment from ps output. Both rely on the text layout of those
 * commands and use regexes from PatternCache. main prints every service of the booted simulator,
 * then only the application ones.
 */
package com.torlelin.ios.simulator;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.MacCommands;
import com.torlelin.utils.PatternCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XCSimulatorRuntimeControl implements SimulatorRuntimeControl {
	/**
	 * Filter key; only a value equal to Boolean true includes services that have no pid.
	 */
	public static final String INCLUDE_DEAD_SERVICES = "INCLUDE_DEAD_SERVICES";

	@Override
	public List<SimulatorService> listServices(String simulatorId, Map<String, Object> filter) {
		String output = MacCommands.runMacCommand("xcrun simctl spawn " + shellQuote(simulatorId) + " launchctl list");
		List<SimulatorService> iosServices = new LinkedList<>();
		// Groups are pid or "-", exit status (optionally negative), an optional
		// "UIKitApplication:" prefix, and the label up to "[" or end of line. For example, "123 0
		// UIKitApplication:foo.bar[0x1a]" gives pid 123, status 0, application true and name
		// "foo.bar"; the header row does not match because its first column is not a number.
		Pattern pattern = PatternCache.compile("(?m)([0-9]+|-)\\s+(-{0,1}[0-9]+)\\s+(UIKitApplication:|)([^\\[\\n]+)");
		Matcher m = pattern.matcher(output);
		while (m.find()) {
			String pidText = m.group(1);
			String exitStatusText = m.group(2);
			String serviceType = m.group(3);
			String name = m.group(4);
			int pid = -1;
			if (pidText.equals("-")) {
				// A "-" pid marks a service that is not running; it is skipped unless the filter
				// maps INCLUDE_DEAD_SERVICES to true, in which case pid stays -1. The filter must
				// not be null.
				if (filter.get(INCLUDE_DEAD_SERVICES) == null || !filter.get(INCLUDE_DEAD_SERVICES).equals(true))
					continue;
			} else
				pid = Integer.parseInt(pidText);
			int exitStatus = -1;
			try {
				exitStatus = Integer.parseInt(exitStatusText);
			} catch (NumberFormatException e) {
			}
			boolean application = !serviceType.isEmpty();
			iosServices.add(new SimulatorService(pid, exitStatus, application, name));
		}
		return iosServices;
	}

	@Override
	public Map<String, String> getEnvironment(SimulatorService service) {
		// Rejects negative pids, such as the -1 that listServices gives services that are not
		// running.
		if (service.getPid() < 0)
			throw new InternalException(null, "Illegal pid: " + service.getPid(), InternalException.USER_INPUT_ERROR);
		// With eww, ps prints the full command line followed by the environment, untruncated;
		// output that is only the COMMAND header means no such local process.
		String output = MacCommands.runMacCommand("ps eww -o command " + service.getPid());
		if (output.trim().equals("COMMAND"))
			throw new InternalException(null, "Process with pid: " + service.getPid() + " doesn't seem to be running locally.", InternalException.USER_INPUT_ERROR);
		Map<String, String> environment = new HashMap<>();
		// Each key=value ends at whitespace, e.g. "HOME=/Users/x PATH=/usr/bin\n" yields
		// HOME=/Users/x and PATH=/usr/bin; a later duplicate key overwrites an earlier one.
		Pattern pattern = PatternCache.compile("([^\\s=]+)=([^=]*)\\s");
		Matcher matcher = pattern.matcher(output);
		while (matcher.find()) {
			String key = matcher.group(1);
			String val = matcher.group(2);
			environment.put(key, val);
		}
		return environment;
	}

	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	public static void main(String[] args) {
		List<SimulatorService> list = IosSimulatorControl.getInstance().listServices("booted", Collections.emptyMap());
		list.stream().forEach(System.out::println);
		System.out.println("only apps");
		list.stream().filter(service -> service.isApplication()).forEach(System.out::println);
	}
}
