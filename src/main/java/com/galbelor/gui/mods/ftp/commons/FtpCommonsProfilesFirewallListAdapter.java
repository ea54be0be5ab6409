/*
 * Backs the firewall profile list and handles every read and write of the firewall profiles
 * properties file. Each profile is a name entry "profile_<name>" whose value is the name, plus
 * settings keyed "<name>_<field>"; a "last_profile" key records the most recently created name.
 * The static helpers load the whole file, read or set one key and, for writes, save it again.
 * Rename and delete change every key of a profile in one load and save, then update the adapter's
 * list so the view redraws. Each row shows the name, a user@host summary and a popup with delete
 * and rename.
 */
package com.galbelor.gui.mods.ftp.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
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
import com.galbelor.engine.utils.UtilityMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

public class FtpCommonsProfilesFirewallListAdapter extends ArrayAdapter<String>
{
	/**
	 * The same list is passed to the ArrayAdapter superclass, so add and remove on the adapter
	 * change it, and getProfile reads its current contents.
	 */
	private ArrayList<String> profileList;
	private Activity context;

	public FtpCommonsProfilesFirewallListAdapter(Activity context, ArrayList<String> profiles)
	{
		super(context, R.layout.mods_ftp_commons_profiles_firewall_list_row, profiles);
		profileList = profiles;
		this.context = context;
	}

