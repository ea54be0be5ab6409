/*
 * Answers whether a task type string may be used under the program name returned by
 * Programs.getProgram(). Six private arrays each hold the types that one program name forbids, and
 * the static method picks the array whose name matches and scans it for the given type. Anything
 * not found in that array, and any name without an array, is allowed, so the arrays work as block
 * lists rather than allow lists. A null or empty name, or one further literal name, skips every
 * check. The arrays are only read and no state is kept between calls.
 */
package com.galbelor.engine.core;

import com.galbelor.engine.utils.Log;

/**
 * Decides which task types are allowed for the running program. Each program
 * other than Automize has a list of task types it does not allow.
 */

public class ValidTaskTypes {

    /**
     * This list has 33 entries: the 29 of jasftp_disallowed plus SSH2, SFTP, SFTP_MONITOR and
     * SFTP_SYNCHRONIZE. FTP and FTP_COMMAND are absent, so both pass when this list applies.
     */
    private static final String[] ableftp_disallowed = new String[]{
            TaskTypes.ALARM,
            TaskTypes.COMMAND,
            TaskTypes.DATABASE_SELECT,
            TaskTypes.EMAIL_BULK,
            TaskTypes.EMAIL_CHECK,
            TaskTypes.EMAIL,
            TaskTypes.KEY_STROKES,
            TaskTypes.LOG_MONITOR,
            TaskTypes.MACLAUNCH,
            TaskTypes.MACRO,
            TaskTypes.MESSAGE,
            TaskTypes.ACCESS,
            TaskTypes.EXCEL,
            TaskTypes.POWERPOINT,
            TaskTypes.WORD,
            TaskTypes.OPEN_DOCUMENTS,
            TaskTypes.PING,
            TaskTypes.PRINT,
            TaskTypes.SFTP,
            TaskTypes.SFTP_MONITOR,
            TaskTypes.SFTP_SYNCHRONIZE,
            TaskTypes.SSH2,
            TaskTypes.TELNET,
            TaskTypes.TELNET_ADVANCED,
            TaskTypes.TEXT_SEARCH,
            TaskTypes.URL_MONITOR,
            TaskTypes.WAKE_UP,
            TaskTypes.WINCOMMAND,
            TaskTypes.XML_LOOP,
            TaskTypes.XML_MONITOR,
            TaskTypes.XML_VALIDATE,
            TaskTypes.XML_TO_CSV,
            TaskTypes.XML_FROM_CSV
    };

    /**
     * This is the smallest list, with 29 entries. Every other array contains all 29 of these
     * types.
     */
    private static final String[] jasftp_disallowed = new String[]{
            TaskTypes.ALARM,
            TaskTypes.COMMAND,
            TaskTypes.DATABASE_SELECT,
            TaskTypes.EMAIL_BULK,
            TaskTypes.EMAIL_CHECK,
            TaskTypes.EMAIL,
            TaskTypes.KEY_STROKES,
            TaskTypes.LOG_MONITOR,
            TaskTypes.MACLAUNCH,
            TaskTypes.MACRO,
            TaskTypes.MESSAGE,
            TaskTypes.ACCESS,
            TaskTypes.EXCEL,
            TaskTypes.POWERPOINT,
            TaskTypes.WORD,
            TaskTypes.OPEN_DOCUMENTS,
            TaskTypes.PING,
            TaskTypes.PRINT,
            TaskTypes.TELNET,
            TaskTypes.TELNET_ADVANCED,
            TaskTypes.TEXT_SEARCH,
            TaskTypes.URL_MONITOR,
            TaskTypes.WAKE_UP,
            TaskTypes.WINCOMMAND,
            TaskTypes.XML_LOOP,
            TaskTypes.XML_MONITOR,
            TaskTypes.XML_VALIDATE,
            TaskTypes.XML_TO_CSV,
            TaskTypes.XML_FROM_CSV
    };

