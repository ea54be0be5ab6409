/*
 * Adapter that draws one row per File in the chooser dialog: a type icon, the name, modification
 * time, size and rwx flags, and a check icon. When that icon is active, it reports the file to the
 * listener and closes the dialog. FileChooser creates a new instance for each directory it lists,
 * passing in its dialog, its mode and the directory. It reads that directory back through
 * getCurrentDirectory to go up a level.
 */
package com.galbelor.gui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbelor.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

class FileChooserListAdapter extends ArrayAdapter<File>
{
    private Activity context;
    private ArrayList<File> fileList;
    private int mode;
    private File currentDirectory;
    /**
     * Rebound in getView to the views of whichever row was built last; they keep nothing across
     * rows.
     */
    private TextView filenameView;
    private TextView filetimestampView;
    private TextView filesizeView;
    private TextView permissionsView;
    private FileChooser.FileSelectedListener fileListener;
    private Dialog dialog;


    public FileChooserListAdapter(Activity context, ArrayList<File> files, File currentDirectory, FileChooser.FileSelectedListener fileListener, Dialog dialog, int mode)
    {
        // The superclass gets the same list, and its count decides how many rows getView is asked
        // for.
        super(context, R.layout.utils_file_chooser_list_row, files);
        fileList = files;
        this.context = context;
        this.mode = mode;
        this.currentDirectory = currentDirectory;
        this.fileListener = fileListener;
        this.dialog = dialog;
    }


    /**
     * A new row is inflated on every call and convertView is not reused; even positions get a
     * translucent white tint (alpha 0x33) for alternating stripes.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.utils_file_chooser_list_row, null);

        try
        {
            ViewGroup rowLayout = (ViewGroup) rowView.findViewById(R.id.utils_file_chooser_list_rowlayout);
            if (position % 2 == 0)
                rowLayout.setBackgroundColor(0x33ffffff);
            ImageView objectTypeView = (ImageView) rowView.findViewById(R.id.objecttype_imageview);
            setImage(objectTypeView, getFile(position));

            filenameView = (TextView) rowView.findViewById(R.id.filename_textview);
            filenameView.setText(getFile(position).getName());

            filetimestampView = (TextView) rowView.findViewById(R.id.timestamp_textview);
            filetimestampView.setText(getTimestamp(getFile(position)));

            filesizeView = (TextView) rowView.findViewById(R.id.filesize_textview);
            filesizeView.setText(getSizeString(getFile(position)));

            permissionsView = (TextView) rowView.findViewById(R.id.permissions_textview);
            permissionsView.setText(getPermissions(getFile(position)));

            ImageView selectFileImage = (ImageView) rowView.findViewById(R.id.select_file_imageview);
            setSelectFileImageAndClickListener(selectFileImage, getFile(position));
        }
        catch (Exception e)
        {
            // A failure while filling the row is logged under the name of the method at the top of
            // the stack trace, and the partly filled row is still returned.
            Log.d(getClass().getName() + " - " + e.getStackTrace()[0].getMethodName(), String.valueOf(e.getMessage()));
        }

        return rowView;
    }

    //*************************************************************************
    public void setFileList(ArrayList<File> files)
    {
        // Only the list that getFile reads changes; the ArrayAdapter keeps the list from the
        // constructor, which still sets the row count.
        this.fileList = files;
    }

    //*************************************************************************
    public File getFile(int position)
    {
        return fileList.get(position);
    }

    //*************************************************************************
    public String getPermissions(File file)
    {
        // Three characters for read, write and execute as checked for this app's process, e.g.
        // "r--" for a file it can read but not change or run.
        String permissions = "";
        if(file.canRead())
            permissions += "r";
        else
            permissions += "-";

        if(file.canWrite())
            permissions += "w";
        else
            permissions += "-";

        if(file.canExecute())
            permissions += "x";
        else
            permissions += "-";

        return permissions;
    }

    //*************************************************************************
    public String getTimestamp(File file)
    {
        // Short locale date plus 24-hour time; a lastModified of 0, which File returns for a
        // missing or unreadable file, prints the epoch.
        DateFormat datePart = DateFormat.getDateInstance(DateFormat.SHORT);
        SimpleDateFormat timePart = new SimpleDateFormat("HH:mm");
        Date date = new Date(file.lastModified());
        return datePart.format(date) + " " + timePart.format(date);
    }


    //********************************************************************
    private String getSizeString(File file)
    {
        String s;

        // Directories show no size; files use 1024-based units with integer division, so 1536
        // bytes shows as 1KB and 1048575 bytes as 1023KB.
        if(file.isDirectory())
            s = "";
        else
        {
            long size = file.length();
            if (size < 1024)
                s = Long.toString(size) + "B";
            else if (size < 1048576) {
                size = size / 1024;
                s = Long.toString(size) + "KB";
            } else if (size < 1073741824) {
                size = size / 1048576;
                s = Long.toString(size) + "MB";
            } else {
                size = size / 1073741824;
                s = Long.toString(size) + "GB";
            }
        }

        return s;
    }


    //*************************************************************************
    private void setImage(ImageView objectTypeView, final File file)
    {
        if(file.isDirectory())
            objectTypeView.setImageResource(R.drawable.ic_folder_blue_48dp);
        else
            objectTypeView.setImageResource(R.drawable.ic_insert_drive_file_blue_48dp);
    }

    //*************************************************************************
    private void setSelectFileImageAndClickListener(ImageView selectFileImage, final File file)
    {
        // In FILES_ONLY mode a directory gets the white icon and no click listener, so it can be
        // opened but not chosen; every other row can be chosen.
        if(file.isDirectory() && mode == FileChooser.FILES_ONLY)
        {
            selectFileImage.setImageResource(R.drawable.ic_check_circle_white_48dp); // inactive icon, no action to take
        }
        else
        {
            selectFileImage.setImageResource(R.drawable.ic_check_circle_blue_48dp);
            selectFileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The listener may be null; the dialog closes either way.
                    if(fileListener != null)
                        fileListener.fileSelected(file);
                    dialog.dismiss();
                }
            });
        }
    }

    //*************************************************************************
    public File getCurrentDirectory() {
        return currentDirectory;
    }

    //*************************************************************************
    public void setCurrentDirectory(File currentDirectory) {
        this.currentDirectory = currentDirectory;
    }



}