	/**
	 * Inflates a new row on each call; any exception while filling it is logged and the partly
	 * filled row is still returned.
	 */
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.mods_ftp_commons_profiles_firewall_list_row, null);

		try
		{
			final ViewGroup rowLayout = (ViewGroup) rowView.findViewById(R.id.ftp_commons_profiles_firewall_list_rowlayout);

			// Even positions (0, 2, 4, ...) get a mostly transparent white background, which
			// stripes the list.
			if (position % 2 == 0)
			{
				rowLayout.setBackgroundColor(0x33FFFFFF);
			}

			TextView titleView = (TextView) rowView.findViewById(R.id.profile_name_textview);
			titleView.setText(getProfile(position));

			TextView descriptionView = (TextView) rowView.findViewById(R.id.profile_description_textview);
			descriptionView.setText(getProfileDescription(getProfile(position)));

			final ImageView profileOptionsView = (ImageView) rowView.findViewById(R.id.profile_options_imageview);
			profileOptionsView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The name is looked up again at click time from the captured position.
					final String profile = getProfile(position);
					showPopupMenu(profile, profileOptionsView);
				}
			});
		}
		catch (Exception e)
		{
			Log.d(getClass().getName() + " - " + e.getStackTrace()[0].getMethodName(), String.valueOf(e.getMessage()));
		}
		
		return rowView;
	}

	private void showPopupMenu(final String profile, ImageView profileOptionsView)
	{
		PopupMenu popup = new PopupMenu(context, profileOptionsView);
		popup.getMenu().add("Delete");
		popup.getMenu().add("rename");
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// Actions are chosen by comparing item titles, case-insensitively, with the two
				// strings added above.
				if (item.getTitle().toString().equalsIgnoreCase("Delete"))
				{
					new AlertDialog.Builder(context).setTitle("Delete Profile?").setMessage("Do you really want to Delete?").setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							deleteProfile(profile);
						}
					}).setNegativeButton(android.R.string.no, null).show();
				}

				if (item.getTitle().toString().equalsIgnoreCase("rename"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Enter new name");

					final EditText input = new EditText(context);
					// The field is prefilled with the old name plus "2", so "office" becomes
					// "office2".
					input.setText(profile + "2");
					input.setInputType(InputType.TYPE_CLASS_TEXT);
					builder.setView(input);

					builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							String newProfileName = input.getText().toString();
							// An empty name, or one already held by a name entry, is rejected with
							// a toast and nothing changes.
							if (!newProfileName.isEmpty() && isValidFirewallName(newProfileName))
							{
								renameProfile(profile, newProfileName);
							}
							else
							{
								Toast.makeText(context, "Profile name is invalid or already used", Toast.LENGTH_SHORT).show();
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					});

					builder.show();
				}
				return true;
			}
		});
		popup.show();
	}

	/**
	 * A missing host or user falls back to "blank"; for example, only user "u" stored gives
	 * "u@blank".
	 */
	private String getProfileDescription(String profile)
	{	
		String host = getFtpFirewallProfileKeyValue(profile + "_host", "blank");
		String user = getFtpFirewallProfileKeyValue(profile + "_username", "blank");

		return user + "@" + host;
	}

	public String getProfile(int position)
	{
		return profileList.get(position);
	}

	/**
	 * Removes every key that isKeyOfProfile assigns to the profile, saves the file once, then
	 * drops the name from the list and redraws.
	 */
	public void deleteProfile(String profile)
	{
		Properties props = UtilityMethods.loadProperties(Paths.FTP_FIREWALL_PROFILES_FILEPATH, null);
		Enumeration<?> enumer = props.propertyNames();

		while (enumer.hasMoreElements())
		{
			String key = (String) enumer.nextElement();
			// Removes the name entry and every other key of this profile, then rewrites the file
			// before updating the list.
			if (isKeyOfProfile(props, profile, key))
			{
				props.remove(key);
			}
		}
		UtilityMethods.saveProperties(props, Paths.FTP_FIREWALL_PROFILES_FILEPATH, "FTP_Profiles");
		remove(profile);
		notifyDataSetChanged();
	}

	/**
	 * Decides whether a property key belongs to the given profile. Name prefixes can overlap, so
	 * besides the prefix test it rejects other profiles' name entries and keys of a longer profile
	 * name. Example with profiles "a" and "a_b": "profile_a" and "a_host" belong to "a", while
	 * "a_b_host" does not, because it starts with "a_b_".
	 */
	private static boolean isKeyOfProfile(Properties props, String profile, String key)
	{
		if (key.equals("profile_" + profile))
		{
			return true;
		}
		// "last_profile", another profile's name entry, or a key of a longer profile name that
		// starts with "<profile>_" is not this profile's.
		if (!key.startsWith(profile + "_") || key.equals("last_profile"))
		{
			return false;
		}
		// A key such as "profile_x" whose value is "x" is another profile's name entry; this
		// matters when the profile itself is named "profile".
		if (key.startsWith("profile_") && key.substring("profile_".length()).equals(props.getProperty(key)))
		{
			return false;
		}
		for (String name : props.stringPropertyNames())
		{
			if (name.startsWith("profile_"))
			{
				String other = props.getProperty(name);
				if (other.length() > profile.length() && key.startsWith(other + "_"))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Writes the name entry, marks it as last_profile and seeds port 21, each as its own load and
	 * save, then appends the name to the list.
	 */
	public void addNewProfile(String profile)
	{
		addFtpFirewallProfileKeyValue("profile_" + profile, profile);
		addFtpFirewallProfileKeyValue("last_profile", profile);
		addFtpFirewallProfileKeyValue(profile + "_port", "21");
		add(profile);
		notifyDataSetChanged();
	}

	/**
	 * Moves every key of the old profile to the new name in one load and save. The new name is
	 * appended to the list, so it stays at the end until the list is rebuilt and sorted.
	 */
	public void renameProfile(String oldProfile, String newProfile)
	{
		Properties props = UtilityMethods.loadProperties(Paths.FTP_FIREWALL_PROFILES_FILEPATH, null);
		Enumeration<?> enumer = props.propertyNames();
		
		while (enumer.hasMoreElements())
		{
			String key = (String) enumer.nextElement();
			String value = props.getProperty(key);
			if (isKeyOfProfile(props, oldProfile, key))
			{
				props.remove(key);
				// The "profile_" entry holds the profile name as its value; other keys only carry the name as prefix
				String newKey;
				if (key.equals("profile_" + oldProfile))
				{
					newKey = "profile_" + newProfile;
					value = newProfile;
				}
				else
				{
					// Keeps the suffix after the old name; renaming "a" to "b" turns "a_host" into
					// "b_host".
					newKey = newProfile + key.substring(oldProfile.length());
				}
				props.setProperty(newKey, value);
				props.remove(key);
			}
		}
		UtilityMethods.saveProperties(props, Paths.FTP_FIREWALL_PROFILES_FILEPATH, "FTP_Profiles");
		remove(oldProfile);
		add(newProfile);
		notifyDataSetChanged();
	}

	/**
	 * Collects the values of all "profile_" keys and sorts them. When the file does not exist it
	 * is created empty and an empty list is returned; on an exception the error is logged and the
	 * names gathered so far are returned.
	 */
	public static ArrayList<String> getFtpFirewallProfileList()
	{
		ArrayList<String> list = new ArrayList<String>();

		try
		{
			if (!new File(Paths.FTP_FIREWALL_PROFILES_FILEPATH).createNewFile())
			{
				Properties props = UtilityMethods.loadProperties(Paths.FTP_FIREWALL_PROFILES_FILEPATH, null);

				// Load Properties
				Enumeration<?> enumer = props.propertyNames();

				while (enumer.hasMoreElements())
				{
					String key = (String) enumer.nextElement();

					if (key.startsWith("profile_"))
					{
						list.add(props.getProperty(key));
					}
				}
				Collections.sort(list);
			}
		}
		catch (Exception e)
		{
			com.galbelor.engine.utils.Log.debug(e);
		}

		return list;
	}
	
	
	/**
	 * Returns false only when an existing name entry's value equals the name exactly, case
	 * included. It creates the file if it is missing and returns true after a logged exception.
	 */
	public boolean isValidFirewallName(String profile)
	{
		try
		{
			if (!new File(Paths.FTP_FIREWALL_PROFILES_FILEPATH).createNewFile())
			{
				Properties props = UtilityMethods.loadProperties(Paths.FTP_FIREWALL_PROFILES_FILEPATH, null);

				// Load Properties
				Enumeration<?> enumer = props.propertyNames();

				while (enumer.hasMoreElements())
				{
					String key = (String) enumer.nextElement();

					if (key.startsWith("profile_"))
					{
						String value = props.getProperty(key);
						
						if(value.equals(profile))
						{
							return false;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			com.galbelor.engine.utils.Log.debug(e);
		}

		return true;
	}	
	

	/**
	 * Loads the whole file, sets one key, replacing any earlier value, and saves it back; failures
	 * are only logged.
	 */
	public static void addFtpFirewallProfileKeyValue(String key, String value)
	{
		try
		{
			Properties props = UtilityMethods.loadProperties(Paths.FTP_FIREWALL_PROFILES_FILEPATH, null);
			props.put(key, value);
			UtilityMethods.saveProperties(props, Paths.FTP_FIREWALL_PROFILES_FILEPATH, "FTP_Profiles");
		}
		catch (Exception e)
		{
			com.galbelor.engine.utils.Log.debug(e);
		}
	}

	/**
	 * Returns defVal when the key is absent; if loading throws, the error is logged and "" is
	 * returned instead of defVal.
	 */
	public static String getFtpFirewallProfileKeyValue(String key, String defVal)
	{
		String val = "";
		try
		{
			Properties props = UtilityMethods.loadProperties(Paths.FTP_FIREWALL_PROFILES_FILEPATH, null);
			val = props.getProperty(key, defVal);
		}
		catch (Exception e)
		{
			com.galbelor.engine.utils.Log.debug(e);
		}
		return val;
	}
}
