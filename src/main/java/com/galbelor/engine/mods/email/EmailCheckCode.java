package com.galbelor.engine.mods.email;

import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.var.VariableUtilities;
import com.galbelor.engine.mods.var.VariablesTask;
import com.galbelor.engine.utils.AppendFilenameCode;
import com.galbelor.engine.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

/**
 * Connects to a mail store, selects messages by condition and downloads them.
 */
public class EmailCheckCode {

  String protocol = null;

  String usingSSL = null;

  String host = null;

  String port = null;

  String user = null;

  String password = null;

  static String mbox = "INBOX";

  static String url = null;

  static boolean verbose = false;

  static boolean debug = false;

  static boolean showStructure = false;

  javax.mail.Store store = null;

  Folder folder = null;

  static int level = 0;

  /*
   * Condition constants.
   */
  public static final String SENDER = "EmailCheckCode.SENDER";

  public static final String SUBJECT = "EmailCheckCode.SUBJECT";

  public static final String DATE = "EmailCheckCode.DATE";

  public static final String NEWER_DAY = "EmailCheckCode.NEWER_DAY";

  public static final String OLDER_DAY = "EmailCheckCode.OLDER_DAY";

  public static final String NEWER_HR = "EmailCheckCode.NEWER_HR";

  public static final String OLDER_HR = "EmailCheckCode.OLDER_HR";

  public static final String NEWER_MIN = "EmailCheckCode.NEWER_MIN";

  public static final String OLDER_MIN = "EmailCheckCode.OLDER_MIN";

  /**
   * This is the message we need to convey back to the task via an instance
   * variable which will then be extracted by the task and dealt with
   * accordingly.
   */
  static String outputMessage = "";

  /**
   * Constructor.
   * 
   * @param protocol type of mail host we want to attach to
   * @param usingSSL SSL type option (NO, SSL or TLS)
   * @param host mail host ip or url
   * @param port port to access mail on
   * @param user username to log in
   * @param password password to log in
   */
  EmailCheckCode(String protocol, String usingSSL, String host, String port,
      String user, String password) {
    // Each instance keeps its own connection setup.
    this.protocol = protocol;
    this.usingSSL = usingSSL;
    this.host = host;
    this.port = port;
    this.user = user;
    this.password = password;
  }

  /**
   * Check the connection to the server.
   * 
   * @return Results of connection
   */
  public boolean connectToStore() {
    boolean isConnected;

    try {
      // Connection properties
      Properties props = new Properties();

      // Only the exact string "NO" or an empty value selects the plain branch, while SSL and TLS
      // are matched ignoring case. protocol and usingSSL must not be null.
      if (usingSSL.length() != 0 && !usingSSL.equals("NO")) {

        if (protocol.equalsIgnoreCase("POP3") && usingSSL.equalsIgnoreCase("SSL")) {
          props.setProperty("mail.pop3.socketFactory.port", port);
          props.setProperty("mail.pop3.ssl.enable", "true");

          // The SSL branches open the "pop3s" or "imaps" store, which uses SSL from the start. The
          // TLS branches open the plain "pop3" or "imap" store, which switches to TLS by STARTTLS.
          URLName url = new URLName("pop3s", host,
              Integer.parseInt(port), "", user, password);

          Session session = Session.getInstance(props, null);
          session.setDebug(debug);

          store = session.getStore(url);
          // connect
          store.connect();
          isConnected = store.isConnected();
        }

        else if (protocol.equalsIgnoreCase("POP3")
            && usingSSL.equalsIgnoreCase("TLS")) {
          props.setProperty("mail.pop3.socketFactory.port", port);
          props.setProperty("mail.pop3.starttls.enable", "true");

          URLName url = new URLName("pop3", host,
              Integer.parseInt(port), "", user, password);

          Session session = Session.getInstance(props, null);
          session.setDebug(debug);

          store = session.getStore(url);
          // connect
          store.connect();
          isConnected = store.isConnected();

        }

        else if (protocol.equalsIgnoreCase("IMAP")
            && usingSSL.equalsIgnoreCase("SSL")) {
          props.setProperty("mail.imap.socketFactory.port", port);
          props.setProperty("mail.imap.ssl.enable", "true");

          URLName url = new URLName("imaps", host,
              Integer.parseInt(port), "", user, password);

          Session session = Session.getInstance(props, null);
          session.setDebug(debug);

          store = session.getStore(url);
          // connect
          store.connect();
          isConnected = store.isConnected();
        }

        else if (protocol.equalsIgnoreCase("IMAP")
            && usingSSL.equalsIgnoreCase("TLS")) {
          props.setProperty("mail.imap.socketFactory.port", port);
          props.setProperty("mail.imap.starttls.enable", "true");

          URLName url = new URLName("imap", host,
              Integer.parseInt(port), "", user, password);

          Session session = Session.getInstance(props, null);
          session.setDebug(debug);

          store = session.getStore(url);
          // connect
          store.connect();
          isConnected = store.isConnected();

        }

        else {

          // No store is created here, so the store keeps whatever an earlier call left in it.
          outputMessage = "Invalid SSL type option: " + usingSSL;
          isConnected = false;

        }

      }

      else {
        // No SSL

        // Get a Session object
        Session session = Session.getDefaultInstance(props, null);
        session.setDebug(debug);

        // Get a Store object
        store = session.getStore(protocol);

        // Connect
        store.connect(host, Integer.parseInt(port), user, password);
        isConnected = store.isConnected();

      }
    }
    catch (MessagingException e) {
      Log.debug(e);
      outputMessage = e.getMessage();
      isConnected = false;
    }
    return isConnected;
  }

