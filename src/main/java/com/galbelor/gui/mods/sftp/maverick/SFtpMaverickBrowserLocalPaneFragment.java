/*
 * Shows a browser pane for local storage: a toolbar with a root picker button, an up/back button
 * and a scrolling breadcrumb of path segments, above a list of the current directory's entries. It
 * starts at external storage. Navigation goes through listLocalDirectory: directory taps,
 * breadcrumb taps, the up button, the root picker and the adapter's rename and delete all call it.
 * Each successful call builds a new adapter, redraws the toolbar and reports the new directory to
 * the attached activity through output. The static parentActivity is shared by every instance and
 * is used when those adapters are built.
 */
package com.galbelor.gui.mods.sftp.maverick;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.galbelor.engine.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

// -------------------------------------------------------------------------------------------------------------------------
public class SFtpMaverickBrowserLocalPaneFragment extends Fragment {
    // -------------------------------------------------------------------------------------------------------------------------
    private OnFragmentInteractionListener mListener;
    /**
     * A copy of the most recent listing.
     */
    private ArrayList<File> fileList;
    /**
     * Replaced on every successful listing, and the up button reads its current directory.
     */
    private SFtpMaverickBrowserLocalListAdapter adapter;
    /**
     * The absolute path of the shown directory as a string, which getCurrentDirectory returns.
     */
    private String currentDirectory;
    private View view;
    private ViewGroup linearLayout;
    /**
     * Set to each listed directory, so it always equals the shown directory rather than a fixed
     * top.
     */
    private File rootDirectory;
    private ListView listView;
    private ImageView navigationButton;
    private HorizontalScrollView horScrollView;
    /**
     * Static and set by newInstance and on attach, so all instances share the last activity passed in.
     * listLocalDirectory builds its adapter with it.
     */
    private static AppCompatActivity parentActivity = null;

    //--------------------------------------------------------------------------------------------------------------------------
    public static SFtpMaverickBrowserLocalPaneFragment newInstance(AppCompatActivity activity) {
        // Each call replaces the activity shared by all instances.
        parentActivity = activity;
        return new SFtpMaverickBrowserLocalPaneFragment();
    }

