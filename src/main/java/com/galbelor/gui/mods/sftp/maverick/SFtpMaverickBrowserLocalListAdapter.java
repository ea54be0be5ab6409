/*
 * Displays the files of one local directory as list rows, each with a type icon, name, modified
 * time, size and a three-character access string, plus an options icon that opens a popup menu of
 * Upload, Delete, Rename and View. Delete and Rename change the disk directly and then ask the
 * owning local pane fragment to relist the file's parent directory. Upload sends two prefixed
 * messages through that pane's output. View hands the file to another app through a FileProvider
 * content URI. The list and the current directory are shared with the pane, which reads the
 * directory back for navigation.
 */
package com.galbelor.gui.mods.sftp.maverick;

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

// -------------------------------------------------------------------------------------------------------------------------
public class SFtpMaverickBrowserLocalListAdapter extends ArrayAdapter<File> {
    // -------------------------------------------------------------------------------------------------------------------------
    private ArrayList<File> fileList;
    /**
     * Must be an Activity because getView calls getLayoutInflater on it; it is also the context
     * for dialogs, popups, toasts and startActivity.
     */
    private Activity context;
    /**
     * These fields hold only the views of the row built most recently, since every getView call
     * overwrites them.
     */
    private TextView filenameView, permissionsView, filesizeView, filetimestampView;
    private ImageView objectTypeView;
    /**
     * The directory this list shows: upload sends its path, and the pane reads it back through
     * getCurrentDirectory to move up a level.
     */
    private File currentDirectory;
    /**
     * Used to relist after a delete or rename and to forward upload messages.
     */
    private SFtpMaverickBrowserLocalPaneFragment localPane;

