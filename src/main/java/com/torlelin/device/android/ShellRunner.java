/*
 * Adds starting shell commands that return the process and a future of its output.
 */
package com.torlelin.device.android;

public interface ShellRunner extends ShellService{
	CommandLineRunResult startShellRunner(String... commands);
}
