/*
 * Posts data on its own thread. The constructor builds the parameter string and data line from
 * collected data, the program display string, engine version, registration key and licensee. run
 * posts that string and, when posting returns 0, updates the Registration according to mode and
 * appends the data line to installs.jsd in both the settings and main folders. Both strings must
 * be set before start(), since run only reads them.
 */
package com.galbelor.engine.utils;

import android.content.Context;

import com.galbelor.engine.Engine;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Programs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class RegisterToWebsite extends Thread {
	public static String REGISTER = "register";
	public static String USAGE = "usage";
	public static String INSTALL = "install";
	public static String EULA = "eula";
	private String parString = "";
	private String dataLine = "";
	private Context context;
	String mode;
	private Registration reg;
	private String licenseKey;
	public RegisterToWebsite(Context con, String mode) {
		if(con == null) Log.log(Log.debug, "ERROR 100: Null context");
		context = con;
		this.mode = mode;
		CollectData cd = new CollectData(context);
		reg = new Registration();
		licenseKey = reg.getRegistrationKey();
		parString = cd.GetParameterString(cd.GET,"***","***",mode, Programs.getProgramDisplayString(), Engine.getVersion(), licenseKey, reg.getLicensee(licenseKey));
		dataLine = cd.dataLine;
	}
	@Override
	public void run() {
		try {
			if(parString != null) {
				PostData pd = new PostData(parString);
				int result = pd.post();
				// Any nonzero result leaves the registration untouched and writes nothing.
				if(result == 0) {
					Date date = new Date();
					DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.FULL, Locale.US);
					// EULA, or any other mode, changes no registration state but still gets its
					// line appended. A null mode throws here and is only logged.
					if(mode.equals(REGISTER)) {
						reg.setRegistered(true);
						reg.setPostDate(df.format(date));
					}
					else if(mode.equals(USAGE)) reg.setPostDate(df.format(date));
					else if(mode.equals(INSTALL)) reg.setInstalled(true);
					String instFile = Paths.SETTINGS_FOLDER+File.separator+"installs.jsd";
					File inst = new File(instFile);
					if (!inst.exists()) {
						inst.createNewFile();
					}
					// Append mode adds one line per successful post instead of overwriting earlier
					// ones.
					BufferedWriter bw = new BufferedWriter(new FileWriter(instFile, true));
					bw.write(dataLine);
					bw.newLine();
					bw.close();
					instFile = Paths.MAIN_FOLDER+File.separator+"installs.jsd";
					File mainInst = new File(instFile);
					if (!mainInst.exists()) {
						mainInst.createNewFile();
					}
					BufferedWriter mfbw = new BufferedWriter(new FileWriter(instFile, true));
					mfbw.write(dataLine);
					mfbw.newLine();
					mfbw.close();
				}
			}
		} catch (Exception e) {Log.debug(e);}
	}
}
