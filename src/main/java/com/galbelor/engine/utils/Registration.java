/*
 * Decides whether the running program may be used: a stored registration key passes validation, or
 * the trial window recorded on first run has not yet passed. The constructor loads install, expiry
 * and warning dates from a serialized expiry file, creating it with fresh dates on first run or
 * when reading fails, and loads the key from a properties file. runPermit, expireWarning and
 * getStatusBarLabel combine those two sources. Key checks go through isValid, which needs the
 * program code, edition code, current version code and a host-name match inside the key. The
 * remaining accessors each load the registration properties file, read or change one entry and
 * save the whole file back.
 */
package com.galbelor.engine.utils;

import android.content.Context;

import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Programs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * This class performs all Registration Functions.
 */
public class Registration {
    /**
     * Property names in the registration settings file; all values are stored as strings, with
     * booleans written as "true" or "false".
     */
    private String POST_DATE_KEY = "POSTED";
    private String USAGE_KEY = "USAGE";
    private String INSTALLED_KEY = "INSTALLED";
    private String INSTALL_POST_ATTEMPTS_KEY = "COUNT";
    private String REGISTERED_KEY = "REGISTERED";
    
    private String IS_LICENSED_KEY = "LICENSED";
    /**
     * Only this exact value counts as licensed in getISLICENSED; anything else, including the "no"
     * default, does not.
     */
    private String IS_LICENSED_YES_VALUE = "UNJAPEET";

	/**
	 * Field initialisers run in textual order before the constructor body, so this reads the
	 * properties file once and depends on IS_LICENSED_KEY and IS_LICENSED_YES_VALUE being declared
	 * above it; declared below, they would still be null here.
	 */
	private boolean isLicensed = getISLICENSED();

	private String EULA_ACCEPTED_ON_FIRST_USE = "EULA_ACCEPTED_ON_FIRST_USE";
	private String EULA_ACCEPTED_IN_REGISTER_WINDOW = "EULA_ACCEPTED_IN_REGISTER_WINDOW";
	private String CONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW = "CONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW";
	private String CONFIRMED_NUMBER_LICENSES = "CONFIRMED_NUMBER_LICENSES";
    private String REGISTRATION_KEY_KEY = "REGISTRATION_KEY";
    /**
     * Per-program codes that getProgramCode maps program IDs onto; a key must contain the one for
     * the current program.
     */
    private final String automizeCode = "QXY8R-RQRXR";
    private final String ableftpCode = "QXA6J-EFT8J";
    private final String jasftpCode = "QXY8R-W4DRM";
    private final String autokryptCode = "QSD9P-FGY8K";
    private final String xmlmotorCode = "QUZS8-CF6GK";
    private final String zipkryptCode = "QVZS9-DR6HK";
    /**
     * Unlisted programs map to this code, which isValid accepts without examining the key.
     */
    private final String freewareCode = "FZERE-WZARE";
    /**
     * Key text containing this code is accepted by satisfiesComputerName in place of a host-name
     * match.
     */
    private final String computerCode = "SITE"; 
    
