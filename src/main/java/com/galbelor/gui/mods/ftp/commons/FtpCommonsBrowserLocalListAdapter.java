/*
 * Shows one ListView row per local File with an icon, name, timestamp, size and rwx flags, and
 * offers a per-row popup to upload, delete, rename or view that file. Row data comes from
 * fileList, which the constructor and setFileList() set and which getCount(), getItem() and
 * getFile() read. Actions reach back to the owning local pane: upload sends two command strings
 * through its output(), and a successful delete or rename calls listLocalDirectory() on the parent
 * folder to rebuild the list. Dialogs, toasts, popups and the view intent all use the Activity
 * passed in.
 */
package com.galbelor.gui.mods.ftp.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.galbelor.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

// ##################################################################################################
public class FtpCommonsBrowserLocalListAdapter extends ArrayAdapter<File> {

    //##################################################################################################
    //# Global Variables
    //##################################################################################################
    private ArrayList<File> fileList;
    /**
     * Activity used to inflate rows, build popups and dialogs, show toasts and start the view
     * intent.
     */
    private Activity context;
    /**
     * Directory whose contents this adapter shows; upload() sends it as the local directory, and
     * the pane's navigation button reads it to go up one level.
     */
    private File currentDirectory;
    /**
     * Owning pane: it receives command strings through output() and rebuilds the list through
     * listLocalDirectory() after a delete or rename succeeds.
     */
    private FtpCommonsBrowserLocalPaneFragment localPane;
    /**
     * These row view fields are overwritten by every getView() call, so they only ever refer to
     * the views of the last row built.
     */
    private ImageView objectTypeView;
    private TextView filenameView;
    private TextView filetimestampView;
    private TextView filesizeView;
    private TextView permissionsView;

    //##################################################################################################
    //# FtpCommonsBrowserLocalListAdapter()
    //##################################################################################################
    public FtpCommonsBrowserLocalListAdapter(Activity context,
                                             ArrayList<File> files,
                                             File currentDirectory,
                                             FtpCommonsBrowserLocalPaneFragment localPane) {

        // getCount(), getItem() and getFile() read fileList, which setFileList() replaces, so the
        // ListView shows as many rows as that list holds.
        super(context, R.layout.mods_ftp_commons_browser_local_pane_list_row, files);
        this.fileList = files;
        this.context = context;
        this.currentDirectory = currentDirectory;
        this.localPane = localPane;

    } // End of FtpCommonsBrowserLocalListAdapter()

    //##################################################################################################
    //# getView()
    //##################################################################################################
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();

        // Each call inflates a new row and convertView is not reused, so nothing carries over from
        // a recycled row; with a null parent no root layout params are applied.
        View rowView = inflater.inflate(R.layout.mods_ftp_commons_browser_local_pane_list_row, null);

