/*
 * Scans a log file for alert terms, reads a timestamp from each matching line, and counts the
 * lines whose time is later than the last recorded alert time. run hands the parameter array to
 * logMonitorTask, which loads settings with loadTaskData and then calls monitorLog. monitorLog
 * reads lines through getTextLines, the stored last-alert time through getLastAlert, and the date
 * settings through parseDateFormatTokens. That last call must come before any getAlertTime call,
 * because the column and token parsers read the fields it fills. Results are published as dynamic
 * variables keyed by the task title, and an exitCode of -100 makes logMonitorTask start the
 * configured follow-up task.
 */
package com.galbelor.engine.mods.monitor;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskToRun;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class LogMonitorTask extends Thread{
	
	/**
	 * Values for the direction parameter; only NEW_ENTRY_TOP changes behaviour, making
	 * getTextLines reverse the file so lines are scanned bottom to top.
	 */
	public static final String NEW_ENTRY_TOP = "LogMonitorTask.NEW_ENTRY_TOP";
	public static final String NEW_ENTRY_BOTTOM = "LogMonitorTask.NEW_ENTRY_BOTTOM";
	
	
    /**
     * Parsing methods append step-by-step trace text here; nothing in this class reads it back.
     */
    StringBuffer        debug = new StringBuffer();		
	
	String logFile;
	String dateFormatField;
	String alertTerm;
	String sepTerm;
	String direction;
	String taskToRun;
	
    String taskType;
    String taskTitle;
    String header;  	
    File 	taskLogFile;
    
    /**
     * Filled by parseDateFormatTokens from the date-format parameter and then read by the column
     * and token parsers, so these values carry over from one line to the next within a scan.
     */
    String formattype = "";
    String tokens = "";
    String colsep = "";
    String datecol = "";
    String timecol = "";
    String dateformat = "";
    String timeformat = "";
    
    /**
     * Keys recognised in the key=value items of dateFormatField; columnformatKey and
     * tokenformatKey are the two accepted formattype values, and tokencolumnKey is a prefix
     * followed by a 1-based column number.
     */
    String formattypeKey = "formattype";
    String columnformatKey = "columnformat";	
    String tokenformatKey = "tokenformat";   
    String tokencolumnKey = "tokcol_";   
    String tokensKey = "tokens";	
    String colsepKey = "colsep";
    String datecolKey = "datecol";
    String timecolKey = "timecol";
    String dateformatKey = "dateformat";
    String timeformatKey = "timeformat";    
    
    /**
     * Decides whether monitorLog overwrites LastAlertTime and AlertLines after the scan.
     */
    boolean newAlertFound;
    
    /**
     * Public so the thread's outcome can be read after run returns, since run discards the int
     * that logMonitorTask produces.
     */
    public int exitCode = 0;
    String[] par;

    public LogMonitorTask(String[] par){
    	this.par = par;
    }
    
    @Override
	public void run(){
    	logMonitorTask(par);
    }
    
    /**
     * Returns 100 when parameters can't be loaded or anything throws before monitorLog's result is
     * taken; otherwise returns monitorLog's code: 0 when no new alert was found, -100 when one
     * was, 3 when the log is missing, and 1 on failure.
     */
    int logMonitorTask(String[] par){
    	
    	int result = 100;
    	
    	try {
    
	    	exitCode = 0;  
	    	taskType = "TaskTypes.LOG_MONITOR";
    	 	// A missing par[0] throws here, leaving result at 100; the title also names the
    	 	// per-task log file and prefixes every dynamic variable.
    	 	taskTitle = par[0];
        	header = Messages.getString(taskType) + " - " + taskTitle + " - ";
        	taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle );
        	 	
    		exitCode = loadTaskData(par);
    		if( exitCode == 100 ){
    			result = exitCode;
    		}
    		else{
    			exitCode = monitorLog();
    			
    			if(exitCode == -100){
    				// Either of these two values turns the follow-up task off, compared without
    				// regard to case.
    				if ( !taskToRun.equalsIgnoreCase("All.none") &&
    						!taskToRun.equalsIgnoreCase("none") ){
    					TaskToRun tskToRun = new TaskToRun();
    					tskToRun.monitoringTaskToRun(taskToRun, taskLogFile);
    				}
    			}
    			// monitorLog returns the exitCode field, or 3 for a missing log file and 1 for a
    			// failure.
    			result = exitCode;
    		}    		
    		
    	} catch (Exception e1) {
			Log.debug( e1 );   	
    	}
		return result;
		
    }
   
    /**
     * Expects at least seven parameters: an array that is too short throws, which is reported as
     * 100. Only the log path, date-format field and alert term go through variable substitution;
     * the separator, direction and task name are used exactly as given.
     */
    int loadTaskData(String[] par){
    	
    	int exitCode = 0;
    	
        try{
         	logFile = GetVariables.parseVariables( par[1] );
            dateFormatField = GetVariables.parseVariables( par[2] );
            alertTerm = GetVariables.parseVariables( par[3] );
            sepTerm = par[4];
            direction = par[5];
            taskToRun = par[6];        
        }
        catch(Exception e){
            exitCode = 100;
            Log.debug(e);
        }  

		return exitCode;
    }

    void logResponseData(String data){
        
        // Each message goes to the general output log and to the per-task log file built in
        // logMonitorTask.
        data = header + data;
        Log.log(Log.out, data);
        Log.log(taskLogFile, data);
        
    }  
    
    /**
     * Returns 3 when the path is not a regular file, 1 when anything throws, and otherwise the
     * exitCode field. A null line list from getTextLines makes lines.size() throw, which also
     * yields 1.
     */
    int monitorLog(){

    	int result;
    	
    	try{
           
    		File sourcefile = new File( logFile );
    	    if ( !sourcefile.isFile()){
    	        result = 3;
    	    }
    	    else{
    	    	// Reset before scanning so a run that finds nothing publishes zero alerts and no
    	    	// alert lines, while LastAlertTime keeps its previous value.
    	    	VariableUtilities.setDynamicVariable( taskTitle + "::TotalAlerts", "0");
    	    	VariableUtilities.setDynamicVariable( taskTitle + "::AlertLines", "");
    	    	
    	    	//local vars
    	    	int totalAlerts = 0;
    	    	String alertLines = "";
    	    	ArrayList<String> lines = getTextLines(logFile);
    	    	// Each item of this list is a separate alert term; a line counts once, on the
    	    	// first term it contains.
    	    	ArrayList<?> alerts = UtilityMethods.getTokens(alertTerm, sepTerm);
    	    	Calendar lastAlert = getLastAlert();

    	    	//Make sure get an exclusive lastAlert time by adding 2 seconds           
                lastAlert.add(Calendar.SECOND, 2);                                         	    	    	
    	    	
        	    // Each new alert overwrites this value. getTextLines puts a file that adds entries
        	    // at the top into oldest-first order, so for a time-ordered file the value ends as
        	    // the newest alert time.
        	    GregorianCalendar newAlertTime = new GregorianCalendar();
    	    	
    	    	parseDateFormatTokens();
    	    	
    	    	//loop through each line and determine if alert was found
    	    	for(int lineIndex=0; lineIndex< lines.size(); lineIndex++){
    	    		String line = lines.get(lineIndex).toString();
    	    		
    	    		// look for presence of alert term
    	    		for (int alertIndex=0;alertIndex<alerts.size();alertIndex++){
    	    	    		String term = alerts.get(alertIndex).toString();	
    	    	    		// alert found, now see if it is new alert
    	    	    		if ( line.indexOf(term) > -1 ){
    	    	    			GregorianCalendar alertTime = getAlertTime(line);
    	    	    			
    	    	    			DateFormat df = DateFormat.getDateTimeInstance();
    	    	    			
    	    	    			
    	    	    			// A matching line whose time can't be parsed is only written to
    	    	    			// the debug log; it is neither counted nor treated as old.
    	    	    			if (alertTime == null){
    	    	    				Log.log(Log.debug, taskTitle + Messages.getString("LogMonitorTask.failParDateMsg") + " = " + line );
    	    	    			}
    	    	    			else{
            	    	    			logResponseData( Messages.getString("LogMonitorTask.fndAlertLineMsg") + line);
            	    	    			logResponseData( Messages.getString("LogMonitorTask.alertTimeParseMsg") + df.format( alertTime.getTime() ) );
            	    	    			
            	    	    			if( alertTime.after(lastAlert) ){
            	    	    				newAlertTime = alertTime;
            	    	    				logResponseData( Messages.getString("LogMonitorTask.newAlertFndMsg") + df.format( lastAlert.getTime() ) );
            	    	    				alertLines += line + Paths.line;
            	    	    				totalAlerts += 1;
            	    	    				newAlertFound = true;
            	    	    				// This field, returned below, tells logMonitorTask to
            	    	    				// launch the follow-up task.
            	    	    				exitCode = -100;
            	    	    			}//end new alert found in this line
            	    	    			else{
            	    	    				// old alert
            	    	    				logResponseData( Messages.getString("LogMonitorTask.alertTimeOldMsg") + df.format( lastAlert.getTime() ) );
            	    	    			}//end is old alert
    	    	    			}//end alert date successfully parsed
    	    	    			// one match per line is enough
    	    	    			break;
    	    	    		}//end alert term found     	    	    		
	   	    		}//end alertIndex loop		
    	    	}// end lineIndex loop
    	    	
    	    	
    	    	//If new alert was found set the dynamic variable values.
    	    	if (newAlertFound){
        	    	// Written with the same default date-time format that getLastAlert parses
        	    	// with, so the next run can read it back.
        	    	DateFormat df = DateFormat.getDateTimeInstance();
        	    	Date dt = newAlertTime.getTime();
        	    	VariableUtilities.setDynamicVariable(taskTitle + "::LastAlertTime", df.format(dt) );
        	    	VariableUtilities.setDynamicVariable( taskTitle + "::AlertLines", alertLines);    
    	    	}
    	    	
    	    	//record the total number of new alerts
	    		VariableUtilities.setDynamicVariable( taskTitle + "::TotalAlerts", Integer.toString(totalAlerts));        	    	
    	    	
    	    	result = exitCode;
    	    }//end log file was found and tested true
    	    
    	} catch (Exception ex){
	      	Log.debug(ex);              
	      	logResponseData(ex.getLocalizedMessage());            
	      	result = 1;    	
    	}
    	
        return result;
	    	
    }   
    
	/**
	 * Returns null on any read error; monitorLog depends on the exception this causes later. Any
	 * direction other than NEW_ENTRY_TOP keeps the file's order.
	 */
	ArrayList<String> getTextLines(String filepath){
		
			ArrayList<String> textLines = null;
			
			try{
				textLines = new ArrayList<String>();
				String inString;
				BufferedReader br = new BufferedReader(new FileReader(filepath));
				while((inString = br.readLine()) != null){
					textLines.add(inString);
				}
				br.close();
				
				if( direction.equals(LogMonitorTask.NEW_ENTRY_TOP)){
					ArrayList<String> inReverse = new ArrayList<String>();
					int size = textLines.size();
					for(int i = size-1 ; i>-1; i--) {
						inReverse.add( textLines.get(i));
					}
					textLines = inReverse;
				}
	              						
			}
			catch(Exception ex){
		      	Log.debug(ex);              
		      	logResponseData(ex.getLocalizedMessage());            
		      	textLines = null;
			}

			return textLines;
			
	}
	
	

	
	GregorianCalendar getLastAlert(){
		// Starts from the current time with the year set to 1980, so with no stored value every
		// parsed alert time from a later year counts as new. A value that fails to parse leaves
		// this default in place.
		GregorianCalendar gc = new GregorianCalendar();
        gc.set(Calendar.YEAR, 1980);		
		
		try{
			//get last alert time
            String dateString = GetVariables.getValue( taskTitle + "::LastAlertTime" );
            // An empty value means no alert has been recorded yet; parse is skipped.
            if (!dateString.equals("")){
            	DateFormat df = DateFormat.getDateTimeInstance();
            	Date lastAlert = df.parse(dateString);
            	gc.setTime(lastAlert);            	
            }					
		}
		catch(Exception e){ 	
	      	Log.debug(e);              
	      	logResponseData(e.getLocalizedMessage());            
	    }
		
		return gc;		
		
	}
	
	/**
	 * Returns null when formattype is empty or unknown, or when the chosen parser fails.
	 */
	GregorianCalendar getAlertTime(String line){
				
		GregorianCalendar gc = null;
		
		try{
			
			if( formattype.equals("") ){
				logResponseData( Messages.getString("LogMonitorTask.dateFmtErr1Msg") );
			}
			else if( formattype.equals(columnformatKey) ){
				gc = getAlertTime_ColumnFormat(line);
			}
			else if( formattype.equals(tokenformatKey) ){
				gc = getAlertTime_TokenFormat(line);
			}
			else{
				logResponseData( Messages.getString("LogMonitorTask.dateFmtErr2Msg") );
			}

		}
		catch(Exception e){
			Log.debug(e);
		}		
		
		return gc;
		
	}
	
	GregorianCalendar getAlertTime_TokenFormat(String line){
		
		// Starts at the current time, so any calendar field not named by a tokcol_ item keeps its
		// current value, and milliseconds are always current.
		GregorianCalendar gc = new GregorianCalendar();
		
		try{
			//parse columns from line
			StringTokenizer st = new StringTokenizer(line, tokens);	
			String col;
			ArrayList<String> columns = new ArrayList<String>();
			while(st.hasMoreTokens()){
				col = st.nextToken().trim();
				debug.append("Column = " + col + Paths.line);
				columns.add(col);
			}		
			
			// parse dateFormatField
			ArrayList<?> list = UtilityMethods.getTokens(dateFormatField, "(-)");         	
        	// For an item such as tokcol_3=hh, the third token of the line (1-based) is read as
        	// the hour. An item without "=", or a column number past the end, throws and makes the
        	// result null.
        	for (int i=0; i< list.size(); i++){
        		if ( !list.get(i).toString().equals("")) {
        			
        			//parse field string 
        			StringTokenizer st1 = new StringTokenizer(list.get(i).toString(), "=");
        			String key = st1.nextToken();
        			String tok = st1.nextToken();
        			
        			if( key.startsWith(tokencolumnKey) ){
        				String colNum = key.substring( tokencolumnKey.length() );
        				int colIndex = Integer.parseInt(colNum);
        				String tokVal = columns.get(colIndex-1).toString();
        				int field = getCalField(tok);
        				int val = getFieldIntVal(tokVal,field);
        				gc.set(field,val);
        				debug.append("Setting " + key + " , Field = " + tok + " , Value = " + Integer.toString(val) + Paths.line);
        			}       				
        		}
        	}    	
			
		}
		catch(Exception e){
			Log.debug(e);
			gc = null;
		}
		

		return gc;
		
	}

	GregorianCalendar getAlertTime_ColumnFormat(String line){
		
		// Starts at the current time, so fields that the date and time formats don't cover keep
		// current values.
		GregorianCalendar gc = new GregorianCalendar();
		
		try{
			//parse columns format fields
			StringTokenizer st = new StringTokenizer(line, colsep);	
			String col;
			ArrayList<String> columns = new ArrayList<String>();
			while(st.hasMoreTokens()){
				col = st.nextToken().trim();
				debug.append("Column = " + col + Paths.line);
				columns.add(col);				
			}

			
			// Get date and format string		
			int idatecol = Integer.parseInt(datecol);
			
			String date = columns.get(idatecol-1).toString().trim();
			String format = dateformat;
			
			int itimecol = Integer.parseInt(timecol);
			// Date and time are joined only when they come from different columns; when datecol
			// equals timecol, dateformat alone must describe that column.
			if( itimecol != idatecol ){
				String time = columns.get(itimecol-1).toString().trim();
				// With tokens "-:", date "2024-01-05" and time "10:22:33" become "2024-01-05
				// 10:22:33", and a space is added to tokens so the join point also splits. Because
				// tokens is a field, the space stays for later lines.
				if (tokens.length() > 0){
					date = date + " " + time; 
					format = dateformat + " " + timeformat;
					// use token to separate date and time
					if( tokens.indexOf(" ") == -1){
						tokens = tokens + " ";
					}
				}
				else{
					// Without tokens the parts are joined directly, so the combined format must
					// match the combined text character for character.
					date = date + time;
					format = dateformat + timeformat;
				}				
			}
			

			// parse format match tokens and without tokens
			if (tokens.length() > 0 ){
				// split each date column by tokens
				gc = columnformat_getGregCalWithTokens(date, gc, format);  
			}
			else{
				gc = columnformat_getGregCalWithoutTokens(date, gc, format);
			}

		}
		catch(Exception e){
			Log.debug(e);
			gc = null;
		}		
		
		return gc;
		
	}
	
	/**
	 * Pairs format and date tokens by position: format "YY-pp-dd" and date "2024-01-05" set year
	 * 2024, month 0 and day 5. A count mismatch returns null; an exception partway returns the
	 * calendar with the fields already set.
	 */
	GregorianCalendar columnformat_getGregCalWithTokens(String date, GregorianCalendar gc, String format){

		try{

			// use tokens to separate format and date fields, then match them by position

			debug.append("Column format with tokens: format String = " + format + Paths.line);
			debug.append("tokens=" + tokens + Paths.line);
			
			//format tokens
			ArrayList<String> formatTokens = new ArrayList<String>();
			StringTokenizer formatSt = new StringTokenizer(format, tokens);
			while(formatSt.hasMoreTokens()){
				String val = formatSt.nextToken().trim();
				debug.append(val + Paths.line);
				formatTokens.add(val);
			}			

			//date tokens
			debug.append("Date String = " + date + Paths.line);
			ArrayList<String> dateFoundTokens = new ArrayList<String>();
			StringTokenizer dateSt = new StringTokenizer(date, tokens);
			while(dateSt.hasMoreTokens()){
				String val = dateSt.nextToken().trim();
				debug.append(val + Paths.line);
				dateFoundTokens.add(val);
			}			
			
			if (formatTokens.size() != dateFoundTokens.size()){
				logResponseData(Messages.getString("LogMonitorTask.fmtNoMatMsg"));
				gc = null;
			}
			else{
				for(int i=0;i< formatTokens.size();i++){
					String tok = formatTokens.get(i).toString();
					String tokVal = dateFoundTokens.get(i).toString();					
					int field = getCalField(tok);
					int val = getFieldIntVal(tokVal,field);
					gc.set(field,val);
					debug.append("Setting Field = " + tok + " , Value = " + Integer.toString(val) + Paths.line);
				}
			}
			
		}
		catch(Exception e){
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());				
		}
		
		return gc;

	}		
	
	/**
	 * Fields are applied in hash-table order, which is not the order they appear in the format.
	 */
	GregorianCalendar columnformat_getGregCalWithoutTokens(String date, GregorianCalendar gc, String format){

		try{

			debug.append("Column format without tokens: format String = " + format + Paths.line);
			debug.append("Date/time String = " + date + Paths.line);
			
			Hashtable<String,String> formatFields = columnformat_getFormatFields(format, date);
			Enumeration<String> keys = formatFields.keys();
			while (keys.hasMoreElements()){
				String tok = keys.nextElement().toString();
				String tokVal = formatFields.get(tok).toString();
				int field = getCalField(tok);
				int val = getFieldIntVal(tokVal,field);
				gc.set(field,val);
				debug.append("Setting Field = " + tok + " , Value = " + Integer.toString(val) + Paths.line);
			}

		}
		catch(Exception e){
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());	
		}
		
		return gc;

	}	
	
	
	/**
	 * Finds each field name's position in the format and takes the same span from the date. With
	 * format "yyppdd" and date "240105" the result is yy=24, pp=01 and dd=05. Only the first
	 * occurrence of each name is used, and a date shorter than the format throws, so only the
	 * fields found before that point are returned.
	 */
	Hashtable<String,String> columnformat_getFormatFields(String format, String date){

		
		Hashtable<String,String> formatMap = new Hashtable<String,String>();
		
		try{

			//replace am_pm and YY so field lengths match the date string
			String uformat = UtilityMethods.replaceString(format, "am_pm", "am");
			// "YY" is widened to four placeholder characters to cover a four-digit year, and
			// "am_pm" is shortened to the two characters of "am" or "pm". Both are mapped back to
			// their original names before being stored as keys.
			uformat = UtilityMethods.replaceString(uformat, "YY", "YXYX");
			
			debug.append("resetting format string to match date string length: format String = " + uformat + Paths.line);
	
			
			String[] fields = new String[] {"YXYX","yy","Qqq","QQQ","qqq","pp","dd","HH","hh","mm","ss","am"};
			
			
			for (int i=0;i<fields.length;i++){
				int ind = uformat.indexOf(fields[i]);                                   
				if (ind > -1){
					debug.append("field=" + fields[i] + "   index=" + Integer.toString(ind) + Paths.line);
					String val = date.substring(ind, ind + fields[i].length() ); 
					if (val != null){
						fields[i] = UtilityMethods.replaceString(fields[i], "YXYX", "YY");
						fields[i] = UtilityMethods.replaceString(fields[i], "am", "am_pm");
						formatMap.put(fields[i],val);
					}
					else{
						logResponseData( Messages.getString("LogMonitorTask.invFmtMsg") + fields[i] );
					}
				}				
			}     		
			
		}
		catch(Exception e){
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());	
		}
		
		return formatMap;

	}
	
	void parseDateFormatTokens(){
		try{
        		
			// Each non-empty item is a key=value pair; an item without "=" gets an empty value.
			ArrayList<?> list = UtilityMethods.getTokens(dateFormatField, "(-)");         	
			String key, value;
			for (int i=0; i< list.size(); i++){
				if ( !list.get(i).toString().equals("")) {
					StringTokenizer st = new StringTokenizer(list.get(i).toString(), "=");
					key = st.nextToken();
					value = "";
					if (st.hasMoreTokens()){
						value = st.nextToken();
					}
					
					if( key.equals(formattypeKey) ){
        				formattype = value;
					}
					else
					if( key.equals(tokensKey) ){
        				tokens = value;
					}
					else
					if( key.equals(colsepKey) ){
        				colsep = value;
					}
					else
					if( key.equals(datecolKey) ){
						datecol = value;
					}
					else
					if( key.equals(timecolKey) ){
						timecol = value;
					}
					else
					if( key.equals(dateformatKey) ){
						dateformat = value;
					}
					else
					if( key.equals(timeformatKey) ){
						timeformat = value;
					}	
					else
					if( key.startsWith(tokencolumnKey) ){
						//token column keys are read when the alert time is parsed
					}					
					else{
						logResponseData( Messages.getString("LogMonitorTask.invFldFmtMsg") + list.get(i).toString() );
					}
					
					// change format columns with " " or spaces
					colsep = UtilityMethods.replaceString(colsep, "SPACE", " ");
					colsep = UtilityMethods.replaceString(colsep, "TAB", "\t");
					
					// change format tokens with " " or spaces
					tokens = UtilityMethods.replaceString(tokens, "SPACE", " ");
					tokens = UtilityMethods.replaceString(tokens, "TAB", "\t");
					
				}
			}
		}
		catch(Exception e){
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());			
		}		
		
	}
	
	
	// returns the GregorianCalendar field ID number for the input string
	int getCalField(String field){
		
		// An unrecognised name falls back to Calendar.HOUR. Each name ending in x maps to the same
		// field as the name without the x, and "HH" gives HOUR while "hh" gives HOUR_OF_DAY.
		int fld = Calendar.HOUR;
		
		try{
		
			// date format field names
			if (field.equals("YY"))
			{fld = Calendar.YEAR;}  
			if (field.equals("yy"))
			{fld = Calendar.YEAR;}
			if (field.equals("pp"))
			{fld = Calendar.MONTH;}
			if (field.equals("ppx"))
			{fld = Calendar.MONTH;}
			if (field.equals("QQQ"))
			{fld = Calendar.MONTH;}
			if (field.equals("qqq"))
			{fld = Calendar.MONTH;}
			if (field.equals("Qqq"))
			{fld = Calendar.MONTH;}
			if (field.equals("dd"))
			{fld = Calendar.DAY_OF_MONTH;}
			if (field.equals("ddx"))
			{fld = Calendar.DAY_OF_MONTH;}
			if (field.equals("HH"))
			{fld = Calendar.HOUR;}
			if (field.equals("HHx"))
			{fld = Calendar.HOUR;}
			if (field.equals("hh"))
			{fld = Calendar.HOUR_OF_DAY;}
			if (field.equals("hhx"))
			{fld = Calendar.HOUR_OF_DAY;}
			if (field.equals("mm"))
			{fld = Calendar.MINUTE;}
			if (field.equals("mmx"))
			{fld = Calendar.MINUTE;}
			if (field.equals("ss"))
			{fld = Calendar.SECOND;}
			if (field.equals("ssx"))
			{fld = Calendar.SECOND;}
			if (field.equals("am_pm"))
			{fld = Calendar.AM_PM;}		
			
		}
		catch(Exception e){
			Log.log(Log.debug, "Field = " + field + ", Error = " + e.getLocalizedMessage());
			Log.debug(e);
		}

		return fld;
		
	}
	
	// Date-time format values
	int getFieldIntVal(String field, int fld){
		// Returns -1 when the value can't be parsed at all; the callers still set that value on
		// the calendar.
		int result;
		int val = -1;
		
		try{

			// test if month first
			if( fld == Calendar.MONTH ){
				// A name such as "Mar" or "March" gives 2 and returns here, skipping the 1-to-12
				// adjustment below; numeric months fall through.
				int mon = getMonth(field);
				if (mon > -1){
					return mon;
				}
			}
			
			// test for am PM
			if( fld == Calendar.AM_PM ){
				if( field.equalsIgnoreCase("am") ){
					return 0;
				}
				if( field.equalsIgnoreCase("pm") ){
					return 1;
				}					
			}
			
			// parse numeric value, retrying with a shortened field on failure
			try
			{  
                Integer value = new Integer(field);          
                val = value.intValue();    
			}
			catch(Exception e){
		            		
				// A failed parse is retried on a shortened value: "5," becomes "5" and "12ab"
				// becomes "12". Other lengths are parsed unchanged and fail again into the outer
				// catch.
				if (field.length() == 2){
					field = field.substring(0,1);
				}
				if (field.length() == 4){
					field = field.substring(0,2);
				}		            	            	
				val = Integer.parseInt(field);
				
			}		
			
			// Make JAVA month format 0-11, not 1-12
			if( fld == Calendar.MONTH ){
				val = val -1;
			}
			
			// Expand two-digit years
			if ( fld == Calendar.YEAR ){
				// Two-digit years are expanded: 07 becomes 2007 and 85 becomes 1985. Values of 100
				// or more, such as 2024, are kept as they are.
				if (val < 50){val = 2000 + val;}
				if (val > 49 && val < 100){val = 1900 + val;}	
			}
			
			result = val;

			
		}
		catch(Exception e){
			Log.log(Log.debug, "Field = " + field + ", Field Type = " + Integer.toString(fld) + ", Error = " + e.getLocalizedMessage());
			Log.debug(e);
			result = val;
		}	
		
		return result;

	}
	
	/**
	 * Only the first three letters are compared, ignoring case; text shorter than three characters
	 * throws and is reported as -1, like any unknown month.
	 */
	int getMonth(String month){
		int mon = -1;
		try{
			
			month = month.toLowerCase();
			if( month.substring(0,3).equals("jan") ){mon = 0;}
			if( month.substring(0,3).equals("feb") ){mon = 1;}
			if( month.substring(0,3).equals("mar") ){mon = 2;}
			if( month.substring(0,3).equals("apr") ){mon = 3;}
			if( month.substring(0,3).equals("may") ){mon = 4;}
			if( month.substring(0,3).equals("jun") ){mon = 5;}
			if( month.substring(0,3).equals("jul") ){mon = 6;}
			if( month.substring(0,3).equals("aug") ){mon = 7;}
			if( month.substring(0,3).equals("sep") ){mon = 8;}
			if( month.substring(0,3).equals("oct") ){mon = 9;}
			if( month.substring(0,3).equals("nov") ){mon = 10;}
			if( month.substring(0,3).equals("dec") ){mon = 11;}
			
		}
		catch(Exception e){
			Log.log(Log.debug, "Month = " + month + ", Error = " + e.getLocalizedMessage());
			Log.debug(e);			
		}
		
		return mon;
	}	
    
}
