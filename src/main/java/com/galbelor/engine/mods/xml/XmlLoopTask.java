/*
 * Runs a configured task once for each occurrence of a named XML element, publishing that
 * element's attributes, text and child values as dynamic variables before each run. The thread's
 * run calls runTask, which reads the parameters through loadTaskData and then lets runXmlLoop
 * stream the file through the inner SAX handler. The handler is an inner class, so its callbacks
 * read the outer fields (elementName, taskTitle, taskToRun and the log header) directly.
 * loadTaskData must therefore succeed before parsing starts. After the parse, runTask reads the
 * handler's loop counter to publish the total.
 */
package com.galbelor.engine.mods.xml;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlLoopTask extends Thread {

	/**
	 * Holds 0 on success, 1 when setup or parsing fails, and 100 when the parameters cannot be
	 * read; it is public because run discards the value runTask returns.
	 */
	public int exitCode = 0;
	
	String[] par;
	File taskLogFile;
	String header;
	private String taskType;
	private String taskTitle;
	private String xmlFilepath;
	private ReadXMLFileUsingSaxparserForXmlLoopTask handler;
	private String elementName;
	private String taskToRun;
	
	public XmlLoopTask(String[] par) {
		this.par = par;
	}
	
	public void run() {
		runTask(par);
	}
	
	/**
	 * The parameter layout is: index 0 is the task title, 1 is the XML path (with variables
	 * substituted), 2 is the element name, and 3 is the task to run. The task log file is named
	 * after the title.
	 */
	int runTask(String[] par) {		
		exitCode = 0;
		taskType = "TaskTypes.XML_LOOP";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";	
		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);
		// A parameter array that is too short, for example one of length 3, makes par[3] throw, so
		// loadTaskData returns 100 and nothing is parsed.
		if ((exitCode = loadTaskData(par)) == 100) return exitCode; 
				
		exitCode = runXmlLoop();
		// The total counts every matching start tag, including matching elements nested inside one
		// another.
		logResponseData("Task Completed.  Total loops = " + Integer.toString(handler.getTotalLoops()));
		VariableUtilities.setDynamicVariable(taskTitle + "::TotalLoops", Integer.toString(handler.getTotalLoops()));
		return exitCode;
	}
	
	/**
	 * Per-loop tasks run from inside sp.parse. A parse error part way through therefore returns 1
	 * after tasks for the earlier elements have already run.
	 */
	private int runXmlLoop() {
		int code = 0;
		
		try {
			SAXParserFactory spfac = SAXParserFactory.newInstance();
			// external entities are not resolved
			spfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spfac.newSAXParser();
			handler = new ReadXMLFileUsingSaxparserForXmlLoopTask();			
			sp.parse(xmlFilepath, handler);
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
	 * Any exception, such as an index error when fewer than four entries are given, is mapped to
	 * 100. Only the path goes through variable substitution; the element name and the task name
	 * are used as given.
	 */
	int loadTaskData(String[] par) {
		int i = 0;
		try {
			xmlFilepath = GetVariables.parseVariables(par[1]);
			elementName = par[2];
			taskToRun = par[3];
		} catch (Exception e) {
			Log.debug(e); i = 100;
		}		
		return i;
	}
	
	/**
	 * Every line is prefixed with the header and written to the general log, and also to the
	 * task's own log file when one is set.
	 */
	void logResponseData (String message) {
		String s = header + message;
    	Log.log(Log.out, s);
    	if (taskLogFile != null) Log.log(taskLogFile, s);
	}
	
	/**
	 * State shared across callbacks: temp gathers the current text, elementStarted marks that
	 * parsing is inside a matching element, subElementIndex numbers the child start tags within
	 * it, and currentLoop counts the matches.
	 */
	public class ReadXMLFileUsingSaxparserForXmlLoopTask extends DefaultHandler {
		  
		String temp;
		String subElementName = "";
		int subElementIndex = 0;
		int currentLoop = 0;
		boolean elementStarted = false;
		
		public void characters(char[] buffer, int start, int length) {
			temp = temp + new String(buffer, start, length);
		}
		
		public void startElement(String uri, String localName,
		     String qName, Attributes attributes)
		     throws SAXException {
			// The text buffer is reset at every tag, so only text after the last tag survives. For
			// <item>ab<c>x</c>d</item>, temp at the close of item is "d".
			temp = "";
			// The match ignores case, so an elementName of "Item" matches both <item> and <ITEM>.
			if (qName.equalsIgnoreCase(elementName)) {	
				currentLoop++;
				logResponseData("Current Loop = " + Integer.toString(currentLoop));
				elementStarted = true;
				int length = attributes.getLength();
				// Indices start at 1 and are only set for the attributes present. If loop 1 has
				// three attributes and loop 2 has two, AttributeName3 is not touched on loop 2.
				for (int i=0; i<length; i++) {
					String name = attributes.getQName(i);
					String value = attributes.getValue(i);
					String nsUri = attributes.getURI(i);
					String lName = attributes.getLocalName(i);
					logResponseData("Attibute " + Integer.toString(i+1) + ", Name = " + name + " , Value = " + value);
					VariableUtilities.setDynamicVariable(taskTitle + "::AttributeName" + Integer.toString(i+1), name);
					VariableUtilities.setDynamicVariable(taskTitle + "::AttributeValue" + Integer.toString(i+1), value);
					VariableUtilities.setDynamicVariable(taskTitle + "::AttributeLocalName" + Integer.toString(i+1), lName);
					VariableUtilities.setDynamicVariable(taskTitle + "::AttributeURI" + Integer.toString(i+1), nsUri);
					// Each attribute is also published under its own name; id="7" sets Title::id
					// to 7.
					VariableUtilities.setDynamicVariable(taskTitle + "::" + name, value);
				}
			}
			else {
				// Only tags opened inside a matching element are counted. subElementName keeps the
				// name of the most recently opened one.
				if (elementStarted) {
					subElementName = qName;
					subElementIndex++;
				}
			}		    
		}
		
		public void endElement(String uri, String localName, String qName) throws SAXException {			
			if (qName.equalsIgnoreCase(elementName)) {
				elementStarted = false;
				// ElementValue is published only for an element without children. Otherwise the
				// child counter is reset so the next occurrence starts again at 1.
				if (subElementIndex > 0) {
					subElementIndex = 0;
				}
				else {
					logResponseData("Element Value = " + temp);
					VariableUtilities.setDynamicVariable(taskTitle + "::ElementValue", temp);
				}
				VariableUtilities.setDynamicVariable(taskTitle + "::CurrentLoop", Integer.toString(currentLoop));
		
				// Either of the names none or All.none, in any case, means no task is run. The
				// variables above are set before the task is called, so the task sees this loop's
				// values.
				if (!taskToRun.equalsIgnoreCase("All.none") && !taskToRun.equalsIgnoreCase("none")) {
					logResponseData("Running Task for loop : " + Integer.toString(currentLoop));
					new TaskToRun().monitoringTaskToRun(taskToRun, taskLogFile);	
				}
			}
			else {
				// A child is recorded only when its name equals the last child opened, with case
				// counted. For <a><b><x>1</x></b></a>, x is recorded as child 2 with value 1, but
				// b is not recorded because subElementName is then x.
				if (qName.equals(subElementName)) {
					logResponseData("Child Element " + Integer.toString(subElementIndex) + ", Name = " + qName + " , Value = " + temp);
					VariableUtilities.setDynamicVariable(taskTitle + "::ChildElementName" + Integer.toString(subElementIndex), qName);
					VariableUtilities.setDynamicVariable(taskTitle + "::ChildElementLocalName" + Integer.toString(subElementIndex), localName);
					VariableUtilities.setDynamicVariable(taskTitle + "::ChildElementURI" + Integer.toString(subElementIndex), uri);
					VariableUtilities.setDynamicVariable(taskTitle + "::ChildElementValue" + Integer.toString(subElementIndex), temp);
					VariableUtilities.setDynamicVariable(taskTitle + "::" + qName, temp);
				}
			}
			// The parser may hand one text over in pieces; characters joins them until the next tag.
			temp = "";
		}
		
		public void endDocument () throws SAXException {
			logResponseData("End of Document.");
		}
		
		/**
		 * Returns the number of matching start tags seen so far; after a full parse, this is the
		 * total.
		 */
		public int getTotalLoops() {
			return currentLoop;
		}
	}
}