  /**
   * Get store.
   * 
   * @return the current mail store
   */
  public Store getStore() {
    return store;
  }

  /**
   * Gets requested folder.
   * 
   * @param store mail store
   * @return retrieved folder
   */
  public Folder getFolder(Store store) {
    Folder result;
    try {
      // Get folder
      folder = store.getDefaultFolder();
      // The folder is always mbox, "INBOX" unless changed. It is opened read-write, and the
      // folder field is set as a side effect.
      folder = folder.getFolder(mbox);
      // Open folder for fetching headers, flags etc..
      folder.open(Folder.READ_WRITE);
      result = folder;
    }
    catch (MessagingException e) {
      Log.debug(e);
      outputMessage = e.getMessage();
      // Callers must check for null before counting or reading messages.
      result = null;
    }
    return result;
  }

  /**
   * Get number of messages in the folder.
   * 
   * @param folder folder to query
   * @return number of messages in folder
   */
  public static int getMessageCount(Folder folder) {
    int numMsgs;
    try {
      numMsgs = folder.getMessageCount();
    }
    catch (MessagingException e) {
      Log.debug(e);
      outputMessage = e.getMessage();
      // An error returns 0, the same as an empty folder. The reason is left in outputMessage.
      numMsgs = 0;
    }
    return numMsgs;
  }

  /**
   * Retrieves the number of new messages in the folder.
   * 
   * @param folder folder to query
   * @return number of new messages in specified folder
   */
  public static int getNewMessageCount(Folder folder) {
    int numNewMsgs;
    try {
      numNewMsgs = folder.getNewMessageCount();
    }
    catch (MessagingException e) {
      Log.debug(e);
      outputMessage = e.getMessage();
      numNewMsgs = 0;
    }
    return numNewMsgs;
  }

  /**
   * Gets messages.
   * 
   * @param folder folder to read
   * @return all messages in the folder, or null on error
   */
  public static Message[] getAllMessages(Folder folder) {
    Message[] msgs;
    try {
      // Fetch envelope, flags, X-Mailer headers
      msgs = folder.getMessages();
      // Prefetching envelope, flags and the X-Mailer header in one batch lets later reads of
      // sender, subject and date avoid one server round trip per message.
      FetchProfile fp = new FetchProfile();
      fp.add(FetchProfile.Item.ENVELOPE);
      fp.add(FetchProfile.Item.FLAGS);
      fp.add("X-Mailer");
      folder.fetch(msgs, fp);
    }
    catch (MessagingException e) {
      Log.debug(e);
      outputMessage = e.getMessage();
      msgs = null;
    }
    return msgs;
  }

