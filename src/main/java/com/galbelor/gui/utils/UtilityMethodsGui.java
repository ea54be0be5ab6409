/*
 * Validates a task title before it is used. A blank title is rejected. For a new task, the title
 * is also rejected if ReadData already finds a task with it or a folder with that name exists
 * under Paths.TASKS_FOLDER. Any title containing a space or one of the listed punctuation marks is
 * rejected too. Each rejection shows a long toast only when warningMessage is true.
 */
package com.galbelor.gui.utils;

import android.content.Context;
import android.widget.Toast;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.utils.Log;

import java.io.File;

public class UtilityMethodsGui 
{
	public static boolean checkValidTitle(Context con, String title, String path, boolean warningMessage)
	{
		try 
		{
			// Null is tested before length, so the later indexOf calls never see a null title.
			if(title == null || title.length() == 0)
			{
				if(warningMessage)
					Toast.makeText(con, "Task title cannot be blank", Toast.LENGTH_LONG).show();
				return false;
			}
			else if(path.equals("") || new File(path).isDirectory())
			{
				// An empty path or a folder (editors get the folder of a new task) marks a new
				// task, so only new titles are checked for uniqueness.
				// An existing task goes straight to the character check.
				String existingPath = ReadData.getTaskFilepath(title);
				// A non-empty result is treated as the path of a task that already uses this
				// title, and that path is shown in the toast.
				if(!existingPath.equals(""))
				{					
					if(warningMessage)
						Toast.makeText(con, "Task title already exists: " + existingPath, Toast.LENGTH_LONG).show();
					return false;
				}
				else if(existingPath.equals(""))
				{
					// A folder already named after the title blocks it, even when no task file
					// matched.
					File dirExistCheck = new File(Paths.TASKS_FOLDER + File.separator + title);
					if(dirExistCheck.isDirectory())
					{
						if(warningMessage)
							Toast.makeText(con, "Task folder with this name already exists: " + dirExistCheck.getPath(), Toast.LENGTH_LONG).show();
						return false;
					}
				}
			}
			 
			// Any listed character fails the title, but letters, digits, '-' and '_' are not
			// listed: "my task" fails on the space while "my_task-2" passes.
			if(title.indexOf(" ") > -1			
					|| title.indexOf("~") > -1
					|| title.indexOf("`") > -1
					|| title.indexOf("!") > -1
					|| title.indexOf("@") > -1
					|| title.indexOf("#") > -1
					|| title.indexOf("$") > -1
					|| title.indexOf("%") > -1
					|| title.indexOf("^") > -1
					|| title.indexOf("&") > -1
					|| title.indexOf("*") > -1
					|| title.indexOf("(") > -1
					|| title.indexOf(")") > -1
					|| title.indexOf("+") > -1
					|| title.indexOf("=") > -1
					|| title.indexOf("{") > -1
					|| title.indexOf("[") > -1
					|| title.indexOf("}") > -1
					|| title.indexOf("]") > -1
					|| title.indexOf("|") > -1
					|| title.indexOf("\\") > -1
					|| title.indexOf(";") > -1
					|| title.indexOf(":") > -1
					|| title.indexOf("\"") > -1
					|| title.indexOf("'") > -1
					|| title.indexOf("<") > -1
					|| title.indexOf(",") > -1
					|| title.indexOf(">") > -1
					|| title.indexOf(".") > -1
					|| title.indexOf("?") > -1
					|| title.indexOf("/") > -1
			  )
			{
				if(warningMessage)
					Toast.makeText(con, "Invalid Character used in task title field", Toast.LENGTH_LONG).show();
				return false;
			}
			
			return true;
		}
		catch(Exception e)
		{
			// An exception is only logged, and control then falls through to the final return
			// true.
			Log.debug(e);
		}
		
		return true;
	}
}
