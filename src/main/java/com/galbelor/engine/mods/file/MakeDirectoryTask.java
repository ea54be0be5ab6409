package com.galbelor.engine.mods.file;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;

/*******************************************************************************************************************
 * <p>
 * <strong>Task Required Parameters</strong><br/>
 * par[0] = Task Title<br/>
 * par[1] = Path to directory to make. Sub directories outside of the first level can be included.<br/>
 * </p> 
 * *****************************************************************************************************************<br/>
 * *****************************************************************************************************************<br/>
 * <p>
 * <strong>Set Variables</strong><br/>
 * [task title]::DirectoryName - The full path of the directory created (blank if failed)<br/>
 * [task title]::MadeDirectory - True/False value if the directory was created.<br/>
 * </p>
 *
 */
public class MakeDirectoryTask
	extends Thread

{

	/**
	 * Runs one make-directory task on its own thread. exitCode is 100 if the parameters could not
	 * be loaded, 1 on an exception and 0 otherwise.
	 */
	public int exitCode = 0;
	
	String[] par;
	String taskType;
	String taskTitle;
	String header;
	String dirPath;
	File taskLogFile;
	
	public MakeDirectoryTask( String[] par )
	{
		this.par = par;
	}

	public void run()
	{
		this.runTask( this.par );
	}

	/**
	 * <p>
	 * Execute the MakeDirectoryTask.
	 * </p>
	 * par[0] = Task Title<br/>
	 * par[1] = path to the directory<br/>
	 * @param par
	 * @return
	 */
	int runTask( String[] par)
	{
		this.exitCode = 0;
		
		this.taskType = "TaskTypes.DIRECTORY_MAKE";
		this.taskTitle = par[0];

		this.header = Messages.getString( this.taskType ) + " - " + this.taskTitle + " - ";
		this.taskLogFile = new File( Paths.TASKLOGS_FOLDER + File.separator + this.taskTitle );
		
		/*
		 * Initial Load Data from Variables
		 */
		this.exitCode = this.loadTaskData( par );
		// On this early return the two result variables are not reset, so they keep their values
		// from any earlier run.
		if ( this.exitCode == 100 )
		{
			return this.exitCode;
		}

		// Initial variable values before attempting to make the directory.
		VariableUtilities.setDynamicVariable( this.taskTitle + "::DirectoryName", "" );
		VariableUtilities.setDynamicVariable( this.taskTitle + "::MadeDirectory", "false" );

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
			this.dirPath = GetVariables.parseVariables( par[1] );
		}
		catch( Exception e )
		{
			Log.debug( e );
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
	 * Attempt to make directory.<br/>
	 * If successful:<br/>
	 * [task title]::DirectoryName = full path of the directory<br/>
	 * [task title]::MadeDirectory = true<br/>
	 * Otherwise:<br/>
	 * [task title]::DirectoryName = ""<br/>
	 * [task title]::MadeDirectory = false<br/>
	 * </p>
	 * @return 0 unless an exception was encountered, then 1.
	 */
	int outputVariableValues( )
	{
		try
		{
			File dir = new File( this.dirPath );
			// mkdirs also creates missing parent directories. It returns false when the directory
			// already exists, so an existing directory is reported as not made.
			if ( dir.mkdirs() )
			{
				// A relative path is resolved against the working directory of the process.
				VariableUtilities.setDynamicVariable( this.taskTitle + "::DirectoryName", dir.getAbsolutePath() );
				VariableUtilities.setDynamicVariable( this.taskTitle + "::MadeDirectory", "true" );
				this.logResponseData( "Directory Made: " + dir.getAbsolutePath() );
			}
			else
			{
				VariableUtilities.setDynamicVariable( this.taskTitle + "::DirectoryName", "" );
				VariableUtilities.setDynamicVariable( this.taskTitle + "::MadeDirectory", "false" );
				this.logResponseData( "Failed to make directory: " + dir.getAbsolutePath() );
			}

			// Returns 0 even when the directory was not made. Callers must check MadeDirectory to
			// tell the two cases apart.
			return 0;
		} 
		catch ( Exception e )
		{
			Log.debug( e );
			this.logResponseData( e.getLocalizedMessage() );
			return 1;
		}
	}

}
