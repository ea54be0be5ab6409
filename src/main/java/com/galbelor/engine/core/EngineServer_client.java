/*
 * Serves one engine-control connection per thread: run reads a single command line from the
 * socket, passes it to parseMessage, writes back one reply and closes the socket. A first line
 * starting with GET and containing http is treated as a browser request, which run answers with an
 * HTTP header and parseMessage hands to WebInterface. Any other line is a caret-separated string
 * of admin password, command name and arguments, checked against the engine's stored admin
 * password before the command is dispatched. Commands that set no reply of their own answer OK,
 * and any exception during dispatch answers ERROR.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.Engine;
import com.galbelor.engine.Messages;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.PasswordEncDec;
import com.galbelor.engine.utils.Registration;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>Privately-used class for reading client commands</p>
 */
class EngineServer_client extends Thread {


    /**
     * The connected client socket
     */
    protected Socket client;

    /**
     * <p>Main Constructor Method</p>
     *
     * This method stores the client object in the field "client"
     */
    public EngineServer_client(Socket client) {

        // Only stores the socket; all reading and writing happens later in run, on this thread.
        this.client = client;

    }//end constructor method

    /**
     * Reads one line from the client, sends it to the parseMessage method
     * and writes the reply back to the client.
     */
    @Override

    public void run() {

        try {

            InputStream is = client.getInputStream();
            BufferedReader br =
                    new BufferedReader(new InputStreamReader(is));

            // Only the first line is treated as the command; at end of stream readLine gives null,
            // and parseMessage then answers ERROR because its first lowercase call throws inside
            // its try.
            String cmd = br.readLine();
            // A browser's GET goes on with header lines up to a blank line, and its page needs a
            // status line and a Content-Type before it.
            boolean web = cmd != null && cmd.toLowerCase().startsWith("get") && cmd.toLowerCase().indexOf("http") > -1; //$NON-NLS-1$//$NON-NLS-2$
            if (web) {
                // Header lines are read and discarded until the blank line or the end of the
                // stream, so the whole request is consumed before the reply is written.
                String header = br.readLine();
                while (header != null && header.length() > 0)
                    header = br.readLine();
            }
            String reply = parseMessage(cmd);

            PrintStream ps = new PrintStream(client.getOutputStream());
            // The status line and Content-Type go out ahead of the reply, ending with the empty
            // line that separates the HTTP header from the page body.
            if (web)
                ps.print("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n"); //$NON-NLS-1$
            ps.println(reply);
            // Flushing pushes the buffered reply onto the socket before the streams and socket are
            // closed below.
            ps.flush();

            is.close();

            br.close();

            client.close();
            // Clearing the field after a successful close keeps the finally block from closing the
            // same socket a second time.
            client = null;

        } catch (Exception e) {

            // Any failure while reading, parsing or writing is reported with the engine port in
            // both the output and activity logs, with the stack trace going to the debug log; the
            // finally block still closes the socket if it is set.
            String msg = Messages.getString("EngineServer.engComProErrMsg") //$NON-NLS-1$
                                + Integer.toString(Engine.getEnginePort());
						
            Log.log(Log.out, msg);
            Log.log(Log.act, msg);
            Log.debug(e);
        } finally {
            try {
                if (client != null)
                    client.close();
            } catch (Exception ignored) {
            }
        }

    }//end RUN method

