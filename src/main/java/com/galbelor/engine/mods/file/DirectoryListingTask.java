/*
 * Lists a directory's immediate entries into a CSV array file under the variables folder, and
 * publishes a variable naming that array plus an entry count. run hands the parameters to runTask,
 * which builds the log header and task log file, resolves the path through loadTaskData, seeds
 * both variables, then calls outputVariableValues to check the path and write one row per entry.
 * Messages go to standard output and the task log through logResponseData. The result is 100 when
 * the path cannot be resolved, 1 when no listing is written, and 0 otherwise.
 */
package com.galbelor.engine.mods.file;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.csv.CSVApi;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.util.Date;

public class DirectoryListingTask
	extends Thread

{

	/**
	 * Holds the last runTask result, since run itself returns nothing.
	 */
	public int exitCode = 0;
	
	String[] par;
	String taskType;
	String taskTitle;
	String header;
	String filedirPath;
	File taskLogFile;
	
	public DirectoryListingTask( String[] par )
	{
		this.par = par;
	}

	public void run()
	{
		this.runTask( this.par );
	}

	/**
	 * <p>
	 * Execute the DirectoryListingTask.
	 * </p>
	 * par[0] = Task Title<br/>
	 * par[1] = path to the directory<br/>
	 * @param par
	 * @return
	 */
	int runTask( String[] par)
	{
		this.exitCode = 0;
		
		this.taskType = "TaskTypes.DIRECTORY_LISTING";
		this.taskTitle = par[0];

		this.header = Messages.getString( this.taskType ) + " - " + this.taskTitle + " - ";
		// Named only by the task title, so every run with the same title shares this log file.
		this.taskLogFile = new File( Paths.TASKLOGS_FOLDER + File.separator + this.taskTitle );
		
		/*
		 * Initial Load Data from Variables
		 */
		this.exitCode = this.loadTaskData( par );
		// Only 100 stops the task here, before either variable is set.
		if ( this.exitCode == 100 )
		{
			return this.exitCode;
		}
		
		// The value names the array file that outputVariableValues writes, which uses the same
		// ARRAY--title--DirectoryListing name.
		VariableUtilities.setDynamicVariable( this.taskTitle + "::DirListing", "ARRAY--" + this.taskLogFile.getName() + "--DirectoryListing" );
		// Preset to 0 so the count still reads 0 when the path is missing or is not a directory.
		VariableUtilities.setDynamicVariable( this.taskTitle + "::TotalEntries", "0" );

		this.exitCode = this.outputVariableValues( );
		return this.exitCode;
	}
	
	/**
	 * <p>
	 * [0] = Task Title<br/>
	 * [1] = full path to file or directory.
	 * </p>
	 * @param par
	 * @return
	 */
	int loadTaskData( String[] par)
	{
		try 
		{
			this.filedirPath = GetVariables.parseVariables( par[1] );
		}
		catch( Exception e )
		{
			Log.debug( e );
			// 100 marks a path that could not be resolved; runTask returns it at once.
			return 100;
		}

		return 0;
	}

	/**
	 * <p>
	 * Generic response handler.
	 * </p>
	 * @param resp
	 */
	void logResponseData(String 	resp)
	{
		String s = this.header + resp;
		Log.log( Log.out, s );
		Log.log( this.taskLogFile, s );
	}

	/**
	 * <p>
	 * Write the directory entries to the listing array file and set the entry count variable.
	 * </p>
	 * 
	 * @return
	 */
	int outputVariableValues( )
	{
		// Stays 1 on every branch except a completed listing.
		int code = 1;
		
		try
		{
			File dir = new File( this.filedirPath );
			if ( dir.exists() == false )
			{
				this.logResponseData( "Specified directory path does not exist: " + this.filedirPath );
			}
			else
			{
				if ( dir.isDirectory() == false )
				{
					this.logResponseData( "Specified path is not a directory: " + this.filedirPath );
				}
				else
				{
					if ( dir.isFile() == true )
					{
						this.logResponseData( "Specified path is a file: " + this.filedirPath );
					}
					else
					{

						File arrayFile = new File( Paths.VARIABLES_FOLDER + File.separator + "ARRAY--" + this.taskLogFile.getName() + "--DirectoryListing" );
						// Any file left from an earlier run is deleted before a new CSVApi is
						// opened on the same path.
						if ( arrayFile.exists() )
						{
							arrayFile.delete();
						}
						CSVApi csv = new CSVApi( arrayFile );
						File[] entries = dir.listFiles();
						VariableUtilities.setDynamicVariable( this.taskTitle + "::TotalEntries", new Long( entries.length ).toString() );
						for ( int idx = 0; idx < entries.length; idx++ )
						{
							// Each row holds name, absolute path, whether it is a regular file,
							// the last-modified Date text and the length in bytes, e.g. notes.txt,
							// /data/notes.txt, true, then the date text, then 512.
							csv.AddRow( new String[] { entries[idx].getName(), entries[idx].getAbsolutePath(), new Boolean( entries[idx].isFile() ).toString(), new Date( entries[idx].lastModified() ).toString(), new Long( entries[idx].length() ).toString() } );
						}

						code = 0;
					}
				}
			}
		} 
		catch ( Exception e )
		{
			Log.debug( e );
			this.logResponseData( e.getLocalizedMessage() );
			code = 1;
		}

		return code;
	}

}
