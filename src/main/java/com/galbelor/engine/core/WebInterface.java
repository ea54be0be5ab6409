/*
 * Serves an HTML control panel for the engine over raw HTTP GET requests. parseMessage cuts the
 * request down to its path and query and checks the optional password from the web interface
 * settings file. It then joins the forms, in simple or tabbed layout, with the output of the
 * command the request names. Each form submits to the URL built by getFormURL with a hidden
 * command value, and getOutput matches that value by substring to pick a handler. Handlers read
 * decoded parameters and act on tasks, schedules, logs and variable files, and isInsideFolder
 * keeps the file paths they build inside their folders.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.Engine;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class WebInterface {
	/**
	 * Set only when okToRun rejects a request, and returned by parseMessage in place of the page.
	 */
	private String regStatusMessage;
	private String ip;
	private String port;
	public WebInterface(){
		try {
			// If the host lookup fails, ip stays null and getFormURL falls back to a relative form
			// URL.
			ip = InetAddress.getLocalHost().getHostAddress();
			port = Integer.toString(Engine.getEnginePort());
		} catch (UnknownHostException uhe) {Log.debug(uhe);}
		
		
	}
	public String parseMessage(String msg){
		try {
			// Steps run in order: trim to path and query, check the password, build the page; a
			// failure anywhere, including a malformed percent escape in decodeParam, is logged and
			// returns "ERROR".
			msg = trimHttpMsg(msg);
			if (!okToRun(msg)) return this.regStatusMessage;
			String output = "", html = "<html><body>", htmlClose = "</body></html>";
			getSimpleUserInterface();
			String ui;
			// Any request containing "nottabs" gets the flat layout; every other request gets the
			// tabbed one.
			if (msg.indexOf("nottabs") > -1) {
				ui = getSimpleUserInterface();
			}
			else {
				// the tabbed interface finishes the body tag itself with its onload handler
				html = "<html><body ";
				ui = getTabbedUserInterface();
				htmlClose = "";
			}
			output = getOutput(msg);
			html += ui + output + htmlClose;
			return html;
		} catch (Exception e) {
			Log.debug(e);
			return "ERROR";
		}
	}
	private String getFormURL(){
		String url = (ip == null ? "" : "http://"+ip+":"+port) + "/"+Programs.getProgram() ;
		if (getUsingPassword().equals("true")){
			String pwd = getPassword();
			url += "&pwd="+pwd;
		}
		return url;
	}
	private boolean okToRun(String msg){
		boolean okToRun = true;
		if (getUsingPassword().equals("true")){
			
			String pwd = getPassword();
			// An empty configured password lets every request through even when USE_PASSWORD is
			// "true".
			if (pwd.length() == 0 || hasPassword(msg, pwd)) okToRun = true;
			else { 
				okToRun= false;
				this.regStatusMessage = "Web Interface Module incorrect password entered";
			}
		}
		return okToRun;
	}
	/**
	 * Checks each "pwd=" in the message, decoding the text after it. The value matches only if it
	 * starts with the password and the next character is the end, '?' or '&'. With password "abc",
	 * "pwd=abc?command=runtask" passes and "pwd=abcd&x" fails.
	 */
	private boolean hasPassword(String msg, String pwd){
		for (int i = msg.indexOf("pwd="); i > -1; i = msg.indexOf("pwd=", i + 1)){
			String v = decodeParam(msg.substring(i + 4));
			if (v.startsWith(pwd) && (v.length() == pwd.length() || "?&".indexOf(v.charAt(pwd.length())) > -1)) return true;
		}
		return false;
	}
	private String getSimpleUserInterface(){
		String form = getTasklistCode() + getSchedulelistCode() + getEngineCode() +
		getTaskCode() + getScheduleCode() + getLogButtonsCode() + getVariableButtonsCode();
		return form;
	}
	private String getTabbedUserInterface(){
		// The string opens with the rest of the body tag started in parseMessage. The tab links
		// and the five pane ids must agree with the showPane calls and the setupPanes arguments.
		String form = "onload='setupPanes(\"container1\", \"tab1\");'>" +
				"<div class=\"tab-container\" id=\"container1\">" + 
				"  <ul class=\"tabs\">" + 
				"    <li><a href=\"#\" onClick=\"return showPane('pane1', this)\" id=\"tab1\">Engine</a></li>" + 
				"    <li><a href=\"#\" onClick=\"return showPane('pane2', this)\">Tasks</a></li>" +
				"    <li><a href=\"#\" onClick=\"return showPane('pane3', this)\">Schedules</a></li>" +
				" <li><a href=\"#\" onClick=\"return showPane('pane4', this)\">Logs</a></li>" +
				" <li><a href=\"#\" onClick=\"return showPane('pane5', this)\">Variables</a></li>" +
				" </ul>" + 
				"  <div class=\"tab-panes\">" + 
				"      <div id=\"pane1\">" + getEngineCode() + " </div>" +
				"        <div id=\"pane2\">" + getTasklistCode() + getTaskCode()+ "</div>" + 
				"        <div id=\"pane3\">" + getSchedulelistCode() + getScheduleCode() + "</div>" +
				" <div id=\"pane4\">" + getLogButtonsCode() + "</div>" +
				" <div id=\"pane5\">" + getVariableButtonsCode() + "</div>" +
				"</div>" +
				"</div>";
		form += Paths.line + "<script language=\"JavaScript1.3\">";
		form += Paths.line + "var panes = new Array();";
		// setupPanes records each element pane under its container, finds the largest width and
		// height so switching tabs does not resize the box, hides every pane, then clicks the
		// default tab to show it.
		form += Paths.line + "function setupPanes(containerId, defaultTabId) {";
		form += Paths.line + "panes[containerId] = new Array();";
		form += Paths.line + "var maxHeight = 0; var maxWidth = 0;";
		form += Paths.line + "var container = document.getElementById(containerId);";
		form += Paths.line + "var paneContainer = container.getElementsByTagName(\"div\")[0];";
		form += Paths.line + "var paneList = paneContainer.childNodes;";
		form += Paths.line + "for (var i=0; i < paneList.length; i++ ) {";
		form += Paths.line + "var pane = paneList[i];";
		// Text and whitespace nodes among the children are skipped; only elements (nodeType 1)
		// count as panes.
		form += Paths.line + "if (pane.nodeType != 1) continue;";
		form += Paths.line + "if (pane.offsetHeight > maxHeight) maxHeight = pane.offsetHeight;";
		form += Paths.line + "if (pane.offsetWidth > maxWidth ) maxWidth = pane.offsetWidth;";
		form += Paths.line + "panes[containerId][pane.id] = pane;";
		form += Paths.line + "pane.style.display = \"none\";";
		form += Paths.line + "}";
		form += Paths.line + "paneContainer.style.height = maxHeight + \"px\";";
		form += Paths.line + "paneContainer.style.width = maxWidth + \"px\";";
		form += Paths.line + "document.getElementById(defaultTabId).onclick();";
		form += Paths.line + "}";
		// showPane shows the chosen pane, marks the clicked tab active and the others disabled,
		// hides the rest of that container's panes, and returns false so the "#" link does not
		// navigate.
		form += Paths.line + "function showPane(paneId, activeTab) {";
		form += Paths.line + "for (var con in panes) {";
		form += Paths.line + "activeTab.blur();";
		form += Paths.line + "activeTab.className = \"tab-active\";";
		form += Paths.line + "if (panes[con][paneId] != null) { ";
		form += Paths.line + "var pane = document.getElementById(paneId);";
		form += Paths.line + "pane.style.display = \"block\";";
		form += Paths.line + "var container = document.getElementById(con);";
		form += Paths.line + "var tabs = container.getElementsByTagName(\"ul\")[0];";
		form += Paths.line + "var tabList = tabs.getElementsByTagName(\"a\")";
		form += Paths.line + "for (var i=0; i<tabList.length; i++ ) {";
		form += Paths.line + "var tab = tabList[i];";
		form += Paths.line + "if (tab != activeTab) tab.className = \"tab-disabled\";";
		form += Paths.line + "}";
		form += Paths.line + "for (var i in panes[con]) {";
		form += Paths.line + "var pane = panes[con][i];";
		form += Paths.line + "if (pane == undefined) continue;";
		form += Paths.line + "if (pane.id == paneId) continue;";
		form += Paths.line + "pane.style.display = \"none\"";
		form += Paths.line + "}";
		form += Paths.line + "}";
		form += Paths.line + "}";
		form += Paths.line + "return false; ";
		form += Paths.line + "}";
		form += Paths.line + "</script>";
		return form;
		}

	/**
	 * Tests keywords in this order against the whole trimmed request, including parameter values,
	 * so the first keyword found wins. A task title containing "engineinfo" sends any command to
	 * engineInfo. With no keyword the output is empty and only the forms are shown.
	 */
	private String getOutput(String msg){
		String output = "";
		if (msg.indexOf("engineinfo") > -1) {
			output = engineInfo(msg);
		}
		else if (msg.indexOf("restartengine") > -1) {
			output = restartEngine();
		}
		else if (msg.indexOf("runtask") > -1) {
			output = runTask(msg);
		}
		else if (msg.indexOf("edittask") > -1) {
			output = editTask(msg);
		}
		else if (msg.indexOf("stoptask") > -1) {
			output = stopTask(msg);
		}
		else if (msg.indexOf("suspendschedule") > -1) {
			output = suspendSchedule(msg);
		}
		else if (msg.indexOf("resumeschedule") > -1) {
			output = resumeSchedule(msg);
		}
		else if (msg.indexOf("editschedule") > -1) {
			output = editSchedule(msg);
		}
		else if (msg.indexOf("scheduleall") > -1) {
			output = scheduleAll();
		}
		else if (msg.indexOf("suspendall") > -1) {
			output = suspendAll();
		}
		else if (msg.indexOf("activitylog") > -1) {
			output = outputLog(Log.act);
		}
		else if (msg.indexOf("outputlog") > -1) {
			output = outputLog(Log.out);
		}
		else if (msg.indexOf("debuglog") > -1) {
			output = outputLog(Log.debug);
		}
		else if (msg.indexOf("tasklog") > -1) {
			output = taskLog(msg);
		}
		else if (msg.indexOf("uservariables") > -1) {
			output = userVariables(msg);
		}
		else if (msg.indexOf("taskvariables") > -1) {
			output = taskVariables(msg);
		}
		return output;
	}
	/**
	 * Delimiters "?&=" collapse empty tokens, so "tasktitle=&pwd=x" reads "pwd" as the title. A
	 * trailing empty "tasktitle=" makes nextToken throw, which parseMessage turns into "ERROR".
	 * When the key repeats, the last value is used.
	 */
	private String stopTask(String msg){
		StringTokenizer st = new StringTokenizer(msg, "?&=");
		String taskTitle = "";
		while(st.hasMoreTokens()){
			String token = st.nextToken();
			if (token.equals("tasktitle")) taskTitle = decodeParam(st.nextToken());
		}
		Vector<?> taskStoppers = TaskStopper.getTaskStoppers(taskTitle);
		String output = "";
		// An empty stopper list means nothing can stop that task, so the request is reported
		// rather than ignored.
		if (taskStoppers.size() == 0) output = "This task type is not supported by the TaskStopper Module";
		else {
			for (int i = 0; i < taskStoppers.size(); i++){
				TaskStopper ts = (TaskStopper) taskStoppers.get(i);
				ts.stopTask();
			}
			output = "TaskStopper module requested to stop task: "+escapeHtml(taskTitle);
		}
		return output;
	}
	private String restartEngine(){
		ShutdownEngine.restartEngine();
		return "<br> Engine requested to be restarted.  Please check activity log <br>";
	}
	private String suspendAll(){
		return "<br> All schedules suspended <br>";
	}
	private String scheduleAll(){
		return "<br> All schedules resumed <br>";
	}
	
	private String editTask(String msg){
		return null;
	}
	private String editSchedule(String msg){
		return null;
	}
	/**
	 * Acts on the first scheduletitle only. The RUN flag is written to the schedule's stored
	 * settings first, then the loaded Schedule object, if any, is resumed.
	 */
	private String resumeSchedule(String msg){
		StringTokenizer st = new StringTokenizer(msg, "?&=");
		while(st.hasMoreTokens()){
			String token = st.nextToken();
			if (token.equals("scheduletitle")) {
				String taskTitle = decodeParam(st.nextToken());
				WriteData.writeScheduleParameter(taskTitle, "Schedule.RUN", "true");
				Schedule s = Schedule.getScheduleObject(ReadData.getScheduleFilepath(taskTitle));
				if (s != null) s.resumeSchedule(s.getSchedPath());
				return "<br> Schedule resumed: " + escapeHtml(taskTitle) + " <br>";
			}
		}
		return "Unparseable message : " + escapeHtml(decodeParam(msg));
	}
	
	/**
	 * Mirrors resumeSchedule: RUN is stored as "false" before any loaded Schedule object is
	 * suspended.
	 */
	private String suspendSchedule(String msg){
		StringTokenizer st = new StringTokenizer(msg, "?&=");
		while(st.hasMoreTokens()){
			String token = st.nextToken();
			if (token.equals("scheduletitle")) {
				String taskTitle = decodeParam(st.nextToken());
				WriteData.writeScheduleParameter(taskTitle, "Schedule.RUN", "false");
				Schedule s = Schedule.getScheduleObject(ReadData.getScheduleFilepath(taskTitle));
				if (s != null) s.suspendSchedule(s);
				return "<br> Schedule suspended: " + escapeHtml(taskTitle) + " <br>";
			}
		}
		return "Unparseable message : " + escapeHtml(decodeParam(msg));
	}
	private String userVariables(String msg){
		String output = "";
		try {
			UtilityMethods.loadProperties(Paths.USER_VARIABLES_FILEPATH, null);
			File vF = new File(Paths.USER_VARIABLES_FILEPATH);
			// createNewFile returns true only when the file was missing and has now been created.
			// That case reports no variables and leaves an empty file, so the next call lists
			// nothing instead of repeating the message.
			if (vF.createNewFile()) output = "No User Variables file found";
			else {
				Properties p = UtilityMethods.loadProperties(Paths.USER_VARIABLES_FILEPATH, null);
				Enumeration<?> e = p.propertyNames();
				while (e.hasMoreElements()){
					// Each property becomes a "<br>key=value" line, in the enumeration order of
					// Properties.
					String key = (String)e.nextElement();
					String v = p.getProperty(key);
					output += "<br>"+key+"="+v;
				}
			}
		} catch (Exception e) { Log.debug(e); }
		// If an exception occurs, the lines gathered before it are still returned and the error is
		// only logged.
		return output;
	}
	private String taskVariables(String msg){
		String output = "";
		StringTokenizer st = new StringTokenizer(msg, "?&=");
		while(st.hasMoreTokens()){
			String token = st.nextToken();
			if (token.equals("tasktitle")) {
				String taskTitle = decodeParam(st.nextToken());
				// The decoded title becomes a file name under VARIABLES_FOLDER. A title such as
				// "../x" resolves outside it and is refused below.
				String filepath = Paths.VARIABLES_FOLDER + File.separator + taskTitle;
				if (!isInsideFolder(String.valueOf(Paths.VARIABLES_FOLDER), new File(filepath))) {
					return "Unparseable message : " + escapeHtml(decodeParam(msg));
				}
				UtilityMethods.loadProperties(filepath, null);
				try {
					File vF = new File(filepath);
					// As in userVariables, a missing file is created empty and reported as not
					// found.
					if (vF.createNewFile()) output = "No User Variables file found";
					else {
						Properties p = UtilityMethods.loadProperties(filepath, null);
						Enumeration<?> e = p.propertyNames();
						while (e.hasMoreElements()){
							String key = (String)e.nextElement();
							String v = p.getProperty(key);
							output += "<br>"+key+"="+v;
						}
					}
					
				} catch (IOException e) { output = e.getMessage(); }
				return output;
			}
		}
		
		return "Unparseable message : " + escapeHtml(decodeParam(msg));
	}
	
	
	private String runTask(String msg){
		StringTokenizer st = new StringTokenizer(msg, "?&=");
		while(st.hasMoreTokens()){
			String token = st.nextToken();
			if (token.equals("tasktitle")) {
				String taskTitle = decodeParam(st.nextToken());
				RunTask rt = new RunTask();
				// The task runs without waiting, so the reply only confirms the request; results
				// appear in the logs.
				rt.runTaskNoWait(taskTitle);
				return "Engine has been requested to run task. please check logs";
			}
		}
		
		return "Unparseable message : " + escapeHtml(decodeParam(msg));
	}
	private String engineInfo (String msg){
		// Reports the program name, version, working folder, OS account and instance number, each
		// in its own paragraph.
		String info = "<p> Engine program = "+Programs.getProgram()+"</p>";
		info += "<p> Engine Version = "+Engine.getVersion()+"</p>";
		info += "<p> Working Directory = "+Paths.MAIN_FOLDER+"</p>";
		info += "<p> User account = "+System.getProperty("user.name")+"</p>";
		info += "<p> Engine Instance = "+Integer.toString(Engine.getInstance())+"</p>";
		return info;
	}
	private String taskLog(String msg){
		StringTokenizer st = new StringTokenizer(msg, "?&=");
		while(st.hasMoreTokens()){
			String token = st.nextToken();
			if (token.equals("tasktitle")) {
				// The title is trimmed before it is used as a file name under TASKLOGS_FOLDER.
				String tasktitle = decodeParam(st.nextToken()).trim();
				File log = new File(Paths.TASKLOGS_FOLDER, tasktitle);
				// A path outside the folder gets the same reply as a missing file.
				if (!isInsideFolder(String.valueOf(Paths.TASKLOGS_FOLDER), log)) return "Log file does not exist";
				if (log.exists()) return outputLog(log);
				return "Log file does not exist";
			}
		}
		return "Unparseable message : " + escapeHtml(decodeParam(msg));
	}
	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
	 * test. The trailing separator stops a sibling from matching: with base "/d/logs",
	 * "/d/logs2/a" fails the test against "/d/logs/". The folder itself also fails, so an empty
	 * title is refused. An I/O error counts as outside.
	 */
	private static boolean isInsideFolder(String folder, File file){
		try {
			String basePath = new File(folder).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) basePath += File.separator;
			return filePath.startsWith(basePath);
		} catch (IOException e) {
			Log.debug(e);
			return false;
		}
	}
	/**
	 * Each line of the file becomes one "<br>"-prefixed line of HTML. On error, the exception
	 * message is appended after the lines already read.
	 */
	private String outputLog(File log){
		String output = "";
		try {
			BufferedReader br = new BufferedReader (new FileReader(log.getPath()));
			String line;
			while (true){
				line = br.readLine();
				if (line == null) break;
				output += "<br>"+line;
			}
			br.close();
		} catch (Exception e) { 
			Log.debug(e);
			output += e.getMessage();
		}
		return output;
	}
	private String getEngineCode(){
		// Each form is a GET whose hidden command value matches a keyword tested in getOutput.
		String engineCode = "<FORM method=GET action="+getFormURL()+">";
		engineCode += "<INPUT TYPE=SUBMIT VALUE=\"Engine Information\">";
		engineCode += "<INPUT TYPE=HIDDEN name=command value=engineinfo>";
		engineCode += "</FORM>";
		engineCode += "<FORM method=GET action="+getFormURL()+">";
		engineCode += "<INPUT TYPE=SUBMIT VALUE=\"Restart Engine\">";
		engineCode += "<INPUT TYPE=HIDDEN name=command value=restartengine>";
		engineCode += "</FORM>";
		engineCode += "<br>Refresh browser about 30 seconds after Restart Engine Command";
		return engineCode;
	}
	private String getTaskCode(){
		String taskCode = "<FORM method=GET action="+getFormURL()+">";
		taskCode += "<INPUT TYPE=SUBMIT VALUE=\"Run Task\">";
		taskCode += "<INPUT TYPE=HIDDEN name=command value=runtask>";
		// The text field's name, tasktitle, is the token that runTask, stopTask, taskLog and
		// taskVariables look for.
		taskCode += "<INPUT TYPE=TEXT name=tasktitle VALUE=\"Enter task title\">";
		taskCode += "</FORM>";
		taskCode += "<FORM method=GET action="+getFormURL()+">";
		taskCode += "<INPUT TYPE=SUBMIT VALUE=\"Stop Task\">";
		taskCode += "<INPUT TYPE=HIDDEN name=command value=stoptask>";
		taskCode += "<INPUT TYPE=TEXT name=tasktitle VALUE=\"Enter task title\">";
		taskCode += "</FORM>";
		return taskCode;
	}
	private String getScheduleCode(){
		String taskCode = "<FORM method=GET action="+getFormURL()+">";
		taskCode += "<INPUT TYPE=SUBMIT VALUE=\"Suspend Schedule\">";
		taskCode += "<INPUT TYPE=HIDDEN name=command value=suspendschedule>";
		// The schedule handlers look for the scheduletitle field.
		taskCode += "<INPUT TYPE=TEXT name=scheduletitle VALUE=\"Enter schedule title\">";
		taskCode += "</FORM>";
		taskCode += "<FORM method=GET action="+getFormURL()+">";
		taskCode += "<INPUT TYPE=SUBMIT VALUE=\"Resume Schedule\">";
		taskCode += "<INPUT TYPE=HIDDEN name=command value=resumeschedule>";
		taskCode += "<INPUT TYPE=TEXT name=scheduletitle VALUE=\"Enter schedule title\">";
		taskCode += "</FORM>";
		taskCode += "<FORM method=GET action="+getFormURL()+">";
		// The scheduleall and suspendall commands only return a message; getOutput's handlers for
		// them change no schedules.
		taskCode += "<INPUT TYPE=SUBMIT VALUE=\"Schedule All\">";
		taskCode += "<INPUT TYPE=HIDDEN name=command value=scheduleall>";
		taskCode += "</FORM>";
		taskCode += "<FORM method=GET action="+getFormURL()+">";
		taskCode += "<INPUT TYPE=SUBMIT VALUE=\"Suspend All\">";
		taskCode += "<INPUT TYPE=HIDDEN name=command value=suspendall>";
		taskCode += "</FORM>";
		return taskCode;
	}

	private String getLogButtonsCode(){
		String logButtonsCode = "<FORM method=GET action="+getFormURL()+">";
		logButtonsCode += "<INPUT TYPE=SUBMIT VALUE=\"Activity Log\">";
		logButtonsCode += "<INPUT TYPE=HIDDEN name=command value=activitylog>";
		logButtonsCode += "</FORM>";
		logButtonsCode += "<FORM method=GET action="+getFormURL()+">";
		logButtonsCode += "<INPUT TYPE=SUBMIT VALUE=\"Output Log\">";
		logButtonsCode += "<INPUT TYPE=HIDDEN name=command value=outputlog>";
		logButtonsCode += "</FORM>";
		logButtonsCode += "<FORM method=GET action="+getFormURL()+">";
		logButtonsCode += "<INPUT TYPE=SUBMIT VALUE=\"Debug Log\">";
		logButtonsCode += "<INPUT TYPE=HIDDEN name=command value=debuglog>";
		logButtonsCode += "</FORM>";
		logButtonsCode += "<FORM method=GET action="+getFormURL()+">";
		logButtonsCode += "<INPUT TYPE=SUBMIT VALUE=\"Task Log\">";
		logButtonsCode += "<INPUT TYPE=HIDDEN name=command value=tasklog>";
		logButtonsCode += "<INPUT TYPE=TEXT name=tasktitle VALUE=\"Enter task title\">";
		logButtonsCode += "</FORM>";
		return logButtonsCode;
	}
	private String getVariableButtonsCode(){
		String logButtonsCode = "<FORM method=GET action="+getFormURL()+">";
		logButtonsCode += "<INPUT TYPE=SUBMIT VALUE=\"User Variables\">";
		logButtonsCode += "<INPUT TYPE=HIDDEN name=command value=uservariables>";
		logButtonsCode += "</FORM>";
		logButtonsCode += "<FORM method=GET action="+getFormURL()+">";
		logButtonsCode += "<INPUT TYPE=SUBMIT VALUE=\"Task Variables\">";
		logButtonsCode += "<INPUT TYPE=HIDDEN name=command value=taskvariables>";
		logButtonsCode += "<INPUT TYPE=TEXT name=tasktitle VALUE=\"Enter task title\">";
		logButtonsCode += "</FORM>";
		return logButtonsCode;
	}

	private String getSchedulelistCode(){
		String schedulelistCode = "<p><bold>SCHEDULE LIST: </bold>";
		Vector<?> v = ReadData.getScheduleFiles();
		for (int i = 0; i < v.size(); i++){
			File f = (File) v.get(i);
			// Names are joined with " , " after each, so the list ends with a trailing separator.
			schedulelistCode += f.getName() + " , ";
		}
		return schedulelistCode+"</p>";
	}
	private String getTasklistCode(){
		String tasklistCode = "<p><bold>Task LIST: </bold>";
		Vector<?> v = ReadData.getTaskFiles();
		for (int i = 0; i < v.size(); i++){
			File f = (File) v.get(i);
			tasklistCode += f.getName() + " , ";
		}
		tasklistCode += "</p>";
		tasklistCode += "<p><bold>Currently running tasks: </bold>";
		// Running tasks are comma-joined with no trailing separator, using each object's toString.
		Vector<?> running = Task.getTasksRunning();
		String runningTasks = "";
		for (int i = 0; i < running.size(); i++){
			if (runningTasks.length() == 0) runningTasks = running.get(i).toString();
			else runningTasks += "," + running.get(i).toString();
		}
		tasklistCode += runningTasks;
		return tasklistCode + "</p>";
	}
	private static String decodeParam(String s){
		try {
			// Decodes as UTF-8, so "%20" and '+' both become spaces.
			s = URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {Log.debug(e);}
		return s;
	}
	private static String escapeHtml(String s){
		// '&' is replaced first; otherwise the '&' in entities added later would be escaped again.
		// For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	private String trimHttpMsg(String msg){
		// Returns the trimmed text between "GET /" and the first "HTTP", so "GET
		// /prog?command=engineinfo HTTP/1.1" gives "prog?command=engineinfo". Lower-case forms are
		// tried when the upper-case ones are absent.
		int start = msg.indexOf("GET /");
		if (start == -1) start = msg.toLowerCase().indexOf("get /");
		// If neither form of "GET /" exists, start is -1 and becomes 4. An end before start makes
		// substring throw, which parseMessage reports as "ERROR".
		start += 5;
		int end = msg.indexOf("HTTP");
		if (end == -1) end = msg.toLowerCase().indexOf("http");
		return (msg.substring(start, end)).trim();
	}
	/**
	 * Key names read from the web interface settings file.
	 */
	public static String passwordKey = "PASSWORD";
	public static String usePasswordKey = "USE_PASSWORD";
	/**
	 * The settings file is reloaded on every call, so changes take effect on the next request. A
	 * missing or unloadable file means "false".
	 */
	public static String getUsingPassword(){
		Properties p = UtilityMethods.loadProperties(Paths.WEB_INTERFACE_SETTINGS_FILEPATH);
		if (p == null) return "false";
		return p.getProperty(usePasswordKey, "false");
	}
	public static String getPassword(){
		// Also reloaded on each call. A missing file or key gives an empty password, which okToRun
		// treats as no password.
		Properties p = UtilityMethods.loadProperties(Paths.WEB_INTERFACE_SETTINGS_FILEPATH);
		if (p == null) return "";
		return p.getProperty(passwordKey, "");
	}
}