    /**
     * Edition codes chosen by getEditionCode; a key needs only the one for the current edition.
     */
    private final String baseCode = "RTH4U";  // for editions
    private final String enterpriseCode = "SR5GY";  // for editions
    /**
     * Every valid key must contain this code; getCurrentVersionCode exposes it.
     */
    private final String currentVersionCode = "X1STU";
    /**
     * Cached key, filled in the constructor and refreshed by getStoredRegistrationKey and
     * setRegistrationKey.
     */
    private String registrationKey;
    /**
     * Static, so every instance sees the dates most recently read or reset by any instance.
     */
    private static Date expireDate;
    private static Date installDate;
    private static Date warningDate;
    /**
     * With Calendar.DATE these are calendar-day offsets from the moment setExpirySettings runs: a
     * first run on the 1st gives a warning date on the 22nd and expiry on the 31st.
     */
    private static int trialPeriod = 30;
    private static int warningPeriod = 21;
    private static int trialFreq = Calendar.DATE;
    /**
     * Header comment written at the top of the properties file on each save.
     */
    private static String propFileHeader = "USER_SETTINGS";

/**
 * Constructor method that reads the current expiry date and
 * gets the stored Registration Key
 */
	public Registration() {
		// Must come first, because runPermit and expireWarning dereference expireDate and
		// warningDate.
		readExpirySettings();
        registrationKey = getStoredRegistrationKey();
	}

/**
 * Public method that determines if the program is licensed or
 * the trial period has not yet expired
 *
 *@return  The runPermit value
 */
    public boolean runPermit() {
        // Starts true, so any exception caught below leaves the result as permitted.
        boolean permitted = true;
        try {
	        // A licensed flag skips all checks; otherwise a valid stored key sets the flag
	        // persistently, and only when there is no valid key is the trial expiry compared.
	        if (!isLicensed) {
		        if (isTheStoredRegistrationKeyValid()) {
		        	setLICENSED();
		        }
		        else {
		            GregorianCalendar current = new GregorianCalendar();
		            GregorianCalendar expDate = new GregorianCalendar();
		            expDate.setTime(expireDate);
					// after() is strict, so use is still permitted at the exact expiry instant.
					if (current.after(expDate)) {
						//trial period has expired
						permitted = false;
					}
		        }
			}
        }
        catch(Exception e) {
            Log.debug(e);
        }
        return permitted;
    }

/**
 * Public method that checks the stored registration key against
 * the current program
 *
 *@return    The validRegistration value
 */
    public boolean isTheStoredRegistrationKeyValid() {
        boolean valid = false;
        try {
            // Only null triggers a reload; an empty cached key is validated as it is.
            if (registrationKey == null) {
                registrationKey = getStoredRegistrationKey();
            }
            // Validation uses the current program's ID from Programs rather than a caller-supplied
            // one.
            String programID = Programs.getProgram();
            valid = isValid(programID, registrationKey);
        }
        catch(Exception e) {
            Log.debug(e);
        }
        return valid;
    }

/**
 * Public method that takes the program ID and the registration
 * key to determine if a valid license.  If the key is valid, the key is
 * stored and the program is marked as licensed
 *
 * @param  programID  The program ID
 * @param  newRegistrationKey  The new registration key value
 *
 *@return  The newLicense value
 */
    public boolean isThisKeyEnteredByUserValid(String programID, String newRegistrationKey) {
        boolean valid = false;
        try {
        	// The key and licensed flag are written only on success, so a rejected key leaves
        	// stored state unchanged.
        	if (isValid(programID, newRegistrationKey)) {
        		setRegistrationKey(newRegistrationKey);
				setLICENSED();
				valid = true;
        	}
        }
        catch(Exception e) {
            Log.debug(e);
        }
        return valid;
    }

/**
 * Public method that determines if valid key is entered
 *
 * @param  programID
 * @param  newRegistrationKey
 *
 *@return  The isValid value
 */
    private boolean isValid(String programID, String newRegistrationKey) {
        boolean valid = false;
        try {
            String programIDcode = getProgramCode(programID);
            String pversionCode = getEditionCode();

            // Freeware passes before the key is looked at, so a null key is fine there; otherwise
            // each code must appear anywhere in the key as a substring, e.g. for Automize
            // Enterprise the key needs currentVersionCode, automizeCode and enterpriseCode, and a
            // null key throws and yields false.
            if (programIDcode.equals(freewareCode)){
                valid = true;
            }else if (newRegistrationKey.indexOf(currentVersionCode) > -1 &&
                newRegistrationKey.indexOf(programIDcode) > -1 &&
                newRegistrationKey.indexOf(pversionCode) > -1 &&
                
                //Here we check to see if the registration key matches
                //the computer name.  
                satisfiesComputerName(newRegistrationKey)) {
                //if they've reached this point then the key is valid!!
                valid = true;                
            }
        }
        catch(Exception e) {
            Log.debug(e);
        }
        return valid;
    }
    