	/**
     * Determines logic for responding to commands from client.
     * Returns the appropriate reply back to the client.
     *
     * @param msg is the command line provided by the client.
     * @return String, the reply for the client (OK, ERROR or the requested data).
     */
	synchronized String parseMessage(String msg) {

        String reply;

        try {

            // OK is the default, so every branch below that assigns nothing, including an
            // unrecognised command, answers OK.
            reply = "OK";

            // This is the same GET-plus-http test that run uses, so a browser request is answered
            // by WebInterface and never reaches the password check.
            if ((msg.toLowerCase().startsWith("get")) && (msg.toLowerCase().indexOf("http") > -1)) {  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

                WebInterface wi = new WebInterface();
                reply = wi.parseMessage(msg);

            } else {

                String pwd;
                String command;
                StringTokenizer st;

                // Tokens are split on the caret: for "secret^RUN_TASK^Backup", pwd is "secret",
                // the command is "RUN_TASK" and the task title is "Backup". StringTokenizer skips
                // empty tokens, and asking for a token that is not there throws, which the outer
                // catch turns into ERROR.
                st = new StringTokenizer(msg, "^"); //$NON-NLS-1$
                pwd = st.nextToken();

                // The service shutdown needs no password only while no admin password is set.
                if (pwd.startsWith("NTSER") && Engine.getEncryptedAdminPassword().length() <= 3) { //$NON-NLS-1$

                    // Under the NTSER prefix any command other than SHUTDOWN_ENGINE returns OK at
                    // once. After the shutdown call, control falls through to the checks below,
                    // which read the next token as the command.
                    command = st.nextToken();

                    if (command.equals("SHUTDOWN_ENGINE")) //$NON-NLS-1$
                        ShutdownEngine.shutdownEngine();
                    else
                        return reply;

                } //end NTSER check

                String encryptedPwd = Engine.getEncryptedAdminPassword();

                // The password is checked only when the stored encrypted password is longer than
                // three characters; otherwise any first token is accepted. The comparison is
                // against the decoded stored value, and is exact and case-sensitive.
                if ((encryptedPwd.length() > 3) && (!pwd.equals(PasswordEncDec.decodePassword(encryptedPwd)))) {

                    String err = "Engine Server Error: Admin Password provided is incorrect"; //$NON-NLS-1$
                    Log.log(Log.act, err);
                    Log.log(Log.out, err);

                    // On a wrong password the command token is never read, so nothing is run and
                    // the caller only sees ERROR.
                    reply = "ERROR"; //$NON-NLS-1$

                } else {

                    command = st.nextToken();

                    // CONFIRM_RUNNING just writes an activity-log entry; the OK reply itself is
                    // the confirmation that the engine answered.
                    if (command.equals("CONFIRM_RUNNING")) { //$NON-NLS-1$

                        String out = Messages.getString("EngineServer.engAdmComMsg") //$NON-NLS-1$
                                            + Integer.toString(Engine.getEnginePort());
                        Log.log(Log.act, out);

                    }

                    else if (command.equals("CONFIRM_RUNNING_TO_CLM")) { //$NON-NLS-1$

                        String out = "CLM " + Messages.getString("EngineServer.engAdmComMsg") //$NON-NLS-1$ //$NON-NLS-2$
                                            + Integer.toString(Engine.getEnginePort());
                        Log.log(Log.act, out);

                    }

                    else if (command.equals("SHUTDOWN_ENGINE")) { //$NON-NLS-1$

                        ShutdownEngine.shutdownEngine();

                    }

                    else if (command.equals("RESTART_ENGINE")) { //$NON-NLS-1$

                        ShutdownEngine.restartEngine();

                    }

                    else if (command.equals("RUN_TASK")) { //$NON-NLS-1$

                        //Get Task information associated with command line
                        String taskTitle = st.nextToken();

                        //Run Task
                        RunTask rt = new RunTask();
                        // The reply stays OK here, so it carries no task result;
                        // RUN_TASK_CROSS_SYSTEM is the command that returns an exit code.
                        rt.runTaskNoWait(taskTitle);

                    }

                    else if (command.equals("STOP_TASK")) { //$NON-NLS-1$

                        //Get Task information associated with command line
                        String taskTitle = st.nextToken();

                        //Stop Task
                        Vector<?> taskStoppers = TaskStopper.getTaskStoppers(taskTitle);

                        // Each matching stopper is asked to stop the task; the reply is rewritten
                        // with the same text on each pass, so it names the task once however many
                        // stoppers matched.
                        for (int i = 0; i < taskStoppers.size(); i++) {
                            ((TaskStopper) taskStoppers.get(i)).stopTask();
                            reply = "TaskStopper module requested to stop task: " + taskTitle; //$NON-NLS-1$
                        }

                        // An empty stopper list leaves the loop without running, and this message
                        // replaces the default OK.
                        if (taskStoppers.size() == 0)
                            reply = "This task type is not supported by the TaskStopper Module"; //$NON-NLS-1$

                    }

                    else if (command.equals("RUN_TASK_CROSS_SYSTEM")) { //$NON-NLS-1$

                        //Get Task information associated with command line
                        String taskTitle = st.nextToken();
                        // The caller's IP address is logged before the run and again with the exit
                        // code afterwards, so both ends of a remote request appear in the logs.
                        String info = "Remote system has requested a task run. " +  //$NON-NLS-1$
                                            "Remote system = " + client.getInetAddress().getHostAddress() //$NON-NLS-1$
                                            + " , Task = " + taskTitle;  //$NON-NLS-1$
                        Log.log(Log.out, info);
                        Log.log(Log.act, info);

                        //Run Task and Wait For Results (behind the run permit, like RUN_TASK)
                        reply = Integer.toString(new RunTask().runScriptTask(taskTitle));
                        // By this point the reply holds runScriptTask's exit code as decimal text,
                        // e.g. 0 becomes "0", and that text is what the remote system receives.
                        info = "Exit Code sent to remote system which requested task run. " +  //$NON-NLS-1$
                                            "Remote system = " + client.getInetAddress().getHostAddress() //$NON-NLS-1$
                                            + " , Task = " + taskTitle + " , Exit Code = " + reply;  //$NON-NLS-1$//$NON-NLS-2$
                        Log.log(Log.out, info);
                        Log.log(Log.act, info);

                    }

                    else if (command.equals("RELOAD_REG_SETTINGS")) { //$NON-NLS-1$

                        // Reload registration settings
                        Registration reg = new Registration();
                        // Only reloads the stored registration key; the reply stays OK.
                        reg.getStoredRegistrationKey();

                    }

                    else if (command.equals("GENERATE_ENGINE_PROPERTIES")) { //$NON-NLS-1$

                        //Get Information Associated with command line
                        String  file = st.nextToken();

                        //Generate Properties File
                        UtilityMethods.utilSysProperties(new File(file));

                    }

                    else if (command.equals("INFORMATION")) { //$NON-NLS-1$

                        // INFORMATION answers seven caret-separated fields in this order: program,
                        // version, working directory, port, user name, host name and instance
                        // number. A failing host-name lookup throws and the reply becomes ERROR.
                        String program = Programs.getProgram();
                        String version = Engine.getVersion();
                        String cd = System.getProperty("user.dir"); //$NON-NLS-1$
                        String port = Integer.toString(Engine.getEnginePort());
                        String user = System.getProperty("user.name"); //$NON-NLS-1$
                        String comp = InetAddress.getLocalHost().getHostName();
                        String instance = Integer.toString(Engine.getInstance());
                        reply = program + "^" + version + "^" + cd + "^" +  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
                                    port + "^" + user + "^" + comp + "^" + instance; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

                    }

                    else if (command.equals("ADD_SCHEDULE")) { //$NON-NLS-1$

                        String schedulePath = st.nextToken();

                        // The four schedule commands ADD, RESUME, SUSPEND and DELETE read only the
                        // task title from the schedule file and log it; each then answers OK.
                        String title = ReadData.getPar(schedulePath, "Task.TASK_TITLE"); //$NON-NLS-1$
                        String info = "Engine Message:  Adding schedule for schedule: "+ title;  //$NON-NLS-1$
                        Log.log(Log.act, info);

                    }

                    else if (command.equals("RESUME_SCHEDULE")) { //$NON-NLS-1$

                        String schedulePath = st.nextToken();

                        String title = ReadData.getPar(schedulePath, "Task.TASK_TITLE"); //$NON-NLS-1$
                        String info = "Engine Message:  resuming schedule for schedule: "+ title;  //$NON-NLS-1$
                        Log.log(Log.act, info);

                    }

                    else if (command.equals("SUSPEND_SCHEDULE")) { //$NON-NLS-1$

                        String schedulePath = st.nextToken();

                        String title = ReadData.getPar(schedulePath, "Task.TASK_TITLE"); //$NON-NLS-1$
                        String info = "Engine Message:  Suspending schedule for schedule: "+ title;  //$NON-NLS-1$
                        Log.log(Log.act, info);

                    }

                    else if (command.equals("DELETE_SCHEDULE")) { //$NON-NLS-1$

                        String schedulePath = st.nextToken();

                        String title = ReadData.getPar(schedulePath, "Task.TASK_TITLE"); //$NON-NLS-1$
                        String info = "Engine Message:  Deleting schedule for schedule: "+ title;  //$NON-NLS-1$
                        Log.log(Log.act, info);

                    }

                    else if (command.equals("MODIFY_SCHEDULE")) { //$NON-NLS-1$

                        // Consume the schedule path; nothing else is done
                        st.nextToken();

                    }

                    else if (command.equals("SUSPEND_ALL_SCHEDULES") || command.equals("CREATE_ALL_SCHEDULES")) { //$NON-NLS-1$//$NON-NLS-2$

                        // Accepted, no action taken

                    }

                    else if (command.equals("RELOAD_LOG_SETTINGS")) { //$NON-NLS-1$

                        // Reload Log settings
                        Log.initialize();

                    }

                    else if (command.equals("GET_NEXT_RUN")) { //$NON-NLS-1$

                        String schedulePath = st.nextToken();
                        // GET_NEXT_RUN first looks for a loaded schedule object for this path;
                        // only when there is none does it read the end date from the schedule
                        // file.
                        Schedule schedule = Schedule.getScheduleObject(schedulePath);

                        if (schedule == null) {

                            Properties props = UtilityMethods.loadProperties(schedulePath);
                            String enddate = props.getProperty("Schedule.END_DATE", ""); //$NON-NLS-1$ //$NON-NLS-2$

                            // With no END_DATE the reply is "-"; with an end date in the past it
                            // is "expired"; with one still ahead it is "---".
                            if (enddate.length() > 0) {

                                Date now = new Date();
                                Date end = new Date(0);

                                try {
                                    end = Schedule.SCHEDULE_CALCULATION_DATE_FORMAT.parse(enddate);
                                } catch (ParseException pe) {
                                    // An unparsable end date falls back to the epoch, so it always
                                    // compares as past and the reply is "expired".
                                    end = new Date(0);
                                }

                                if (now.getTime() > end.getTime())
                                    reply = "expired"; //$NON-NLS-1$
                                else
                                    reply = "---"; //$NON-NLS-1$

                            } else
                                reply = "-"; //$NON-NLS-1$

                        } else {

                            Date nextRunTime = schedule.getScheduleTime();

                            // A loaded schedule with no next run time is reported as "suspended";
                            // otherwise the time is formatted for display.
                            if (nextRunTime == null)
                                reply = "suspended"; //$NON-NLS-1$
                            else
                                reply = Schedule.GUI_DISPLAY_DATE_FORMAT.format(nextRunTime);

                        }

                    }

                    else if (command.equals("IS_TASK_RUNNING")) { //$NON-NLS-1$

                        String schedulePath = st.nextToken();

                        // The reply is the text "true" or "false".
                        reply = Boolean.toString(Task.isTaskRunning(schedulePath));

                    }

                    else if (command.equals("GET_RUNNING_TASKS")) { //$NON-NLS-1$

                        Vector<?> running = Task.getTasksRunning();
                        reply = ""; //$NON-NLS-1$

                        // Task entries are joined with commas, e.g. A and B give "A,B"; with none
                        // running the reply is the empty string instead of OK.
                        for (int i = 0; i < running.size(); i++) {
                            if (reply.length() == 0)
                                reply = running.get(i).toString();
                            else
                                reply += ("," + running.get(i).toString());  //$NON-NLS-1$
                        }

                    }

                    else if (command.equals("GET_RECENT_TASKS_INFORMATION")) { //$NON-NLS-1$

                        Vector<?> recentInfo = Task.getRecentTasksInformation();

                        String currentInfoString;
                        Vector<?> currentTaskInfo;
                        reply = ""; //$NON-NLS-1$

                        // The bound i <= 500 allows at most 501 entries (indexes 0 to 500). Each
                        // entry's fields end with "#" and entries are joined with "^", so [a,b]
                        // and [c] give "a#b#^c#".
                        for (int i = 0; i < recentInfo.size() && i <= 500; i++) {

                            currentTaskInfo = (Vector<?>) recentInfo.get(i);
                            currentInfoString = ""; //$NON-NLS-1$

                            for (int j = 0; j < currentTaskInfo.size(); j++)
                                currentInfoString += (currentTaskInfo.get(j).toString() + "#"); //$NON-NLS-1$

                            if (reply.length() == 0)
                                reply = currentInfoString;
                            else
                                reply += ("^" + currentInfoString); //$NON-NLS-1$

                        }

                    }

                    else if (command.equals("GET_ACTIVE_SCHEDULES_INFORMATION")) { //$NON-NLS-1$

                        Vector<?> recentInfo = Schedule.getActiveScheduleInformation();

                        String currentInfoString;
                        Vector<?> currentTaskInfo;
                        reply = ""; //$NON-NLS-1$

                        for (int i = 0; i < recentInfo.size() && i <= 500; i++) {

                            currentTaskInfo = (Vector<?>) recentInfo.get(i);
                            currentInfoString = ""; //$NON-NLS-1$

                            for (int j = 0; j < currentTaskInfo.size(); j++) {
                                // Null fields are skipped, and when an entry's first field is
                                // empty none of its fields are added, so it contributes an empty
                                // string that is still joined with "^".
                                if ((currentTaskInfo.get(j) != null) && (!currentTaskInfo.get(0).toString().equals(""))) //$NON-NLS-1$
                                    currentInfoString += (currentTaskInfo.get(j).toString() + "#"); //$NON-NLS-1$
                            }

                            if (reply.length() == 0)
                                reply = currentInfoString;
                            else
                                reply += ("^" + currentInfoString); //$NON-NLS-1$

                        }

                    }

                    else if (command.equals("GET_RECENT_SCHEDULES_INFORMATION")) { //$NON-NLS-1$

                        Vector<?> recentInfo = Schedule.getRecentScheduleInformation();

                        String currentInfoString;
                        Vector<?> currentTaskInfo;
                        reply = ""; //$NON-NLS-1$

                        for (int i = 0; i < recentInfo.size() && i <= 500; i++) {

                            currentTaskInfo = (Vector<?>) recentInfo.get(i);
                            currentInfoString = ""; //$NON-NLS-1$

                            for (int j = 0; j < currentTaskInfo.size(); j++) {
                                // Same filtering as for active schedules: null fields are dropped
                                // and an entry with an empty first field adds nothing.
                                if ((currentTaskInfo.get(j) != null) && (!currentTaskInfo.get(0).toString().equals(""))) //$NON-NLS-1$
                                    currentInfoString += (currentTaskInfo.get(j).toString() + "#"); //$NON-NLS-1$
                            }

                            if (reply.length() == 0)
                                reply = currentInfoString;
                            else
                                reply += ("^" + currentInfoString); //$NON-NLS-1$

                        }

                    }

                    else if (command.equals("SET_VARIABLE")) { //$NON-NLS-1$

                        // The value token comes before the name: "secret^SET_VARIABLE^42^count"
                        // stores count=42. put replaces any existing value for that name before
                        // the whole file is saved again.
                        String variableValue = st.nextToken();
                        String variableName = st.nextToken();

                        Properties props = UtilityMethods.loadProperties(Paths.USER_VARIABLES_FILEPATH, null);

                        props.put(variableName, variableValue);

                        UtilityMethods.saveProperties(props, Paths.USER_VARIABLES_FILEPATH, "UserVariables"); //$NON-NLS-1$

                        reply = "Done:  Please verify data using   clm getVar::" + variableName; //$NON-NLS-1$

                    }

                    else {
                        // An unrecognised command is only written to the debug log, and the caller
                        // still gets OK.
                        Log.log(Log.debug, "EngineServer: Unknown Message: " + msg);  //$NON-NLS-1$
                    }

                }

            }

        } catch (Exception e) {
            // Any exception here, such as a missing token, a null message or a failing lookup,
            // makes the reply ERROR, and the stack trace goes to the debug log.
            reply = "ERROR"; //$NON-NLS-1$
            Log.debug(e);
        }

        return reply;

    }//end parseMessage method

}//end class