    //--------------------------------------------------------------------------------------------------------------------------
    public SFtpMaverickBrowserLocalListAdapter(Activity context, ArrayList<File> fileList, File currentDirectory,
                                               SFtpMaverickBrowserLocalPaneFragment localPane) {
        // getCount, getItem and getFile all read fileList, so row positions index straight into
        // it, also after setFileList.
        super(context, R.layout.mods_sftp_maverick_browser_local_pane_list_row, fileList);
        this.fileList = fileList;
        this.context = context;
        this.currentDirectory = currentDirectory;
        this.localPane = localPane;
    }

    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so scrolling builds
        // fresh views each time.
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.mods_sftp_maverick_browser_local_pane_list_row, null);
        // If anything fails while filling the row, it is logged and the partly filled row is still
        // returned, so the list never gets a null view.
        try {
            ViewGroup rowLayout = rowView.findViewById(R.id.mods_sftp_maverick_browser_local_pane_list_rowlayout);
            // Rows at even positions (0, 2, 4…) get a translucent white tint, which gives
            // alternating stripes; odd rows keep the layout's background.
            if (position % 2 == 0)
                rowLayout.setBackgroundColor(0x33ffffff);
            objectTypeView = rowView.findViewById(R.id.objecttype_imageview);
            setImage(objectTypeView, getFile(position));
            filenameView = rowView.findViewById(R.id.filename_textview);
            filenameView.setText(getFile(position).getName());
            filetimestampView = rowView.findViewById(R.id.timestamp_textview);
            filetimestampView.setText(getTimestamp(getFile(position)));
            filesizeView = rowView.findViewById(R.id.filesize_textview);
            filesizeView.setText(getSizeString(getFile(position)));
            permissionsView = rowView.findViewById(R.id.permissions_textview);
            permissionsView.setText(getPermissions(getFile(position)));
            final ImageView fileOptionsView = rowView.findViewById(R.id.row_options_imageview);

            // The listener keeps only the position and looks the file up when clicked, so it reads
            // whatever fileList holds at that moment.
            fileOptionsView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showPopupMenu(getFile(position), fileOptionsView);
                }
            });
        } catch (Exception exception) {
            // The log tag is the class name plus the method name from the exception's first stack
            // frame.
            Log.d(getClass().getName() + " - " + exception.getStackTrace()[0].getMethodName(),
                    exception.getMessage());
        }

        return rowView;
    }

    //--------------------------------------------------------------------------------------------------------------------------
    private void showPopupMenu(final File file, final ImageView fileOptionsView) {
        // Anchored to the row's options icon, so the menu opens next to the row that was tapped.
        PopupMenu popup = new PopupMenu(context, fileOptionsView);

        // The items have no ids and are dispatched by title, so any change to a title here must
        // match the comparison in the click listener.
        popup.getMenu().add("Upload");
        popup.getMenu().add("Delete");
        popup.getMenu().add("Rename");
        popup.getMenu().add("View");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Titles are compared without regard to case; a title that matches none of them
                // does nothing but is still reported as handled.
                if (item.getTitle().toString().equalsIgnoreCase("Delete"))
                    SFtpMaverickBrowserLocalListAdapter.this.deleteFileOrDirectory(file);
                else if (item.getTitle().toString().equalsIgnoreCase("Rename"))
                    SFtpMaverickBrowserLocalListAdapter.this.rename(file);
                else if (item.getTitle().toString().equalsIgnoreCase("View"))
                    SFtpMaverickBrowserLocalListAdapter.this.view(file);
                else if (item.getTitle().toString().equalsIgnoreCase("Upload"))
                    SFtpMaverickBrowserLocalListAdapter.this.upload(file);
                return true;
            }
        });

        popup.show();
    }

    //--------------------------------------------------------------------------------------------------------------------------
    private void upload(File file) {
        // Sends two messages in order, the current directory first and then the PUT request with
        // the file's absolute path; if no listener is attached, output drops both.
        localPane.output(SFtpMaverickBrowser.SET_CURRENT_LOCAL_DIRECTORY + currentDirectory.getAbsolutePath());
        localPane.output(SFtpMaverickBrowser.PUT + file.getAbsolutePath());
    }

    //--------------------------------------------------------------------------------------------------------------------------
    private void rename(final File file) {
        // Opens a dialog whose text field starts with the current name plus "2", e.g. "a.txt"
        // becomes "a.txt2".
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Enter new name");

// Set up the input
        final EditText input = new EditText(context);
// Specify the type of input expected
        input.setText(file.getName()+"2");
        // A plain single-line text field.
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This local variable hides the field, so the parent of the renamed file is
                // relisted, not the adapter's stored directory.
                File currentDirectory = file.getParentFile();
                String newFilename = input.getText().toString();
                // The new name is resolved in the same parent, so the file stays in its folder:
                // "a.txt" in /sdcard renamed to "b.txt" becomes /sdcard/b.txt.
                File newFile = new File(file.getParentFile(), newFilename);
                // File.renameTo reports failure by returning false rather than throwing, so the
                // toast below covers every failure.
                boolean success = file.renameTo(newFile);
                if (success)
                    localPane.listLocalDirectory(currentDirectory);
                else
                    Toast.makeText(context,
                            "Failed to Rename", Toast.LENGTH_LONG).show();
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

    //--------------------------------------------------------------------------------------------------------------------------
    private void deleteFileOrDirectory(final File file) {
        // The file is deleted only on Yes; No has a null listener and just closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle("Delete File?")
                .setMessage("Do you really want to Delete?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        File currentDirectory = file.getParentFile();
                        // File.delete removes a file or an empty directory; a directory with
                        // contents returns false, which shows the failure toast.
                        boolean deleted = file.delete();
                        if (deleted)
                            localPane.listLocalDirectory(currentDirectory);
                        else
                            Toast.makeText(context,
                                    "Failed to Delete", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();

    }

    //--------------------------------------------------------------------------------------------------------------------------
    private void view(File file) {
        try {
            // The MIME type comes from the extension alone: "report.pdf" gives "pdf" and its
            // registered type.
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            String mimeType = myMime.getMimeTypeFromExtension(ext);
            // An unknown or missing extension falls back to the wildcard type, so apps that accept
            // any type may be offered.
            if (mimeType == null)
                mimeType = "*/*";
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus ".fileprovider", and it must match a provider
            // declared with that authority.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            newIntent.setDataAndType(uri, mimeType);
            // Lets the receiving app read the content URI without any storage permission of its
            // own.
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(newIntent);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed activity handles ACTION_VIEW for this URI and type.
            Toast.makeText(getContext(), "No application found to open this file type.", Toast.LENGTH_LONG).show();
        }

    }

    //--------------------------------------------------------------------------------------------------------------------------
    public void setFileList(ArrayList<File> fileList) {
        // getCount and getItem read this field, so the new list takes effect at once, and
        // notifyDataSetChanged redraws the rows.
        this.fileList = fileList;
        notifyDataSetChanged();
    }

    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public int getCount() {
        return fileList.size();
    }

    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public File getItem(int position) {
        // Returns the same element as getFile; a position outside the list throws
        // IndexOutOfBoundsException.
        return fileList.get(position);
    }

    //--------------------------------------------------------------------------------------------------------------------------
    public File getFile(int position) {
        return fileList.get(position);
    }

    //--------------------------------------------------------------------------------------------------------------------------
    public String getPermissions(final File file) {
        // Each position shows whether this app's process may read, write or execute the file, e.g.
        // a readable, writable, non-executable file gives "rw-".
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
    }

    //--------------------------------------------------------------------------------------------------------------------------
    public String getTimestamp(final File file) {
        // The short date in the default locale is followed by a 24-hour time such as "09:05"; new
        // formatters are built on every call.
        DateFormat datePart = DateFormat.getDateInstance(DateFormat.SHORT);
        SimpleDateFormat timePart = new SimpleDateFormat("HH:mm");
        // File.lastModified returns 0 for a missing file, so such a row shows the epoch time.
        Date date = new Date(file.lastModified());
        return datePart.format(date) + " " + timePart.format(date);
    }

    //--------------------------------------------------------------------------------------------------------------------------
    private String getSizeString(final File file) {
        // Directories return an empty size string.
        String size;
        String dirSizeStr = "";
        if (file.isDirectory())
            return dirSizeStr;
        long fileSize = file.length();
        // Integer division rounds down, so 1023 bytes gives "1023B", 1536 gives "1KB" and
        // 5,000,000 gives "4MB"; the largest divisor, 1024³, still fits in an int.
        if (fileSize < 1024)
            size = Long.toString(fileSize) + "B";
        else if (fileSize < (1024 * 1024))
            size = Long.toString((fileSize / 1024)) + "KB";
        else if (fileSize < (1024 * 1024 * 1024))
            size = Long.toString((fileSize / (1024 * 1024))) + "MB";
        else
            size = Long.toString((fileSize / (1024 * 1024 * 1024))) + "GB";

        return size;
    }

    //--------------------------------------------------------------------------------------------------------------------------
    private void setImage(final ImageView objectTypeView, final File file) {
        // Directories get the folder icon, and everything else, including special files, gets the
        // file icon.
        if (file.isDirectory())
            objectTypeView.setImageResource(R.drawable.ic_folder_blue_48dp);
        else
            objectTypeView.setImageResource(R.drawable.ic_insert_drive_file_blue_48dp);
    }

    //-------------------------------------------------------------------------------------------------------------------------
    public File getCurrentDirectory() {
        return currentDirectory;
    }

    //-------------------------------------------------------------------------------------------------------------------------
    public void setCurrentDirectory(File currentDirectory) {
        // Changing this does not reload the list; the pane builds a new adapter for each directory
        // instead.
        this.currentDirectory = currentDirectory;
    }

    //------------------------------------------------------------------------------------------------------------------------
}
