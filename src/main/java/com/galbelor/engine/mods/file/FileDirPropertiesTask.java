/*
 * Reads metadata for one file or directory and publishes it as dynamic variables prefixed with the
 * task title. run passes the parameters to runTask, which builds the log header and task log file,
 * resolves the path in loadTaskData, blanks the size and space variables, then lets
 * outputVariableValues check the path and set the values. Space figures are set only for a
 * directory and Size only for a regular file. The last-modified time is split into padded and
 * unpadded calendar fields such as dd and ddx. The result is 100 for an unresolvable path, 1 for a
 * missing path or any exception, and 0 otherwise.
 */
package com.galbelor.engine.mods.file;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class FileDirPropertiesTask
	extends Thread

{

	/**
	 * Holds the last runTask result, since run returns nothing.
	 */
	public int exitCode = 0;

	String[] par;
	String taskType;
	String taskTitle;
	String header;
	String filedirPath;
	File taskLogFile;
	
	public FileDirPropertiesTask( String[] par )
	{
		this.par = par;
	}

	public void run()
	{
		this.runTask( this.par );
	}

	/**
	 * <p>
	 * Execute the FileDirPropertiesTask.
	 * </p>
	 * par[0] = Task Title<br/>
	 * par[1] = path to the file or directory<br/>
	 * @param par
	 * @return
	 */
	int runTask( String[] par)
	{
		this.exitCode = 0;

		this.taskType = "TaskTypes.FILE_DIRECTORY_PROPERTIES";
		this.taskTitle = par[0];

		this.header = Messages.getString( this.taskType ) + " - " + this.taskTitle + " - ";
		this.taskLogFile = new File( Paths.TASKLOGS_FOLDER + File.separator + this.taskTitle );
		
		/*
		 * Initial Load Data from Variables
		 */
		this.exitCode = this.loadTaskData( par );
		// A 100 from loadTaskData ends the task before any variable is written.
		if ( this.exitCode == 100 )
		{
			return this.exitCode;
		}
		
		// Blanked first because outputVariableValues fills either the three space values or Size,
		// never both, so the unused ones read empty instead of keeping an older value under this
		// title.
		VariableUtilities.setDynamicVariable( this.taskTitle + "::FreeSpace", "" );
		VariableUtilities.setDynamicVariable( this.taskTitle + "::TotalSpace", "" );
		VariableUtilities.setDynamicVariable( this.taskTitle + "::UsableSpace", "" );
		VariableUtilities.setDynamicVariable( this.taskTitle + "::Size", "" );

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
			// Marks a path that could not be resolved; runTask stops on it.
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
	 * Set variables describing the file or directory properties and its last modified time.
	 * </p>
	 * 
	 * @return
	 */
	int outputVariableValues( )
	{
		try
		{
			File file = new File( this.filedirPath );
			if ( file.exists() == false )
			{
				this.logResponseData( "Specified file or directory path does not exist: " + this.filedirPath );
				// Leaves the size and space variables blank and sets none of the time variables.
				return 1;
			}
			
			if ( file.isDirectory() )
			{
				// Free, total and usable byte counts describe the partition that holds the
				// directory, not the size of its contents.
				VariableUtilities.setDynamicVariable( this.taskTitle + "::FreeSpace", Long.toString( file.getFreeSpace() ) );
				VariableUtilities.setDynamicVariable( this.taskTitle + "::TotalSpace", Long.toString( file.getTotalSpace() ) );
				VariableUtilities.setDynamicVariable( this.taskTitle + "::UsableSpace", Long.toString( file.getUsableSpace() ) );
			}
			else if ( file.isFile() )
			{
				// Only a regular file gets a length; a path that is neither a file nor a directory
				// leaves Size blank.
				VariableUtilities.setDynamicVariable( this.taskTitle + "::Size", Long.toString( file.length() ) );
			}
			VariableUtilities.setDynamicVariable( this.taskTitle + "::Timestamp", new Date( file.lastModified() ).toString() );
			VariableUtilities.setDynamicVariable( this.taskTitle + "::CanExecute", new Boolean( file.canExecute() ).toString() );
			VariableUtilities.setDynamicVariable( this.taskTitle + "::CanRead", new Boolean( file.canRead() ).toString() );
			VariableUtilities.setDynamicVariable( this.taskTitle + "::CanWrite", new Boolean( file.canWrite() ).toString() );
			// Calendar.getInstance uses the default time zone and locale, so every field below
			// follows those settings.
			Calendar cal = Calendar.getInstance();
			cal.setTime( new Date( file.lastModified() ) );
			VariableUtilities.setDynamicVariable( this.taskTitle + "::YY", Integer.toString( cal.get( Calendar.YEAR ) ) );
			// Takes characters 2 and 3 of the year text, so a four-digit year keeps only its last
			// two digits.
			VariableUtilities.setDynamicVariable( this.taskTitle + "::yy", Integer.toString( cal.get( Calendar.YEAR ) ).substring( 2, 4 ) );
			// Calendar.MONTH counts from 0, so 1 is added: February comes back as 1, becomes 2 and
			// pads to 02, while ppx keeps the unpadded 2.
			String month = Integer.toString( cal.get( Calendar.MONTH ) + 1 );
			if ( month.length() == 1 )
			{
				month = "0" + month;
			}
			VariableUtilities.setDynamicVariable( this.taskTitle + "::pp", month );
			VariableUtilities.setDynamicVariable( this.taskTitle + "::ppx", Integer.toString( cal.get( Calendar.MONTH ) + 1 ) );
			String date = Integer.toString( cal.get( Calendar.DATE ) );
			if ( date.length() == 1 )
			{
				date = "0" + date;
			}
			VariableUtilities.setDynamicVariable( this.taskTitle + "::dd", date );
			VariableUtilities.setDynamicVariable( this.taskTitle + "::ddx", Integer.toString( cal.get( Calendar.DATE ) ) );
			// Calendar.HOUR is the 12-hour value from 0 to 11, so 1 PM gives 1 and pads to 01,
			// while HOUR_OF_DAY below gives 13.
			String HOUR = Integer.toString( cal.get( Calendar.HOUR ) );
			if ( HOUR.length() == 1 )
			{
				HOUR = "0" + HOUR;
			}
			VariableUtilities.setDynamicVariable( this.taskTitle + "::HH", HOUR );
			VariableUtilities.setDynamicVariable( this.taskTitle + "::HHX", Integer.toString( cal.get( Calendar.HOUR ) ) );
			String hour = Integer.toString( cal.get( Calendar.HOUR_OF_DAY ) );
			if ( hour.length() == 1 )
			{
				hour = "0" + hour;
			}
			VariableUtilities.setDynamicVariable( this.taskTitle + "::hh", hour );
			VariableUtilities.setDynamicVariable( this.taskTitle + "::hhx", Integer.toString( cal.get( Calendar.HOUR_OF_DAY ) ) );
			String minute = Integer.toString( cal.get( Calendar.MINUTE ) );
			if ( minute.length() == 1 )
			{
				minute = "0" + minute;
			}
			VariableUtilities.setDynamicVariable( this.taskTitle + "::mm", minute );
			VariableUtilities.setDynamicVariable( this.taskTitle + "::mmx", Integer.toString( cal.get( Calendar.MINUTE ) ) );
			String sec = Integer.toString( cal.get( Calendar.SECOND ) );
			if ( sec.length() == 1 )
			{
				sec = "0" + sec;
			}
			VariableUtilities.setDynamicVariable( this.taskTitle + "::ss", sec );
			VariableUtilities.setDynamicVariable( this.taskTitle + "::ssx", Integer.toString( cal.get( Calendar.SECOND ) ) );
			String am_pm = "AM";
			// AM_PM is 0 before noon and 1 from noon onward.
			if ( cal.get( Calendar.AM_PM ) == 1 )
			{
				am_pm = "PM";
			}
			VariableUtilities.setDynamicVariable( this.taskTitle + "::am_pm", am_pm );
			// The week number depends on the locale's first day of the week and its minimal days
			// in the first week.
			String wyx= Integer.toString( cal.get( Calendar.WEEK_OF_YEAR) );
			String wy = wyx;
			if ( wy.length() == 1 )
			{
				wy = "0" + wy;
			}
			VariableUtilities.setDynamicVariable( this.taskTitle + "::wy", wy );
			VariableUtilities.setDynamicVariable( this.taskTitle + "::wyx", wyx );
			String dyx = Integer.toString( cal.get( Calendar.DAY_OF_YEAR) );
			String dy = dyx;
			// Pads the day of year to three digits: 5 becomes 005 through this branch, 45 becomes
			// 045 through the next, and 123 stays as it is.
			if ( dy.length() == 1 )
			{
				dy = "00" + dy;
			}
			if ( dy.length() == 2 )
			{
				dy = "0" + dy;
			}
			VariableUtilities.setDynamicVariable( this.taskTitle + "::dy", dy );
			VariableUtilities.setDynamicVariable( this.taskTitle + "::dyx", dyx );
			// Counts which occurrence of this weekday falls in the month, e.g. 2 for the second
			// Tuesday; dw below runs from 1 for Sunday to 7 for Saturday.
			String dwm= Integer.toString( cal.get( Calendar.DAY_OF_WEEK_IN_MONTH ) );
			VariableUtilities.setDynamicVariable( this.taskTitle + "::dwm", dwm );
			String dw = Integer.toString( cal.get( Calendar.DAY_OF_WEEK ) );
			VariableUtilities.setDynamicVariable( this.taskTitle + "::dw", dw );
			String wm = Integer.toString( cal.get( Calendar.WEEK_OF_MONTH ) );
			VariableUtilities.setDynamicVariable( this.taskTitle + "::wm", wm );
			// Raw epoch milliseconds, for callers that need arithmetic rather than formatted text.
			VariableUtilities.setDynamicVariable( this.taskTitle + "::LastModifiedTimeMillis", Long.toString( file.lastModified() ));
			
			return 0;
		} 
		catch ( Exception e )
		{
			// Any exception ends the run with 1, and variables already set before it keep their
			// new values.
			Log.debug( e );
			this.logResponseData( e.getLocalizedMessage() );
			return 1;
		}
	}

}