  /**
   * Looks for messages that match the defined parameters and returns an array
   * of the match messages
   * 
   * @param msgs an array of messages to review
   * @param parm criteria to check against
   * @param value criteria value
   * @param criteria qualifier
   * @return matched messages
   */
  public static ArrayList<String> getConditionMessages(Message[] msgs, String parm,
      String value, String criteria) {
    // Entries are 0-based positions in msgs, stored as decimal strings: the third message is "2".
    // Callers map them back through the same array.
    ArrayList<String> msgList = new ArrayList<String>();

    try {
      // An unknown parm matches nothing and returns an empty list.
      if (parm.equals(EmailCheckCode.SENDER)) {
        // Examine message senders
        for (int i = 0; i < msgs.length; i++) {
          // Returns array of addresses
          Address[] a = msgs[i].getFrom();

          if (a != null) {

            // One entry is added per matching From address, so a message with two matching senders
            // appears twice.
            for (int j = 0; j < a.length; j++) {
              // Senders
              String valueFound = a[j].toString();
              if (doStringComparison(valueFound, value, criteria)) {
                msgList.add(Integer.toString(i));
              }
            }
          }
        }
      }

      if (parm.equals(EmailCheckCode.SUBJECT)) {
        // Examine Subject heaader
        for (int i = 0; i < msgs.length; i++) {
          String valueFound = msgs[i].getSubject();

          // A message without a subject never matches, not even an empty regex.
          if (valueFound != null) {
            if (doStringComparison(valueFound, value, criteria)) {
              msgList.add(Integer.toString(i));
            }
          }
        }
      }

      if (parm.equals(EmailCheckCode.DATE)) {
        // Examine Date header
        for (int i = 0; i < msgs.length; i++) {
          Date valueFound = msgs[i].getSentDate();
          if (valueFound != null) {
            if (doDateComparison(valueFound, value, criteria)) {
              msgList.add(Integer.toString(i));
            }
          }
        }
      }

    }
    catch (MessagingException e) {
      Log.debug(e);
      outputMessage = e.getMessage();
    }
    catch (Exception e) {
      Log.debug(e);
      outputMessage = e.getMessage();
    }

    return msgList;
  }

  /**
   * Handles string comparisons.
   * 
   * @param valueFound found emial string to compare
   * @param valueEntered user entered qualifier to compare
   * @param crit user defined criteria to compare on
   * @return whether successful
   */
  public static boolean doStringComparison(String valueFound,
      String valueEntered, String crit) {
    boolean isFound = true;

    try {
      // Criteria are compared against these literal strings, while regex uses the
      // VariablesTask.REGEX constant. Callers must pass exactly these spellings. All comparisons
      // are case-sensitive. An empty value matches every sender or subject under contains,
      // starts-with and ends-with.
      if (crit.equals("VariablesTask.EQUALS") && valueFound.equals(valueEntered)) {
        isFound = true;
      }
      else if (crit.equals("VariablesTask.CONTAINS")
          && valueFound.indexOf(valueEntered) > -1) {
        isFound = true;
      }
      else if (crit.equals("VariablesTask.STARTS_WITH")
          && valueFound.startsWith(valueEntered)) {
        isFound = true;
      }
      else if (crit.equals("VariablesTask.ENDS_WITH")
          && valueFound.endsWith(valueEntered)) {
        isFound = true;
      }
      else if (crit.equals(VariablesTask.REGEX)) {
        Pattern pattern = Pattern.compile(valueEntered);
        Matcher matcher = pattern.matcher(valueFound);
        // find() accepts a match anywhere in the text. An invalid pattern throws, which is caught
        // below as no match.
        isFound = matcher.find();
      }
      else {
        isFound = false;
      }
    }
    catch (Exception e) {
      Log.debug(e);
      outputMessage = e.getMessage();
      isFound = false;
    }

    return isFound;
  }

  /**
   * Handles date comparisons.
   * 
   * @param valueFound sent date of the message
   * @param valueEntered user entered amount or regular expression
   * @param crit user defined criteria to compare on
   * @return whether the date matches
   */
  public static boolean doDateComparison(Date valueFound, String valueEntered,
      String crit) {
    boolean isOlderOrNewer = true;

    try {
      GregorianCalendar current = new GregorianCalendar();
      GregorianCalendar sent = new GregorianCalendar();
      sent.setTime(valueFound);

      // A message matches NEWER_DAY when its sent time plus n days is still after now, meaning it
      // was sent within the last n days. With n = 3, mail sent 2 days ago ends up 1 day ahead of
      // now and matches. The OLDER variants need the shifted time before now, so a result exactly
      // equal to now matches neither. A non-numeric amount throws and is caught as no match.
      if (crit.equals(NEWER_DAY)) {
        sent.add(Calendar.DATE, Integer.parseInt(valueEntered));
        if (!sent.after(current)) {
          isOlderOrNewer = false;
        }
      }
      else if (crit.equals(OLDER_DAY)) {
        sent.add(Calendar.DATE, Integer.parseInt(valueEntered));
        if (!sent.before(current)) {
          isOlderOrNewer = false;
        }
      }
      else if (crit.equals(NEWER_HR)) {
        sent.add(Calendar.HOUR, Integer.parseInt(valueEntered));
        if (!sent.after(current)) {
          isOlderOrNewer = false;
        }
      }
      else if (crit.equals(OLDER_HR)) {
        sent.add(Calendar.HOUR, Integer.parseInt(valueEntered));
        if (!sent.before(current)) {
          isOlderOrNewer = false;
        }
      }
      else if (crit.equals(NEWER_MIN)) {
        sent.add(Calendar.MINUTE, Integer.parseInt(valueEntered));
        if (!sent.after(current)) {
          isOlderOrNewer = false;
        }
      }
      else if (crit.equals(OLDER_MIN)) {
        sent.add(Calendar.MINUTE, Integer.parseInt(valueEntered));
        if (!sent.before(current)) {
          isOlderOrNewer = false;
        }
      }
      else if (crit.equals(VariablesTask.REGEX)) {
        // The pattern is matched against the date formatted in the default locale and time zone,
        // so the same pattern can behave differently on another machine.
        DateFormat df = DateFormat.getDateTimeInstance();
        String dateString = df.format(valueFound);

        Pattern pattern = Pattern.compile(valueEntered);
        Matcher matcher = pattern.matcher(dateString);
        isOlderOrNewer = matcher.find();
      }
      else {
        isOlderOrNewer = false;
      }

    }
    catch (Exception e) {
      Log.debug(e);
      outputMessage = e.getMessage();
      isOlderOrNewer = false;
    }

    return isOlderOrNewer;
  }

