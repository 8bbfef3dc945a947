// Stand-in for the test-management agent's scanned test, which is not available here.
package com.zenrano.xagent;

import java.util.LinkedHashMap;
import java.util.Map;

public class CScannedTest {

	private final String name;
	private final String parentPath;
	private final Map<Integer, String> scannedTestcases = new LinkedHashMap<Integer, String>();


	public CScannedTest(String name, String parentPath) {
		this.name = name;
		this.parentPath = parentPath;
	}


	public void addScannedTestcase(int index, String testcaseName) {
		scannedTestcases.put(index, testcaseName);
	}


	public String getName() {
		return name;
	}


	public String getParentPath() {
		return parentPath;
	}


	/** The testcases by index. */
	public Map<Integer, String> getScannedTestcases() {
		return scannedTestcases;
	}


	public boolean equals(Object other) {
		return other instanceof CScannedTest && name.equals(((CScannedTest) other).name) && parentPath.equals(((CScannedTest) other).parentPath);
	}


	public int hashCode() {
		return (parentPath + "/" + name).hashCode();
	}
}
