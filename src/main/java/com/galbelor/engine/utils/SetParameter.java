/*
 * Command-line entry point that writes one numbered parameter of a named task. It checks the task
 * exists, joins all remaining arguments into the value, maps the number through Task.PARAMETERS,
 * and exits 0 on success or 1 on any failure.
 */
package com.galbelor.engine.utils;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.ReadData;
import com.galbelor.engine.core.Task;
import com.galbelor.engine.core.WriteData;

/**
 * This class allows taskfile parameters to be set directly from the operating system
 * command line.
 *
  */
public class SetParameter {
	public static void main(String args[]) {
        String taskTitle;
        String parameter;
        String value;
        String msg;
        int par;
        String parnum;
        try {
			if (args.length < 3) {
				Log.log(Log.out,"usage = java SetParameter taskTitle parameter_number parameter_value");
				System.exit(1);
			}
			taskTitle = args[0];
			parameter = args[1];
			value = args[2];
			// Arguments after the third are re-joined with single spaces, so "Backup 2 a b" sets
			// the value "a b".
			if (args.length > 3) {
		        for(int i=3; i<args.length; i++) {
		        	value = value + " " + args[i];
		        }				
			}
			// An empty path means no task has that title.
			if (ReadData.getTaskFilepath(taskTitle).equals("")) {
				msg = Messages.getString("SetParameter.taskNotExistMsg") + taskTitle;
				Log.log(Log.out,msg);
			    System.out.println(msg);
				System.exit(1);
			}

			par = Integer.parseInt(parameter);
			// A non-numeric or out-of-range number throws here and ends in the catch with exit
			// code 1.
			parnum = Task.PARAMETERS[par];
			WriteData.writeTaskParameter(taskTitle, parnum, value);
			msg = Messages.getString("SetParameter.taskParSetMsg") + Messages.getString("SetParameter.taskTitleMsg") + " = " + taskTitle + Messages.getString("SetParameter.parMsg") +  " = " + parameter + Messages.getString("SetParameter.newValMsg") + " = " + value;
			Log.log(Log.out,msg);
		    System.out.println(msg);
			System.exit(0);
		}
		catch(Exception e) {
            System.out.println(e.getLocalizedMessage());
            Log.debug(e);
            System.exit(1);
		}
	}
}