        try {

            ViewGroup rowLayout = (ViewGroup) rowView.findViewById(R.id.mods_ftp_commons_browser_local_pane_list_rowlayout);
            // Even positions get a partly transparent white background, so rows 0, 2 and 4 are
            // striped lighter than rows 1, 3 and 5.
            if (position % 2 == 0)
                rowLayout.setBackgroundColor(0x33FFFFFF);

            objectTypeView = (ImageView) rowView.findViewById(R.id.objecttype_imageview);
            // The icon, name, timestamp, size and permission texts are all read from the same File
            // at this position through getFile().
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
            // The listener captures this row's position, so the popup acts on the file that was
            // shown in this row.
            fileOptionsView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showPopupMenu(getFile(position), fileOptionsView);
                }
            });

        } catch (Exception e) {

            // Any failure while filling the row is logged with the class name and the method of
            // the top stack frame, and the row is still returned, possibly only partly filled.
            Log.d(getClass().getName() +
                    " - " +
                    e.getStackTrace()[0].getMethodName(), e.getMessage());
        }

        return rowView;

    } // End of getView()


    //##################################################################################################
    //# showPopupMenu()
    //##################################################################################################
    private void showPopupMenu(final File file, ImageView fileOptionsView) {

        PopupMenu popup = new PopupMenu(context, fileOptionsView);

        // The items carry no ids; the click listener below tells them apart by title, so a title
        // changed here must also change in the matching comparison.
        popup.getMenu().add("Upload");
        popup.getMenu().add("Delete");
        popup.getMenu().add("Rename");
        popup.getMenu().add("View");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // Titles are compared case-insensitively; a title that matches no branch does
                // nothing, but the click is still reported as handled by returning true.
                if (item.getTitle().toString().equalsIgnoreCase("Delete")) {
                    deleteFileOrDirectory(file);
                } else if (item.getTitle().toString().equalsIgnoreCase("Rename")) {
                    rename(file);
                } else if (item.getTitle().toString().equalsIgnoreCase("View")) {
                    view(file);
                } else if (item.getTitle().toString().equalsIgnoreCase("Upload")) {
                    upload(file);
                }
                return true;
            }
        });

        popup.show();

    } // End of showPopupMenu()




    //##################################################################################################
    //# upload()
    //##################################################################################################
    private void upload(final File file) {

        // Two messages go out in order: first the local directory, then PUT with the file's
        // absolute path, so the receiver knows the local folder before the transfer command
        // arrives. Nothing is sent while the pane has no listener attached.
        localPane.output(FtpCommonsBrowser.SET_CURRENT_LOCAL_DIRECTORY +
                currentDirectory.getAbsolutePath());

        localPane.output(FtpCommonsBrowser.PUT +
                file.getAbsolutePath());

    } // End of upload()


    //##################################################################################################
    //# rename()
    //##################################################################################################
    private void rename(final File file) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Enter new name");
        final EditText input = new EditText(context);
        // The default text is the current name with 2 appended, so notes.txt becomes notes.txt2.
        input.setText(file.getName() + "2");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                boolean success;
                File parentFile = file.getParentFile();
                String newFilename = input.getText().toString();
                // The target is built in the same parent directory, so only the last name part
                // changes.
                File newFile = new File(file.getParentFile(), newFilename);
                // renameTo() signals failure by returning false rather than throwing; on success
                // the parent folder is listed again so the row shows the new name.
                success = file.renameTo(newFile);
                if (success) {
                    localPane.listLocalDirectory(parentFile);
                } else {
                    Toast.makeText(context,"Failed to Rename",Toast.LENGTH_LONG).show();
                }
            }});
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();

    } // End of rename()


    //##################################################################################################
    //# deleteFileOrDirectory()
    //##################################################################################################
    private void deleteFileOrDirectory(final File file) {

        // The dialog only asks; deletion happens in the positive button handler, and the negative
        // button has no listener, so it just closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle("Delete File?")
                .setMessage("Do you really want to Delete?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        boolean success;
                        File parentFile = file.getParentFile();
                        // File.delete() removes a directory only when it is empty, so deleting a
                        // folder that still holds files ends in the failure toast.
                        success = file.delete();
                        if (success) {
                            localPane.listLocalDirectory(parentFile);
                        } else {
                            Toast.makeText(context,"Failed to Delete",Toast.LENGTH_LONG).show();
                        }
                    }})
                .setNegativeButton(android.R.string.no, null).show();

    } // End of deleteFileOrDirectory()


    //##################################################################################################
    //# view()
    //##################################################################################################
    private void view(File file) {

        try {

            MimeTypeMap map = MimeTypeMap.getSingleton();
            String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            String type = map.getMimeTypeFromExtension(ext);

            if (type == null)
                type = "*/*";

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A content URI from the FileProvider registered under the package name plus
            // .fileprovider is handed out instead of a file path; the read flag below lets the
            // receiving app open it.
            Uri data = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);

            intent.setDataAndType(data, type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            // When no installed app handles the intent, a toast is shown instead of ending the
            // action.
            Toast.makeText(getContext(), "No application found to open this file type." , Toast.LENGTH_LONG).show();
        }

    } // End of view()


    //##################################################################################################
    //# setFileList()
    //##################################################################################################
    public void setFileList(ArrayList<File> files) {

        // Replaces the backing list and redraws; currentDirectory is left as it is and is changed
        // separately through setCurrentDirectory().
        this.fileList = files;
        notifyDataSetChanged();

    } // End of setFileList()


    //##################################################################################################
    //# getCount()
    //##################################################################################################
    @Override
    public int getCount() {

        // Counts fileList rather than the list given to the ArrayAdapter superclass, so after
        // setFileList() the row count follows the new list.
        return fileList.size();

    } // End of getCount()


    //##################################################################################################
    //# getItem()
    //##################################################################################################
    @Override
    public File getItem(int position) {

        // getItem() and getFile() both index fileList directly; a position outside 0 to size-1
        // throws IndexOutOfBoundsException.
        return fileList.get(position);

    } // End of getItem()


    //##################################################################################################
    //# getFile()
    //##################################################################################################
    public File getFile(int position) {

        return fileList.get(position);

    } // End of getFile()


    //##################################################################################################
    //# getPermissions()
    //##################################################################################################
    public String getPermissions(File file) {

        // Builds a three-character rwx string for this process's access, for example rw- for a
        // readable, writable, non-executable file.
        String permissions = "";

        if (file.canRead())
            permissions += "r";
        else
            permissions += "-";

        if (file.canWrite())
            permissions += "w";
        else
            permissions += "-";

        if (file.canExecute())
            permissions += "x";
        else
            permissions += "-";

        return permissions;

    } // End of getPermissions()


    //##################################################################################################
    //# getTimestamp()
    //##################################################################################################
    public String getTimestamp(File file) {

        DateFormat datePart = DateFormat.getDateInstance(DateFormat.SHORT);
        SimpleDateFormat timePart = new SimpleDateFormat("HH:mm");
        // File.lastModified() returns 0 for a missing or unreadable file, which formats as the
        // epoch; the date uses the locale's short style and the time 24-hour HH:mm.
        Date date = new Date(file.lastModified());

        return datePart.format(date)+ " "+ timePart.format(date);

    } // End of getTimestamp()


    //##################################################################################################
    //# getSizeString()
    //##################################################################################################
    private String getSizeString(File file) {

        String s;

        // Directories show an empty size text.
        if (file.isDirectory())
            s = "";
        else {

            long size = file.length();
            // Each step uses integer division and truncates: 1536 bytes gives 1KB, 5,000,000 bytes
            // gives 4MB, and 1024 MB or more is shown in GB.
            if (size < 1024)
                s = Long.toString(size) + "B";
            else if (size < 1024 * 1024)
                s = Long.toString(size / 1024) + "KB";
            else if (size < 1024 * 1024 * 1024)
                s = Long.toString(size / 1024 / 1024) + "MB";
            else
                s = Long.toString(size / 1024 / 1024 / 1024) + "GB";
        }

        return s;

    } // End of getSizeString()


    //##################################################################################################
    //# setImage()
    //##################################################################################################
    private void setImage(ImageView objectTypeView, File file) {

        // Only directory versus non-directory is told apart; every other file gets the same
        // generic icon.
        if (file.isDirectory()) {
            objectTypeView.setImageResource(R.drawable.ic_folder_blue_48dp);
        } else {
            objectTypeView.setImageResource(R.drawable.ic_insert_drive_file_blue_48dp);
        }

    } // End of setImage()

    //##################################################################################################
    //# getCurrentDirectory()
    //##################################################################################################
    public File getCurrentDirectory() {

        return currentDirectory;

    } // End of getCurrentDirectory()


    //##################################################################################################
    //# setCurrentDirectory()
    //##################################################################################################
    public void setCurrentDirectory(File currentDirectory) {

        // Only updates the stored directory; the rows stay until setFileList() or a new adapter
        // replaces them.
        this.currentDirectory = currentDirectory;

    } // End of setCurrentDirectory()



} // End of FtpCommonsBrowserLocalListAdapter class
