/*
 * Tests CLauncherImpl against a temporary test root. Each test fills the params map, and
 * launcher() turns it into a configuration document. initialize must succeed before
 * scanPhysicalTests or run is called. Runs are checked by first writing result folders
 * (Res<n>/Report holding Results.xml or run_results.xml), then comparing the verdict, the step
 * messages, the traces file and the attachments. launcher() reads params when it is called, so a
 * test can change a parameter and then build a new launcher to see the effect.
 */
package com.zenrano.xlauncher.qtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xagent.launcher.CExecutionStep;
import com.zenrano.xagent.launcher.CReturnStatus;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class CLauncherImplTest {

	/**
	 * JUnit gives each test a fresh empty folder; it serves as the test root, and the traces file
	 * is read from it too.
	 */
	@TempDir
	Path root;

	/** "category/parameter" to value, written in the same format as qtp.xml. */
	private final Map<String, String> params = new LinkedHashMap<>();

	/**
	 * Every test starts from a complete configuration; tests remove or override entries before
	 * building a launcher.
	 */
	@BeforeEach
	void defaultConfiguration() {
		params.put("General/Test root path", root.toString());
		// Resolved against the working directory, so the tests must run from the folder that holds
		// stubs/cscript.
		params.put("General/Windows cscript.exe path", new File("stubs/cscript").getAbsolutePath());
		params.put("QTP/Results folders name prefix", "Res");
		params.put("QTP/QTP Visible", "true");
		params.put("QTP/QTP window state", "Maximized");
		params.put("QTP/QTP View", "ExpertView");
		params.put("QTP/Quit QTP after test", "false");
		params.put("QTP/Default result when no verification in script", "Indefinite");
	}

	@AfterEach
	void deleteDriverScripts() {
		// Deletes every runTest_*.vbs in the working directory after each test, so no test sees
		// another's scripts.
		for (File script : new File(".").listFiles((folder, name) -> name.contains("runTest_") && name.endsWith(".vbs")))
			script.delete();
	}

	/**
	 * Builds the configuration document. Keys outside the General and QTP categories are dropped.
	 */
	private CLauncherImpl launcher() throws Exception {
		StringBuilder xml = new StringBuilder("<configuration>");
		for (String category : Arrays.asList("General", "QTP")) {
			xml.append("<category name=\"").append(category).append("\">");
			params.forEach((key, value) -> {
				// Only keys with this category's prefix go in, with the prefix stripped: "QTP/QTP
				// View" becomes <param name="QTP View" value="ExpertView"/> inside <category
				// name="QTP">.
				if (key.startsWith(category + "/"))
					xml.append("<param name=\"").append(key.substring(category.length() + 1)).append("\" value=\"").append(value).append("\"/>");
			});
			xml.append("</category>");
		}
		CLauncherImpl launcher = new CLauncherImpl();
		launcher.setConfiguration(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml + "</configuration>"))));
		return launcher;
	}

	private CLauncherImpl initialized() throws Exception {
		CLauncherImpl launcher = launcher();
		// A result of 1 (success in IConstantsResults) is a precondition for every test that runs
		// or scans.
		assertEquals(1, launcher.initialize(1, "SUT", "").getResult());
		return launcher;
	}

	private static CReturnStatus run(CLauncherImpl launcher, String testName) {
		// Testcase id and index 10 with name "default" mirror the single testcase that
		// scanPhysicalTests reports for each folder.
		return launcher.run(1, "", testName, 10, 10, "default", new Vector<CTestcaseParam>(), "");
	}

	private CReturnStatus initializeAndRun(String testName) throws Exception {
		return run(initialized(), testName);
	}

	private String traces() throws IOException {
		return new String(Files.readAllBytes(root.resolve("qtp_traces.txt")), StandardCharsets.UTF_8);
	}

	private void write(String path, String content) throws IOException {
		Path file = root.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
	}

	private static String resultsXml(String body) {
		// The inline DOCTYPE declares Report as ANY, so the document parses without any external
		// DTD.
		return "<?xml version=\"1.0\"?><!DOCTYPE Report [<!ELEMENT Report ANY>]><Report>" + body + "</Report>";
	}

	private static String step(String eType, String status, String disp) {
		return "<Step><Time>t</Time><NodeArgs eType=\"" + eType + "\" status=\"" + status + "\"><Disp>" + disp + "</Disp></NodeArgs></Step>";
	}

	private static List<String> messages(CReturnStatus status) {
		return status.getExecutionSteps().stream().map(CExecutionStep::getMessage).collect(Collectors.toList());
	}

	@Test
	void initializeNeedsEveryParameter() throws Exception {
		assertEquals(1, launcher().initialize(1, "SUT", "").getResult());

		params.remove("QTP/QTP View");
		CReturnStatus status = launcher().initialize(1, "SUT", "");
		assertEquals(2, status.getResult());
		assertEquals(1, status.getExecutionSteps().size());
		assertTrue(messages(status).get(0).startsWith("Exception during initialize: "));
		assertTrue(messages(status).get(0).contains("QTP View"));
	}

	@Test
	void scanListsNestedTestsButNotQtpFolders() throws Exception {
		// Res1 matches the "Res" results prefix, and Report, Action1, SnapShots and Results are
		// also expected to be skipped; the root itself is not a test.
		for (String folder : Arrays.asList("A/B/D", "A/Res1/Report", "C/Action1", "Report", "SnapShots", "Results"))
			Files.createDirectories(root.resolve(folder));
		Vector<CScannedTest> tests = initialized().scanPhysicalTests();
		// Each entry is parentPath + "/" + name: top-level A has an empty parent, giving "/A", and
		// D under A/B gives "A/B/D".
		assertEquals(new HashSet<>(Arrays.asList("/A", "A/B", "A/B/D", "/C")),
				tests.stream().map(test -> test.getParentPath() + "/" + test.getName()).collect(Collectors.toSet()));
		for (CScannedTest test : tests)
			assertEquals(Collections.singletonMap(10, "default"), test.getScannedTestcases());

		// A root that does not exist gives an empty scan rather than an error.
		params.put("General/Test root path", root.resolve("missing").toString());
		assertTrue(initialized().scanPhysicalTests().isEmpty());
	}

	@Test
	void runReadsTheNewestResultsXmlIterationByIteration() throws Exception {
		// Res9 has an empty Report folder and Res10 holds the report; Res10 must win even though
		// "Res9" sorts after "Res10" as a string.
		Files.createDirectories(root.resolve("T/Res9/Report"));
		write("T/Res10/index.html", "<html/>");
		write("T/Res10/Report/Results.xml", resultsXml(
				"<DIter iterID=\"1\"><Action>" + step("Replay", "Passed", "Login") + step("Replay", "Passed", "LoadFunctionLibrary lib.vbs")
						+ step("User", "Done", "Note") + step("User", "Warning", "Slow") + "</Action></DIter>"
				+ "<DIter iterID=\"2\"><Action>" + step("User", "Failed", "Check") + "</Action></DIter>"));
		CLauncherImpl launcher = initialized();

		CReturnStatus status = run(launcher, "T");

		// Message format is "#iterID eType Disp". The Passed LoadFunctionLibrary replay and the
		// Done user step give no message. The Warning and Failed user steps do, and the Failed one
		// makes the verdict 2.
		assertEquals(Arrays.asList("execution process succeeded", "#1 Replay Login", "#1 User Slow", "#2 User Check"), messages(status));
		assertEquals(2, status.getResult());
		// The traces show the test folder opened with its path in backslash form.
		assertTrue(traces().contains("qtApp.Open \"" + (root + "/T").replace('/', '\\') + "\", True"));
		assertFalse(traces().contains("qtApp.Quit"));
		List<File> attachments = launcher.getTestcaseMessageAttachments();
		// Expected order: the traces file, the result folder's index.html, the full-report zip in
		// the system temp folder, then Results.xml. Paths are made absolute on both sides so
		// relative and absolute forms compare equal.
		assertEquals(Arrays.asList(root.resolve("qtp_traces.txt").toFile(), root.resolve("T/Res10/index.html").toFile(),
				new File(System.getProperty("java.io.tmpdir"), "qtp_full_report.zip"), root.resolve("T/Res10/Report/Results.xml").toFile()),
				attachments.stream().map(File::getAbsoluteFile).collect(Collectors.toList()));
		try (ZipFile zip = new ZipFile(attachments.get(2))) {
			// An entry named just Results.xml means the zip's entry names are relative to the
			// Report folder.
			assertNotNull(zip.getEntry("Results.xml"));
		}

		// A new launcher picks up the changed flag, and the traces must now show the quit call.
		params.put("QTP/Quit QTP after test", "true");
		initializeAndRun("T");
		assertTrue(traces().contains("qtApp.Quit"));
	}

	@Test
	void runReadsUserNodesOfRunResultsXml() throws Exception {
		// In run_results.xml only ReportNode elements of type User give messages, as "Name
		// Description". The Failed node of type Step is ignored, so the verdict stays 1.
		write("T/Res1/Report/run_results.xml", "<Results><ReportNode type=\"Iteration\"><ReportNode type=\"Action\">"
				+ "<ReportNode type=\"User\"><Data><Name>Open</Name><Description>home</Description><StartTime>t</StartTime><Result>Passed</Result></Data></ReportNode>"
				+ "<ReportNode type=\"Step\"><Data><Name>Click</Name><Result>Failed</Result></Data></ReportNode>"
				+ "<ReportNode type=\"User\"><Data><Name>Check</Name><Description>title</Description><StartTime>t</StartTime><Result>Passed</Result></Data></ReportNode>"
				+ "</ReportNode></ReportNode></Results>");

		CReturnStatus status = initializeAndRun("T");

		assertEquals(Arrays.asList("execution process succeeded", "Open home", "Check title"), messages(status));
		assertEquals(1, status.getResult());
	}

	@Test
	void uncountedStepsGiveTheConfiguredDefault() throws Exception {
		// A Done step counts as no verification, so the verdict is the configured default:
		// Indefinite gives 3.
		write("T/Res1/Report/Results.xml", resultsXml("<DIter iterID=\"1\"><Action>" + step("User", "Done", "Note") + "</Action></DIter>"));
		CReturnStatus status = initializeAndRun("T");
		assertEquals(Collections.singletonList("execution process succeeded"), messages(status));
		assertEquals(3, status.getResult());

		params.put("QTP/Default result when no verification in script", "Not Executed");
		// Without a DIter element the iteration shows as #0. A Warning step is reported but still
		// leaves the verdict at the default, here Not Executed, which gives 0.
		write("U/Res1/Report/Results.xml", resultsXml("<Action>" + step("User", "Warning", "Slow") + "</Action>"));
		status = initializeAndRun("U");
		assertEquals(Arrays.asList("execution process succeeded", "#0 User Slow"), messages(status));
		assertEquals(0, status.getResult());
	}

	@Test
	void runFailsWithoutTestFolderResultFolderOrReport() throws Exception {
		Files.createDirectories(root.resolve("NoRes/Other"));
		// Res2 has no report and Res1 does. The expected failure shows that Res2 is the folder
		// read, with no fallback to Res1.
		write("NoReport/Res1/Report/Results.xml", resultsXml(""));
		Files.createDirectories(root.resolve("NoReport/Res2/Report"));
		Map<String, String> expected = new LinkedHashMap<>();
		// Missing has no folder at all; NoRes has only a subfolder without the Res prefix.
		expected.put("Missing", "couldn't find the folder");
		expected.put("NoRes", "couldn't find appropriate result folder");
		expected.put("NoReport", "report missing for this result folder");

		for (Map.Entry<String, String> test : expected.entrySet()) {
			CReturnStatus status = initializeAndRun(test.getKey());
			assertEquals(2, status.getResult(), test.getKey());
			// Only the last message is compared, because earlier steps such as the process outcome
			// may come before it.
			assertEquals(test.getValue(), messages(status).get(messages(status).size() - 1), test.getKey());
		}
	}

	@Test
	void runStillReadsTheReportWhenCscriptCannotStart() throws Exception {
		// A cscript path that does not exist makes the process step fail, but the verdict still
		// comes from the report: here one Passed replay gives 1.
		params.put("General/Windows cscript.exe path", root.resolve("no-cscript").toString());
		write("T/Res1/Report/Results.xml", resultsXml("<DIter iterID=\"1\"><Action>" + step("Replay", "Passed", "Login") + "</Action></DIter>"));

		CReturnStatus status = initializeAndRun("T");

		assertEquals(Arrays.asList("execution process failed", "#1 Replay Login"), messages(status));
		assertEquals(1, status.getResult());
	}

	@Test
	void preRunPostRunAndTerminateSucceed() throws Exception {
		// No initialize here, so these three calls are expected to work on a launcher that has
		// only its configuration.
		CLauncherImpl launcher = launcher();
		CReturnStatus preRun = launcher.preRun(1, "", "T", new Vector<CTestAttribute>(), "");
		assertEquals(1, preRun.getResult());
		assertTrue(preRun.getExecutionSteps().isEmpty());
		CReturnStatus postRun = launcher.postRun(1, "", "T");
		assertEquals(1, postRun.getResult());
		assertEquals(Collections.singletonList("postRun: succeeded"), messages(postRun));
		CReturnStatus terminate = launcher.terminate();
		assertEquals(1, terminate.getResult());
		assertEquals(Collections.singletonList("Terminate"), messages(terminate));
	}
}
