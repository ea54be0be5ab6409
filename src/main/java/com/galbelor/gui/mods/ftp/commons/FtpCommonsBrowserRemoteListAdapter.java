/*
 * Binds Apache Commons Net FTPFile entries to rows of the remote browser list, showing an icon,
 * name, timestamp, size and an ls-style permission string for each. Each row has an options button
 * that opens a popup menu; its actions call back into the remote pane fragment with the bare name
 * or with paths built from the directory given at construction. setFileList swaps the backing list
 * and triggers a rebind. getCount and getItem read fileList, so after a swap they follow the new
 * list.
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

import com.galbelor.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.net.ftp.FTPFile;

public class FtpCommonsBrowserRemoteListAdapter extends ArrayAdapter<FTPFile> {
	/**
	 * These view fields are overwritten on every getView call, so they only ever refer to the most
	 * recently bound row.
	 */
	private TextView filetimestampView;
	private TextView filenameView;
	private TextView filesizeView;
	private TextView permissionsView;
	private ArrayList<FTPFile> fileList;
	private Activity context;
	private ImageView objectTypeView;
	/**
	 * Fixed at construction; rename and delete build paths as currentDirectory + "/" + name, e.g.
	 * "/pub" and "a.txt" give "/pub/a.txt".
	 */
	private String currentDirectory;
	private FtpCommonsBrowserRemotePaneFragment remotePane;

	public FtpCommonsBrowserRemoteListAdapter(Activity context, ArrayList<FTPFile> list, String currentDirectory, FtpCommonsBrowserRemotePaneFragment rp) {
		super(context, R.layout.mods_ftp_commons_browser_remote_pane_list_row, list);
		this.fileList = list;
		this.context = context;
		this.currentDirectory = currentDirectory;
		this.remotePane = rp;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call; convertView is never reused.
		View rowView = inflater.inflate(R.layout.mods_ftp_commons_browser_remote_pane_list_row, null);
		try {
			ViewGroup rowLayout = (ViewGroup) rowView.findViewById(R.id.mods_ftp_commons_browser_remote_pane_list_rowlayout);
			
			// Every other row gets a different color.
			if (position % 2 == 0) {
				// ARGB value with alpha 0x33, so rows 0, 2, 4 get a translucent white tint while
				// odd rows keep the layout's background.
				rowLayout.setBackgroundColor(0x33FFFFFF);
			}
			
			// Object type
			objectTypeView = (ImageView) rowView.findViewById(R.id.objecttype_imageview);
			setImage(objectTypeView, getFile(position));

			filenameView = (TextView) rowView.findViewById(R.id.filename_textview);
			filenameView.setText(getFile(position).getName());

			filetimestampView = (TextView) rowView.findViewById(R.id.timestamp_textview);
			filetimestampView.setText(getTimestamp(getFile(position)));

			filesizeView = (TextView) rowView.findViewById(R.id.filesize_textview);
			filesizeView.setText(getSizeString(getFile(position)));

			permissionsView = (TextView) rowView.findViewById(R.id.permissions_textview);
			permissionsView.setText(getPermissions(getFile(position)));
			
			final ImageView fileOptionsView = (ImageView) rowView.findViewById(R.id.row_options_imageview);
			fileOptionsView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// getFile runs at click time, so it reads whatever list fileList holds when
					// the button is tapped, not when the row was bound.
					showPopupMenu(getFile(position), fileOptionsView);
				}
			});
		} catch(Exception ex) {
			// Any exception while binding is logged at debug level with the throwing method's
			// name, and the partly filled row is still returned.
			Log.d(getClass().getName() + " - " + ex.getStackTrace()[0].getMethodName(), String.valueOf(ex.getMessage()));
		}
		return rowView;
	}
	
	private void showPopupMenu(final FTPFile file, ImageView fileOptionsView) {
		PopupMenu popup = new PopupMenu(context, fileOptionsView);
        // Item titles double as the keys matched in the click listener, so changing a title here
        // means changing the matching equalsIgnoreCase branch too.
        popup.getMenu().add("Download");
        popup.getMenu().add("Delete");
        popup.getMenu().add("Rename");
        popup.getMenu().add("Permissions");
        
        
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
            	if (item.getTitle().toString().equalsIgnoreCase("Download")) {
            		downloadFileOrDirectory(file);
            	} else if (item.getTitle().toString().equalsIgnoreCase("View")) {
            		view(file);
            	} else if (item.getTitle().toString().equalsIgnoreCase("Delete")) {
            		deleteFileOrDirectory(file);
            	} else if (item.getTitle().toString().equalsIgnoreCase("Rename")) {
            		rename(file);
            	} else if (item.getTitle().toString().equalsIgnoreCase("Permissions")) {
            		permissions(file);
            	}
                // Every item reports the click as handled, including titles that match no branch.
                return true;
            }
        });
		popup.show();
	}
	
	private void downloadFileOrDirectory(FTPFile file) {
		// Only the bare file name is passed here, unlike rename and delete, which pass full paths.
		remotePane.get(file.getName());
	}

	private void view(FTPFile file) {
	}

	private void permissions(FTPFile file) {
	}

	private void rename(final FTPFile file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Enter new name");

		// Set up the input
		final EditText input = new EditText(context);
		// Specify the type of input expected
		input.setText(file.getName() + "2");
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newFilename = input.getText().toString();
				// The typed name is used as entered, with no trimming or checks, and joined to
				// currentDirectory like the old name.
				remotePane.rename(currentDirectory + "/" + file.getName(), currentDirectory + "/" + newFilename);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	private void deleteFileOrDirectory(final FTPFile file) {
		new AlertDialog.Builder(context).setTitle("Delete File?").setMessage("Do you really want to Delete?")
				.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Runs only on the yes button; the no button has no listener and just
						// dismisses the dialog.
						remotePane.deleteFile(currentDirectory + "/" + file.getName());
					}
				}).setNegativeButton(android.R.string.no, null).show();
	}

	public void setFileList(ArrayList<FTPFile> list) {
		this.fileList = list;
		// Tells the attached list to rebind, which calls getCount and getView again against the
		// new list.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public FTPFile getItem(int position) {
		return fileList.get(position);
	}

	public FTPFile getFile(int position) {
		return fileList.get(position);
	}

	/**
	 * Builds a ten-character string: a type character followed by rwx flags for user, group and
	 * world (access 0, 1, 2; permission 0 read, 1 write, 2 execute). A directory readable and
	 * executable by all but writable only by its owner gives "drwxr-xr-x".
	 */
	public String getPermissions(FTPFile remoteFtpFile) {
		String permissions = "";
		// Directory is tested before symbolic link, so the first match sets the type character.
		if (remoteFtpFile.isDirectory())
			permissions = "d";
		else if (remoteFtpFile.isSymbolicLink())
			permissions = "l";
		else
			permissions = "-";

		if (remoteFtpFile.hasPermission(0, 0))
			permissions += "r";
		else
			permissions += "-";

		if (remoteFtpFile.hasPermission(0, 1))
			permissions += "w";
		else
			permissions += "-";

		if (remoteFtpFile.hasPermission(0, 2))
			permissions += "x";
		else
			permissions += "-";

		if (remoteFtpFile.hasPermission(1, 0))
			permissions += "r";
		else
			permissions += "-";

		if (remoteFtpFile.hasPermission(1, 1))
			permissions += "w";
		else
			permissions += "-";

		if (remoteFtpFile.hasPermission(1, 2))
			permissions += "x";
		else
			permissions += "-";

		if (remoteFtpFile.hasPermission(2, 0))
			permissions += "r";
		else
			permissions += "-";

		if (remoteFtpFile.hasPermission(2, 1))
			permissions += "w";
		else
			permissions += "-";

		if (remoteFtpFile.hasPermission(2, 2))
			permissions += "x";
		else
			permissions += "-";

		return permissions;
	}

	/**
	 * A missing timestamp yields an empty string; otherwise the locale's short date format is
	 * joined with 24-hour time, e.g. a short date followed by "14:05".
	 */
	public String getTimestamp(FTPFile remoteFtpFile) {
		DateFormat df1 = DateFormat.getDateInstance(DateFormat.SHORT);
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
		if (remoteFtpFile.getTimestamp() == null)
			return "";
		Date fileDate = remoteFtpFile.getTimestamp().getTime();
		return df1.format(fileDate) + " " + sdf2.format(fileDate);
	}

	private String getSizeString(FTPFile remoteFtpFile) {
		String sizeString;
		if (remoteFtpFile.isDirectory()) {
			sizeString = "";
		} else {
			long remoteFileSize = remoteFtpFile.getSize();
			// Thresholds are 1024, 1024² and 1024³, and integer division truncates: 1536 bytes
			// gives "1KB", and 5000000 bytes gives "4MB".
			if (remoteFileSize < 1024)
				sizeString = Long.toString(remoteFileSize) + "B";
			else if (remoteFileSize < 1048576)
				sizeString = Long.toString(remoteFileSize / 1024) + "KB";
			else if (remoteFileSize < 1073741824)
				sizeString = Long.toString(remoteFileSize / 1048576) + "MB";
			else
				sizeString = Long.toString(remoteFileSize / 1073741824) + "GB";
		}
		return sizeString;
	}

	private void setImage(ImageView iv, FTPFile rff) {
		// Directories get the folder icon; every other entry, including symbolic links, gets the
		// file icon.
		if (rff.isDirectory()) {
			iv.setImageResource(R.drawable.ic_folder_blue_48dp);
		} else {
			iv.setImageResource(R.drawable.ic_insert_drive_file_blue_48dp);
		}
	}
}