  /**
   * Combines two index lists. When condition2 is null, condition1 is returned unchanged. Any
   * combine value other than "All.and" or "All.or" yields an empty list.
   */
  public static ArrayList messagesToDownload(ArrayList condition1,
      ArrayList condition2, String combine) {
    ArrayList downloadMsgs = new ArrayList();

    // If only one condition, then we just use the retrieved list
    if (condition2 != null) {
      // Use both conditions
      if (combine.equals("All.and")) {
	// Store only those matches that match both
	for (int i = 0; i < condition1.size(); i++) {
	  for (int j = 0; j < condition2.size(); j++) {
	    // The "All.and" result keeps condition1's order. An index listed twice in either list is
	    // added once per pairing, so duplicates can multiply.
	    if (condition1.get(i).equals(condition2.get(j))) {
	      downloadMsgs.add(condition1.get(i));
	    }
	  }
	}
      }
      // Use either condition
      if (combine.equals("All.or")) {
	// In "All.or" the result is the same list object as condition2, so the caller's second list is
	// extended in place rather than copied. Its own entries come first, then entries only
	// condition1 has.
	downloadMsgs = condition2;
	for (int i = 0; i < condition1.size(); i++) {
	  boolean isThere = false;
	  for (int j = 0; j < condition2.size(); j++) {
	    if (condition1.get(i).equals(condition2.get(j))) {
	      isThere = true;
	    }
	  }
	  if (!isThere) {
	    downloadMsgs.add(condition1.get(i));
	  }
	}
      }

      condition1 = downloadMsgs;
    }
    return condition1;
  }

  public static boolean downloadMessage(Message m, String dirPath,
      String filename, String afterDownload, String title) {
    boolean success = false;

    try {
      // Generate the filename
      filename = AppendFilenameCode.appendToFilename(filename, afterDownload);

      String filePath = dirPath + File.separator + filename;

      File file = new File(filePath);
      if (!file.exists())

        file.createNewFile();

      // The writer is not in append mode, so an existing file is truncated. It must be closed
      // before dumpPart, which reopens the same path for appending.
      BufferedWriter bw = new BufferedWriter(new FileWriter(file));

      // Write any header information from the envelope
      try {
        String envelope = dumpEnvelope(m);
        bw.write(envelope);
      }
      finally {
        bw.close();
      }

      // Iterate through the parts to get the attachments and body
      // envelope should have been written by this time....
      success = dumpPart(m, dirPath, filePath, afterDownload, title);
    }
    catch (Exception e) {
      Log.debug(e);
      outputMessage = e.getMessage();
      success = false;
    }
    return success;
  }

  /**
   * Returns all the envelope headers
   * 
   * @param m the message whose envelope we need
   * @return the headers with new lines
   */
  public static String dumpEnvelope(Message m) {
    String mess = null;
    String line = Paths.line;
    try {
      String envelope = "";
      Enumeration enumer = m.getAllHeaders();
      while (enumer.hasMoreElements()) {
        Header myHead = (Header) enumer.nextElement();
        envelope = envelope.concat(myHead.getName() + ": " + myHead.getValue()
          + line);
      }

      // The extra line break leaves a blank line between the headers and the body appended later.
      mess = envelope.concat(line);
    }
    catch (Exception e) {
      Log.debug(e);
      // On failure a localized notice is returned instead of null, so the message file still gets
      // a first line.
      mess = Messages.getString("EmailCheckCode.envErrMsg") + line;
      outputMessage = e.getMessage();
    }

    return mess;
  }

