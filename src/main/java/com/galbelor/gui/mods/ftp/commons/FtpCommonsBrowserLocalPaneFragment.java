/*
 * Browses the device's local file system in a ListView, starting from external storage, with an
 * up/back button, a root chooser and a clickable breadcrumb of path parts. listLocalDirectory() is
 * the shared path for every move: it records the directory, tells the hosting activity through
 * output(), builds a fresh adapter over dir.listFiles(), then refreshes the navigation icon and
 * breadcrumb and scrolls the breadcrumb to its right end. The hosting activity must implement
 * OnFragmentInteractionListener, and listLocalDirectory() builds its adapter on the static
 * parentActivity that newInstance() stores.
 */
package com.galbelor.gui.mods.ftp.commons;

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

// ##################################################################################################
public class FtpCommonsBrowserLocalPaneFragment extends Fragment {

    //##################################################################################################
    //# Variables
    //##################################################################################################
    private File rootDirectory;
    /**
     * Absolute path of the directory last passed to listLocalDirectory(), or of external storage
     * after onCreateView().
     */
    private String currentDirectory;
    private ArrayList<File> fileList;

    private ListView listView;
    private View view;
    private OnFragmentInteractionListener mListener;
    private FtpCommonsBrowserLocalListAdapter adapter;
    /**
     * Static, so shared by every instance of this fragment and set only by newInstance();
     * listLocalDirectory() builds adapters with it and, when needed, finds the list view through
     * it.
     */
    private static AppCompatActivity parentActivity;
    private ImageView navigationButton;
    private HorizontalScrollView horScrollView;
    /**
     * Holds the breadcrumb TextViews, one per path part, rebuilt by setTextViews().
     */
    private ViewGroup linearLayout;

    //##################################################################################################
    //# newInstance()
    //##################################################################################################
    public static FtpCommonsBrowserLocalPaneFragment newInstance(AppCompatActivity activity) {

        // No arguments are set on the fragment; it picks its starting directory itself in
        // onCreateView().
        parentActivity = activity;

        FtpCommonsBrowserLocalPaneFragment fragment =
                new FtpCommonsBrowserLocalPaneFragment();

        return fragment;

    } // End of newInstance()


