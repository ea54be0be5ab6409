/*
 * Runs as a thread that evaluates an XPath expression against an XML file and writes each matched
 * node's text as a row to a chosen output file and to an array variable file, also setting
 * FirstValue and LastValue. runTask sets up logging, loadTaskData reads par[1..3], runXmlXPath
 * checks the input file and the output folder, and doXPath parses and writes. The public exitCode
 * ends as 0 for success, 1 for failure or missing input, 3 for a missing output folder, or 100 for
 * bad parameters.
 */
package com.galbelor.engine.mods.xml;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.csv.CSVApi;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlXPathTask extends Thread {

	String header;
	File taskLogFile;
	private String taskTitle, taskType;
	private String xmlDataFile;
	private String xPathExpression;
	private String outputFile;
	/**
	 * run() discards runTask's result, so callers read this after join().
	 */
	public int exitCode = 0;
	String[] par;

	public XmlXPathTask(String[] par) {
		this.par = par;
	}

	@Override
	public void run() {
		runTask(par);
	}

	int runTask(String[] par) {

		exitCode = 0;

		taskType = "TaskTypes.XSL_TRANSFORM";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		// load variable values
		if ((exitCode = loadTaskData(par)) == 100) {
			return exitCode;
		}
		exitCode = runXmlXPath();
		return exitCode;
	}

	private int runXmlXPath() {
		// Defaults to failure; only the doXPath branch can turn it to 0.
		int exitStatus = 1;
		try {
			File xmlToUpdateFile = new File(xmlDataFile);
			if (!xmlToUpdateFile.exists()) {
				logResponseData("ERROR: XML data file does not exist: " + xmlDataFile);
				exitStatus = 1;
			} else {

				logResponseData("XML data file: " + xmlDataFile);

				int extIndex = xmlToUpdateFile.getName().lastIndexOf(".");
				if (extIndex > -1) {
					VariableUtilities.setDynamicVariable(taskTitle + "::CurrentXmlFileWithoutExtension",
							xmlToUpdateFile.getName().substring(0, extIndex));
				}
				VariableUtilities.setDynamicVariable(taskTitle + "::CurrentFolder", xmlToUpdateFile.getParent());

				String xPathExpressionDynamic = GetVariables.parseVariables(xPathExpression);
				if (xPathExpressionDynamic.length() > 0) {
					logResponseData("XPath Expression: " + xPathExpressionDynamic);
				}

				// Expanded at run time, unlike the data path, which loadTaskData already expanded.
				String outputFileDynamic = GetVariables.parseVariables(outputFile);
				if (outputFileDynamic.length() > 0) {
					logResponseData("Output File: " + outputFileDynamic);
				}

				File outFile = new File(outputFileDynamic);
				// Only the parent folder must exist; exit 3 tells this case apart from a missing
				// input file.
				if (!outFile.getParentFile().exists()) {
					logResponseData("ERROR: Output file directory does not exist: " + outFile);
					exitStatus = 3;
				} else {
					exitStatus = doXPath(xmlDataFile, xPathExpressionDynamic, outputFileDynamic);
				}
			}
		} catch (Exception e) {
			exitStatus = 1;
			logResponseData("Error" + ":" + e.getMessage());
			Log.debug(e);
		}

		return exitStatus;
	}

	/**
	 * Parses dataXML, selects a node set, and writes each node's first-child value to both files
	 * in document order; returns 0 after the loop, 1 on any exception.
	 */
	private int doXPath(String dataXML, String xPathExpression, String outputFile) {

		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			FileInputStream fis = new FileInputStream(dataXML);
			org.w3c.dom.Document document;
			try {
				document = builder.parse(fis);
			} finally {
				// Closed in finally even if parsing fails.
				fis.close();
			}

			XPath xPath = XPathFactory.newInstance().newXPath();

			// A result that is not a node set throws XPathExpressionException, caught below as 1.
			NodeList nodeList = (NodeList) xPath.compile(xPathExpression).evaluate(document, XPathConstants.NODESET);
			// the array variable holds this run's values only
			new File(Paths.VARIABLES_FOLDER + File.separator + "ARRAY--" + taskLogFile.getName() + "--List").delete();
			// With no matches no rows are written and no variable is set here, yet 0 is returned.
			for (int counter = 0; counter < nodeList.getLength(); counter++) {
				String value = nodeList.item(counter).getFirstChild().getNodeValue();
				// Write to File
				CSVApi writer = new CSVApi(new File(outputFile));
				writer.AddRow(value);

				// add values to array variable
				CSVApi csv = new CSVApi(new File(Paths.VARIABLES_FOLDER + File.separator + "ARRAY--" + taskLogFile.getName()
						+ "--" + "List"));
				csv.AddRow(value);

				// dynamic variables
				if (counter == 0) {
					VariableUtilities.setDynamicVariable(taskTitle + "::FirstValue", value);
				}
				// Overwritten each pass, so it ends holding the last node's value.
				VariableUtilities.setDynamicVariable(taskTitle + "::LastValue", value);
			}
			return 0;
		} catch (ParserConfigurationException e) {
			logResponseData("Error" + ":" + e.getMessage());
			Log.debug(e);
			return 1;
		} catch (FileNotFoundException e) {
			logResponseData("Error" + ":" + e.getMessage());
			Log.debug(e);
			return 1;
		} catch (SAXException e) {
			logResponseData("Error" + ":" + e.getMessage());
			Log.debug(e);
			return 1;
		} catch (IOException e) {
			logResponseData("Error" + ":" + e.getMessage());
			Log.debug(e);
			return 1;
		} catch (XPathExpressionException e) {
			logResponseData("Error" + ":" + e.getMessage());
			Log.debug(e);
			return 1;
		} catch (Exception e) {
			logResponseData("Error" + ":" + e.getMessage());
			Log.debug(e);
			return 1;
		}
	}

	/**
	 * Returns 100 for an empty raw expression or any exception, such as fewer than four
	 * parameters; the output path stays unexpanded until runXmlXPath.
	 */
	int loadTaskData(String[] par) {

		int exitStat = 0;

		try {
			xmlDataFile = GetVariables.parseVariables(par[1]);
			xPathExpression = par[2];
			if (xPathExpression.length() == 0) {
				logResponseData("ERROR: empty XPath expression.");
				return 100;
			}
			outputFile = par[3];
		} catch (Exception e) {
			exitStat = 100;
			Log.debug(e);
		}

		return exitStat;
	}

	/**
	 * Writes header plus message to the main log and, when set, the per-task log.
	 */
	void logResponseData(String message) {

		String line = header + message;
		Log.log(Log.out, line);
		if (taskLogFile != null) {
			Log.log(taskLogFile, line);
		}
	}

}
