package com.galbelor.engine.utils;

import java.io.File;
import java.util.StringTokenizer;

/**
* Class:  CriticalFolder
* 
Purpose:  To protect against any critical folder deletion
*/

public class CriticalFolder
{

	String path;


	public CriticalFolder(String TempPath)
	{
		path=TempPath;
	}
	

	/**
	 * True if the path is a file-system root, a java.library.path entry or the user home folder,
	 * compared case-insensitively. Each check stores the absolute form back into path.
	 */
	public boolean isCriticalFolder(){
		
		
		if(isRootFolder())
			return true;
		
		if(isLibraryFolder())
			return true;
		
		if(isHomeFolder())
			return true;
		
		
		return false;
	}	



	
	public boolean isRootFolder(){
		try{
			//clean up
			File aFile=new File(path);
			// Relative input such as "." is turned into an absolute, normalized path so it can match a root.
			path=aFile.toPath().toAbsolutePath().normalize().toString();

			
			//get array of root folders
			File[] roots=File.listRoots();
			
			//compare each root folder to the folder entered
			for(int i=0; i<roots.length; i++){
				
				// Each root is compared in both its absolute and its plain form.
				if(roots[i].getAbsolutePath().equalsIgnoreCase(path)){
					Log.log(Log.out, "Critical folder safety test:  Path entered matches root folder: "+path );
					return true;
				}			
			
				if(roots[i].getPath().equalsIgnoreCase(path)){
					Log.log(Log.out, "Critical folder safety test:  Path entered matches root folder: "+ path);
					return true;
				}			
			
			}
		}
		catch (Exception ex){
			Log.debug(ex);
			Log.log(Log.out, "Error occurred during critical folder safety test for root folders.  For safety reasons, an alert is being generated.  Path entered: "+path);
			// Any failure counts as critical, so the caller refuses rather than proceeds.
			return true;
		}


		return false;
	}


		
	public boolean isLibraryFolder(){
		//test to see if the folder provided is one of the library paths for the system
		try{
			//clean up
			File aFile=new File(path);
			path=aFile.getAbsolutePath();

			
			//get library paths
			String libPath=System.getProperty("java.library.path");
			
			// java.library.path holds several folders joined by the platform path separator.
			StringTokenizer st=new StringTokenizer(libPath, System.getProperty("path.separator"));
			String libFolder;
			
			while(st.hasMoreTokens()){
				libFolder=st.nextToken();
				//clean up
				aFile=new File(libFolder);
				libFolder=aFile.getAbsolutePath();
				if(libFolder.equalsIgnoreCase(path)){
					Log.log(Log.out,"Critical folder safety test:  Path entered matches library folder: "+path);
					return true;
						
				}
			}
		}
		catch(Exception ex){
			Log.debug(ex);
			Log.log(Log.out,"Error occurred during critical folder safety test for system library paths.  For safety reasons, an alert is being generated.  Path entered: "+path);
			return true;
		}
		return false;
	}
	
	public boolean isHomeFolder(){
		//check to see if folder is user's home folder
		try{
			//clean up
			File aFile=new File(path);
			path=aFile.getAbsolutePath();

			String userHome=System.getProperty("user.home");
			File aFileHome=new File(userHome);
			// Both sides are made absolute before comparing, so the forms match.
			userHome=aFileHome.getAbsolutePath();
			
			if(userHome.equalsIgnoreCase(path)){
				Log.log(Log.out,"Critical folder safety test:  Path entered matches user home folder: "+path);
				return true;
			}
			
		}
		catch(Exception ex){
			Log.debug(ex);
			Log.log(Log.out,"Error occurred during critical folder safety test for user home directory.  For safety reasons, an alert is being generated.  Path entered: "+path);
			return true;
		}
		return false;
	}
}