    /***************************************************************
     *  Determine EDITION   *
     ****************************************************************/
    public String getEditionCode(){
        // The Enterprise choice is overwritten for every program except Automize, so only Automize
        // Enterprise yields enterpriseCode.
        String pversionCode = baseCode;
        if ( Programs.getEdition().equals("Enterprise"))
            pversionCode = enterpriseCode;
        
        //Only Automize uses the edition code; all other programs
        //always use the base code.
        if (!Programs.getProgram().equals("Automize"))
            pversionCode = baseCode;
      return pversionCode;
    }
    
    /*******************************************************
    *  Determine PROGRAM CODE    *
    *******************************************************/
    public String getProgramCode(String programID){
        // Matches are exact and case-sensitive; an unknown or empty ID maps to freewareCode, while
        // a null ID throws.
        String programIDcode = "";
        if (programID.equals("Automize"))
            programIDcode = automizeCode;
        else if (programID.equals("AbleFtp"))
            programIDcode = ableftpCode;
        else if (programID.equals("AutoKrypt"))
            programIDcode = autokryptCode;
        else if (programID.equals("JaSFtp"))
            programIDcode = jasftpCode;
        else if (programID.equals("XMLmotor"))
            programIDcode = xmlmotorCode;
        else if (programID.equals("ZipKrypt"))
            programIDcode = zipkryptCode;
        else //this is freeware
            programIDcode = freewareCode;
        return programIDcode;        
    }
    
/**
 * Read the defined expiry settings file and obtain the setting for expiry
 */
	private void readExpirySettings() {
		// Any failure below, such as a corrupt or truncated file, falls to the catch, which
		// rewrites the file with dates computed from now.
		try {
			File f = new File(Paths.EXPIRY_SETTINGS_FILEPATH);
			// If the file is missing and gets created, fresh dates are written; otherwise the
			// existing file is read.
			if (!f.exists() && f.createNewFile()) {
				//set the expiry date settings
				setExpirySettings();
			}
			else {
	            //read file and get settings
	            ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
	            // Read order must match the write order in setExpirySettings: install, expiry,
	            // warning.
	            installDate = (Date)in.readObject();
	            expireDate = (Date)in.readObject();
	            warningDate = (Date)in.readObject();		            
	            in.close();
			}
		}
		catch(Exception e) {
			//reset the settings
			setExpirySettings();
		Log.debug(e);
		}
		
	}

/**
 * Set the default values for the expiry settings file
 */
	private void setExpirySettings() {
		try {
			// Both calendars start at the current time, so warning and expiry are offsets from
			// roughly the same moment as installDate.
			installDate = new Date();
			GregorianCalendar expDate = new GregorianCalendar();
			GregorianCalendar warnDate = new GregorianCalendar();
			expDate.add(trialFreq, trialPeriod);
			expireDate = expDate.getTime();
			warnDate.add(trialFreq, warningPeriod);
			warningDate = warnDate.getTime();
			File f = new File(Paths.EXPIRY_SETTINGS_FILEPATH);
			if (!f.exists())
			    f.createNewFile();
            // Replaces the file's whole contents with the three dates.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(Paths.EXPIRY_SETTINGS_FILEPATH));
            out.writeObject(installDate);              
            out.writeObject(expireDate);
            out.writeObject(warningDate);
            out.close();
		}
		catch(Exception e) {
		Log.debug(e);
		}
	}

    /**
     * Returns true only when the stored key is invalid and the warning date has passed; it checks
     * the key itself, not the isLicensed flag.
     */
    public boolean expireWarning() {
        boolean expired = false;
        try {

            if (!isTheStoredRegistrationKeyValid()) {
	            //to stop user messing with expiry date by amending installDate, check for valid key
	            if (!isTheStoredRegistrationKeyValid()) {
		            GregorianCalendar current = new GregorianCalendar();
		            GregorianCalendar warning = new GregorianCalendar();
		            warning.setTime(warningDate);
					// Strict comparison, as in runPermit: the warning begins just after
					// warningDate.
					if (current.after(warning)) {
						//warning period has expired
						expired = true;
					}
	            }
	        }
        }
        catch(Exception e) {
            Log.debug(e);
        }
        return expired;
    }

