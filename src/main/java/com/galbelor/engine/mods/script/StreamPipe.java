/*
 * Reads one process stream line by line on its own thread until it ends. Each line is logged with
 * the command type, task title and stream type to the output log and the task log. It is also
 * added with Paths.line to buffer, which CommandTask reads after join. On an IOException reading
 * stops and the text read so far stays in buffer.
 */
package com.galbelor.engine.mods.script;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class StreamPipe extends Thread {
	InputStream is;
	String type;
	String msg;
	String taskTitle;
	File taskLogFile;
	StringBuffer buffer;


	StreamPipe(InputStream is, String type, String taskTitle, File taskLogFile){
		this.is = is;
		this.type = type;
		this.taskTitle = taskTitle;
		this.taskLogFile = taskLogFile;
		this.buffer = new StringBuffer();
	}

	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line=null;
			while ((line=br.readLine()) != null) {
				msg = Messages.getString("TaskTypes.COMMAND")+" - "+taskTitle+" - "+ type + " : " + line;
				Log.log(Log.out, msg);
				Log.log(taskLogFile, msg);
				buffer.append(line + Paths.line);
			}
		} catch (IOException ioe) {
			Log.debug(ioe);  
		}
	}
}
