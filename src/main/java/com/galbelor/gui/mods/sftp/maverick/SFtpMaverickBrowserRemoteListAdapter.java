/*
 * Binds a list of remote SFTP entries to list rows and routes each row's actions to the remote
 * pane fragment. getView fills a row's icon, name, modified time, size and type letter from the
 * SftpFile at that position, and the row's options icon opens a popup menu. Download hands only
 * the bare filename to the pane. Delete and rename first confirm through a dialog and then pass
 * paths built as currentDirectory + "/" + filename. currentDirectory is fixed at construction, so
 * those paths need a new adapter whenever the directory changes.
 */
package com.galbelor.gui.mods.sftp.maverick;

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
import com.maverick.sftp.SftpFile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SFtpMaverickBrowserRemoteListAdapter
extends ArrayAdapter<SftpFile> {
    /**
     * Used both to inflate rows and as the context for popups and dialogs, so it must be an
     * Activity rather than a plain Context.
     */
    private final Activity context;
    private ArrayList<SftpFile> fileList;
    private String currentDirectory;
    private SFtpMaverickBrowserRemotePaneFragment remotePane;
    /**
     * Shared by every getView call and overwritten on each one, so after binding they point only
     * at the most recently bound row's views.
     */
    private ImageView objectTypeView;
    private TextView filenameView;
    private TextView filetimestampView;
    private TextView filesizeView;
    private TextView permissionsView;

    public SFtpMaverickBrowserRemoteListAdapter(Activity context, ArrayList<SftpFile> files, String currentDirectory, SFtpMaverickBrowserRemotePaneFragment remotePane) {
        super(context, R.layout.mods_sftp_maverick_browser_remote_pane_list_row, files);
        this.fileList = files;
        this.context = context;
        this.currentDirectory = currentDirectory;
        this.remotePane = remotePane;
    }

    /**
     * Each call inflates a new row and ignores convertView. Every lookup goes through
     * getFile(position), so the row shows whatever fileList holds at that moment.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = this.context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.mods_sftp_maverick_browser_remote_pane_list_row, null);

        try {
            ViewGroup rowLayout = (ViewGroup) rowView.findViewById(R.id.mods_sftp_maverick_browser_remote_pane_list_rowlayout);
            // Even positions (0, 2, 4, …) get a translucent white tint with alpha 0x33, striping
            // alternate rows.
            if ( position % 2 == 0 ) {
                rowLayout.setBackgroundColor(0x33FFFFFF);
            }
            objectTypeView = (ImageView) rowView.findViewById(R.id.objecttype_imageview);
            setImage(objectTypeView, getFile(position));
            
            filenameView = (TextView) rowView.findViewById(R.id.filename_textview);
            filenameView.setText(getFile(position).getFilename());

            filetimestampView = (TextView) rowView.findViewById(R.id.timestamp_textview);
            filetimestampView.setText(getTimestamp(getFile(position)));

            filesizeView = (TextView) rowView.findViewById(R.id.filesize_textview);
            filesizeView.setText(getSizeString(getFile(position)));

            permissionsView = (TextView) rowView.findViewById(R.id.permissions_textview);
            permissionsView.setText(getPermissions(getFile(position)));

            final ImageView fileOptionsView = (ImageView) rowView.findViewById(R.id.row_options_imageview);
            // The listener captures position rather than the file, so the lookup happens at click
            // time against the current fileList.
            fileOptionsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(getFile(position),fileOptionsView);
                }
            });


        } catch (Exception e) {
            // If any step fails, the error is logged under the name of the method at the top of
            // the stack trace. The row is still returned, with only the fields bound before the
            // failure.
            Log.d(this.getClass().getName() + " - " + e.getStackTrace()[0].getMethodName(), String.valueOf(e.getMessage()));
        }
        return rowView;
    }

    /**
     * Menu items are matched by title text in the listener, so renaming an item here needs the
     * same change in the comparisons below.
     */
    private void showPopupMenu(final SftpFile file, ImageView fileOptionsView) {
        PopupMenu popup = new PopupMenu(context,fileOptionsView);

        popup.getMenu().add("Download");
        popup.getMenu().add("Delete");
        popup.getMenu().add("Rename");
        popup.getMenu().add("Permissions");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every branch returns true, so every click counts as handled, including a title
                // that matches nothing.
                if ( item.getTitle().toString().equalsIgnoreCase("Download")) {
                    downloadFileOrDirectory(file);
                } else if ( item.getTitle().toString().equalsIgnoreCase("View")) {
                    view(file);
                } else if ( item.getTitle().toString().equalsIgnoreCase("Delete")) {
                    deleteFileOrDirectory(file);
                } else if ( item.getTitle().toString().equalsIgnoreCase("Rename")) {
                    rename(file);
                } else if ( item.getTitle().toString().equalsIgnoreCase("Permissions")) {
                    permissions(file);
                }
                return true;
            }
        });
        popup.show();

    }

    private void downloadFileOrDirectory(final SftpFile file) {
        // Passes only the filename, not a path under currentDirectory, unlike delete and rename.
        remotePane.get(file.getFilename());
    }

    private void view(SftpFile file) {

        
    }

    private void permissions(SftpFile file) {

    }

    private void rename(final SftpFile file) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Enter new name");

        // Set up the input
        final EditText input = new EditText(context);
        // The field is pre-filled with the current name plus "2", so "a.txt" appears as "a.txt2".
        input.setText(file.getFilename() + "2");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newFilename = input.getText().toString();
                // Both paths join currentDirectory and the name with "/". If currentDirectory is
                // "/home", renaming "a" to "b" sends "/home/a" and "/home/b".
                remotePane.rename(currentDirectory + "/" + file.getFilename(), currentDirectory + "/" + newFilename);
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

    private void deleteFileOrDirectory(final SftpFile file) {

        // The no button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(context)
        .setTitle("Delete File?")
        .setMessage("Do you really want to Delete?")
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                remotePane.deleteFile(currentDirectory + "/" + file.getFilename());
            }})
        .setNegativeButton(android.R.string.no, null).show();

    }

    public void setFileList(ArrayList<SftpFile> files) {
        // getCount, getItem, getFile and row binding all read this list.
        fileList = files;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // getCount and getItem read fileList instead of the list passed to the superclass, so the
        // two must agree after setFileList.
        return fileList.size();
    }

    @Override
    public SftpFile getItem(int position) {
        return fileList.get(position);
    }

    public SftpFile getFile(int position) {
        return fileList.get(position);
    }

    /**
     * Returns only a one-character type letter: "d" for a directory, "l" for a link, "-"
     * otherwise. The directory check comes first. If either check throws, the result is "".
     */
    public String getPermissions(SftpFile file) {
        String permissions = "";

        try {
            if ( file.isDirectory() ) {
                permissions = "d";
            } else if ( file.isLink() ) {
                permissions = "l";
            } else {
                permissions = "-";
            }

        } catch ( Exception e) {
            com.galbelor.engine.utils.Log.debug(e);
        }

        return permissions;
    }

    public String getTimestamp(SftpFile file) {
        String timestamp = "";

        try {
            // The locale's short date is joined to a 24-hour HH:mm time, for example a date plus "
            // 14:05". Any failure, such as missing attributes, yields "".
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT); // <-- no time
            SimpleDateFormat sdformat = new SimpleDateFormat("HH:mm");
            Date d = file.getAttributes().getModifiedDateTime();
            timestamp = dateFormat.format(d) + " " + sdformat.format(d);
        } catch ( Exception e) {}

        return timestamp;
    }


    /**
     * Directories get an empty string. Other sizes are whole-number divided into the largest unit
     * that keeps them at or above 1, so the remainder is dropped. For example, 1536 bytes gives
     * 1536 / 1024 = 1, shown as "1KB", and 1023 bytes gives "1023B".
     */
    private String getSizeString(SftpFile file) {
        String sizeString = "";

        try {
            if ( file.isDirectory() ) {
                sizeString = "";
            } else {
                long size = file.getAttributes().getSize().longValue();
                if ( size < 1024) {
                    sizeString = Long.toString(size) + "B";
                } else if ( size < (1024 * 1024) ) {
                    sizeString = Long.toString(size / 1024) + "KB";
                } else if ( size < (1024 * 1024 * 1024) ) {
                    sizeString = Long.toString(size / (1024 * 1024)) + "MB";
                } else {
                    sizeString = Long.toString(size / (1024 * 1024 * 1024)) + "GB";
                }
            }
        } catch ( Exception e) {}

        return sizeString;
    }

    /**
     * Chooses a folder icon for directories and a file icon otherwise. It falls back to the file
     * icon if the directory check throws.
     */
    private void setImage(ImageView objectTypeView, SftpFile file) {
        try {
            if ( file.isDirectory() ) {
                objectTypeView.setImageResource(R.drawable.ic_folder_blue_48dp);
            } else {
                objectTypeView.setImageResource(R.drawable.ic_insert_drive_file_blue_48dp);
            }
        } catch ( Exception e) {
            objectTypeView.setImageResource(R.drawable.ic_insert_drive_file_blue_48dp);
        }
    }
}
