/*
 * Runs as a thread that evaluates an XPath expression against an XML file and, for each matched
 * node, publishes its text as dynamic variables, appends it to an array variable file and
 * optionally runs another task. runTask sets up logging, loadTaskData reads par[1..3],
 * runXmlXPathLoop checks the file and sets file-derived variables, and doXPath does the parse and
 * the loop. The result lands in the public exitCode: 0 for success, 1 for failure, 100 for bad
 * parameters.
 */
package com.galbelor.engine.mods.xml;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskToRun;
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

public class XmlXPathLoopTask extends Thread {

	String header;
	File taskLogFile;
	private String taskTitle, taskType;
	private String xmlFilepath;
	private String xPathExpression;
	private String taskToRun;
	/**
	 * run() discards runTask's result, so callers read this field after join().
	 */
	public int exitCode = 0;
	private int totalLoops;
	String[] par;

	public XmlXPathLoopTask(String[] par) {
		this.par = par;
	}

	@Override
	public void run() {
		runTask(par);
	}

	int runTask(String[] par) {

		exitCode = 0;

		taskType = "TaskTypes.XML_VALIDATE";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";
		// Named after the title; its name also keys the ARRAY--<title>--List variable file in
		// doXPath.
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		// load variable values
		if ((exitCode = loadTaskData(par)) == 100) {
			return exitCode;
		}
		exitCode = runXmlXPathLoop();
		return exitCode;
	}

	private int runXmlXPathLoop() {
		// Starts at 1 so the missing-file branch, which never assigns it, reports failure.
		int exitStatus = 1;
		try {
			File xmlFile = new File(xmlFilepath);
			if (!xmlFile.exists()) {
				logResponseData("ERROR: XML data file does not exist: " + xmlFilepath);
			} else {

				logResponseData("XML data file: " + xmlFilepath);

				// lastIndexOf keeps inner dots, so orders.v2.xml yields orders.v2; a name without
				// a dot writes no variable.
				int extIndex = xmlFile.getName().lastIndexOf(".");
				if (extIndex > -1) {
					VariableUtilities.setDynamicVariable(taskTitle + "::CurrentXmlFileWithoutExtension",
							xmlFile.getName().substring(0, extIndex));
				}
				VariableUtilities.setDynamicVariable(taskTitle + "::CurrentFolder", xmlFile.getParent());

				String xPathExpressionDynamic = GetVariables.parseVariables(xPathExpression);
				if (xPathExpressionDynamic.length() > 0) {
					logResponseData("XPath Expression: " + xPathExpressionDynamic);
				}

				// Reset to 0 so tasks run inside the loop read 0; the real count is published
				// after doXPath returns.
				VariableUtilities.setDynamicVariable(taskTitle + "::TotalLoops", "0");
				exitStatus = doXPath(xmlFilepath, xPathExpressionDynamic);
				VariableUtilities.setDynamicVariable(taskTitle + "::TotalLoops", Integer.toString(totalLoops));
			}
		} catch (Exception e) {
			exitStatus = 1;
			logResponseData("Error" + ":" + e.getMessage());
			Log.debug(e);
		}

		return exitStatus;
	}

	private int doXPath(String dataXML, String xPathExpression) {

		try {
			// data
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
				// Closed in finally even when parse throws.
				fis.close();
			}

			// XPath
			XPath xPath = XPathFactory.newInstance().newXPath();

			// A result that is not a node set makes evaluate throw XPathExpressionException, which
			// returns 1.
			NodeList nodeList = (NodeList) xPath.compile(xPathExpression).evaluate(document, XPathConstants.NODESET);
			// the array variable holds this run's values only
			new File(Paths.VARIABLES_FOLDER + File.separator + "ARRAY--" + taskLogFile.getName() + "--List").delete();
			// 1-based count: three matches give loops 1, 2, 3 and totalLoops 3.
			int currentLoop = 0;
			// Loop coding
			for (int counter = 0; counter < nodeList.getLength(); counter++) {
				// set loop values
				currentLoop++;
				// First child's node value, e.g. Dune from <title>Dune</title>.
				String value = nodeList.item(counter).getFirstChild().getNodeValue();

				// add values to array variable
				CSVApi csv = new CSVApi(new File(Paths.VARIABLES_FOLDER + File.separator + "ARRAY--" + taskLogFile.getName()
						+ "--" + "List"));
				csv.AddRow(value);

				// dynamic variables
				if (counter == 0) {
					VariableUtilities.setDynamicVariable(taskTitle + "::FirstValue", value);
				}
				// One match sets FirstValue and LastValue alike; no matches write neither.
				if (counter == nodeList.getLength() - 1) {
					VariableUtilities.setDynamicVariable(taskTitle + "::LastValue", value);
				}
				// Set before the task runs so it sees this iteration's value and loop number.
				VariableUtilities.setDynamicVariable(taskTitle + "::CurrentValue", value);
				VariableUtilities.setDynamicVariable(taskTitle + "::CurrentLoop", Integer.toString(currentLoop));

				// Either sentinel, in any letter case, still updates the variables and the array
				// but runs no task.
				if (taskToRun.equalsIgnoreCase("All.none") || taskToRun.equalsIgnoreCase("none")) {
					continue;
				}
				// Run Task to Run
				logResponseData("Running Task for loop : " + Integer.toString(counter + 1));
				TaskToRun ttr = new TaskToRun();
				ttr.monitoringTaskToRun(taskToRun, taskLogFile);

			}
			totalLoops = currentLoop;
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
	 * parameters; the expression is variable-expanded only later.
	 */
	int loadTaskData(String[] par) {

		int exitStat = 0;

		try {
			xmlFilepath = GetVariables.parseVariables(par[1]);
			xPathExpression = par[2];
			if (xPathExpression.length() == 0) {
				logResponseData("ERROR: empty XPath expression.");
				return 100;
			}
			taskToRun = par[3];
		} catch (Exception e) {
			exitStat = 100;
			Log.debug(e);
		}
		return exitStat;
	}

	/**
	 * Prefixes the header and writes to the main log and, when set, the per-task log.
	 */
	void logResponseData(String message) {

		String line = header + message;
		Log.log(Log.out, line);
		if (taskLogFile != null) {
			Log.log(taskLogFile, line);
		}
	}

}