  /**
   * Appends the body of the passed part to the message file and saves its
   * attachments
   * 
   * @param p part to process
   * @param dirPath directory for attachments
   * @param filePath message file to append the body to
   * @param afterDownload text appended to saved filenames
   * @param title task title
   */
  public static boolean dumpPart(Part p, String dirPath, String filePath,
      String afterDownload, String title) {
    boolean saved = true;
    String body = "";
    String line = Paths.line;
    try {
      String filename = p.getFileName();

      // Any part carrying a filename is saved as a file, and its content never reaches the body
      // text. This check must stay before the multipart test.
      if (filename != null) {
        // Attachment
        // Increment the current attachment index so that we can tell which
        // attachment this is out of the list of attachments
        EmailCheckTask.currentAttachmentId++;
        VariableUtilities.setDynamicVariable(title + "::CurrentAttachmentID",
            Integer.toString(EmailCheckTask.currentAttachmentId));

        // Now write the attachment to the location
        saved = downloadAttachment(p, filename, dirPath, afterDownload);
      }
      else if (p.isMimeType("multipart/*")) {
        Multipart mp = (Multipart) p.getContent();
        // level tracks the current nesting depth of multipart and embedded messages during
        // recursion.
        level++;
        int count = mp.getCount();
        for (int i = 0; i < count; i++) {
          saved &= dumpPart(mp.getBodyPart(i), dirPath, filePath, afterDownload, title);
        }
        level--;
      }
      else if (p.isMimeType("message/rfc822")) {
        level++;
        saved = dumpPart((Part) p.getContent(), dirPath, filePath, afterDownload, title);
        level--;
      }
      else {
        // With showStructure set, no content is read and only line breaks are appended.
        if (!showStructure) {
          Object content = p.getContent();

          if (content instanceof String) {
            body = body.concat((String) content);
          }
          else if (content instanceof InputStream) {
            // Byte array
            InputStream stream = (InputStream) content;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            while ((b = stream.read()) != -1) {
              baos.write(b);
            }
            byte[] buf = baos.toByteArray();

            // The bytes are decoded with the platform default charset. The stream is read until
            // its end.
            String out = new String(buf);
            body = body.concat(out + line);
            stream.close();
          }
          else {

            body = body.concat(content.toString() + line);
          }
        }
      }
      // Every call appends, including calls for attachments and multipart containers, whose body
      // is empty. Each visited part therefore adds at least one line break after the envelope.
      BufferedWriter bw = new BufferedWriter(new FileWriter(filePath, true));
      try {
        bw.write(body + line);
      }
      finally {
        bw.close();
      }
    }
    catch (Exception e) {
      saved = false;
      outputMessage = e.getMessage();

      Log.debug(e);
    }
    return saved;
  }

  /**
   * Downloads the attachment to the specified location.
   * 
   * @param p a message part that has been determined to be an attachment
   * @param filename name of the file
   * @return whether successful
   */
  public static boolean downloadAttachment(Part p, String filename,
      String dirPath, String afterDownload) {
    boolean success;
    try {
      // getName() keeps only the last path element, using the running platform's separators. A
      // suggested name like "dir/report.pdf" is saved as "report.pdf" inside dirPath.
      File sourceFile = new File(filename);
      filename = AppendFilenameCode
        .appendToFilename(sourceFile.getName(), afterDownload);

      String filePath = dirPath + File.separator + filename;

      File targetFile = new File(filePath);
      if (!targetFile.exists())

        targetFile.createNewFile();

      // An existing target is overwritten, not appended to.
      FileOutputStream fos = new FileOutputStream(targetFile);
      BufferedInputStream bis = null;
      try {
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        bis = new BufferedInputStream(p.getInputStream());

        int aByte;
        while ((aByte = bis.read()) != -1) {
          bos.write(aByte);
        }

        bos.flush();
        bos.close();
      }
      finally {
        try {
          if (bis != null) {
            bis.close();
          }
        }
        finally {
          fos.close();
        }
      }
      success = true;
    }
    catch (Exception e) {
      Log.debug(e);
      outputMessage = e.getMessage();
      success = false;
    }
    return success;
  }
}