    //--------------------------------------------------------------------------------------------------------------------------
    public SFtpMaverickBrowserLocalPaneFragment() {
    }

    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false, so the container adds the view itself.
        view = inflater.inflate(R.layout.mods_sftp_maverick_browser_local_pane_fragment, container, false);
        Toolbar toolbar = view.findViewById(R.id.mods_sftp_maverick_browser_local_pane_top_toolbar);
        ImageView rootSystemButton = toolbar.findViewById(R.id.rootsystem_button_view);
        navigationButton = toolbar.findViewById(R.id.navigation_button_view);
        horScrollView = toolbar.findViewById(R.id.horizontal_scroll_view);
        linearLayout = toolbar.findViewById(R.id.linear_layout);
        listView = view.findViewById(R.id.mods_sftp_maverick_browser_local_pane_listview);
        listView.setClickable(true);
        // Only directories navigate on tap; files act only through their row's options menu.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                File file = (File) listView.getItemAtPosition(position);
                if (file.isDirectory()) {
                    listLocalDirectory(file);
                }
            }
        });
        // At a directory with no parent, such as "/", the root picker opens; otherwise it goes up
        // one level, e.g. /storage/emulated/0 to /storage/emulated.
        navigationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                File file = adapter.getCurrentDirectory();
                if (file.getParentFile() == null)
                    selectRootFileSystem();
                else {
                    File parentDirectory = file.getParentFile();
                    listLocalDirectory(parentDirectory);
                }
            }
        });
        rootSystemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectRootFileSystem();
            }
        });

        // The first listing is made directly here rather than through listLocalDirectory, so no
        // directory message is sent to the listener at startup.
        currentDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        final File dir = new File(currentDirectory);
        File[] fileArray = dir.listFiles();
        // listFiles returns null for an unreadable path or one that is not a directory, and that
        // case shows an empty list.
        if (fileArray == null)
            fileList = new ArrayList<>();
        else
            fileList = new ArrayList<>(Arrays.asList(fileArray));
        // This first adapter uses getActivity, while later ones use the static parentActivity.
        adapter = new SFtpMaverickBrowserLocalListAdapter(getActivity(), fileList, dir, this);
        listView.setAdapter(adapter);
        setRootDirectory(dir);
        setNavigationIcon(dir);
        setTextViews(dir);
        // The scroll is delayed 100 ms so the new breadcrumb views are laid out first and the last
        // segment ends up visible.
        horScrollView.postDelayed(new Runnable() {
            public void run() {
                horScrollView.fullScroll(horScrollView.FOCUS_RIGHT);
            }
        }, 100L);

        return view;
    }

    //--------------------------------------------------------------------------------------------------------------------------
    public void output(String message) {
        // Messages are dropped while no listener is attached, before onAttach or after onDetach.
        if (mListener != null) {
            mListener.onFragmentInteraction(message);
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The shared activity is updated only for an AppCompatActivity, while any activity that
        // implements the listener is accepted below.
        if (activity instanceof AppCompatActivity)
            parentActivity = (AppCompatActivity) activity;
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onDetach() {
        // The static reference is cleared only if it still points to this fragment's activity, so
        // a newer activity set by another instance is kept.
        if (parentActivity == getActivity())
            parentActivity = null;
        super.onDetach();
        mListener = null;
    }

    //-------------------------------------------------------------------------------------------------------------------------
    public void setNavigationIcon(File currentDirectoryPath) {
        // The back arrow shows at a directory with no parent, where the button opens the root
        // picker; the up arrow shows everywhere else.
        if (currentDirectoryPath.getParentFile() == null)
            navigationButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
        else
            navigationButton.setImageResource(R.drawable.ic_arrow_upward_white_48dp);
    }

    //-------------------------------------------------------------------------------------------------------------------------
    public void setTextViews(File currentDirectoryPath) {
        final ArrayList<String> pathComponents = getPathComponents(currentDirectoryPath);
        // Old breadcrumb segments are removed before the new ones are added.
        linearLayout.removeAllViewsInLayout();
        for (int i = 0; i < pathComponents.size(); i++) {
            String name = pathComponents.get(i);
            // A final copy of the index for the listener, so each segment knows its own depth.
            final int currentIndex = i;
            TextView tv = new TextView(getActivity());
            tv.setText("/" + name);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setPadding(0, 0, 0, 0);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(18);

            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Rebuilds the path from the first segment through the tapped one and lists
                    // it.
                    File clickedDirectory = getClickedPath(pathComponents, currentIndex);
                    listLocalDirectory(clickedDirectory);
                }
            });
            linearLayout.addView(tv);
        }
    }

    //-------------------------------------------------------------------------------------------------------------------------
    public File getRootDirectory() {
        return rootDirectory;
    }

    //-------------------------------------------------------------------------------------------------------------------------
    public void setRootDirectory(File rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    //-------------------------------------------------------------------------------------------------------------------------
    public String getCurrentDirectory() {
        return currentDirectory;
    }

    //-------------------------------------------------------------------------------------------------------------------------
    private ArrayList<String> getPathComponents(File currentDirectoryPath) {
        // For /storage/emulated/0 the loop adds "0", "emulated" and "storage", stopping when the
        // parent of / is null, and returns [storage, emulated, 0]. For "/" itself it adds "" and
        // then calls getParentFile on null; the catch returns [""], which shows as a single "/".
        ArrayList<String> pathComponents = new ArrayList<String>();
        File f = currentDirectoryPath.getAbsoluteFile();
        File parentFile;
        do {
            try {
                pathComponents.add(0, f.getName());
                f = f.getParentFile();
                parentFile = f.getParentFile();
            } catch (Exception e) {
                return pathComponents;
            }
        } while (parentFile != null);
        return pathComponents;
    }

    //-------------------------------------------------------------------------------------------------------------------------
    private File getClickedPath(ArrayList<String> pathComponents, int selectedIndex) {
        // Joins the segments up to the chosen index, each with a leading slash: index 1 of
        // [storage, emulated, 0] gives /storage/emulated, and [""] at index 0 gives "/".
        String path = "";
        for (int i = 0; i <= selectedIndex; i++) {
            path += "/" + pathComponents.get(i);
        }
        return new File(path);
    }

    //-------------------------------------------------------------------------------------------------------------------------
    private void selectRootFileSystem() {
        // Index 0 picks external storage, and index 1 picks the directory that
        // Environment.getRootDirectory returns.
        final CharSequence[] items = {"Local Storage", "System"};

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Select File System");
        // -1 starts with nothing selected; a tap lists the chosen root at once and then closes the
        // dialog.
        alert.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int sel) {
                File rootSystem = Environment.getExternalStorageDirectory();
                if (sel == 1)
                    rootSystem = Environment.getRootDirectory();
                listLocalDirectory(rootSystem);
                dialog.dismiss();
            }
        });

        alert.show();
    }

    //-------------------------------------------------------------------------------------------------------------------------
    // Returns true only when the directory could not be listed.
    public boolean listLocalDirectory(File dir) {
        // Starts as true, so any exception path reports failure.
        boolean error = true;
        try {
            // The current directory and the listener are updated only when the directory can be
            // listed.
            final File[] fileArray = dir.listFiles();
            if (fileArray == null) {
                // Nothing else changes, so the previous listing stays on screen.
                Toast.makeText(getActivity(), "Cannot list files in this folder", Toast.LENGTH_LONG).show();
            } else {
                currentDirectory = dir.getAbsolutePath();
                output(SFtpMaverickBrowser.SET_CURRENT_LOCAL_DIRECTORY + currentDirectory);
                fileList = new ArrayList<>(Arrays.asList(fileArray));
                // Built with the static activity, so rows inflate through whichever activity was
                // set last.
                adapter = new SFtpMaverickBrowserLocalListAdapter(parentActivity, fileList, dir, this);
                // Covers a call made before onCreateView has set listView by looking it up in the
                // parent activity.
                if (listView == null)
                    listView = parentActivity.findViewById(R.id.mods_sftp_maverick_browser_local_pane_listview);
                listView.setAdapter(adapter);
                setRootDirectory(dir);
                setNavigationIcon(dir);
                setTextViews(dir);
                horScrollView.postDelayed(new Runnable() {
                    public void run() {
                        horScrollView.fullScroll(horScrollView.FOCUS_RIGHT);
                    }
                }, 100L);
                error = false;
            }
        } catch (Exception exception) {
            // Any exception is logged and the method reports failure.
            Log.debug(exception);
            error = true;
        }
        return error;
    }

    // -------------------------------------------------------------------------------------------------------------------------
    public interface OnFragmentInteractionListener {

        /**
         * output ignores the returned string.
         */
        String onFragmentInteraction(String message);
    }

    // -------------------------------------------------------------------------------------------------------------------------
}
