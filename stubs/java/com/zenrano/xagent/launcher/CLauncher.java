// Stand-in for the test-management agent's launcher base class, which is not available here:
// holds the configuration the agent hands in, traces, and the current testcase's attachments.
package com.zenrano.xagent.launcher;

import com.zenrano.xagent.CScannedTest;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.type.CParamParsingException;
import com.zenrano.xcommon.type.CTestAttribute;
import com.zenrano.xcommon.type.CTestcaseParam;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class CLauncher {

	private final String traceHeader;
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final Vector<File> testcaseMessageAttachments = new Vector<File>();


	public CLauncher(String traceHeader) {
		this.traceHeader = traceHeader;
	}


	/** Takes the parsed configuration: category elements holding param elements with a name and a value. */
	public void setConfiguration(Document configuration) {
		params.clear();
		NodeList paramList = CXmlDocumentFactory.getNodeObjListFromXPath(configuration, "//category/param");
		for (int i = 0; paramList != null && i < paramList.getLength(); i++) {
			Element param = (Element) paramList.item(i);
			params.put(paramKey(((Element) param.getParentNode()).getAttribute("name"), param.getAttribute("name")), param.getAttribute("value"));
		}
	}


	public Vector<File> getTestcaseMessageAttachments() {
		return testcaseMessageAttachments;
	}


	protected void setSutDetails(int sutId, String sutName, String sutDescription) {
		traceln((short) 3, "SUT " + sutId + " [" + sutName + "] " + sutDescription);
	}


	protected void traceln(short level, String message) {
		System.out.println(traceHeader + message);
	}


	protected void printConfiguration() {
		for (Map.Entry<String, String> param : params.entrySet())
			traceln((short) 3, param.getKey() + " = " + param.getValue());
	}


	protected String getStringParamValue(String category, String name) throws CParamParsingException {
		String value = params.get(paramKey(category, name));
		if (value == null)
			throw new CParamParsingException("missing parameter \"" + name + "\" in category \"" + category + "\"");
		return value;
	}


	protected boolean getBooleanParamValue(String category, String name) throws CParamParsingException {
		String value = getStringParamValue(category, name);
		if (value.equalsIgnoreCase("true"))
			return true;
		if (value.equalsIgnoreCase("false"))
			return false;
		throw new CParamParsingException("parameter \"" + name + "\" in category \"" + category + "\" is neither true nor false: " + value);
	}


	protected void addTestcaseMessageAttachment(File file) {
		testcaseMessageAttachments.add(file);
	}


	private static String paramKey(String category, String name) {
		return category + " / " + name;
	}


	public abstract CReturnStatus initialize(int sutId, String sutName, String sutDescription);

	public abstract CReturnStatus preRun(int testId, String testPath, String testName, Vector<CTestAttribute> attributes, String description);

	public abstract CReturnStatus run(int testId, String testPath, String testName, int testcaseId, int testcaseIndex, String testcaseName, Vector<CTestcaseParam> testcaseParams, String extraInfo);

	public abstract CReturnStatus postRun(int testId, String testPath, String testName);

	public abstract CReturnStatus terminate();

	public abstract boolean canScanPhysicalTests();

	public abstract Vector<CScannedTest> scanPhysicalTests();
}
