package com.galbelor.engine.utils;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.archive.CopyFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

/**
* Class:  FileInUse
* <p>
* Purpose:  Provides means for checking if a file is available for processing.
* Can check if a file is writeable, or test if the file is changing properties 
* (size or time-stamp).
*<p>
*/

public class FileInUse{

	//initial default settings of test parameters
	static boolean doWriteableCheck=true;
	/**
	 * These settings are static, so every instance shares them. The constructors load them from
	 * the settings file.
	 */
	static boolean doPropertyChangeCheck=false;
	static int propertyChangeTestTime=3;
	static boolean doRenameableCheck=false;
	
	String filePath;
	
	static String propFileHeader="FileInUseSettings";
	static String propertiesChangeKey="CHECK_FOR_PROPERTIES_CHANGE";
	static String propertiesChangeTestTimeKey="PROPERTIES_CHANGE_TEST_TIME";
	static String writeableCheckKey="CHECK_WRITEABLE";
	static String renameableCheckKey="CHECK_RENAMEABLE";

	/**
	 * The settings file is read only by the first instance. After that, the setters update the
	 * statics directly.
	 */
	static boolean readFromFile=false;

	//constructor
	public FileInUse(){
		if(!readFromFile){
			isDoWriteableCheck();
			isDoPropertyChangeCheck();
			getPropertyChangeTestTime();
			readFromFile=true;
		}
		
	}
	
	//constructor with parameter
	public FileInUse(String pathToProcess){
		filePath=pathToProcess;
		if(!readFromFile){
			isDoWriteableCheck();
			isDoPropertyChangeCheck();
			getPropertyChangeTestTime();

			readFromFile=true;
		}
	}
	
	
	
	/**
	 * filePath must be set first. Cheap existence and permission checks run first, then the
	 * optional write-open test. The optional change test runs last and can take
	 * propertyChangeTestTime × 500 ms.
	 */
	public boolean isFileProcessable(){
		File fCheckFile=new File(filePath);
		
		if(!fCheckFile.exists())
			return false;		
		
		if(!fCheckFile.canRead())
			return false;		
		
		if(!fCheckFile.canWrite())
			return false;

		
		if(!doWriteableCheck && !doPropertyChangeCheck)
			return true;
		
		if(doWriteableCheck)
			if(!isWriteable())
				return false;
			
		
		if(doPropertyChangeCheck)
			if(isPropertiesChanging(propertyChangeTestTime))
				return false;
			
		
		return true;
	}

	
	public  boolean isWriteable(){
		boolean result=true;
		try{
		    // Opening in append mode tests write access without truncating the file's contents.
		    BufferedWriter br = new BufferedWriter(new FileWriter(new File(filePath),true));

			br.close();	
		    Log.log(Log.out, "File is writeable");
			
		}
		catch (IOException ie){
			Log.log(Log.out, "File is not writeable");
			result=false;
		}
	
				
		return result;
	}

	
	/**
	 * time is the number of 500 ms polls. The default of 3 gives about 1.5 s, and zero or less
	 * means no polling and a result of false. Only the first copy failure counts as "changing";
	 * any other exception returns false.
	 */
	public boolean isPropertiesChanging(int time){
		//returns true if any properties are changing, otherwise false

		try{
			//get filename from path
			String filename=new File(filePath).getName();
			// The copy keeps the original's name inside the temp folder, so a file of that name
			// already there is overwritten.
			File fTemp=new File(Paths.TEMP_FOLDER+File.separator+filename);
			CopyFile copier=new CopyFile();
			boolean success=copier.copyFile(new File(filePath).getPath(),fTemp.getPath(),null);
			if(!success){
				fTemp.delete();
				Log.log(Log.debug, "File cannot be copied to test for property changes..probably in use");
				//treat a non-copyable file as one that is in use and not processable
				return true;
			}

			//copy completed
			long oldFileSize=fTemp.length();
			long oldLastModified=new File(filePath).lastModified();	
			//copy time-stamp to temp file
			fTemp.setLastModified(oldLastModified);		
			fTemp.delete();
	
			Log.log(Log.debug, "initial size = "+Long.toString(oldFileSize));
			Log.log(Log.debug, "initial timestamp = "+Long.toString(oldLastModified));

			for(int i=0 ; i<time; i++){
				try {
					// An interrupt is logged and polling continues with the next round.
					Thread.sleep(500);
					long newFileSize=new File(filePath).length();
					Log.log(Log.debug, "current size = "+Long.toString(newFileSize));

					long newLastModified=new File(filePath).lastModified();
					Log.log(Log.debug, "current time = "+Long.toString(newLastModified));
					if((newFileSize!=oldFileSize) || (newLastModified!=oldLastModified)){
						return true;
					}
				} catch (InterruptedException ex) {
					Log.debug(ex);
				}				
			}
		
		}
		catch (Exception cEx){
			Log.debug(cEx);
			try {
				return false;
			} catch (Exception ex1) {
				Log.debug(ex1);
			}
		}
		
		return false;
	}
	
	
	
