/*
 * Runs on its own thread to set one key in a properties-style file by rewriting it line by line.
 * runTask and loadTaskData resolve the file path, key and value from par[1] to par[3], then
 * setKeyValue copies the file into a temp file beside it, replacing each line whose key matches,
 * and swaps that temp file into the original's place. The outcome is logged and left in exitCode:
 * 100 for unloadable parameters, 1 for a missing file, a failed swap or any error, 0 otherwise.
 */
package com.galbelor.engine.mods.text;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.utils.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.StringTokenizer;

public class SetKeyValueTask extends Thread {

	private String keyValueFile;
	private String key;
	private String value;

	private File taskLogFile;
	private String taskTitle;
	private String taskType;
	private String header;

	public int exitCode = 0;

	String[] par;

	public SetKeyValueTask(String[] par) {
		this.par = par;
	}

	public void run() {
		runTask(par);
	}

	int runTask(String[] par) {
		exitCode = 0;
		taskType = "TaskTypes.SET_TASK_PARAMETER";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";

		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		if ((this.exitCode = loadTaskData(par)) == 100) {
			return this.exitCode;
		}

		this.exitCode = setKeyValue();
		return this.exitCode;
	}

	int loadTaskData(String[] par) {
		try {
			keyValueFile = GetVariables.parseVariables(par[1]);
			key = GetVariables.parseVariables(par[2]);
			value = GetVariables.parseVariables(par[3]);

		} catch (Exception e) {
			Log.debug(e);
			return 100;
		}

		return 0;
	}

	void logResponseData(String message) {
		String s = header + message;
		Log.log(Log.out, s);
		Log.log(taskLogFile, s);
	}

	int setKeyValue() {
		try {
			File keyFile = new File(keyValueFile);
			if (!keyFile.exists()) {
				logResponseData("ERROR: File does not exist: " + keyValueFile);
				return 1;
			}

			BufferedReader sourceReader = new BufferedReader(new FileReader(keyFile));
			File tempFile = null;
			BufferedWriter replaceWriter = null;
			try {
				// Created in the key file's own folder so the later rename stays within that
				// folder; createTempFile rejects a title shorter than three characters, which ends
				// in the error path.
				tempFile = File.createTempFile(taskTitle, GetVariables.getValue(taskTitle + "::Instance"), keyFile.getAbsoluteFile().getParentFile());
				replaceWriter = new BufferedWriter(new FileWriter(tempFile));
				String line;
				while ((line = sourceReader.readLine()) != null) {
					if (line.indexOf("=") == -1) {
						replaceWriter.write(line);
						replaceWriter.newLine();
						continue;
					}

					// The key is the text before the first '=', trimmed: for key port and value
					// 81, '  port = 80' becomes 'port=81'. Every matching line is replaced; if
					// none match, the file is rewritten unchanged and success is still logged.
					StringTokenizer st = new StringTokenizer(line, "=");
					String keyFound = st.nextToken();

					if (keyFound != null) {
						keyFound = keyFound.trim();
						if (keyFound.equals(key)) {
							line = key + "=" + value;
						}
					}
					replaceWriter.write(line);
					replaceWriter.newLine();
				}

				// Closed before the renames so the temp file holds all buffered output when it is
				// swapped in.
				sourceReader.close();
				replaceWriter.close();
			} catch (Exception e) {
				sourceReader.close();
				if (replaceWriter != null) {
					replaceWriter.close();
				}
				if (tempFile != null) {
					tempFile.delete();
				}
				throw e;
			}

			// The original goes to the system temp folder under its name plus the current
			// milliseconds, and is not removed there after a successful swap.
			File renamedFile = new File(System.getProperty("java.io.tmpdir"), keyFile.getName() + Long.toString(System.currentTimeMillis()));

			boolean movedAside = keyFile.renameTo(renamedFile);

			// At this point the original may have been moved aside.
			if (!tempFile.renameTo(keyFile)) {
				// Restored only when the move aside succeeded, so an original still in place is
				// left alone.
				if (movedAside) {
					renamedFile.renameTo(keyFile);
				}
				tempFile.delete();
				logResponseData("Failed to set key value, because key file could not be written/renamed");
				return 1;
			}

			String msg =
					"Key Value Set for File = " + keyValueFile +
					" , Key = " + key +
					Messages.getString("SetParameter.newValMsg") +
					" = " + value;

			logResponseData(msg);

		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
		return 0;
	}
}
