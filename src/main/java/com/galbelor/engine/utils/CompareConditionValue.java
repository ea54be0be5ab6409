/*
 * Evaluates whether a property value satisfies a comparison against a given value, choosing a
 * text, date-age or integer test by the criteria string. conditionIsSatisfied returns the boolean
 * result. It also writes side information into two string fields: parse or criteria problems go to
 * errorMessage, and the parsed date goes to outputMessage. Callers read these back through the
 * getters. The method never resets either field, so a reused instance keeps messages from earlier
 * calls until they are overwritten.
 */
package com.galbelor.engine.utils;

import com.galbelor.engine.Messages;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class CompareConditionValue {

	private String errorMessage="";
	private String outputMessage="";

	
	/**
	 * comparisonCriteria must be non-null because every branch calls equals on it. Each recognised
	 * criteria returns from its own branch, so at most one test runs.
	 */
	public boolean conditionIsSatisfied(String comparisonValue, String propertyValue, String comparisonCriteria){
		boolean valueSet=false;
		
		if(comparisonCriteria.equals("VariablesTask.EQUALS")){
			valueSet=propertyValue.equals(comparisonValue);
			return valueSet;
		}
		if(comparisonCriteria.equals("VariablesTask.CONTAINS")){
			valueSet=(propertyValue.indexOf(comparisonValue)>-1);
			return valueSet;
		}
		if(comparisonCriteria.equals("VariablesTask.STARTS_WITH")){
			valueSet=propertyValue.startsWith(comparisonValue);
			return valueSet;
		}
		if(comparisonCriteria.equals("VariablesTask.ENDS_WITH")){
			valueSet=propertyValue.endsWith(comparisonValue);
			return valueSet;
		}
		if(comparisonCriteria.equals("VariablesTask.OLDER_THAN") || comparisonCriteria.equals("VariablesTask.NEWER_THAN")){
			//comparison value format is:
			//	2      (number of days)
			//  2 d    (number of days)
			//  4 m    (number of minutes)
			//  2 h    (number of hours)
			
			
			StringTokenizer st = new StringTokenizer(comparisonValue);
			// The first token is the count. A blank or non-integer comparisonValue throws out of
			// this method instead of setting errorMessage.
			int duration=Integer.parseInt(st.nextToken());
			String period="d";
			
			// When there is no unit token, period stays "d", so "2" compares in days.
			try {
				//period is interpreted to mean:
				//       d = days 
				//       m = minutes 
				//       h = hours
				if(st.hasMoreTokens())
					period=st.nextToken();
				
			}
			catch (Exception e){
				setErrorMessage(Messages.getString("VariablesTask.invPerErrMsg"));
			}

			// Only "m" and "h" change the unit; any other token, such as "x", leaves the
			// comparison in days.
			int dateField=Calendar.DATE;
			
			if(period.equals("m"))
				dateField=Calendar.MINUTE;
			
			if(period.equals("h"))
				dateField=Calendar.HOUR;
			

			Date dateFromProperty = new Date();
			DateFormat df=DateFormat.getDateTimeInstance();
			// The property is tried as epoch milliseconds, then as a locale date-time, then as a
			// date alone. df ends as the format that succeeded (the date-time one for
			// milliseconds) and is reused below to print the parsed date.
			try{
				dateFromProperty.setTime(Long.parseLong(propertyValue));
			}
			catch (Exception ex4){
				try{
					dateFromProperty=df.parse(propertyValue);
				}
				catch (Exception ex){
					try{
						df=DateFormat.getDateInstance();
						dateFromProperty=df.parse(propertyValue);
					}
					catch(Exception ex2){
						Log.debug(ex2);
						setErrorMessage(Messages.getString("VariablesTask.parVarErrMsg"));
						// None of the three forms parsed, so the result stays false.
						return valueSet;
					}
					
				}
			}
			
			Calendar thisCal=Calendar.getInstance();
			thisCal.setTime(dateFromProperty);
			Calendar now=Calendar.getInstance();
			
			//set messages
			setOutputMessage(Messages.getString("VariablesTask.parDateMsg")+" = "+df.format(dateFromProperty));
			
			// Both tests move the property date forward by the duration and compare it with now.
			// Example: a date three days ago with "2" becomes one day ago, which is before now, so
			// NEWER_THAN is false and OLDER_THAN is true.
			if(comparisonCriteria.equals("VariablesTask.NEWER_THAN")){
				//add duration to property value
				thisCal.add(dateField, duration);
				valueSet=thisCal.after(now);
				return valueSet;
			}
			if(comparisonCriteria.equals("VariablesTask.OLDER_THAN")){
				//add duration to property value
				thisCal.add(dateField, duration);
				valueSet=thisCal.before(now);
				return valueSet;
			}
			
		}
        // These criteria compare whole ints. A value such as "3.5", or one outside int range,
        // throws NumberFormatException to the caller.
        if	(	comparisonCriteria.equals("=")	||
                comparisonCriteria.equals("!=")	||
                comparisonCriteria.equals(">")	||
                comparisonCriteria.equals("<")		){
        	
        	int propertyInt=-1;
        	int compValueInt=-1;
        	
        	propertyInt=Integer.parseInt(propertyValue);
        	compValueInt=Integer.parseInt(comparisonValue);
			
			if(comparisonCriteria.equals("=")){
				valueSet=(propertyInt==compValueInt);
				return(valueSet);
			}
			if(comparisonCriteria.equals("!=")){
				valueSet=(propertyInt!=compValueInt);
				return(valueSet);
			}
			if(comparisonCriteria.equals(">")){
				valueSet=(propertyInt>compValueInt);
				return(valueSet);
			}
			if(comparisonCriteria.equals("<")){
				valueSet=(propertyInt<compValueInt);
				return(valueSet);
			}
			setErrorMessage("Invalid comparison criteria: "+comparisonCriteria);
			return valueSet;
        }
		// Any unrecognised criteria string, including one in different case, ends here with false.
		setErrorMessage("Invalid comparison criteria: "+comparisonCriteria);
		return valueSet;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getOutputMessage() {
		return outputMessage;
	}

	public void setOutputMessage(String outputMessage) {
		this.outputMessage = outputMessage;
	}

}
