/*
 * Runs a scripted interactive shell session over SSH on its own thread, driven by a parameter
 * array that gives the task title, connection profile, timeouts, prompt text and an
 * *EOL*-separated command script. runSSH2(String[]) parses the parameters first; runSSH2() then
 * connects through SSH2Connect and opens a vt100 shell. For each script line it waits until the
 * prompt appears in the output or the step time runs out, stores the output gathered as a numbered
 * dynamic variable, and then sends the line. Every message goes through logResponseData to both
 * the console log and a per-task log file, and exitCode ends as 0, 1 or 100.
 */
package com.galbelor.engine.mods.sftp.maverick;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshSession;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class SSH2Task extends Thread {

    /**
     * commandTime and step delays are minutes (multiplied by 60 * 1000 before comparing), while
     * pollingPeriod is seconds (multiplied by 1000 before sleeping).
     */
    int commandTime, loginTime, pollingPeriod;
    String sshPrompt, header, taskTitle, commands, profile;
    /**
     * Length of the output tail kept between reads for prompt matching; the default of 10 is
     * replaced by par[5] once loadTaskData succeeds.
     */
    int maxPromptChars = 10;
    File taskLogFile;
    public int exitCode;
    String[] par;
    InputStream remoteInput;
    OutputStream remoteOutput;
    int numLoginCommands;

    public SSH2Task(String[] par) {
        this.par = par;
        if (!SFtpUtilities.registeredLicense) {
            SFtpUtilities.initMav();
        }
    }

    @Override
    public void run() {
        runSSH2(par);
    }

    /**
     * par[0] is the task title, which is used in the log header, in the log file name under
     * TASKLOGS_FOLDER and as the prefix of the Response variables.
     */
    int runSSH2(String[] par) {
        exitCode = 0;
        String taskType = "TaskTypes.SSH2";
        taskTitle = par[0];
        header = Messages.getString(taskType) + " - " + taskTitle + "  -  ";

        taskLogFile = new File(Paths.TASKLOGS_FOLDER + File.separator + taskTitle);

        // 100 means the task data could not be loaded
        if ((exitCode = loadTaskData(par)) == 100) {
            return exitCode;
        }

        exitCode = runSSH2();
        return exitCode;
    }

    /**
     * Expects par[1] profile, par[2] command minutes, par[3] polling seconds, par[4] prompt,
     * par[5] prompt tail length and par[6] the script, with variables substituted. A short array
     * or a non-numeric value throws, is logged and yields 100, and fields set before the failure
     * keep their new values.
     */
    int loadTaskData(String[] par) {

        try {
            profile = par[1];
            commandTime = Integer.parseInt(par[2]);
            pollingPeriod = Integer.parseInt(par[3]);
            sshPrompt = par[4];
            maxPromptChars = Integer.parseInt(par[5]);
            commands = GetVariables.parseVariables(par[6]);
            
        } catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            return (100);
        }

        return (0);
    }

    void logResponseData(String message) {
        String s = header + message;
        Log.log(Log.out, s);
        Log.log(taskLogFile, s);
    }

    int runSSH2() {
        SshClient sshClient = null;
        SshSession sshSession = null;
        try {
            
            SSH2Connect con = new SSH2Connect();

            // A null client or an unauthenticated connection ends the task with exit code 1
            // without throwing.
            sshClient = con.connect(profile, taskLogFile);
            if (sshClient == null) {
                exitCode = 1;
                return exitCode;
            }

            if (!sshClient.isAuthenticated()) {
                sshClient.disconnect();
                exitCode = 1;
                return exitCode;
            }

            sshSession = sshClient.openSessionChannel();
            logResponseData(Messages.getString("SSH2Task.sshSessIniMsg"));

            // A refused pseudo-terminal or shell is only logged; the run still goes on to read and
            // write the session streams.
            if (sshSession.requestPseudoTerminal("vt100", 80, 24, 0, 0)) {
                logResponseData(Messages.getString("SSH2Task.psueTermMsg"));
            } else {
                logResponseData(Messages.getString("SSH2Task.psueTermFailMsg"));
            }

            if (sshSession.startShell()) {
                logResponseData(Messages.getString("SSH2Task.usrShellMsg"));
            } else {
                logResponseData(Messages.getString("SSH2Task.usrShellFailMsg"));
            }

            remoteInput = sshSession.getInputStream();
            remoteOutput = sshSession.getOutputStream();
            logResponseData(Messages.getString("SSH2Task.sshStreamsMsg"));

            // When the last token is empty, as with a script ending in the separator, it is
            // dropped so no blank line is sent.
            ArrayList<?> al = UtilityMethods.getTokens(commands, "*EOL*");
            if (al.get(al.size() - 1).equals("")) {
                al.remove(al.size() - 1);
            }

            int responseNum = 0; //the response number

            //STEP TIME
            int stepDelay = 5;
            String stepDelayToken = "STEPTIME=";
            boolean overideGlobalDelay = false;

            // Each pass waits for a prompt before sending line i, so Response1 holds the login
            // banner up to the first prompt, and output that follows the last command is never
            // read.
            for (int i = 0; i < al.size(); i++) {

                String out = "";
                String response = "";
                long startTime = System.currentTimeMillis();

                while (true) {

                    // The prompt check comes before the read, so on each pass at least one read
                    // happens, since out starts empty.
                    if (out.indexOf(sshPrompt) != -1) {
                        break;
                    }

                    String chunk = new String(getData());
                    out = out + chunk;

                    if (chunk.length() > 0) {
                        response = response + chunk;
                        logResponseData(chunk);
                    }

                    // Only the last maxPromptChars characters of earlier reads are kept with the
                    // latest one, so a prompt split across two reads is still matched.
                    if (out.length() > maxPromptChars) {
                        out = out.substring(out.length() - maxPromptChars);
                    }

                    // A STEPTIME override set while sending line i applies here, to the wait for
                    // that line's output before line i+1; e.g. after STEPTIME=15^pwd the wait
                    // after pwd lasts up to 15 minutes.
                    int currentStepTime = commandTime;

                    if (overideGlobalDelay) {
                        currentStepTime = stepDelay;
                    }

                    // With commandTime 2 the limit is 120000 ms; on timeout the next command is
                    // still sent.
                    if ((System.currentTimeMillis() - startTime) > (currentStepTime * 60 * 1000)) {
                        logResponseData(Messages.getString("SSH2Task.commTimeExcMsg"));
                        break;
                    }

                    // A polling period of 0 makes the loop read again without pausing.
                    Thread.sleep(pollingPeriod * 1000);
                }

                responseNum++;
                // For a task titled Backup the second wait is stored as Backup::Response2.
                VariableUtilities.setDynamicVariable(taskTitle+"::Response" + Integer.toString(responseNum), response);

                String command = (al.get(i)).toString().trim();

                //check for delay code and handle
                if (command.startsWith(stepDelayToken)) {

                    overideGlobalDelay = true;

                    try {
                        StringTokenizer st = new StringTokenizer(command, "^");
                        StringTokenizer st1 = new StringTokenizer(st.nextToken(), "=");
                        st1.nextToken();
                        String delayTime = st1.nextToken();
                        stepDelay = Integer.parseInt(delayTime);

                        command = st.nextToken();

                        logResponseData("Step time: " + delayTime);
                    } catch (RuntimeException re) {
                        Log.debug(re);
                        logResponseData("Incorrect step delay format. example use:  STEPTIME=15^pwd");
                    }

                } else {
                    // A plain line switches back to commandTime for its wait.
                    overideGlobalDelay = false;
                }

                logResponseData("input = " + command);
                sendCommand(command);
            }

            // The session is closed right after the last command is written, without waiting for
            // its output.
            sshSession.close();
            sshClient.disconnect();
            exitCode = 0;

        } catch (Exception e) {
            Log.debug(e);
            logResponseData(Messages.getString("SSH2Task.sshErrMsg"));
            logResponseData(e.getLocalizedMessage());
            exitCode = 1;
            if (sshSession != null) {
                try {
                    sshSession.close();
                } catch (Exception ce) {
                    Log.debug(ce);
                }
            }
            if (sshClient != null) {
                try {
                    sshClient.disconnect();
                } catch (Exception ce) {
                    Log.debug(ce);
                }
            }
        }

        return (exitCode);
    }

    /**
     * The Paths.line terminator is appended and the text is encoded with the platform default
     * charset. A write failure is rethrown, so runSSH2's handler sets exit code 1 and closes the
     * connection.
     */
    void sendCommand(String command) {
        try {
            String line = command + Paths.line;
            byte[] chars = line.getBytes();
            remoteOutput.write(chars);
            remoteOutput.flush();
        } catch (Exception e) {
            Log.debug(e);
            logResponseData(e.getLocalizedMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Blocks on the first read() until a byte arrives or the stream ends, then keeps reading while
     * available() reports more. Each byte is cast to a char, so multi-byte characters arrive
     * split. Errors are swallowed and return what was read so far, which may be empty. Since
     * read() blocks, the caller's timeout is checked only after data or end of stream.
     */
    StringBuffer getData() {
        StringBuffer sb = new StringBuffer();

        try {
            while (true) {
                int ch = remoteInput.read();
                if (ch > -1) {
                    sb.append((char) ch);
                } else {
                    break;
                }
                if (remoteInput.available() == 0) {
                    break;
                }
            }
        } catch (Exception e) {
        }

        return sb;
    }

}
