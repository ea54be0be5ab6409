package com.galbelor.engine.mods.file;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;

/**
 * Runs one set-permissions task on its own thread. exitCode is 100 if the parameters could not be
 * loaded, 1 if the path is missing or a SecurityException occurred, and 0 otherwise.
 */
public class FileDirSetPermissionsTask
	extends Thread

{

	public int exitCode = 0;

	String[] par;
	String taskType;
	String taskTitle;
	String header;
	String filedirPath;
	boolean read;
	boolean readOwnerOnly;
	boolean write;
	boolean writeOwnerOnly;
	boolean execute;
	boolean executeOwnerOnly;
	File taskLogFile;
	
	public FileDirSetPermissionsTask( String[] par )
	{
		this.par = par;
	}

	public void run()
	{
		this.runTask( this.par );
	}

	/**
	 * <p>
	 * Execute the FileDirSetPermissionsTask.
	 * </p>
	 * par[0] = Task Title<br/>
	 * par[1] = path to the file or directory<br/>
	 * par[2] = Read boolean<br/>
	 * par[3] = Read Owner Only boolean<br/>
	 * par[4] = Write boolean<br/>
	 * par[5] = Write Owner Only boolean<br/>
	 * par[6] = Execute boolean<br/>
	 * par[7] = Execute Owner Only boolean<br/>
	 * @param par
	 * @return
	 */
	int runTask( String[] par)
	{
		this.exitCode = 0;

		this.taskType = "TaskTypes.FILE_DIRECTORY_SET_PERMISSIONS";
		this.taskTitle = par[0];

		this.header = Messages.getString( this.taskType ) + " - " + this.taskTitle + " - ";
		this.taskLogFile = new File( Paths.TASKLOGS_FOLDER + File.separator + this.taskTitle );
		
		/*
		 * Initial Load Data from Variables
		 */
		this.exitCode = this.loadTaskData( par );
		if ( this.exitCode == 100 )
		{
			return this.exitCode;
		}
		
		VariableUtilities.setDynamicVariable( this.taskTitle + "::FreeSpace", "" );
		VariableUtilities.setDynamicVariable( this.taskTitle + "::TotalSpace", "" );
		VariableUtilities.setDynamicVariable( this.taskTitle + "::UsableSpace", "" );
		VariableUtilities.setDynamicVariable( this.taskTitle + "::Size", "" );

		this.exitCode = this.setpermissions( );
		return this.exitCode;
	}
	
	/**
	 * <p>
	 * [0] = Task Title<br/>
	 * [1] = full path to file or directory.<br/>
	 * [2] - [7] = permission flags.
	 * </p>
	 * @param par
	 * @return
	 */
	int loadTaskData( String[] par)
	{
		try 
		{
			this.filedirPath = GetVariables.parseVariables( par[1] );
			// A flag is true only for the text "true" in any letter case. Any other text, or null,
			// gives false. Fewer than eight parameters throws, which gives 100.
			this.read = new Boolean( par[2] );
			this.readOwnerOnly = new Boolean( par[3] );
			this.write = new Boolean( par[4] );
			this.writeOwnerOnly = new Boolean( par[5] );
			this.execute = new Boolean( par[6] );
			this.executeOwnerOnly = new Boolean( par[7] );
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
	void logResponseData(String resp)
	{
		String s = this.header + resp;
		Log.log( Log.out, s );
		Log.log( this.taskLogFile, s );
	}

	/**
	 * <p>
	 * Apply the requested read, write and execute permissions to the file or directory.
	 * </p>
	 * 
	 * @return
	 */
	int setpermissions( )
	{
		int code = 0;
		
		try
		{
			File file = new File( this.filedirPath );
			if ( file.exists() == false )
			{
				this.logResponseData( "Specified file or directory path does not exist: " + this.filedirPath );
				return 1;
			}
			
			try
			{
				// Each of the three permissions is tried even if an earlier one failed. A false
				// return is only logged and leaves the code at 0. Only a SecurityException sets 1.
				// With the owner-only flag false, the permission applies to everybody.
				if ( file.setReadable( read, this.readOwnerOnly ) )
				{
					this.logResponseData( "Read permission set" );
				}
				else
				{
					this.logResponseData( "Failed to set Read permission." );
				}
			} 
			catch ( SecurityException e )
			{
				this.logResponseData( "Security Violation encounterd while setting read permission" );
				code = 1;
			}
			try
			{
				if ( file.setWritable( write, this.writeOwnerOnly ) )
				{
					this.logResponseData( "Write permission set" );
				}
				else
				{
					this.logResponseData( "Failed to set Write permission." );
				}
			} 
			catch ( SecurityException e )
			{
				this.logResponseData( "Security Violation encounterd while setting write permission" );
				code = 1;
			}
			try
			{
				if ( file.setExecutable( execute, this.executeOwnerOnly ) )
				{
					this.logResponseData( "Execute permission set" );
				}
				else
				{
					this.logResponseData( "Failed to set Execute permission." );
				}
			} 
			catch ( SecurityException e )
			{
				this.logResponseData( "Security Violation encounterd while setting execute permission" );
				code = 1;
			}
		} 
		catch ( Exception e )
		{
			Log.debug( e );
			this.logResponseData( e.getLocalizedMessage() );
			return 1;
		}

		return code;
	}

}
