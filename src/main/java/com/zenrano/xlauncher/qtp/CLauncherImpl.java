/*
 * Drives a Windows GUI test tool through its COM automation interface. initialize stores the
 * configured paths and options in fields, and run and scanPhysicalTests read them, so initialize
 * must come first. run writes a VBScript beside each test, executes it with the configured script
 * host through CRunner, then hands the test folder to parseResultFile. parseResultFile picks the
 * highest numbered result folder, attaches its reports, and turns each reported step into a
 * CExecutionStep and one overall verdict. Both the Results.xml and the run_results.xml report
 * layouts are read, and the same counting rule decides the verdict for each.
 */
package com.zenrano.xlauncher.qtp;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CLauncher;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xagent.launcher.runner.CRunner;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.CZipWriter;
import com.zenrano.xcommon.IConstantsResults;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;
import com.zenrano.xcommon.utils.CCalendarUtils;
import com.zenrano.xcommon.utils.CFileUtils;
import com.zenrano.xcommon.utils.CUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CLauncherImpl extends CLauncher implements IConstantsResults {

	///////////////////////////////////////////////////////////////////////////
	final static String TRACE_HEADER = "{qtp/uft       }  ";


	///////////////////////////////////////////////////////////////////////////
	private String testRootPath;
	/**
	 * Executable that starts the command line built in run; the quoted script path is appended
	 * after it.
	 */
	private String wscriptExePath;

	/**
	 * Name prefix of the numbered result folders inside a test folder. With "Res", folders Res1
	 * and Res2 are candidates and parseResultFile keeps the highest number.
	 */
	private String resultPrefix;

	/**
	 * These display options are written verbatim into the generated script. Window state and view
	 * go between double quotes, and qtpQuit adds a quit line after the test is closed.
	 */
	private boolean qtpVisible;
	private String qtpWindowState;
	private String qtpView;
	private boolean qtpQuit;
	private String qtpDefaultResult;

	/**
	 * Verdict parseResultFile returns when a report has no failure but also no clean success. It
	 * is set from qtpDefaultResult and keeps its field default if the text matches none of the
	 * four names.
	 */
	private short shortDefaultResult;


	/////////////////////////////////////////////////////////////////////////////
	public CLauncherImpl() {
		super(TRACE_HEADER);
	}


	///////////////////////////////////////////////////////////////////////////////
	public CReturnStatus initialize(final int sutId, final String sutName, final String sutDescription) {
		// Each parameter lookup can throw CParamParsingException, so the first missing parameter
		// stops the rest; fields read before it keep their new values.
		this.setSutDetails(sutId, sutName, sutDescription);

		traceln((short) 3, "launcher executing in " + CUtils.getCurrentLocation() + "...");

		printConfiguration();

		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
		try {
			testRootPath = getStringParamValue("General", "Test root path");
			wscriptExePath = getStringParamValue("General", "Windows cscript.exe path");

			resultPrefix = getStringParamValue("QTP", "Results folders name prefix");

			qtpVisible = getBooleanParamValue("QTP", "QTP Visible");
			qtpWindowState = getStringParamValue("QTP", "QTP window state");
			qtpView = getStringParamValue("QTP", "QTP View");
			qtpQuit = getBooleanParamValue("QTP", "Quit QTP after test");
			qtpDefaultResult = getStringParamValue("QTP", "Default result when no verification in script");

			// Matching ignores case, so "failure" selects RESULT_FAILURE and "not executed"
			// selects RESULT_NOT_EXECUTED.
			if (qtpDefaultResult.equalsIgnoreCase("Success"))
				shortDefaultResult = RESULT_SUCCESS;
			else if (qtpDefaultResult.equalsIgnoreCase("Failure"))
				shortDefaultResult = RESULT_FAILURE;
			if (qtpDefaultResult.equalsIgnoreCase("Indefinite"))
				shortDefaultResult = RESULT_INDEFINITE;
			if (qtpDefaultResult.equalsIgnoreCase("Not Executed"))
				shortDefaultResult = RESULT_NOT_EXECUTED;
		}
		catch (CParamParsingException e) {
			traceln((short) 1, "parsing error during initialization");
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), RESULT_FAILURE, "Exception during initialize: " + e.getMessage()));
			// Besides the failure status, the user is shown a dialog asking for a new
			// configuration, because the stored one lacks a parameter this launcher reads.
			CUtils.showErrorMessage(null, "Error: Outdated configuration",
					"At least one launcher is requiring some missing configuration parameters." +
					"<br/>This may happen when a launcher is updated and needs new or modified parameters.",
					"Please go to the <b>Configuration</b> tab and create a new configuration for the indicated category" +
					"<br/>(and of course select this new configuration)", 0);
			return new CReturnStatus(RESULT_FAILURE, executionSteps);
		}

		return new CReturnStatus(RESULT_SUCCESS, executionSteps);
	}


	///////////////////////////////////////////////////////////////////////////////
	public CReturnStatus preRun(final int testId, final String testPath, final String testName, final Vector<CTestAttribute> attributes, final String description) {
		traceln((short) 3, "preRun testId=" + testId + " testPath=" + testPath + " [" + testName + "]...");

		// No per-test preparation is done: success is returned with an empty step list, and run
		// does all the work.
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
		// nothing to do here !

		return new CReturnStatus(RESULT_SUCCESS, executionSteps);
	}


	///////////////////////////////////////////////////////////////////////////////
	public CReturnStatus run(final int testId, final String testPath, final String testName, final int testcaseId, final int testcaseIndex, final String testcaseName, final Vector<CTestcaseParam> testcaseParams, final String extraInfo) {
		System.out.println("- - - - - testId        = " + testId);
		System.out.println("- - - - - testPath      = " + testPath);
		System.out.println("- - - - - testName      = " + testName);
		System.out.println("- - - - - testcaseId    = " + testcaseId);
		System.out.println("- - - - - testcaseIndex = " + testcaseIndex);
		System.out.println("- - - - - testcaseName  = " + testcaseName);
		
		traceln((short) 3, "run testId=" + testId + " testPath=" + testRootPath + "/" + testPath + "/" + testName + " testcaseIndex=" + testcaseIndex + "...");

		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();

		// 1- generate a qtp automation script (VBS) to run the test
		//   prefix: "runTest_"
		String scriptPath = (testRootPath + (testPath.length() > 0 ? "/" + testPath : "") + "/" + "runTest_" + testName + ".vbs").replaceAll("/", "\\\\");
		// The test itself is passed to the Open call, the same path without prefix or extension,
		// for example C:\tests\suite\a\Login.
		String testFolderPath = (testRootPath + (testPath.length() > 0 ? "/" + testPath : "") + "/" + testName).replaceAll("/", "\\\\");
		
		StringBuffer script = new StringBuffer();
		// The script gets the automation object and launches the application only if it is not
		// already running. It then applies the display options, opens, runs and closes the test,
		// and writes the last run status to standard output.
		script.append("Dim qtApp 'As QuickTest.Application" + "\n");
		script.append("Dim qtTest 'As QuickTest.Test" + "\n");
		script.append("Set qtApp = CreateObject(\"QuickTest.Application\")" + "\n");
		script.append("If qtApp.launched <> True Then" + "\n");
		script.append("   qtApp.Launch" + "\n");
		script.append("End If" + "\n");
		script.append("qtApp.Visible = " + (qtpVisible ? "True" : "False") + "\n");
		script.append("qtApp.WindowState = \"" + qtpWindowState + "\"" + "\n");
		script.append("qtApp.ActivateView \"" + qtpView + "\"" + "\n");
		script.append("qtApp.Open \"" + testFolderPath + "\", True" + "\n");
		script.append("Set qtTest = qtApp.Test" + "\n");
		script.append("qtTest.Run" + "\n");
		script.append("WScript.StdOut.Write \"Status is: \" & qtTest.LastRunResults.Status" + "\n");
		script.append("qtTest.Close" + "\n");
		if (qtpQuit)
			script.append("qtApp.Quit" + "\n");
		script.append("Set qtTest = Nothing" + "\n");
		script.append("Set qtApp = Nothing" + "\n");

        // 1-1- create the script:
		File scriptFile = new File(scriptPath);
		// Any earlier script is removed so it is rewritten from scratch. If creating or writing
		// the file fails, run returns RESULT_FAILURE before anything executes.
		CFileUtils.deleteFile(scriptFile);
		try {
			scriptFile.createNewFile();
			try (Writer output = new BufferedWriter(new FileWriter(scriptFile))) {
				output.write(script.toString());
			}
		}
		catch (IOException e) {
			traceln((short) 1, "Could not create file \"" + scriptFile + "\"");
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), RESULT_FAILURE, "Could not create file \"" + scriptFile + "\""));

			return new CReturnStatus(RESULT_FAILURE, executionSteps);
		}

		traceln((short) 3, scriptFile + " has been generated");

		// 2- execute the test:
		File tracesFile = new File(testRootPath + "/" + (testPath.length() > 0 ? testPath + "/" : "") + "qtp_traces.txt");
		CFileUtils.deleteAndTouchFile(tracesFile);

		// The command is the configured executable followed by the quoted script path, so paths
		// containing spaces stay one argument.
		CRunner runner = new CRunner("[" + testId + "] " + testPath + "." + testName,
				wscriptExePath + " \"" + scriptPath + "\"");
		short runResult = runner.requestAction(
				(short) 0,
				(short) -2,
				tracesFile);
		// The trace file is attached whatever the process outcome.
		addTestcaseMessageAttachment(tracesFile);
		// Only a run result of 2 is recorded as a failed process, and every other value as
		// success. This step does not set the returned status, which comes from parseResultFile on
		// the unconverted forward-slash test path.
		if (runResult == 2)
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), RESULT_FAILURE, "execution process failed"));
		else
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), RESULT_SUCCESS, "execution process succeeded"));

		// 3- parse result and return result
		return parseResultFile(
				new File(testRootPath + (testPath.length() > 0 ? "/" + testPath : "") + "/" + testName),
				executionSteps);
	}


	///////////////////////////////////////////////////////////////////////////////
	public CReturnStatus postRun(final int testId, final String testPath, final String testName) {
		// No cleanup is needed: success is returned with a single step.
		traceln((short) 3, "postRun testId=" + testId + " testPath=" + testPath + ":" + testName + "...");

		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
		executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), RESULT_SUCCESS, "postRun: succeeded"));

		return new CReturnStatus(RESULT_SUCCESS, executionSteps);
	}


	///////////////////////////////////////////////////////////////////////////////
	public CReturnStatus terminate() {
		// Nothing is released: success is returned with a single step.
		Vector<CExecutionStep> executionSteps = new Vector<CExecutionStep>();
		executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), RESULT_SUCCESS, "Terminate"));

		return new CReturnStatus(RESULT_SUCCESS, executionSteps);
	}

	
	/**
	 * Always true, so callers may use scanPhysicalTests to list tests from disk.
	 */
	public boolean canScanPhysicalTests() {
		return true;
	}

	
	public Vector<CScannedTest> scanPhysicalTests() {
		Vector<CScannedTest> scannedTests = new Vector<CScannedTest>();
		
		// An unset or invalid root yields an empty list instead of an error.
		File rootFolder = new File(CFileUtils.getFilePathWithValidSeparator(testRootPath));
		if ((rootFolder == null) || !rootFolder.exists() || !rootFolder.isDirectory()) {
			traceln((short) 1, "Test root path does not exist or is not a directory!");
			return scannedTests;
		}
		
		// The walk starts with an empty parent path, "/" as separator and a pattern that accepts
		// any name.
		recursivelyScanFolderForTests(scannedTests, rootFolder, "^.*$", "/", "");
		
		return scannedTests;
	}

	
	/**
	 * Depth-first walk over subfolders. Each folder whose name matches nameRegex and is not a
	 * report-type folder becomes a test with one default testcase, and the walk descends into it.
	 * So a folder holding other tests is listed as a test too.
	 */
	private void recursivelyScanFolderForTests(Vector<CScannedTest> scannedTests, File folder, String nameRegex, String separator, String parentPath) {
		if (folder.isFile() || !folder.isDirectory())
			return;
		
		// listFiles returns null on an I/O error, and that folder is then skipped quietly.
		File[] files = folder.listFiles();
		if (files == null)
			return;
		
		File subFolder;
		CScannedTest scannedTest;
		
		for (int i = 0; i < files.length; i++) {
			subFolder = files[i];
			if (!subFolder.isDirectory())
				continue;
			
			if (Pattern.matches(nameRegex, subFolder.getName())) {
				// The checks are name prefixes, so any folder whose name begins with these
				// letters, such as "Results", is neither listed nor searched.
				if (subFolder.getName().startsWith("Res") || subFolder.getName().startsWith("Report")
						|| subFolder.getName().startsWith("Action") || subFolder.getName().startsWith("SnapShots")) {
					// QTP result / report / action / snapshot folders are not tests
					continue;
				}
				
				String childName = subFolder.getName();
				// A test is identified by its own folder name plus its parent's path relative to
				// the root.
				scannedTest = new CScannedTest(childName, parentPath);
				System.out.println("> found test \"" + parentPath + separator + childName + "\"");
				// contains relies on CScannedTest equality, so a test found twice is added and
				// given its testcase only once; the walk still descends into it.
				if (!scannedTests.contains(scannedTest)) {
					scannedTest.addScannedTestcase(10, "default");
					scannedTests.add(scannedTest);
				}
				
				// Child path example: at the root the parent path is empty, so folder Login gets
				// "Login", and its subfolder Sub gets "Login/Sub".
				recursivelyScanFolderForTests(
						scannedTests,
						subFolder,
						nameRegex,
						separator,
						parentPath.trim().length() > 0 ? parentPath + separator + subFolder.getName() : subFolder.getName());
			} else {
				// A non-matching folder is logged and its subtree is not visited.
				System.err.println("skipping folder \"" + parentPath + separator + subFolder.getName() + "\"...");
			}
		} // end of for files
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	private CReturnStatus parseResultFile(final File resultsFolder, Vector<CExecutionStep> executionSteps) {
		traceln((short) 3, "parsing result folder " + resultsFolder + "...");

		Document doc;
		// Starts as RESULT_FAILURE; only the two branches for known report names overwrite it.
		short result = RESULT_FAILURE;
		int nbFails = 0;
		int nbRelatives = 0;
		int nbSuccess = 0;
		// A missing test folder, for example because the script never produced one, ends parsing
		// with a failure step.
		if (resultsFolder == null || !resultsFolder.exists() || !resultsFolder.isDirectory()) {
			traceln((short) 3, "couldn't find the folder " + resultsFolder + "...");
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), RESULT_FAILURE, "couldn't find the folder"));
			return new CReturnStatus(RESULT_FAILURE, executionSteps);
		}

		File[] files = resultsFolder.listFiles();
		if (files == null) {
			traceln((short) 3, "empty test folder " + resultsFolder);
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), RESULT_FAILURE, "empty test folder"));
			return new CReturnStatus(RESULT_FAILURE, executionSteps);
		}

		// 1- find the right sub-folder : "Res#" with the highest #:
		int latestIndex = -1;
		// reportFile and isMissingReportFile always describe the highest index found so far.
		File reportFile = null;
		boolean isMissingReportFile = false;
		// Listing order is unspecified, so the maximum is tracked. With prefix Res and folders
		// Res1, Res3, Res2 and ResOld, index 1 then 3 win and 2 is ignored. ResOld throws
		// NumberFormatException and is skipped, so Res3 is used.
		for (File file : files) {
			System.out.println("-> " + file);
			
			String name = file.getName();
			if (!file.isDirectory() || !name.startsWith(resultPrefix))
				continue;

			try {
				// The text after the prefix must be a whole integer; a folder named exactly the
				// prefix gives an empty string and is skipped.
				int current = Integer.parseInt(name.substring(resultPrefix.length()));
				traceln((short) 3, "current index: " + name.substring(resultPrefix.length()) + "  --->  " + current);
			
				if (current > latestIndex) {
					latestIndex = current;
					// detect the file name: we may have TWO or ZERO name:
					reportFile = new File(resultsFolder.getAbsolutePath() + "/" + resultPrefix + current + "/Report/Results.xml");
					if (reportFile.exists()) {
						traceln((short) 3, "        > old naming report exists: " + latestIndex);
						isMissingReportFile = false;
					} else {
						reportFile = new File(resultsFolder.getAbsolutePath() + "/" + resultPrefix + current + "/Report/run_results.xml");
						if (reportFile.exists()) {
							traceln((short) 3, "        > new naming report exists: " + latestIndex);
							isMissingReportFile = false;
						} else {
							traceln((short) 3, "        > report does NOT exists: " + latestIndex);
							// A later, higher folder resets this flag, so only the report state of
							// the final choice matters.
							isMissingReportFile = true;
						}
					}
				}
			}
			catch (NumberFormatException e) {
				traceln((short) 3, "the rest of the name is not an integer: " + name);
			}
		}

		// no more Res folder: exit!!!
		if (latestIndex == -1) {
			// latestIndex is still -1 only when no folder had the prefix followed by an integer.
			traceln((short) 3, "couldn't find appropriate result folder");
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), RESULT_FAILURE, "couldn't find appropriate result folder"));

			return new CReturnStatus(RESULT_FAILURE, executionSteps);
		}

		// attach all html files from this last result folder:
		File latestResultFolder = new File(resultsFolder.getAbsolutePath() + "/" + resultPrefix + latestIndex);

		traceln((short) 3, "latest results folder found: " + latestResultFolder);
		
		// still no more Report folder detected: exit!!!
		if (isMissingReportFile) {
			// The highest result folder has no report, so the test fails even if a lower-numbered
			// folder has one.
			traceln((short) 3, "report missing for this result folder");
			executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), RESULT_FAILURE, "report missing for this result folder"));

			return new CReturnStatus(RESULT_FAILURE, executionSteps);
		}

		// HTML files directly inside the chosen result folder are attached; the extension check
		// ignores case.
		files = latestResultFolder.listFiles();

		// look at all files contained in the result folder to add them to the message:
		// 1- add the HTML files:
		if (files != null) {
			for (File file : files) {
				String extension = CFileUtils.getExtension(file);
				if (extension != null && extension.equalsIgnoreCase("html")) {
					traceln((short) 3, "attaching html report " + file + "...");
					addTestcaseMessageAttachment(file);
				}
			}
		}

		// 1-bis- try to zip the whole QTP report folder !!!
		try {
			// The whole Report subfolder is zipped into a fixed name in the temp directory. The
			// old archive is deleted first, so each run attaches a fresh zip under the same path.
			File folderToZip = new File(resultsFolder.getAbsolutePath() + "/" + resultPrefix + latestIndex + "/Report");
			File zipFile = new File(System.getProperty("java.io.tmpdir") + "/qtp_full_report.zip");
			CFileUtils.deleteFile(zipFile);
			CZipWriter zipWriter = new CZipWriter(zipFile.getAbsolutePath());
			zipWriter.zipFolder(folderToZip.getAbsolutePath());
			addTestcaseMessageAttachment(zipFile);
		} catch (Exception e) {
			// Zipping errors are only printed, so the verdict never depends on the archive.
			e.printStackTrace();
		}


		// 2- read the Results.xml report file
		//    - collect all excel link to attach them to the message
		//    - collect the result (if there is no success or fail, we will be in indefinite case)
		addTestcaseMessageAttachment(reportFile);
		// The XML report itself was attached just before it is parsed here.
		traceln((short) 3, "reading " + reportFile + "...");
		doc = CXmlDocumentFactory.createXMLDoc(reportFile);

		// Older layout: steps are NodeArgs elements, grouped under DIter iteration nodes when
		// there are any.
		if (reportFile.getName().equalsIgnoreCase("Results.xml")) {
			// retrieve all table links to add them to the message:
			NodeList pathList = CXmlDocumentFactory.getNodeObjListFromXPath(doc, "//NodeArgs[@eType='Table']/BtmPane[@vType='Table']/Path");
			// Table links are paths relative to the Report folder of the chosen result folder.
			if (pathList != null) {
				String link;
				File xlsFile;
				for (int k = 0; k < pathList.getLength(); k++) {
					// The first child of each Path element holds the link text.
					link = pathList.item(k).getFirstChild().getNodeValue();
					xlsFile = new File(resultsFolder.getAbsolutePath() + "/" + resultPrefix + latestIndex + "/Report/" + link);
					traceln((short) 3, "attaching excel sheet " + xlsFile + "...");
					addTestcaseMessageAttachment(xlsFile);
				}
			}

			// get all iterations (DIter nodes):
			NodeList iterationNodesList = CXmlDocumentFactory.getNodeObjListFromXPath(doc, "//DIter");
			// A null list counts as one failure and adds a not-executed step, so the verdict below
			// becomes RESULT_FAILURE.
			if (iterationNodesList == null) {
				// usually we should have at least ONE node !!!
				nbFails++;
				executionSteps.add(new CExecutionStep(CCalendarUtils.getCurrentTime(), RESULT_NOT_EXECUTED, "No DIter nodes in the report!"));
			} else {
				// With iterations, each step label starts with "#" and the iteration's iterID
				// attribute, e.g. "#2 Replay ...".
				if (iterationNodesList.getLength() > 0) {
					for (int j = 0; j < iterationNodesList.getLength(); j++) {
						Node iteration = iterationNodesList.item(j);
						// iterID is read directly, so an iteration without that attribute would
						// throw here.
						String iterName = iteration.getAttributes().getNamedItem("iterID").getNodeValue();
						System.err.println("============ Iteration " + iterName + " =============");
	
						NodeList resultsList = CXmlDocumentFactory.getNodeObjListFromXPath(
								iteration, "Action//Step/NodeArgs[@eType='Replay' or @eType='Context' or @eType='User']");
	
						// Steps are taken only under this iteration's Action elements, for Replay,
						// Context or User events.
						for (int i = 0; i < resultsList.getLength(); i++) {
							// Each field falls back to an empty string when its lookup throws, and
							// an empty status then lands in the unknown branch.
							String eType = "", status = "", time = "", disp = "";
	
							Node action = resultsList.item(i);
	
							// retrieve type
							try {
								eType = CXmlDocumentFactory.getNodeStringValueFromXPath(action, "@eType");
							} catch (Exception e) { }
	
							// retrieve result
							try {
								status = CXmlDocumentFactory.getNodeStringValueFromXPath(action, "@status");
							} catch (Exception e) { }
	
							// retrieve time stamp
							Node timeNode = CXmlDocumentFactory.getNodeFromXPath(action, "preceding-sibling::Time[1]");
							// The timestamp is the text of the nearest Time element that precedes
							// the step among its siblings.
							try {
								time = timeNode.getFirstChild().getNodeValue();
							} catch (Exception e) { }
	
							// retrieve detail
							Node dispNode = CXmlDocumentFactory.getNodeFromXPath(action, "Disp");
							try {
								disp = dispNode.getFirstChild().getNodeValue();
							} catch (Exception e) { }
	
							// adjust result
							if (status.equals("Passed")) {
								if (!disp.startsWith("LoadFunctionLibrary")) {
									System.err.println(i + " SUCCESS: " + iterName + " " + eType + " " + disp);
									executionSteps.add(new CExecutionStep(time, RESULT_SUCCESS, "#" + iterName + " " + eType + " " + disp));
									nbSuccess++;
								}
							} else if (status.equals("Failed")) {
								System.err.println(i + " FAILURE: " + iterName + " " + eType + " " + disp);
								executionSteps.add(new CExecutionStep(time, RESULT_FAILURE, "#" + iterName + " " + eType + " " + disp));
								nbFails++;
							} else if (status.equals("Warning")) {
								System.err.println(i + " RELATIVE: " + iterName + " " + eType + " " + disp);
								executionSteps.add(new CExecutionStep(time, RESULT_INDEFINITE, "#" + iterName + " " + eType + " " + disp));
								nbRelatives++;
							} else {
								if (!status.equals("Done")) {
									System.err.println(i + " UNKNOWN: " + status + ": " + iterName + " " + eType + " " + disp);
									executionSteps.add(new CExecutionStep(time, RESULT_NOT_EXECUTED, "#" + iterName + " " + eType + " " + disp));
								}
							}
						}
					}
				} else {
					// no iteration: only one "action" !!!
					
					NodeList resultsList = CXmlDocumentFactory.getNodeObjListFromXPath(
							doc, "//Action//Step/NodeArgs[@eType='Replay' or @eType='Context' or @eType='User']");

					// With no DIter nodes, every matching step in the document is classified the
					// same way, with every label prefixed "#0".
					for (int i = 0; i < resultsList.getLength(); i++) {
						String eType = "", status = "", time = "", disp = "";

						Node action = resultsList.item(i);

						// retrieve type
						try {
							eType = CXmlDocumentFactory.getNodeStringValueFromXPath(action, "@eType");
						} catch (Exception e) { }

						// retrieve result
						try {
							status = CXmlDocumentFactory.getNodeStringValueFromXPath(action, "@status");
						} catch (Exception e) { }

						// retrieve time stamp
						Node timeNode = CXmlDocumentFactory.getNodeFromXPath(action, "preceding-sibling::Time[1]");
						try {
							time = timeNode.getFirstChild().getNodeValue();
						} catch (Exception e) { }

						// retrieve detail
						Node dispNode = CXmlDocumentFactory.getNodeFromXPath(action, "Disp");
						try {
							disp = dispNode.getFirstChild().getNodeValue();
						} catch (Exception e) { }

						// adjust result
						if (status.equals("Passed")) {
							if (!disp.startsWith("LoadFunctionLibrary")) {
								System.err.println(i + " SUCCESS: " + eType + " " + disp);
								executionSteps.add(new CExecutionStep(time, RESULT_SUCCESS, "#0 " + eType + " " + disp));
								nbSuccess++;
							}
						} else if (status.equals("Failed")) {
							System.err.println(i + " FAILURE: " + eType + " " + disp);
							executionSteps.add(new CExecutionStep(time, RESULT_FAILURE, "#0 " + eType + " " + disp));
							nbFails++;
						} else if (status.equals("Warning")) {
							System.err.println(i + " RELATIVE: " + eType + " " + disp);
							executionSteps.add(new CExecutionStep(time, RESULT_INDEFINITE, "#0 " + eType + " " + disp));
							nbRelatives++;
						} else {
							if (!status.equals("Done")) {
								System.err.println(i + " UNKNOWN: " + eType + " " + disp);
								executionSteps.add(new CExecutionStep(time, RESULT_NOT_EXECUTED, "#0 " + eType + " " + disp));
							}
						}
					}
					
				}
			}

			// Verdict rule: any failure gives RESULT_FAILURE. Success needs no failure, no warning
			// and at least one counted pass. Otherwise shortDefaultResult applies, e.g. 3 passes
			// and 1 warning, or only Done steps, give the default.
			result = shortDefaultResult;
			System.err.println("===> nbSuccess = " + nbSuccess);
			System.err.println("===> nbFails   = " + nbFails);
			System.err.println("===> nbWarning = " + nbRelatives);

			if (nbFails == 0 && nbRelatives == 0 && nbSuccess > 0) {
				System.err.println("===> SUCCESS");
				result = RESULT_SUCCESS;
			} else if (nbFails > 0) {
				System.err.println("===> FAILURE");
				result = RESULT_FAILURE;
			} else {
				System.err.println("===> DEFAULT");
			}
		} else if (reportFile.getName().equalsIgnoreCase("run_results.xml")) {
			// Newer layout: User report nodes anywhere below an Iteration or Action node. As an
			// XPath node-set, a node nested under several such ancestors is returned once.
			NodeList resultsList = CXmlDocumentFactory.getNodeObjListFromXPath(
					doc, "//ReportNode[@type='Iteration' or @type='Action']//ReportNode[@type='User' ]");

			// Name, result, start time and description come from the Data child of each node. Each
			// falls back to an empty string if its lookup throws.
			for (int i = 0; i < resultsList.getLength(); i++) {
				String eType = "", status = "", time = "", disp = "";

				Node action = resultsList.item(i);

				// retrieve type
				try {
					eType = CXmlDocumentFactory.getNodeStringValueFromXPath(action, "Data/Name");
				} catch (Exception e) { }

				// retrieve result
				try {
					status = CXmlDocumentFactory.getNodeStringValueFromXPath(action, "Data/Result");
				} catch (Exception e) { }

				// retrieve time stamp
				try {
					time = CXmlDocumentFactory.getNodeStringValueFromXPath(action, "Data/StartTime");
				} catch (Exception e) { }

				// retrieve detail
				try {
					disp = CXmlDocumentFactory.getNodeStringValueFromXPath(action, "Data/Description");
				} catch (Exception e) { }

				// adjust result
				if (status.equals("Passed")) {
					if (!disp.startsWith("LoadFunctionLibrary")) {
						System.err.println(i + " SUCCESS: " + eType + " " + disp);
						executionSteps.add(new CExecutionStep(time, RESULT_SUCCESS, eType + " " + disp));
						nbSuccess++;
					}
				} else if (status.equals("Failed")) {
					System.err.println(i + " FAILURE: " + eType + " " + disp);
					executionSteps.add(new CExecutionStep(time, RESULT_FAILURE, eType + " " + disp));
					nbFails++;
				} else if (status.equals("Warning")) {
					System.err.println(i + " RELATIVE: " + eType + " " + disp);
					executionSteps.add(new CExecutionStep(time, RESULT_INDEFINITE, eType + " " + disp));
					nbRelatives++;
				} else {
					if (!status.equals("Done")) {
						System.err.println(i + " UNKNOWN: " + status + ": " + eType + " " + disp);
						executionSteps.add(new CExecutionStep(time, RESULT_NOT_EXECUTED, eType + " " + disp));
					}
				}
			}

			// Same verdict rule as the older layout: a failure dominates, a clean pass needs at
			// least one counted success, and anything else takes the configured default.
			result = shortDefaultResult;
			System.err.println("===> nbSuccess = " + nbSuccess);
			System.err.println("===> nbFails   = " + nbFails);
			System.err.println("===> nbWarning = " + nbRelatives);

			if (nbFails == 0 && nbRelatives == 0 && nbSuccess > 0) {
				System.err.println("===> SUCCESS");
				result = RESULT_SUCCESS;
			} else if (nbFails > 0) {
				System.err.println("===> FAILURE");
				result = RESULT_FAILURE;
			} else {
				System.err.println("===> DEFAULT");
			}
		}

		// result stays RESULT_FAILURE when the report name matches neither known format.
		return new CReturnStatus(result, executionSteps);
	}

	
	////////////////////////////////////////////////////////////////////////////
	public static void main(String[] args) {
		// Manual harness: it sets resultPrefix directly instead of calling initialize, parses one
		// local folder and prints the collected steps. shortDefaultResult stays at its field
		// default.
		CLauncherImpl launcher = new CLauncherImpl();
		
		launcher.resultPrefix = "Res";
		Vector<CExecutionStep> es = new Vector<CExecutionStep>();
		launcher.parseResultFile(new File("Y:/XStudio/src/com/zenrano/xlauncher/qtp/sample/Other2"), es);
		System.out.println(es);
	}
	
}
