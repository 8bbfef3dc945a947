// Stand-in for the test-management agent's execution step, which is not available here.
package com.zenrano.xagent.launcher;

public class CExecutionStep {

	private final String time;
	private final short result;
	private final String message;


	public CExecutionStep(String time, short result, String message) {
		this.time = time;
		this.result = result;
		this.message = message;
	}


	public String getMessage() {
		return message;
	}


	public String toString() {
		return time + " [" + result + "] " + message;
	}
}
