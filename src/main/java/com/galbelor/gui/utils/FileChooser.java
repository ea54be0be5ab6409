/*
 * Shows a dialog for browsing the device's directories and passes the chosen entry to a
 * FileSelectedListener. Every move, whether a row tap, a breadcrumb tap, the up/back button or the
 * root chooser, goes through listLocalDirectory. That method lists the folder, filters it by mode,
 * builds a new FileChooserListAdapter for it and redraws the breadcrumb bar and the navigation
 * icon. The adapter holds the directory on display, which the up button reads. Picking an entry
 * and closing the dialog happen in the adapter's per-row check icon. The constructor already lists
 * external storage, so show() can be called right after construction.
 */
package com.galbelor.gui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galbelor.R;

import java.io.File;
import java.util.ArrayList;

// Simple Custom Dialog use a Toolbar to select a local file
public class FileChooser
{
    /**
     * Mode values given to the constructor; getFilteredFiles tests only DIRECTORIES_ONLY and the
     * adapter only FILES_ONLY, so any other value behaves like FILES_AND_DIRECTORIES.
     */
    public static int DIRECTORIES_ONLY = 1;
    public static int FILES_ONLY = 2;
    public static int FILES_AND_DIRECTORIES = 3;

    Activity activity;
    private Dialog dialog;
    private ListView listView;
    private ArrayList<File> fileList;
    private FileChooserListAdapter adapter;
    private FileSelectedListener fileListener;
    private int mode;
    /**
     * Replaced on every successful listing, so it follows the directory on display rather than a
     * fixed starting point.
     */
    private File rootDirectory;
    /**
     * Absolute path of the last directory requested; listLocalDirectory sets it before trying the
     * listing, so it changes even when the listing fails.
     */
    private String currentDirectory;
    private HorizontalScrollView horScrollView;
    private ViewGroup linearLayout;
    private ImageView navigationButton;

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    //*************************************************************************
    public FileChooser(Activity activity, FileSelectedListener fileListener, int mode)
    {
        this.activity = activity;
        this.dialog = new Dialog(activity);
        this.fileListener = fileListener;
        this.mode = mode;
        // The content view must be set before the findViewById calls below, which search inside
        // it.
        dialog.setContentView(R.layout.utils_file_chooser_activity);

        Toolbar toolbar = (Toolbar)dialog.findViewById(R.id.utils_file_chooser_toolbar);
        ImageView rootSystemButton = (ImageView)toolbar.findViewById(R.id.rootsystem_button_view);
        navigationButton = (ImageView)toolbar.findViewById(R.id.navigation_button_view);
        horScrollView  = (HorizontalScrollView)toolbar.findViewById(R.id.horizontal_scroll_view);
        linearLayout = (ViewGroup)toolbar.findViewById(R.id.linear_layout);

        listView = (ListView)dialog.findViewById(R.id.utils_file_chooser_listview);
        listView.setClickable(true);

        // Rows only navigate into directories; tapping a file row does nothing here, because
        // choosing an entry is done through the check icon the adapter puts on each row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick (AdapterView <?> parent, View view,
                                     int position, long id)
            {
                // if the list item clicked is a directory, navigate to the directory that was clickend
                File file = (File)listView.getItemAtPosition(position);
                if (file.isDirectory())
                    listLocalDirectory(file);
            }
        });

        // as if navigation back to a previous directory or the root file system
        navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The displayed directory comes from the adapter, which is only replaced when a
                // listing succeeds; at a filesystem root there is no parent, so the button opens
                // the root chooser instead of going up.
                File file = adapter.getCurrentDirectory();
                if(file.getParentFile() == null)
                    selectRootFileSystem();
                else
                {
                    File parentFile = file.getParentFile();
                    listLocalDirectory(parentFile);
                }
            }
        });

        // ask user for root file system (local storage or system)
        rootSystemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRootFileSystem();
            }
        });

        // set default to root SD card directory
        currentDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dir = new File(currentDirectory);
        File[] fileArray = dir.listFiles();
        fileList = getFilteredFiles(fileArray);
        adapter = new FileChooserListAdapter(activity, fileList, dir, fileListener, dialog, mode);
        listView.setAdapter(adapter);

        setRootDirectory(dir);
        setNavigationIcon(dir);
        setTextViews(dir);

        // Delayed by 100 ms so the new breadcrumb views are laid out before scrolling to the right
        // end, which keeps the deepest folder name visible.
        horScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                horScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100L);
    }


    //*************************************************************************
    public void show()
    {
        dialog.show();
    }

    //*************************************************************************
    public void setNavigationIcon(final File currentDirectoryPath)
    {
        // Back arrow at a root, where the button opens the root chooser; up arrow elsewhere, where
        // it lists the parent.
        if(currentDirectoryPath.getParentFile() == null)
            navigationButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
        else
            navigationButton.setImageResource(R.drawable.ic_arrow_upward_white_48dp);
    }

    //*************************************************************************
    public void setTextViews(final File currentDirectoryPath)
    {
        // One clickable TextView per path segment; tapping segment i rebuilds the path from
        // segments 0..i and lists it, so tapping "/emulated" under /storage/emulated/0 opens
        // /storage/emulated.
        final ArrayList<String> pathComponents = getPathComponents(currentDirectoryPath);

        linearLayout.removeAllViewsInLayout();
        for(int i=0; i<pathComponents.size(); i++)
        {
            final String name = pathComponents.get(i);
            final int currentIndex = i;
            TextView tv = new TextView(activity);
            tv.setText("/"+name);  // add a forward slash to separate directory name
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setPadding(0, 0, 0, 0);  // tighten up the spacinging between boxes
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(18);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File clickedDirectory = getClickedPath(pathComponents, currentIndex);
                    listLocalDirectory(clickedDirectory);
                }
            });
            linearLayout.addView(tv);
        }


    }

    //*************************************************************************
    public File getRootDirectory() {
        return rootDirectory;
    }

    //*************************************************************************
    public void setRootDirectory(File rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    //*************************************************************************
    public String getCurrentDirectory() {
        return currentDirectory;
    }

    //*************************************************************************
    private ArrayList<String> getPathComponents(File dir)
    {
        // Walks up from the absolute path, prepending each name, and stops when the next parent
        // would be the root, so the root adds no segment: /storage/emulated/0 gives [storage,
        // emulated, 0] and /system gives [system].
        ArrayList<String> comps = new ArrayList<String>();
        File f = dir.getAbsoluteFile();
        while(true)
        {
            // When dir is itself a root its parent is null, so the next getParentFile call throws
            // and the catch ends the loop with that single name.
            try
            {
                comps.add(0, f.getName());
                f = f.getParentFile();
                if(f.getParentFile() == null)
                    break;
            }
            catch (Exception e)
            {
                break;
            }
        }

        return comps;
    }

    //*************************************************************************
    private File getClickedPath(ArrayList<String> pathComponents, int selectedIndex)
    {
        // Joins segments 0..selectedIndex, each with a leading slash; [storage, emulated, 0] with
        // index 1 gives /storage/emulated.
        String path = "";
        for(int i=0; i<=selectedIndex; i++)
            path += ("/" + pathComponents.get(i));
        return new File(path);
    }

    //*************************************************************************
    private void selectRootFileSystem()
    {
        // Nothing is preselected (-1); choice 1 opens the system directory and any other choice
        // opens external storage, and the chooser closes after that listing.
        final CharSequence[] items = {"Local Storage","System"};
        AlertDialog.Builder alert = new AlertDialog.Builder(activity); // activity is parent
        alert.setTitle("Select File System");
        alert.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int sel)
            {
                File rootSystem = Environment.getExternalStorageDirectory();
                if(sel == 1)
                {
                    rootSystem = Environment.getRootDirectory();
                }

                listLocalDirectory(rootSystem);
                dialog.dismiss();
            }

        });
        alert.show();
    }

    //*************************************************************************
    private boolean listLocalDirectory(final File dir)
    {
        // Returns true when the folder could not be listed.
        boolean hasError = false;
        currentDirectory = dir.getAbsolutePath();
        // listFiles returns null when dir is not a directory or cannot be read; a toast is shown
        // and the adapter, breadcrumbs and icon stay as they were.
        File[] fileArray = dir.listFiles();
        if (fileArray == null)
        {
            Toast.makeText(activity, "Cannot list files in this folder",  Toast.LENGTH_LONG).show();
            hasError = true;
        }
        else
        {
            fileList = getFilteredFiles(fileArray);
            adapter = new FileChooserListAdapter(activity, fileList, dir, fileListener, dialog, mode);
            listView.setAdapter(adapter);

            setRootDirectory(dir);
            setNavigationIcon(dir);
            setTextViews(dir);

            horScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    horScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            }, 100L);
        }

        return hasError;
    }


    //*************************************************************************
    // mode can be DIRECTORIES_ONLY, FILES_ONLY or FILES_AND_DIRECTORIES
    private ArrayList<File> getFilteredFiles(File[] fileArray)
    {
        // Only DIRECTORIES_ONLY drops entries; in FILES_ONLY mode directories stay listed so they
        // can still be opened, and the adapter only makes them unselectable.
        ArrayList<File> list = new ArrayList<File>();

        if(fileArray != null)
        {
            for(int i=0; i<fileArray.length; i++)
            {
                if(mode == DIRECTORIES_ONLY)
                {
                    if(fileArray[i].isDirectory())
                        list.add(fileArray[i]);
                }
                else
                    list.add(fileArray[i]);

            }
        }

        return list;
    }


}
