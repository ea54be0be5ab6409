/*
 * Decides, on each call of data, which registration notices to send through Registration.info. It
 * sends an install notice once, a register notice when a valid key is not yet marked registered,
 * and a usage notice when the stored post date is old enough. Any exception is logged and ends the
 * call without further posting.
 */
package com.galbelor.engine.utils;

import android.content.Context;

import com.galbelor.engine.core.Programs;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Data {

	
	public void data (Context aContext) {
    	try{
    		//load registration status
    		Registration register=new Registration();
    	    boolean b=register.isThisKeyEnteredByUserValid(Programs.getProgram(), register.getRegistrationKey());
    		
    		//retrieve number of posts
    		int posts=register.getInstallPostAttempts();
    		
    		// The attempt counter is saved before posting, so the install notice goes out only on
    		// the first call made while not installed.
    		if((!register.isInstalled()) && posts==0){		
    			posts++;
    			register.setInstallPostAttempts(posts);
    		    register.info(RegisterToWebsite.INSTALL, aContext);
    		}
    		if(b && !register.isRegistered()){
    			register.info(RegisterToWebsite.REGISTER, aContext);    		

    		}
    		
    		if(b){
    			//keys containing 200, 201 or 202 use a longer usage posting period
    			
        		DateFormat df=DateFormat.getDateTimeInstance(1,0,Locale.US);
        		
        		//set posting date for one time posting
        		if(register.getPostDate().equals(""))
        			register.setPostDate(df.format(new Date()));
        		else{
                   	// The stored date uses a fixed US long-date, full-time format, so parsing it
                   	// back does not depend on the device locale. Example: with a key containing
                   	// "201", usage posts once now is more than 91 days past that date; other keys
                   	// wait 31 days.
                   	Date date1=df.parse(register.getPostDate());
                	GregorianCalendar gcNextPostDate = new GregorianCalendar();
                	GregorianCalendar gcCurrentDate = new GregorianCalendar();
                	//date transfer to next post calendar
                	gcNextPostDate.setTime(date1);
                	String regNumber=register.getRegistrationKey();
        	    	//control usage days
        	    	if((regNumber.indexOf("200")>-1)||(regNumber.indexOf("201")>-1)||(regNumber.indexOf("202")>-1))
        	    		gcNextPostDate.add(Calendar.DATE, 91); 
        	    	  else
        	    		gcNextPostDate.add(Calendar.DATE, 31);
          		  	if ( gcNextPostDate.before( gcCurrentDate ) )   {	  				
      	    			//post usage
      	    			register.info(RegisterToWebsite.USAGE, aContext);    		

                   	}
 
        		}
    		}
    	}
    	catch (Exception ex){
    		Log.debug(ex);
    	}
		
	}
}
