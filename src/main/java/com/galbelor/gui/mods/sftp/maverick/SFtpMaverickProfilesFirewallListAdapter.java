/*
 * Lists the firewall profiles kept in one properties file at Paths.SSH_FIREWALL_PROFILES_FILEPATH
 * and lets the user delete or rename them. A profile is stored as a "profile_<name>" entry whose
 * value is the name, plus "<name>_<field>" keys such as host, username and port. Each row shows
 * the name and "username@host" and has an options icon. The icon opens a popup, and a confirming
 * dialog then calls deleteProfile or renameProfile. Each of these loads the whole file, edits the
 * matching keys, saves it back, and only then updates the adapter's items.
 */
package com.galbelor.gui.mods.sftp.maverick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The list passed in is the adapter's backing list, so add and remove on the adapter also change
 * profileList, which getProfile reads.
 */
public class SFtpMaverickProfilesFirewallListAdapter extends ArrayAdapter<String> {
    
	private Activity context;
	private ArrayList<String> profileList;
	
	public SFtpMaverickProfilesFirewallListAdapter (Activity context, ArrayList<String> profileList) {
		super(context, R.layout.mods_sftp_maverick_profiles_firewall_list_row, profileList);	
		this.profileList = profileList;
		this.context = context;
	}
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.mods_sftp_maverick_profiles_firewall_list_row, null);
		try {
			ViewGroup rowLayout = (ViewGroup)rowView.findViewById(R.id.sftp_maverick_profiles_firewall_list_rowlayout);
			// shade every other row
			if (position % 2 == 0) rowLayout.setBackgroundColor(0x33FFFFFF);		
			TextView profileNameText = (TextView)rowView.findViewById(R.id.profile_name_textview);		
			profileNameText.setText(getProfile(position));		
			TextView profileDesription = (TextView)rowView.findViewById(R.id.profile_description_textview);
			profileDesription.setText(getProfileDescription(getProfile(position)));
			final ImageView profileOptions = (ImageView)rowView.findViewById(R.id.profile_options_imageview);			
			profileOptions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position captured at bind time is looked up again on click, so the popup
					// acts on whichever name sits at that index when it is tapped.
					showPopupMenu(getProfile(position), profileOptions);
				}
			});
		} catch (Exception e) {
			// On any binding failure the row is still returned, partly filled, so the list keeps
			// one row per profile.
			android.util.Log.d(getClass().getName(), "Failed to bind row " + position, e);
		}
		return rowView;
	}
	private void showPopupMenu(final String profile, ImageView view) {  
		final PopupMenu popup = new PopupMenu(context, view);				      
		popup.getMenu().add("Delete");
		popup.getMenu().add("rename");
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {					 
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The two titles added above are matched ignoring case; any other item falls
				// through both checks and is still reported as handled.
				if (item.getTitle().toString().equalsIgnoreCase("Delete")) {
					new AlertDialog.Builder(context).setTitle("Delete Profile?").setMessage("Do you really want to Delete?").setIcon(android.R.drawable.ic_dialog_alert).
					setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteProfile(profile);
						}})
						.setNegativeButton(android.R.string.no, null).show();
				}
				if (item.getTitle().toString().equalsIgnoreCase("rename")) {
					AlertDialog.Builder renamePopup = new AlertDialog.Builder(context);
					renamePopup.setTitle("Enter new name");
					final EditText input = new EditText(context);
					// The suggested name is the old one plus "2", for example "home" becomes
					// "home2".
					input.setText(profile + "2");
					input.setInputType(InputType.TYPE_CLASS_TEXT);
					renamePopup.setView(input);
				 
					renamePopup.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
						@Override
					    public void onClick(DialogInterface dialog, int which) {
					        String value = input.getText().toString();
					        // An empty name, or one equal to any stored profile name including the
					        // current one, only shows the toast and changes nothing.
					        if (value.length() > 0 && isValidFirewallName(value)) renameProfile(profile, value);
					        else Toast.makeText(context, "Profile name is invalid or already used", Toast.LENGTH_SHORT).show();
					    }
					});
					renamePopup.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					renamePopup.show();
				}
				return true;
			}
		});
		popup.show();		
	}
	
	private String getProfileDescription(String profile) {
		// Missing keys fall back to "blank", so a profile with username "joe" and no host shows
		// "joe@blank".
		String host = getSFtpFirewallProfileKeyValue(profile + "_host", "blank");
		String userName = getSFtpFirewallProfileKeyValue(profile + "_username", "blank");
		return userName+"@"+host;
	}
	
	public String getProfile(int position) {
		return profileList.get(position);
	}
	
	public void deleteProfile(String profile) {		
		Properties props = UtilityMethods.loadProperties(Paths.SSH_FIREWALL_PROFILES_FILEPATH, null);
		
		Enumeration enumer = props.propertyNames();
		while (enumer.hasMoreElements()) {
			String key = (String) enumer.nextElement();
			// This matches every "<name>_" key and the "profile_<name>" entry. Keys of any other
			// profile whose name starts with "<name>_", and other profiles' "profile_" entries, are
			// skipped.
			if ((key.startsWith(profile+"_") && !belongsToOtherProfile(props, profile, key)) || key.equals("profile_"+profile)) {
				props.remove(key);
			}
		}
		
		// The file is saved before the row is removed, so the list changes only after the stored
		// keys are gone.
		UtilityMethods.saveProperties(props, Paths.SSH_FIREWALL_PROFILES_FILEPATH, "FTP_Profiles");
		remove(profile);
		notifyDataSetChanged();
	}
	
	private static boolean belongsToOtherProfile(Properties props, String profile, String key) {
		// The substring after "profile_" (8 characters) equals its own value, so this key is some
		// profile's name entry and is never treated as one of this profile's fields.
		if (key.startsWith("profile_") && key.substring(8).equals(props.getProperty(key))) return true;
		Enumeration names = props.propertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			if (!name.startsWith("profile_")) continue;
			String other = props.getProperty(name);
			// With profiles "a" and "a_b", deleting "a" keeps "a_b_host", because "a_b" starts
			// with "a_" and the key starts with "a_b_". The key "a_host" matches no other profile
			// and returns false.
			if (other != null && other.startsWith(profile + "_") && key.startsWith(other + "_")) return true;
		}
		return false;
	}
	
	/**
	 * Each of the three writes loads and saves the file separately, and "last_profile" is pointed
	 * at the new name. The name is not checked here, so callers run isValidFirewallName first.
	 */
	public void addNewProfile(String profile) {
		addSFtpFirewallProfileKeyValue("profile_" + profile, profile);
		addSFtpFirewallProfileKeyValue("last_profile", profile);
		addSFtpFirewallProfileKeyValue(profile + "_port", "21");
		add(profile);
		notifyDataSetChanged();	
	}
	
	public void renameProfile(String oldProfile, String newProfile) {
		Properties props = UtilityMethods.loadProperties(Paths.SSH_FIREWALL_PROFILES_FILEPATH, null);
	
		Enumeration enumer = props.propertyNames();
		while (enumer.hasMoreElements()) {
			String key = (String) enumer.nextElement();
			String value = props.getProperty(key);
			if ((key.startsWith(oldProfile+"_") && !belongsToOtherProfile(props, oldProfile, key)) || key.equals("profile_"+oldProfile)) {
				props.remove(key);
				// Only the leading old name is swapped, e.g. "a_host" becomes "b_host". The
				// "profile_" entry gets the new name as both key and value.
				String newKey = key.equals("profile_"+oldProfile) ? "profile_"+newProfile : newProfile + key.substring(oldProfile.length());
				// The renamed "profile_" entry must hold the new name as its value, because the
				// list and validity checks read names from these values.
				if (key.equals("profile_"+oldProfile)) value = newProfile;
				props.setProperty(newKey, value);
				props.remove(key);
			}
		}
		
		UtilityMethods.saveProperties(props, Paths.SSH_FIREWALL_PROFILES_FILEPATH, "FTP_Profiles");
		// The new name is appended at the end of the list, so the rows stay unsorted until the
		// list is loaded again.
		remove(oldProfile);
		add(newProfile);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the values of the "profile_" entries, sorted. If the file had to be created it
	 * returns an empty list, and on any exception it returns what it had collected, possibly
	 * unsorted.
	 */
	public static ArrayList<String> getFtpFirewallProfileList() {
		ArrayList<String> list = new ArrayList<String>();
		
		try {
			File file = new File(Paths.SSH_FIREWALL_PROFILES_FILEPATH);
			// createNewFile returns true only when it has just created an empty file, which then
			// holds nothing to read.
			if (!file.createNewFile()) {
				Properties props = UtilityMethods.loadProperties(Paths.SSH_FIREWALL_PROFILES_FILEPATH, null);
				
				Enumeration enumer = props.propertyNames();
				while (enumer.hasMoreElements()) {
					String key = (String) enumer.nextElement();
					if (key.startsWith("profile_")) list.add(props.getProperty(key));
				}
				Collections.sort(list);
			}
		} catch (Exception e) {
			Log.debug(e);
		}
		
		return list;
	}
	
	/**
	 * The check is exact and case-sensitive, so "Home" is accepted next to "home". A missing file
	 * is created, and any exception leaves the name counted as valid.
	 */
	public boolean isValidFirewallName(String profile) {
		boolean isValid = true;
		
		try {
			File file = new File(Paths.SSH_FIREWALL_PROFILES_FILEPATH);
			if (!file.createNewFile()) {
				Properties props = UtilityMethods.loadProperties(Paths.SSH_FIREWALL_PROFILES_FILEPATH, null);
				
				Enumeration enumer = props.propertyNames();
				while (enumer.hasMoreElements()) {
					String key = (String) enumer.nextElement();
					if (key.startsWith("profile_")) {
						String value = props.getProperty(key);
						if (value.equals(profile)) return false;
					}
				}
			}
		} catch (Exception e) {
			Log.debug(e);
		}
		
		return isValid;
	}
	
	/**
	 * Each call reloads and rewrites the whole file. On an exception it is only logged, and the
	 * key may not be stored.
	 */
	public static void addSFtpFirewallProfileKeyValue(String key, String value) {
    	try {
    		Properties props = UtilityMethods.loadProperties(Paths.SSH_FIREWALL_PROFILES_FILEPATH, null);
			props.put(key, value);
			UtilityMethods.saveProperties(props, Paths.SSH_FIREWALL_PROFILES_FILEPATH, "FTP_Profiles");
		} catch (Exception e) {
			Log.debug(e);
		} 
    }
	
	/**
	 * A missing key gives defaultValue, but a failed load gives "" instead of the default.
	 */
	public static String getSFtpFirewallProfileKeyValue(String key, String defaultValue) {
    	String value = "";
    	try {
    		Properties props = UtilityMethods.loadProperties(Paths.SSH_FIREWALL_PROFILES_FILEPATH, null);
    		value = props.getProperty(key, defaultValue);
    	} catch (Exception e) {
			Log.debug(e);
		}
    	return value;
    }
}