    /**
     * This list has 35 entries: ableftp_disallowed plus FTP_COMMAND and FTP. zipkrypt_disallowed,
     * webxbot_disallowed and jaback_disallowed hold the same 35 strings in the same order, so
     * these four names reject exactly the same types.
     */
    private static final String[] autokrypt_disallowed = new String[]{
            TaskTypes.ALARM,
            TaskTypes.COMMAND,
            TaskTypes.DATABASE_SELECT,
            TaskTypes.EMAIL_BULK,
            TaskTypes.EMAIL_CHECK,
            TaskTypes.EMAIL,
            TaskTypes.FTP_COMMAND,
            TaskTypes.FTP,
            TaskTypes.KEY_STROKES,
            TaskTypes.LOG_MONITOR,
            TaskTypes.MACLAUNCH,
            TaskTypes.MACRO,
            TaskTypes.MESSAGE,
            TaskTypes.ACCESS,
            TaskTypes.EXCEL,
            TaskTypes.POWERPOINT,
            TaskTypes.WORD,
            TaskTypes.OPEN_DOCUMENTS,
            TaskTypes.PING,
            TaskTypes.PRINT,
            TaskTypes.SFTP,
            TaskTypes.SFTP_MONITOR,
            TaskTypes.SFTP_SYNCHRONIZE,
            TaskTypes.SSH2,
            TaskTypes.TELNET,
            TaskTypes.TELNET_ADVANCED,
            TaskTypes.TEXT_SEARCH,
            TaskTypes.URL_MONITOR,
            TaskTypes.WAKE_UP,
            TaskTypes.WINCOMMAND,
            TaskTypes.XML_LOOP,
            TaskTypes.XML_MONITOR,
            TaskTypes.XML_VALIDATE,
            TaskTypes.XML_TO_CSV,
            TaskTypes.XML_FROM_CSV
    };

    /**
     * Each array is a separate object, so editing one of the four identical 35-entry lists does
     * not change the others.
     */
    private static final String[] zipkrypt_disallowed = new String[]{
            TaskTypes.ALARM,
            TaskTypes.COMMAND,
            TaskTypes.DATABASE_SELECT,
            TaskTypes.EMAIL_BULK,
            TaskTypes.EMAIL_CHECK,
            TaskTypes.EMAIL,
            TaskTypes.FTP_COMMAND,
            TaskTypes.FTP,
            TaskTypes.KEY_STROKES,
            TaskTypes.LOG_MONITOR,
            TaskTypes.MACLAUNCH,
            TaskTypes.MACRO,
            TaskTypes.MESSAGE,
            TaskTypes.ACCESS,
            TaskTypes.EXCEL,
            TaskTypes.POWERPOINT,
            TaskTypes.WORD,
            TaskTypes.OPEN_DOCUMENTS,
            TaskTypes.PING,
            TaskTypes.PRINT,
            TaskTypes.SFTP,
            TaskTypes.SFTP_MONITOR,
            TaskTypes.SFTP_SYNCHRONIZE,
            TaskTypes.SSH2,
            TaskTypes.TELNET,
            TaskTypes.TELNET_ADVANCED,
            TaskTypes.TEXT_SEARCH,
            TaskTypes.URL_MONITOR,
            TaskTypes.WAKE_UP,
            TaskTypes.WINCOMMAND,
            TaskTypes.XML_LOOP,
            TaskTypes.XML_MONITOR,
            TaskTypes.XML_VALIDATE,
            TaskTypes.XML_TO_CSV,
            TaskTypes.XML_FROM_CSV
    };

    private static final String[] webxbot_disallowed = new String[]{
            TaskTypes.ALARM,
            TaskTypes.COMMAND,
            TaskTypes.DATABASE_SELECT,
            TaskTypes.EMAIL_BULK,
            TaskTypes.EMAIL_CHECK,
            TaskTypes.EMAIL,
            TaskTypes.FTP_COMMAND,
            TaskTypes.FTP,
            TaskTypes.KEY_STROKES,
            TaskTypes.LOG_MONITOR,
            TaskTypes.MACLAUNCH,
            TaskTypes.MACRO,
            TaskTypes.MESSAGE,
            TaskTypes.ACCESS,
            TaskTypes.EXCEL,
            TaskTypes.POWERPOINT,
            TaskTypes.WORD,
            TaskTypes.OPEN_DOCUMENTS,
            TaskTypes.PING,
            TaskTypes.PRINT,
            TaskTypes.SFTP,
            TaskTypes.SFTP_MONITOR,
            TaskTypes.SFTP_SYNCHRONIZE,
            TaskTypes.SSH2,
            TaskTypes.TELNET,
            TaskTypes.TELNET_ADVANCED,
            TaskTypes.TEXT_SEARCH,
            TaskTypes.URL_MONITOR,
            TaskTypes.WAKE_UP,
            TaskTypes.WINCOMMAND,
            TaskTypes.XML_LOOP,
            TaskTypes.XML_MONITOR,
            TaskTypes.XML_VALIDATE,
            TaskTypes.XML_TO_CSV,
            TaskTypes.XML_FROM_CSV
    };