    //##################################################################################################
    //# onCreate()
    //##################################################################################################
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    } // End of onCreate()


    //##################################################################################################
    //# onCreateView()
    //##################################################################################################
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {


        view = inflater.inflate(R.layout.mods_ftp_commons_browser_local_pane_fragment,
                container,
                false);


        Toolbar toolbar = (Toolbar) view.findViewById(R.id.mods_ftp_commons_browser_local_pane_top_toolbar);
        ImageView rootSystemButton = (ImageView) toolbar.findViewById(R.id.rootsystem_button_view);
        navigationButton = (ImageView) toolbar.findViewById(R.id.navigation_button_view);
        horScrollView = (HorizontalScrollView) toolbar.findViewById(R.id.horizontal_scroll_view);
        linearLayout = (ViewGroup) toolbar.findViewById(R.id.linear_layout);

        listView = (ListView) view.findViewById(R.id.mods_ftp_commons_browser_local_pane_listview);
        listView.setClickable(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only directory rows open on a tap; tapping a file does nothing, and file actions
                // go through the row's options icon.
                File file = (File) listView.getItemAtPosition(position);
                if (file.isDirectory()){
                    listLocalDirectory(file);
                }
            }
        });

        navigationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The directory comes from the adapter, which each successful listLocalDirectory()
                // replaces with one built for the listed folder.
                File file = adapter.getCurrentDirectory();
                // At a file system root there is no parent, so the button opens the root chooser
                // instead, matching the back arrow setNavigationIcon() shows there.
                if (file.getParentFile()==null){
                     selectRootFileSystem();
                } else {
                    File parentFile = file.getParentFile();
                    listLocalDirectory(parentFile);
                }
            }
        });

        rootSystemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectRootFileSystem();
            }
        });

        // The first listing is always external storage, and unlike listLocalDirectory() it sends
        // no directory message to the listener.
        currentDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dir = new File(currentDirectory);

        File[] fileArray = dir.listFiles();
        // listFiles() returns null when the folder cannot be read; here that gives an empty list
        // rather than an error.
        if (fileArray == null){
            fileList = new ArrayList<File>();
        } else {
            fileList = new ArrayList<File>(Arrays.asList(fileArray));
        }

        // This first adapter is built on getActivity(), while later ones from listLocalDirectory()
        // use the static parentActivity.
        adapter = new FtpCommonsBrowserLocalListAdapter(getActivity(), fileList, dir, this);
        listView.setAdapter(adapter);
        // rootDirectory is set to the directory just listed, here and in listLocalDirectory(), so
        // it tracks the current folder.
        setRootDirectory(dir);
        setNavigationIcon(dir);
        setTextViews(dir);

        // Delayed so the freshly added breadcrumb views are laid out before scrolling right, which
        // brings the deepest path part into view.
        horScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                horScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);


        return view;

    } // End of onCreateView()


    //##################################################################################################
    //# output()
    //##################################################################################################
    public void output(String message) {

        // Messages are dropped while no listener is attached, that is before onAttach() or after
        // onDetach(); the listener's returned string is not used.
        if (mListener != null) {
            mListener.onFragmentInteraction(message);
        }

    } // End of output()


    //##################################################################################################
    //# onAttach()
    //##################################################################################################
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {
            // The hosting activity must implement the listener; otherwise attaching fails at once
            // with a ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    } // End of onAttach()


    //##################################################################################################
    //# onDetach()
    //##################################################################################################
    @Override
    public void onDetach() {

        super.onDetach();
        mListener = null;

    } // End of onDetach()


    //##################################################################################################
    //# interface OnFragmentInteractionListener
    //##################################################################################################
    public interface OnFragmentInteractionListener {
        String onFragmentInteraction(String message);
    }

    public void setNavigationIcon(File currentDirectoryPath) {

        // A root with no parent shows the back arrow and any other folder the upward arrow,
        // matching what the navigation button does in each case.
        if (currentDirectoryPath.getParentFile()==null) {
            navigationButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
        } else {
            navigationButton.setImageResource(R.drawable.ic_arrow_upward_white_48dp);
        }

    }

    public void setTextViews(File currentDirectoryPath) {

        final ArrayList<String> pathComponents = getPathComponents(currentDirectoryPath);

        // Old breadcrumb views are removed first so the row holds only the parts of the new path.
        linearLayout.removeAllViewsInLayout();

        for (int i=0; i < pathComponents.size(); i++) {

            final String name = pathComponents.get(i);
            final int currentIndex = i;

            TextView tv = new TextView(getActivity());
            // Each part is shown with a leading slash; a click lists the path made of the parts up
            // to and including it, as built by getClickedPath().
            tv.setText("/"+name);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setPadding(0,0,0,0);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(18);

            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    File clickedDirectory = getClickedPath(pathComponents, currentIndex);
                    listLocalDirectory(clickedDirectory);
                }
            });

            linearLayout.addView(tv);

        }

    }

    public File getRootDirectory() {

        return rootDirectory;

    }


    public void setRootDirectory(File rootDirectory) {

        this.rootDirectory = rootDirectory;

    }

    public String getCurrentDirectory() {

        return currentDirectory;

    }

    private ArrayList<String> getPathComponents(File dir) {

        ArrayList<String> comps = new ArrayList<String>();
        File f = dir.getAbsoluteFile();

        // Walks upward adding each name at the front and stops once the next parent would be the
        // root: /storage/emulated/0 yields storage, emulated, 0. For / itself the root's empty
        // name is added, then getParentFile() on null throws and the catch ends the loop with one
        // empty part.
        while (true) {
            try {
                comps.add(0, f.getName());
                f = f.getParentFile();
                if (f.getParentFile() == null)
                    break;
            } catch (Exception e) {
                break;
            }
        }

        return comps;

    }


    private File getClickedPath(ArrayList<String> pathComponents, int selectedIndex) {

        String path = "";

        // Rebuilds an absolute path from the first selectedIndex + 1 parts: with parts storage,
        // emulated, 0 and index 1 the result is /storage/emulated.
        for(int i=0; i <= selectedIndex; i++) {
            path += '/' + pathComponents.get(i);
        }

        return new File(path);

    }

    private void selectRootFileSystem() {

        final CharSequence[] items = { "Local Storage", "System" };
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Select File System");
        // -1 preselects no item; choosing one lists it at once and closes the dialog, index 0
        // being external storage and index 1 the system root directory.
        alert.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int sel ) {
                File rootSystem = Environment.getExternalStorageDirectory();
                if (sel == 1) {
                    rootSystem = Environment.getRootDirectory();
                }
                listLocalDirectory(rootSystem);
                dialog.dismiss();
            }
        });

        alert.show();

    }

    public boolean listLocalDirectory(File dir) {

        boolean error = true;

        try {

            error = false;

            // The field and the listener message are updated before listing, so when listFiles()
            // returns null they already name dir while the adapter, icon and breadcrumb still show
            // the previous folder.
            currentDirectory = dir.getAbsolutePath();
            output(FtpCommonsBrowser.SET_CURRENT_LOCAL_DIRECTORY +
                    currentDirectory);

            File[] fileArray = dir.listFiles();
            if (fileArray == null) {
                Toast.makeText(getActivity(), "Cannot list files in this folder", Toast.LENGTH_LONG).show();
                error = true;
            } else {

                fileList = new ArrayList<File>(Arrays.asList(fileArray));

                // A new adapter is built for each listing rather than calling setFileList(), so
                // the adapter's stored directory always matches the folder shown.
                adapter = new FtpCommonsBrowserLocalListAdapter(parentActivity,
                        fileList,
                        dir,
                        this);

                // Make sure listview object is instantiated
                if (listView == null) {
                    // The lookup goes through the static parentActivity, used when onCreateView()
                    // has not set listView.
                    listView = (ListView) parentActivity.findViewById (R.id.mods_ftp_commons_browser_local_pane_listview);
                }

                listView.setAdapter(adapter);
                setRootDirectory(dir);
                setNavigationIcon(dir);
                setTextViews(dir);
                horScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        horScrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                }, 100);

            }

        } catch (Exception e) {

            Log.debug(e);
            error = true;

        }

        // true when listFiles() returned null or the listing threw.
        return error;

    }


} // End of FtpCommonsBrowserLocalPaneFragment Class
