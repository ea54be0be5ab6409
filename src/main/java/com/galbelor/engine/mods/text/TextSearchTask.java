/*
 * Runs on its own thread to search the files under a source folder for one or more terms, copying
 * each matching line, with optional earlier lines, into a results file and optionally rewriting
 * matches in the source files. textSearchTask loads parameters, then TextSearchFiles prepares the
 * results file, filters the file list by folder and file wildcards, and calls outputSearchData
 * once per file and term. outputSearchData updates the fields totalFound, lastLineNum,
 * searchTermFound and exitCode, which TextSearchFiles reads for its summary and dynamic variables.
 * A TaskStopper, when given, can end the walk early.
 */
package com.galbelor.engine.mods.text;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.TaskStopper;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.FilenameFilter;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextSearchTask extends Thread {
	String sourceDir;
	String fileFilter;
	String folderFilter;
	String searchTerm;
	String replaceTerm;
	String caseSensitive;
	int numSurround;
	String resultsDir;
	String resultsFile;
	String resultsOutputFile;
	String appendToFilename = "AppendFilenameCode.APPEND_NONE";
	String replace;
	String sep;
	File[] fileList;
	String includeDirs;
	String foundFiles;
	String saveLinesAsVariables;

	/**
	 * totalFound counts matching lines, totalTermsFound counts file-and-term pairs with a hit,
	 * totalFilesFoundIn counts files with any hit.
	 */
	int totalFilesFoundIn;
	int totalFound;
	int totalTermsFound;
	int filesSearched;
	boolean foundInFile;
	int lastLineNum;
	boolean searchTermFound;

	int passFolderFilter = 0;
	public int exitCode = 0;

	File taskLogFile;
	String taskTitle;
	String taskType;
	String header;
	String[] par;
	private TaskStopper taskStopper;

	public TextSearchTask(String[] par, TaskStopper stopper) {
		this.par = par;
		this.taskStopper = stopper;
	}

	public void run() {
		textSearchTask(par);
	}

	int textSearchTask(String[] par) {
		exitCode = 0;
		numSurround = 0;
		caseSensitive = "false";
		replace = "false";
		includeDirs = "false";
		foundFiles="";
		taskType = "TaskTypes.TEXT_SEARCH";
		taskTitle = par[0];
		header = Messages.getString(taskType) + " - " + taskTitle + " - ";

		taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

		if ((this.exitCode = loadTaskData(par)) == 100) {
			return this.exitCode;
		}

		this.exitCode = TextSearchFiles();
		return this.exitCode;
	}

	/**
	 * Needs at least 15 entries; a short array or a non-integer par[5] becomes 100. Flags stay raw
	 * strings: caseSensitive is off only for exactly false, replace and saveLinesAsVariables are
	 * on only for exactly true.
	 */
	int loadTaskData(String[] par) {

		try {
			sourceDir = GetVariables.parseVariables(par[1]);
			fileFilter = GetVariables.parseVariables(par[2]);
			searchTerm = GetVariables.parseVariables(par[3]);
			sep = par[4];
			numSurround = Integer.parseInt(par[5]);
			caseSensitive = par[6];
			resultsDir = par[7];
			resultsFile = GetVariables.parseVariables(par[8]);
			if(resultsFile.equals(""))
				resultsFile = taskTitle;
			appendToFilename = GetVariables.parseVariables(par[9]);
			replace = par[10];
			replaceTerm = par[11];
			includeDirs=par[12];
			folderFilter=GetVariables.parseVariables(par[13]);
			saveLinesAsVariables = par[14];

		} catch (Exception e) {
			Log.debug(e);
			return 100;
		}

		return 0;
	}

	void logResponseData(String message) {
		Log.log(Log.out, message);
		Log.log(taskLogFile, message);
	}

	/**
	 * Returns 2 or 1 from createResultsFile, 3 for a bad source folder, 99 when stopped, 1 on an
	 * exception, otherwise exitCode: 0 with no hits or errors, else -100 for a hit or 5 for a file
	 * error, whichever was set last.
	 */
	int TextSearchFiles() {
		try {

			this.exitCode = createResultsFile();
			if (exitCode != 0)  {
				return this.exitCode;
			}

			File f = new File(sourceDir);
			if (!f.isDirectory()) {
				logResponseData("ERROR:  Invalid source directory entered.");
				return 3;
			}

			VariableUtilities.setDynamicVariable(taskTitle + "::Filenames", "");

			//remove old search results
			String variableFile = Paths.VARIABLES_FOLDER + File.separator + taskTitle;
			// Removes the <title>::lineN entries of the previous run, counted by its TotalFound,
			// so stale lines do not outlive this search; failures here are only logged.
			try {
				Properties props = UtilityMethods.loadProperties(variableFile);
				if (props != null) {
					String oldFound = GetVariables.getValue(taskTitle + "::TotalFound");
					if (oldFound != null) {
						int count = Integer.parseInt(oldFound);
						for (int i=0; i < count; i++)
							props.remove(taskTitle + "::line" + Integer.toString(i+1));
					}
					UtilityMethods.saveProperties(props, variableFile, "TaskVariables");
   			}
			} catch (Exception e) {
				Log.debug(e);
			}

			fileList = UtilityMethods.listFiles(f, new Boolean(includeDirs));

			filesSearched = 0;
			totalFound = 0;
			totalFilesFoundIn = 0;
			totalTermsFound=0;
			// Keeps this starting value when nothing matches; otherwise ends as the line of the
			// last hit in the last file and term searched.
			lastLineNum=1000000;

			for (int i=0; i < fileList.length; i++) {
				// Checked before every listed entry; stopping returns 99 and skips the summary and
				// variables, leaving partial results in the results file.
				if (taskStopper != null) {
					if (taskStopper.checkPoint() == taskStopper.SHOULD_STOP) {
						taskStopper.setTaskStopped(true);
						return 99;
					}
				}

				if (fileList[i].isFile()) {
					File parent = fileList[i].getParentFile();
					if (parent == null || FilenameFilter.accept(parent.getPath(), folderFilter)) { //check wildcards
						passFolderFilter++;
					String sourceFile = fileList[i]. getName();
					if (FilenameFilter.accept(sourceFile, fileFilter)) { //check wildcards
								filesSearched++;
						foundInFile = false;
						String sourceFilepath = fileList[i].getPath();
						logResponseData(Messages.getString("TextSearchTask.srcFileMsg") + sourceFilepath);

   					// With replace on, replaceTerms needs an entry per search term or get throws
   					// and the task returns 1. Each term is a separate pass, so a later term sees
   					// text an earlier one already rewrote.
   					ArrayList searchTerms = UtilityMethods.getTokens(this.searchTerm, this.sep);
   					ArrayList replaceTerms = UtilityMethods.getTokens(this.replaceTerm, this.sep);
						for (int j=0; j < searchTerms.size(); j++) {

					   	String currentSearchTerm = searchTerms.get(j).toString();
					   	String currentReplaceTerm = "";
					   	if (this.replace.equals("true"))	{
					   	 currentReplaceTerm = replaceTerms.get(j).toString();
					   	}
					   	int errVal = outputSearchData(currentSearchTerm, replace, currentReplaceTerm, sourceFilepath);
					   	if (errVal > 0)
					   	 this.exitCode = errVal;
					   	if (searchTermFound) {
					   	 foundInFile = true;
					   	 this.totalTermsFound++;
					   	 // Added once per matching term: a.txt matching two terms and b.txt one
					   	 // give #a.txt^#a.txt^#b.txt.
					   	 if (foundFiles.length()==0)
					   	 	 foundFiles += "#" + new File(sourceFilepath).getName();
					   	 else
					   	 	 foundFiles += "^#" + new File(sourceFilepath).getName();
					   	}
						}
   					if (foundInFile)
						totalFilesFoundIn++;
					}
				}
				}
			}

			logResponseData(Messages.getString("TextSearchTask.sesSumMsg"));
			logResponseData( Messages.getString("CopyTask.numFilesPassFolderFilterMsg") + " = " + Integer.toString(passFolderFilter));
			logResponseData(Messages.getString("TextSearchTask.totSrcMsg") + " = " + Integer.toString(filesSearched));
			logResponseData(Messages.getString("TextSearchTask.totTermFilFndMsg") + " = " + Integer.toString(totalFilesFoundIn));
			logResponseData(Messages.getString("TextSearchTask.totTermFndMsg") + " = " + Integer.toString(totalFound));
			logResponseData(Messages.getString("TextSearchTask.totFndMsg") + " = " + Integer.toString(totalTermsFound));
			logResponseData(Messages.getString("TextSearchTask.lastLineMsg") + " = " + Integer.toString(lastLineNum));
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesSearched", Integer.toString(filesSearched));
			VariableUtilities.setDynamicVariable(taskTitle + "::FilesFound", Integer.toString(totalFilesFoundIn));
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalTermsFound", Integer.toString(totalTermsFound));
			VariableUtilities.setDynamicVariable(taskTitle + "::TotalFound", Integer.toString(totalFound));
			VariableUtilities.setDynamicVariable(taskTitle + "::ResultsFile", resultsOutputFile);
			VariableUtilities.setDynamicVariable(taskTitle + "::LastLineNumber", Integer.toString(lastLineNum));
			VariableUtilities.setDynamicVariable(taskTitle + "::Filenames", foundFiles);

		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
		return exitCode;
	}

	/**
	 * Deletes any file of the same name and creates it empty, so each run starts fresh;
	 * outputSearchData then appends to it per file and term.
	 */
	int createResultsFile() {
		try {
			File f = new File(resultsDir);
			if (!f.isDirectory()) {
				logResponseData("ERROR:  Invalid results directory entered.");
				return 2;
			}
			resultsFile = AppendFilenameCode.appendToFilename(resultsFile, appendToFilename);
			resultsOutputFile = resultsDir + File.separator + resultsFile;
			File f1 = new File(resultsOutputFile);
			if (f1.exists())
				f1.delete();
			f1.createNewFile();

		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			return 1;
		}
		return 0;
	}

	/**
	 * Writes each matching line to the results file and, with replace on, every line after
	 * replaceAll to a temp file that takes the source's place at the end. Returns 5 on any
	 * exception, leaving the source as it was and deleting the temp file.
	 */
	int outputSearchData(String searchTerm, String replace, String replaceTerm, String sourceFile) {
		String line;
		String lowerCaseLine = "";
		BufferedWriter resultsWriter = null;
		BufferedWriter replaceWriter = null;
		BufferedReader sourceReader = null;
		File sourceF = null;
		File tempFile = null;
		String endLine = Paths.line;
		searchTermFound = false;
		boolean error = false;
		int errVal = 0;

		try {
			int num = 0;
			resultsWriter = new BufferedWriter(new FileWriter(resultsOutputFile, true));
			sourceF = new File(sourceFile);
			sourceReader = new BufferedReader(new FileReader(sourceF));
			// Placed beside the source when replacing so it can be renamed over it; otherwise it
			// goes to the default temp folder and is just deleted.
			tempFile = File.createTempFile(taskTitle, GetVariables.getValue(taskTitle + "::Instance"), replace.equals("true") ? sourceF.getParentFile() : null);
			replaceWriter = new BufferedWriter(new FileWriter(tempFile));
			Vector tempVector = new Vector();
			// Holds the ten most recent earlier lines, newest at index 0; setSize fills it with
			// nulls, and add at 0 plus removal at 10 keeps the size at 10.
			tempVector.setSize(10);

			while ((line = sourceReader.readLine()) != null) {
				num++;
				// When case-insensitive, the line and the term are lowercased for indexOf, and the
				// regex (also used to replace) ignores case. When case-sensitive, lowerCaseLine
				// stays "", so only the regex decides.
				if (caseSensitive.equals("false")) {
					lowerCaseLine = line.toLowerCase();
					searchTerm = searchTerm.toLowerCase();
				}

				// Compiled before the test, so a term that is not a valid regex fails the file
				// with 5 even where indexOf would match. When case-insensitive, the header shows
				// the lowered term.
				Pattern checkRegex = Pattern.compile(searchTerm, caseSensitive.equals("false") ? Pattern.CASE_INSENSITIVE : 0);
				Matcher regexMatcher = checkRegex.matcher(line);

					if (lowerCaseLine.indexOf(searchTerm) > -1 || regexMatcher.find()) {
					totalFound++;
					searchTermFound = true;
					lastLineNum=num;
					String head = Messages.getString("TextSearchTask.foundMsg") + searchTerm + Messages.getString("TextSearchTask.atLineMsg") + Integer.toString(num) + Messages.getString("TextSearchTask.inMsg") + sourceFile;
					resultsWriter.write(endLine + "***********************************" + endLine + head + endLine + "***********************************" + endLine);
					logResponseData(head);
					if (numSurround > 0 && tempVector.size() > numSurround)	{
					for (int i=0; i < numSurround; i++) {
							try {
								if (tempVector.get(i).toString() != null && !tempVector.get(i).toString().equals(""))
									resultsWriter.write(tempVector.get(i).toString()+endLine);
							} catch (Exception e) {

							}
					}
					}
					resultsWriter.write(line+endLine);
					// Numbered by totalFound, so numbering starts at line1 and runs on across all
					// files and terms.
					if(saveLinesAsVariables.equals("true"))
					 VariableUtilities.setDynamicVariable(taskTitle + "::line" + Integer.toString(this.totalFound), line);
					exitCode = -100;
				}

				if (replace.equals("true")) {
					Pattern pattern = regexMatcher.pattern();
					Matcher matcher = pattern.matcher(line);
					// replaceAll treats $ and \ in replaceTerm as group references and escapes;
					// the replaced line is also what later context shows.
					line = matcher.replaceAll(replaceTerm);
					replaceWriter.write(line);
					replaceWriter.newLine();
				}

				tempVector.add(0, line);
				if (tempVector.size() > 10)
					tempVector.remove(10);
			} //end while

		} catch (Exception e) {
			Log.debug(e);
			logResponseData(e.getLocalizedMessage());
			logResponseData("An error has occurred.  Source file will not be changed even if replace option is selected");
			error = true;
			errVal = 5;

		} finally {
			if (resultsWriter != null) {
				try {
					resultsWriter.close();
				} catch (IOException ex) {
					Log.debug(ex);
				}
			}
			if (replaceWriter != null) {
				try {
					replaceWriter.close();
				} catch (IOException ex) {
					Log.debug(ex);
				}
			}
			try {
				if (sourceReader != null) {
					sourceReader.close();
				}

				//We don't want to save changes to the source file if there was an error writing to the replaceWriter
				if (replace.equals("true") && !error) {
					if (sourceF != null && !sourceF.delete())
						logResponseData("Failed to delete and write (replace strings) to source file");
					if (tempFile != null && !tempFile.renameTo(sourceF))
						logResponseData("Failed to replace source file with temp file containing replaced strings: " + tempFile.getAbsolutePath());
				} else if (tempFile != null) {
					tempFile.delete();
				}
			} catch (IOException ex) {
				Log.debug(ex);
			}

		}

		return errVal;
	}
}