	public void setFilepath(String s){
		filePath=s;
	}

	
	public String getFilepath(){
		return filePath;
	}
	

	/**
	 * Each setter reloads the file before saving, so the other stored keys are kept.
	 */
	public void setDoWriteableCheck(boolean b){
		
		//load properties file, or create default settings for properties
		Properties p=UtilityMethods.loadProperties(Paths.FILE_IN_USE_SETTINGS_FILEPATH);
		
		p.put(writeableCheckKey,new Boolean(b).toString());
		UtilityMethods.saveProperties(p,Paths.FILE_IN_USE_SETTINGS_FILEPATH,propFileHeader);
		
		doWriteableCheck=b;
	}

	
	public boolean isDoWriteableCheck(){
		
		//load properties file, or create default settings for properties
		Properties p=UtilityMethods.loadProperties(Paths.FILE_IN_USE_SETTINGS_FILEPATH);
		
		// A missing key defaults to true. Any stored value other than "true" (ignoring case) reads
		// as false.
		doWriteableCheck= new Boolean(p.getProperty(writeableCheckKey,"true")).booleanValue();
		return doWriteableCheck;
	}

	

	public void setDoPropertyChangeCheck(boolean b){
		
		//load properties file, or create default settings for properties
		Properties p=UtilityMethods.loadProperties(Paths.FILE_IN_USE_SETTINGS_FILEPATH);
		
		p.put(propertiesChangeKey,new Boolean(b).toString());
		UtilityMethods.saveProperties(p,Paths.FILE_IN_USE_SETTINGS_FILEPATH,propFileHeader);
		
		doPropertyChangeCheck=b;
	}
	
	public boolean isDoPropertyChangeCheck(){
		
		//load properties file, or create default settings for properties
		Properties p=UtilityMethods.loadProperties(Paths.FILE_IN_USE_SETTINGS_FILEPATH);
		
		doPropertyChangeCheck= new Boolean(p.getProperty(propertiesChangeKey, "false")).booleanValue();
		return doPropertyChangeCheck;
	}
	
	public void setPropertyChangeTestTime(int n){
		//load properties file, or create default settings for properties
		Properties p=UtilityMethods.loadProperties(Paths.FILE_IN_USE_SETTINGS_FILEPATH);
		
		p.put(propertiesChangeTestTimeKey,Integer.toString(n));
		UtilityMethods.saveProperties(p,Paths.FILE_IN_USE_SETTINGS_FILEPATH,propFileHeader);
		
		propertyChangeTestTime=n;
	}

	
	public int getPropertyChangeTestTime(){
		//load properties file, or create default settings for properties
		Properties p=UtilityMethods.loadProperties(Paths.FILE_IN_USE_SETTINGS_FILEPATH);
		
		// A non-integer stored value throws NumberFormatException, including from the
		// constructors.
		propertyChangeTestTime= Integer.parseInt(p.getProperty(propertiesChangeTestTimeKey, "3"));
		return propertyChangeTestTime;
	}


}
