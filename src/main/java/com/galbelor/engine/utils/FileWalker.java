/*
 * Walks a file tree depth-first and reports every visited directory and file to observers as a
 * File, each directory before its contents. The sort settings and the stop flag live in fields
 * shared by every recursive call. The setters ignore unknown values and keep the previous one.
 */
package com.galbelor.engine.utils;

import com.galbelor.engine.mods.monitor.FileListSorter;

import java.io.File;
import java.util.Observable;

/**
* Class:  FileWalker 
*/
public class FileWalker extends Observable{

	String sortOrder="";
	String sortType="";

	boolean stopWalking=false;

	public void setSortOrder(String aSortOrder){
		if(aSortOrder.equals("VariablesTask.ASCENDING_ORDER") || aSortOrder.equals("VariablesTask.DESCENDING_ORDER") )
			sortOrder=aSortOrder;
		else
			Log.log(Log.debug, "Incorrect sort order set: "+aSortOrder);
	}
	
	public void setSortType(String aSortType){
		if(aSortType.equals("FileListSorter.SORT_BY_NAME") || aSortType.equals("FileListSorter.SORT_BY_DATE") || aSortType.equals("FileListSorter.SORT_BY_SIZE") )
			sortType=aSortType;
		else
			Log.log(Log.debug, "Incorrect sort type set: "+aSortType);
	}
	
	
	
	public void walk(File path, File rootPath, boolean recursively) 
	{
		
		// This check runs at each call, so after stopWalking the remaining calls return at once.
		if(stopWalking)
			return;

		if (path.isDirectory()) 
		{
			boolean isRootFolder=false;
			
			// Without recursion only the starting directory is expanded: walk(root, root, false)
			// reports root and its direct children but does not list subdirectories.
			if(!recursively)
				if(rootPath.getPath().equals(path.getPath()))
					isRootFolder=true;
			
			
			setChanged();
			notifyObservers(path);
			
			File[] list = path.listFiles();
			
			if((sortType.length()>0)&&(sortOrder.length()>0))
				if(list!=null)
					new FileListSorter(list,sortType,sortOrder);
			
			if(list!=null)
				if(recursively || isRootFolder)					
					for (int i = 0; i < list.length; i++)
						walk(new File(path, list[i].getName()), rootPath, recursively);
		}
		else
		{
			setChanged();
			notifyObservers(path);
		}
		
	}
	
	public void stopWalking(){
		stopWalking=true;
	}
	
}
