package com.adventnet.sym.server.swpackage;

/**
 * One pre or post install/uninstall command of a software package: whether it runs, the command
 * and its parameters, the exit code that counts as success and whether the exit code is ignored.
 * A new one is disabled, with an empty command and success code 0.
 */
public class ScriptObject {

	private boolean enabled = false;
	private String command = "";
	private String params = "";
	private int exitCode = 0;
	private boolean ignoreExitCode = false;

	public boolean isEnabled() {
		return enabled;
	}

	public String getCommand() {
		return command;
	}

	public String getParams() {
		return params;
	}

	public int getExitCode() {
		return exitCode;
	}

	public boolean ignoreExitCode() {
		return ignoreExitCode;
	}

	public String toString() {
		return "enabled=" + enabled + " command=" + command + " params=" + params + " exitCode=" + exitCode
				+ " ignoreExitCode=" + ignoreExitCode;
	}
}
