/*
 * Runs as a thread that applies an XSL stylesheet to an XML file and writes the result to an
 * output file through the JAXP Transformer. runTask sets the log header and task log path,
 * loadTaskData reads the data path, stylesheet and output path from par[1..3], and runXslTransform
 * checks each input in turn before calling transform. The result is stored in the public exitCode:
 * 0 for success, 1 for missing XML or any exception, 2 for a missing stylesheet, 3 for a missing
 * output folder, 100 for bad parameters.
 */
package com.galbelor.engine.mods.xml;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XslTransformTask extends Thread {

	String header;
	File taskLogFile;
	private String taskTitle, taskType;
	private String xmlDataFile;
	private String xslStyleSheetFile;
	private String outputFile;
	/**
	 * Set by runTask; run() drops the return value, so callers read this after join().
	 */
	public int exitCode = 0;
	String[] par;

	public XslTransformTask(String[] par) {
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
		exitCode = runXslTransform();
		return exitCode;
	}

	private int runXslTransform() {
		// Starts at 0 and changes only on a failed check or exception, so a completed transform
		// returns 0.
		int exitStatus = 0;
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

				// Stylesheet and output paths are expanded now, at run time; the data path was
				// expanded in loadTaskData.
				String xsdStyleSheetFileDynamic = GetVariables.parseVariables(xslStyleSheetFile);
				if (xsdStyleSheetFileDynamic.length() > 0) {
					logResponseData("StyleSheet File: " + xsdStyleSheetFileDynamic);
				}

				File xslFile = new File(xsdStyleSheetFileDynamic);
				// Checks run in the order XML, stylesheet, output folder; the first failure sets
				// its code and skips the rest.
				if (!xslFile.exists()) {
					logResponseData("ERROR: XSL style sheet does not exist: " + xslFile);
					exitStatus = 2;
				} else {

					String outputFileDynamic = GetVariables.parseVariables(outputFile);
					if (outputFileDynamic.length() > 0) {
						logResponseData("Output File: " + outputFileDynamic);
					}

					File outFile = new File(outputFileDynamic);
					if (!outFile.getParentFile().exists()) {
						logResponseData("ERROR: Output file directory does not exist: " + outFile);
						exitStatus = 3;
					} else {
						transform(xmlDataFile, xsdStyleSheetFileDynamic, outputFileDynamic);
					}
				}
			}
		} catch (TransformerConfigurationException e) {
			exitStatus = 1;
			logResponseData("Error" + ":" + e.getMessage());
			Log.debug(e);
		} catch (TransformerException e) {
			exitStatus = 1;
			logResponseData("Error" + ":" + e.getMessage());
			Log.debug(e);
		} catch (Exception e) {
			exitStatus = 1;
			logResponseData("Error" + ":" + e.getMessage());
			Log.debug(e);
		}

		return exitStatus;
	}

	/**
	 * Compiles the stylesheet and streams dataXML through it into outputHTML, each path given as a
	 * system identifier; errors propagate to runXslTransform, which maps them to 1.
	 */
	private void transform(String dataXML, String inputXSL, String outputHTML)
			throws TransformerConfigurationException, TransformerException {

		TransformerFactory factory = TransformerFactory.newInstance();
		StreamSource xslStream = new StreamSource(inputXSL);
		Transformer transformer = factory.newTransformer(xslStream);
		StreamSource in = new StreamSource(dataXML);
		StreamResult out = new StreamResult(outputHTML);
		transformer.transform(in, out);

		// Logged only after transform returns without throwing.
		logResponseData("Transformed file generated successfully:" + outputHTML);
	}

	/**
	 * Unlike the XPath tasks there is no emptiness check, so 100 comes only from an exception such
	 * as par holding fewer than four entries.
	 */
	int loadTaskData(String[] par) {

		int exitStat = 0;

		try {
			xmlDataFile = GetVariables.parseVariables(par[1]);
			xslStyleSheetFile = par[2];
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