    /**
     * getStoredRegistrationKey never returns null, so exactly one branch runs; runPermit may
     * persist the licensed flag as a side effect, and a failing permit shows the same message
     * whether or not a key exists.
     */
    public String getStatusBarLabel() {
        String status = "";
        String key = getStoredRegistrationKey();
        if (key.length() == 0) {
			if (!runPermit())
				status = "Trial period has expired.  Please purchase a license";
			else
				status = "Trial version expires on: " + getExpireDate().toString();
		}
        else if (key.length() > 0){
			if (!runPermit())
				status = "Trial period has expired.  Please purchase a license";
			else {
				// Falls back to an empty name when getLicensee cannot extract one.
				String licensee = getLicensee(key);
				status = "Licensed to: " + licensee;
			}
		}
        return status;
    }

    /**
     * Takes the text after "-LIC-" and decodes it, e.g. "ABC-LIC-xyz" passes "xyz" onward; returns
     * "" when the marker is absent or at index 0, when the stored key (not the argument) is
     * invalid, or when decoding throws.
     */
    public String getLicensee(String key) {
    	String errmsg = "";
    	int licenseLocation = key.indexOf("-LIC-");
    	if (licenseLocation > 0) {
    		try {
    			if (isTheStoredRegistrationKeyValid()) {
    				String licensee = key.substring(licenseLocation+5);
    				licensee = PasswordEncDec.decodePassword("***" + licensee);
    				errmsg = licensee;
    			}
			}
    		catch (Exception e) {}
    	}
    	return errmsg;
    }

    /**
     * Builds a RegisterToWebsite with the context and mode and calls start(); failures from either
     * step are only logged.
     */
    public void info(String mode, Context ctx) {
        try {
            RegisterToWebsite lr = new RegisterToWebsite(ctx, mode);
            lr.start();
        }
        catch(Exception e) {
            Log.debug(e);
        }
    }

   /**
    * Always re-reads the file and replaces the cache; a missing entry gives "".
    */
   public String getStoredRegistrationKey() {
    	Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
    	registrationKey = props.getProperty(REGISTRATION_KEY_KEY, "");
        return registrationKey;
    }

    /**
     * Touches the file only when nothing is cached yet.
     */
    public String getRegistrationKey() {
        if (registrationKey == null) {
            registrationKey = getStoredRegistrationKey();
        }
        return registrationKey;
    }

	/**
	 * Saves to the file first, then updates the cache.
	 */
	public void setRegistrationKey(String registrationKey) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		props.put(REGISTRATION_KEY_KEY, registrationKey);
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
		this.registrationKey = registrationKey;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	/**
	 * A separate instance is used because the dates are static; its constructor already loads them
	 * and the extra call reads them a second time.
	 */
	public Date getInstallDate() {
		if (installDate == null)
			new Registration().readExpirySettings();
		return installDate;
	}

