// Stand-in for the test-management agent's process runner, which is not available here: runs a
// command line as a process and writes its output to a traces file.
package com.zenrano.xagent.launcher.runner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CRunner {

	private final String name;
	private final String commandLine;


	public CRunner(String name, String commandLine) {
		this.name = name;
		this.commandLine = commandLine;
	}


	/**
	 * Runs the command line and waits for its end; double-quoted parts stay whole. The action and
	 * mode the agent passes are not used here. Returns 1 when the process exited with 0, else 2.
	 */
	public short requestAction(short action, short mode, File tracesFile) {
		List<String> command = new ArrayList<String>();
		Matcher part = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(commandLine);
		while (part.find())
			command.add(part.group(1) != null ? part.group(1) : part.group(2));
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(tracesFile).start();
			return (short) (process.waitFor() == 0 ? 1 : 2);
		}
		catch (IOException e) {
			System.err.println(name + ": could not run " + commandLine + ": " + e.getMessage());
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return 2;
	}
}
