// Stand-in for the common library's XML helper, which is not available here: DOM parsing and
// XPath look-ups through the JDK.
package com.zenrano.xcommon;

import java.io.File;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CXmlDocumentFactory {

	/** Returns null, after printing why, when the file can't be read or parsed. */
	public static Document createXMLDoc(File file) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		}
		catch (Exception e) {
			System.err.println("could not parse " + file + ": " + e.getMessage());
			return null;
		}
	}


	/** Returns null when the expression can't be evaluated on the node. */
	public static NodeList getNodeObjListFromXPath(Node node, String xpath) {
		try {
			return (NodeList) evaluate(node, xpath, XPathConstants.NODESET);
		}
		catch (XPathExpressionException e) {
			return null;
		}
	}


	/** Returns null when no node matches or the expression can't be evaluated on the node. */
	public static Node getNodeFromXPath(Node node, String xpath) {
		try {
			return (Node) evaluate(node, xpath, XPathConstants.NODE);
		}
		catch (XPathExpressionException e) {
			return null;
		}
	}


	public static String getNodeStringValueFromXPath(Node node, String xpath) throws XPathExpressionException {
		return (String) evaluate(node, xpath, XPathConstants.STRING);
	}


	private static Object evaluate(Node node, String xpath, QName returnType) throws XPathExpressionException {
		return XPathFactory.newInstance().newXPath().evaluate(xpath, node, returnType);
	}
}