	public boolean isInstalled() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		// new Boolean(String) is true only for "true" ignoring case, so a missing or malformed
		// entry reads as false.
		return new Boolean(props.getProperty(INSTALLED_KEY,"false")).booleanValue();
	}

	/**
	 * Reloads the file before writing, so entries saved since this instance last read it are kept.
	 */
	public void setInstalled(boolean installed) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		props.put(INSTALLED_KEY, new Boolean(installed).toString());
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}

	public boolean isUsage() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		return new Boolean(props.getProperty(USAGE_KEY,"false")).booleanValue();
	}

	public void setUsage(boolean usage) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		props.put(USAGE_KEY, new Boolean(usage).toString());
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}

	public boolean isRegistered() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		return new Boolean(props.getProperty(REGISTERED_KEY,"false")).booleanValue();
	}

	public void setRegistered(boolean registered) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		props.put(REGISTERED_KEY, new Boolean(registered).toString());
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}

	public String getPostDate() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		return props.getProperty(POST_DATE_KEY,"");
	}

	public void setPostDate(String postDate) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		props.put(POST_DATE_KEY, postDate);
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}

	/**
	 * Missing or non-numeric values yield 0.
	 */
	public int getInstallPostAttempts() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		String installAttempts = props.getProperty(INSTALL_POST_ATTEMPTS_KEY,"0");
		int attempts = 0;
        try {
        	attempts = Integer.parseInt(installAttempts);
        }
        catch(Exception e) {}
		return attempts;
	}
    
	public void setInstallPostAttempts(int install_post_attempts) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		props.put(INSTALL_POST_ATTEMPTS_KEY, Integer.toString(install_post_attempts));
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}
    
    public String getCurrentVersionCode() {
        return currentVersionCode;
    }
    
	public boolean getCONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		return new Boolean(props.getProperty(CONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW,"false")).booleanValue();
	}

	public void setCONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW(boolean confirm) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		props.put(CONFIRMED_KEY_GENERATED_LEGALLY_IN_REGISTER_WINDOW, (new Boolean(confirm)).toString());
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}

	public boolean getEULA_ACCEPTED_IN_REGISTER_WINDOW() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		return new Boolean(props.getProperty(EULA_ACCEPTED_IN_REGISTER_WINDOW,"false")).booleanValue();
	}

	public void setEULA_ACCEPTED_IN_REGISTER_WINDOW(boolean confirm) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		props.put(EULA_ACCEPTED_IN_REGISTER_WINDOW, (new Boolean(confirm)).toString());
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}

	/**
	 * Stored as a free string with an empty default rather than a boolean flag.
	 */
	public String getEULA_ACCEPTED_ON_FIRST_USE() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		return props.getProperty(EULA_ACCEPTED_ON_FIRST_USE,"");
	}

	public void setEULA_ACCEPTED_ON_FIRST_USE(String version) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		props.put(EULA_ACCEPTED_ON_FIRST_USE, version);
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}

	public boolean getCONFIRMED_NUMBER_LICENSES() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		return new Boolean(props.getProperty(CONFIRMED_NUMBER_LICENSES,"false")).booleanValue();
	}

	public void setCONFIRMED_NUMBER_LICENSES(boolean confirm) {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		props.put(CONFIRMED_NUMBER_LICENSES, (new Boolean(confirm)).toString());
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);
	}
	

	public boolean getISLICENSED() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		String isLicensedValue = props.getProperty(IS_LICENSED_KEY,"no");
		return isLicensedValue.equals(IS_LICENSED_YES_VALUE);
	}

	/**
	 * Also sets the in-memory flag, so later runPermit calls on this instance skip every check.
	 */
	public void setLICENSED() {
		Properties props = UtilityMethods.loadProperties(Paths.REGISTRATION_SETTINGS_FILEPATH);
		props.put(IS_LICENSED_KEY, IS_LICENSED_YES_VALUE);
		UtilityMethods.saveProperties(props, Paths.REGISTRATION_SETTINGS_FILEPATH, propFileHeader);		
		isLicensed = true;
	}

	/**
	 * The key matches when it contains the decoded local host name, compared case-insensitively,
	 * or one of the accepted site markers.
	 */
	public boolean satisfiesComputerName(String keycode){
            //this is the computer name
            String computerName;
            boolean satisfiesCriteria = true;
            try{
                computerName = InetAddress.getLocalHost().getHostName();

                String encryptedCompName =  PasswordEncDec.decodePassword("***" + computerName);
                if (keycode.toUpperCase().contains(encryptedCompName.toUpperCase()) ||
                        //Note: if the key contains the word etis then let it pass as valid
                        keycode.toLowerCase().contains("etis") ||
                        keycode.contains(computerCode))
                    satisfiesCriteria = true;
                else
                    satisfiesCriteria = false;
            }catch(UnknownHostException e){
            }catch(Exception e){
            }
            return satisfiesCriteria;            
	}	
}
