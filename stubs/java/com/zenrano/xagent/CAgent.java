// Stand-in for the test-management agent that loads the launcher, which is not available here: it
// hands the launcher its configuration file, then initializes it, scans its tests, runs each
// one's testcases and terminates it, printing every verdict, its steps and the run's attachments.
package com.zenrano.xagent;

import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xlauncher.qtp.CLauncherImpl;

import java.io.File;
import java.util.Map;
import java.util.Vector;

public class CAgent {

	/** args[0]: the configuration file. */
	public static void main(String[] args) {
		CLauncherImpl launcher = new CLauncherImpl();
		launcher.setConfiguration(CXmlDocumentFactory.createXMLDoc(new File(args[0])));

		if (print("initialize", launcher.initialize(1, "SUT", "system under test")) == 1 && launcher.canScanPhysicalTests()) {
			int testId = 0;
			for (CScannedTest test : launcher.scanPhysicalTests()) {
				testId++;
				String testPath = test.getParentPath(), testName = test.getName();
				print("preRun " + testPath + "/" + testName, launcher.preRun(testId, testPath, testName, new Vector<CTestAttribute>(), ""));
				for (Map.Entry<Integer, String> testcase : test.getScannedTestcases().entrySet()) {
					print("run " + testPath + "/" + testName + " [" + testcase.getValue() + "]", launcher.run(testId, testPath, testName,
							testcase.getKey(), testcase.getKey(), testcase.getValue(), new Vector<CTestcaseParam>(), ""));
					System.out.println("attachments: " + launcher.getTestcaseMessageAttachments());
					launcher.getTestcaseMessageAttachments().clear();
				}
				print("postRun " + testPath + "/" + testName, launcher.postRun(testId, testPath, testName));
			}
		}
		print("terminate", launcher.terminate());
	}


	private static short print(String call, CReturnStatus status) {
		System.out.println(call + ": verdict " + status.getResult() + " " + status.getExecutionSteps());
		return status.getResult();
	}
}