    private static final String[] jaback_disallowed = new String[]{
            TaskTypes.ALARM,
            TaskTypes.COMMAND,
            TaskTypes.DATABASE_SELECT,
            TaskTypes.EMAIL_BULK,
            TaskTypes.EMAIL_CHECK,
            TaskTypes.EMAIL,
            TaskTypes.FTP_COMMAND,
            TaskTypes.FTP,
            TaskTypes.KEY_STROKES,
            TaskTypes.LOG_MONITOR,
            TaskTypes.MACLAUNCH,
            TaskTypes.MACRO,
            TaskTypes.MESSAGE,
            TaskTypes.ACCESS,
            TaskTypes.EXCEL,
            TaskTypes.POWERPOINT,
            TaskTypes.WORD,
            TaskTypes.OPEN_DOCUMENTS,
            TaskTypes.PING,
            TaskTypes.PRINT,
            TaskTypes.SFTP,
            TaskTypes.SFTP_MONITOR,
            TaskTypes.SFTP_SYNCHRONIZE,
            TaskTypes.SSH2,
            TaskTypes.TELNET,
            TaskTypes.TELNET_ADVANCED,
            TaskTypes.TEXT_SEARCH,
            TaskTypes.URL_MONITOR,
            TaskTypes.WAKE_UP,
            TaskTypes.WINCOMMAND,
            TaskTypes.XML_LOOP,
            TaskTypes.XML_MONITOR,
            TaskTypes.XML_VALIDATE,
            TaskTypes.XML_TO_CSV,
            TaskTypes.XML_FROM_CSV
    };

    /**
     * Returns false only when the current program name equals one of the six literals below and
     * taskType equals an entry of that branch's array. Every other path, including an unrecognised
     * name, returns true. Both the name and the type are compared exactly and case-sensitively.
     */
    public static boolean isValidTaskType(String taskType) {
        // Starts as true so that falling through every branch, or leaving through the catch block,
        // reports the type as allowed.
        boolean isvalid = true;
        try {
            // On this path the method returns before any list is consulted, so taskType is never
            // read and may be null.
            if (Programs.getProgram() == null || Programs.getProgram().equals("") || Programs.getProgram().equals("Automize")) {
                return isvalid;
            }
            // Each branch calls Programs.getProgram() again and compares the result with its own
            // literal. The branches are separate ifs rather than else-ifs, so the later names are
            // still compared after a match.
            if (Programs.getProgram().equals("AbleFtp")) {
                // The scan is linear, and break stops it at the first equal entry. Example: with
                // taskType TaskTypes.SFTP, it reaches the 19th entry, sets isvalid to false and
                // stops; TaskTypes.FTP matches no entry and stays true.
                for (int i = 0; i < ableftp_disallowed.length; i++) {
                    if (taskType.equals(ableftp_disallowed[i])) {
                        isvalid = false;
                        break;
                    }
                }
            }
            // TaskTypes.SFTP is not in jasftp_disallowed, so it stays valid here, although the
            // same type is rejected under the name checked just above.
            if (Programs.getProgram().equals("JaSFtp")) {
                for (int i = 0; i < jasftp_disallowed.length; i++) {
                    if (taskType.equals(jasftp_disallowed[i])) {
                        isvalid = false;
                        break;
                    }
                }
            }
            // This branch and the three after it use lists with the same entries, so TaskTypes.FTP
            // returns false for any of these four names, unlike under the first two.
            if (Programs.getProgram().equals("AutoKrypt")) {
                for (int i = 0; i < autokrypt_disallowed.length; i++) {
                    if (taskType.equals(autokrypt_disallowed[i])) {
                        isvalid = false;
                        break;
                    }
                }
            }
            if (Programs.getProgram().equals("ZipKrypt")) {
                for (int i = 0; i < zipkrypt_disallowed.length; i++) {
                    if (taskType.equals(zipkrypt_disallowed[i])) {
                        isvalid = false;
                        break;
                    }
                }
            }
            if (Programs.getProgram().equals("WebxBot")) {
                for (int i = 0; i < webxbot_disallowed.length; i++) {
                    if (taskType.equals(webxbot_disallowed[i])) {
                        isvalid = false;
                        break;
                    }
                }
            }
            if (Programs.getProgram().equals("JaBack")) {
                for (int i = 0; i < jaback_disallowed.length; i++) {
                    if (taskType.equals(jaback_disallowed[i])) {
                        isvalid = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // The exception is logged at debug level and swallowed. A null taskType under one of
            // the six names throws NullPointerException at the first equals call, before isvalid
            // changes, so the method then returns true. An exception from Programs.getProgram()
            // before any match also ends in true.
            Log.debug(e);
        }
        // Only a branch's scan sets this to false, and nothing resets it, so a later branch cannot
        // turn a rejection back into true.
        return isvalid;
    }
}
