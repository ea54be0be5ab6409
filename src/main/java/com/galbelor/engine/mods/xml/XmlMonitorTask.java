/*
 * Parses an XML file, collects the text of every element and the value of every attribute whose
 * name matches a configured name, then tests those values against a comparison value. runTask
 * loads the parameters, clears ElementValueSatisfyingCriteria and calls runXmlMonitor.
 * runXmlMonitor builds a fresh values list, lets the inner SAX handler fill it, then passes it to
 * isConditionSatisfied. A return of -100 from the check is the signal that runTask uses to run the
 * configured task. Otherwise 0 means not satisfied, 1 means failure and 100 means the parameters
 * could not be read.
 */
package com.galbelor.engine.mods.xml;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.CompareConditionValue;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlMonitorTask extends Thread {
	
	/**
	 * The option names are compared with equals, so they must match exactly, with case counted.
	 */
	public static String ANY = "any";
	public static String ALL = "all";
	public static String FIRST = "first";
	public static String LAST = "last";
	
	public int exitCode = 0;
	
	String[] par;
	File taskLogFile;
	String header;
	private String taskType;
	private String taskTitle;
	private String xmlFilepath;
	private ReadXMLFileUsingSaxparserForXmlMonitorTask handler;
	private String elementName;
	private String comparisonValue;
	private String comparisonCriteria;
	private String elementComparisonOption;
	private String taskToRun;
	/**
	 * Values are stored in document order. Attribute values are added at start tags and element
	 * text at end tags. For <a name="x"><name>y</name></a> with the name "name", the list is [x,
	 * y].
	 */
	private Vector<String> values;
	
	public XmlMonitorTask(String[] par) {
		this.par = par;
	}
	
	public void run() {
		runTask(par);
	}
	
	/**
	 * The parameter layout is: 0 is the title, 1 is the XML path, 2 is the element or attribute
	 * name, 3 is the comparison value, 4 is the comparison criteria, 5 is the option (any, all,
	 * first or last), and 6 is the task to run.
	 */
	int runTask(String[] par) {		
		exitCode = 0;
		taskType = "TaskTypes.XML_MONITOR";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";	
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		if ((exitCode = loadTaskData(par)) == 100) return exitCode; 
		
		//initialize the variable to save the value which satisfied the criteria
		VariableUtilities.setDynamicVariable(taskTitle + "::ElementValueSatisfyingCriteria", "");
		exitCode = runXmlMonitor();
		
		// The task runs only when the check returned -100 and the task name is not All.none,
		// compared without regard to case.
		if (exitCode == -100 && !taskToRun.equalsIgnoreCase("All.none")) {
			logResponseData("XML Monitor: Running Task: " + taskToRun);
			new TaskToRun().monitoringTaskToRun(taskToRun, taskLogFile);
		}
		return exitCode;
	}
	
	/**
	 * NumberOfValuesFound is set only after a full parse. When nothing matched, the result stays 0
	 * and no comparison is made.
	 */
	private int runXmlMonitor() {
		int code = 0;
		
		try {
			values = new Vector<String>();
			SAXParserFactory spfac = SAXParserFactory.newInstance();
			// external entities are not resolved
			spfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spfac.newSAXParser();
			handler = new ReadXMLFileUsingSaxparserForXmlMonitorTask();			
			sp.parse(xmlFilepath, handler);
			
			VariableUtilities.setDynamicVariable(taskTitle + "::NumberOfValuesFound", Integer.toString(values.size()));
			
			// This guard keeps the first and last options from indexing an empty list.
			if (values.size() > 0) {
				code = isConditionSatisfied();
			}
			else {
				logResponseData("No elements or attributes found which match name = " + elementName);

			}
		} catch (ParserConfigurationException e) {
			logResponseData(e.getMessage()); Log.debug(e);
			return 1;
		} catch (SAXException e) {
			logResponseData(e.getMessage()); Log.debug(e);
			return 1;
		} catch (IOException e) {
			logResponseData(e.getMessage()); Log.debug(e);
			return 1;
		} catch (Exception e) {
			logResponseData(e.getMessage()); Log.debug(e);
			return 1;
		}
		
		return code;
	}
	
	/**
	 * Returns -100 when the condition holds, 0 when it does not, and 1 for an unknown option.
	 */
	private int isConditionSatisfied() {
		int i = -100;
		
		if (elementComparisonOption.equals(ANY)) {
			// The values are checked in order, and the first value that passes is stored and ends
			// the search. If only the second of two values passes, that second value is stored.
			for (int i1 = 0; i1 < values.size(); i1++) {
				String actualValue = values.get(i1);
				CompareConditionValue cv = new CompareConditionValue();
				if (cv.conditionIsSatisfied(comparisonValue, actualValue, comparisonCriteria)) {
					VariableUtilities.setDynamicVariable(taskTitle + "::ElementValueSatisfyingCriteria", actualValue);
					logResponseData("Condition satisfied for comparison criteria: " + Messages.getString(comparisonCriteria) + " , comparison value = " + comparisonValue + " , actual value = " + actualValue);
					return i;
				}
			}
			i = 0;
		}
		else if (elementComparisonOption.equals(ALL)) {
			// The first value that fails returns 0 at once, leaving ElementValueSatisfyingCriteria
			// as the empty string that runTask set.
			for (int i1 = 0; i1 < values.size(); i1++) {
				String actualValue = values.get(i1);
				CompareConditionValue cv = new CompareConditionValue();
				if (!cv.conditionIsSatisfied(comparisonValue, actualValue, comparisonCriteria)) {
					return 0;
				}
			}
			// Vector.toString renders the list as "[a, b]". The text is cut to its first 1000
			// characters before it is stored.
			String val = values.toString();
			if (val.length() > 1000) {
				logResponseData("Length of values exceeds 1000 characters.  Saving only first 1000 characters as variable: ElementValueSatisfyingCriteria");
				val = val.substring(0, 1000);
			}
			VariableUtilities.setDynamicVariable(taskTitle + "::ElementValueSatisfyingCriteria", val);
			logResponseData("Condition satisfied for comparison criteria: " + Messages.getString(comparisonCriteria) + " , comparison value = " + comparisonValue + " , actual value(s) = " + val);
		}
		else if (elementComparisonOption.equals(FIRST)) {
			// Only the first value is tested; the others have no effect.
			String actualValue = values.get(0);
			CompareConditionValue cv = new CompareConditionValue();
			if (cv.conditionIsSatisfied(comparisonValue, actualValue, comparisonCriteria)) {
				VariableUtilities.setDynamicVariable(taskTitle + "::ElementValueSatisfyingCriteria", actualValue);
				logResponseData("Condition satisfied for comparison criteria: " + Messages.getString(comparisonCriteria) + " , comparison value = " + comparisonValue + " , actual value = " + actualValue);
			}
			else {
				i = 0;
			}
		}
		else if (elementComparisonOption.equals(LAST)) {
			// Only the last value, that is the one found latest in the document, is tested.
			String actualValue = values.get(values.size() - 1);
			CompareConditionValue cv = new CompareConditionValue();
			if (cv.conditionIsSatisfied(comparisonValue, actualValue, comparisonCriteria)) {
				VariableUtilities.setDynamicVariable(taskTitle + "::ElementValueSatisfyingCriteria", actualValue);
				logResponseData("Condition satisfied for comparison criteria: " + Messages.getString(comparisonCriteria) + " , comparison value = " + comparisonValue + " , actual value = " + actualValue);
			}
			else {
				i = 0;
			}
		}
		else {
			// Because the options are compared with case counted, "Any" lands here and returns 1.
			logResponseData("Invalid element comparison option: " + elementComparisonOption);
			i = 1;
		}
		return i;
	}
	
	/**
	 * The path, the name and the comparison value go through variable substitution; the criteria,
	 * option and task name are used as given. A missing entry maps to 100.
	 */
	int loadTaskData(String[] par) {
		int i = 0;
		try {
			xmlFilepath = GetVariables.parseVariables(par[1]);
			elementName = GetVariables.parseVariables(par[2]);
			comparisonValue = GetVariables.parseVariables(par[3]);
			comparisonCriteria = par[4];
			elementComparisonOption = par[5];
			taskToRun = par[6];
		} catch (Exception e) {
			Log.debug(e); i = 100;
		}		
		return i;
	}
	
	void logResponseData (String message) {
		String s = header + message;
    	Log.log(Log.out, s);
    	if (taskLogFile != null) Log.log(taskLogFile, s);
	}
	
	/**
	 * Element names are matched without regard to case, but attribute names are matched exactly.
	 */
	public class ReadXMLFileUsingSaxparserForXmlMonitorTask extends DefaultHandler {
		  
		String temp;
		
		public void characters(char[] buffer, int start, int length) {
			temp += new String(buffer, start, length);
		}
		
		public void startElement(String uri, String localName,
		     String qName, Attributes attributes)
		     throws SAXException {
			// Resetting here discards text that comes before a child tag. For <p>ab<i>c</i>d</p>,
			// the value recorded for p is "d".
			temp = "";
			int length = attributes.getLength();
			for (int i=0; i<length; i++) {
				String name = attributes.getQName(i);
				if (name.equals(elementName)) {
					values.add(attributes.getValue(i));
					logResponseData("Attibute found, Name = " + name + " , Value = " + attributes.getValue(i));
				}
			}
		}
		
		public void endElement(String uri, String localName, String qName) throws SAXException {
		  if (qName.equalsIgnoreCase(elementName)) {
			  logResponseData("Element found, Name = " + qName + " , Value = " + temp);
			  values.add(temp);
		  }
		  // The parser may hand one text over in pieces; characters joins them until the next tag.
		  temp = "";
		}
		
		public void endDocument () throws SAXException {
			logResponseData("End of Document.");
		}
	}
}
