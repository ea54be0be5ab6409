/*
 * Browses the schedules folder as a directory tree, listing each folder's entries except
 * .properties files and showing the current path as tappable breadcrumb text views in the toolbar.
 * Tapping a folder, the up button, a breadcrumb, creating a folder and resuming the screen all go
 * through listLocalDirectory. That method updates the shared currentDirectory and rebuilds the
 * adapter, navigation icon and breadcrumbs. Tapping a file, or picking a task in the new-schedule
 * dialog, opens ScheduleWindowActivity with a task title, type, path and editing flag. The first
 * listing happens in onResume, after onCreate has set currentDirectory to the schedules folder.
 */
package com.galbelor.gui.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.ReadData;
import com.galbelor.gui.utils.Admob;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class ScheduleTableActivity extends AppCompatActivity implements ScheduleTableListener{

    /**
     * Entries of the folder now shown; replaced on every successful listing.
     */
    private ArrayList<File> fileList;
    /**
     * Rebuilt for each listing; the up button reads the shown folder from it, so a listing must
     * have succeeded before that button is used.
     */
    private ScheduleTableAdapter adapter;
    private ListView listView;
    private ImageView parentDirectoryButton;
    private HorizontalScrollView horScrollView;

    private ViewGroup linearLayout;

    /**
     * Set to each folder that lists successfully; read only through getRootDirectory.
     */
    private File rootDirectory;
    /**
     * Absolute path of the last folder passed to listLocalDirectory, kept even when its listing
     * failed; new folders are created inside it and onResume relists it.
     */
    private String currentDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.core_schedule_table_activity);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.schedule_table_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ImageView newScheduleButton = (ImageView) toolbar.findViewById(R.id.new_schedule_button_view);
        ImageView newFolderButton  = (ImageView) toolbar.findViewById(R.id.new_folder_button_view);
        parentDirectoryButton = (ImageView) toolbar.findViewById(R.id.navigation_button_view);

        horScrollView = (HorizontalScrollView) toolbar.findViewById(R.id.horizontal_scroll_view);
        linearLayout = (ViewGroup) toolbar.findViewById(R.id.linear_layout);

        listView = (ListView) findViewById(R.id.core_schedule_table_listview);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file =(File) listView.getItemAtPosition(position);

                // Folders are opened in place in this list; any other entry is treated as a
                // schedule file and opened for editing.
                if (file.isDirectory()){
                    listLocalDirectory(file);
                } else {
                    try {
                        String path = file.getAbsolutePath();
                        Intent intent = new Intent(com.galbelor.gui.core.ScheduleTableActivity.this, ScheduleWindowActivity.class);
                        // Title and type come from the file's own parameters; any exception while
                        // reading them or starting the activity ends in the toast below.
                        String taskTitle = ReadData.getPar(path,"Task.TASK_TITLE");
                        String taskType = ReadData.getPar(path, "Task.TASK_TYPE");
                        intent.putExtra("tasktitle", taskTitle);
                        intent.putExtra("tasktype", taskType);
                        intent.putExtra("path",path);
                        intent.putExtra("editing", true);
                        startActivity(intent);
                    } catch (Exception e){
                        Toast.makeText(ScheduleTableActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });


        parentDirectoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = adapter.getCurrentDirectory();
                // Going up stops at the schedules folder and at the filesystem root, which has no
                // parent.
                if ((file.getAbsolutePath().equals(Paths.SCHEDULES_FOLDER)) || file.getParentFile() == null){
                    return;
                } else {
                    File parentFile = file.getParentFile();
                    listLocalDirectory(parentFile);
                }
            }
        });



        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newFolder();

            }
        });

        newScheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newSchedule();
            }
        });

        // Only the starting path is set here; the list itself is filled in onResume.
        currentDirectory = Paths.SCHEDULES_FOLDER;

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.schedule_table_linearlayout);
        Admob ad = new Admob(this);
        ad.displayAds(true,mainLayout,null);

    }

    protected void onResume(){
        super.onResume();
        // Relisting on every resume also shows schedules saved or deleted while another activity
        // was in front, and keeps the folder the user was last in.
        File dir = new File(currentDirectory);
        listLocalDirectory(dir);

    }


    private void newFolder(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Create new subfolder");
        final EditText input = new EditText(this);
        // Specify the type of input expected;
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);


        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                 String name = input.getText().toString();
                // An empty name resolves to the current folder itself, and mkdirs returns false
                // for a folder that already exists as well as on failure, so both cases show the
                // toast.
                File newFolder = new File(currentDirectory+ "/" +name);
                boolean success = newFolder.mkdirs();
                if (!success){
                    Toast.makeText(ScheduleTableActivity.this, "Failed to create task folder.  Use alphanumeric characters only", Toast.LENGTH_LONG).show();
                }else {
                    // The new folder becomes the current one.
                    listLocalDirectory(newFolder);
                }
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


    public void setNavigationIcon(File currentDirectoryPath){
        // Only the filesystem root has no parent, so it gets the back arrow; every other folder
        // gets the up arrow.
        if (currentDirectoryPath.getParentFile() == null){
            parentDirectoryButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
        } else {
            parentDirectoryButton.setImageResource(R.drawable.ic_arrow_upward_white_48dp);
        }
    }


    public void setTextViews(File currentDirectoryPath) {
        ArrayList<String> pathComponents = getPathComponents(currentDirectoryPath);

        linearLayout.removeAllViewsInLayout();

        //get index of path to set as root location
        ArrayList<String> tasksFolderPathComponents = getPathComponents(new File(Paths.TASKS_FOLDER));
        // Starting at the last index of the tasks folder's components hides the leading folders:
        // with a tasks folder /a/b/tasks (3 components) and a current folder /a/b/s/sub, the loop
        // starts at index 2 and shows /s and /sub.
        for (int i = tasksFolderPathComponents.size()-1; i < pathComponents.size(); i++) {
            String name = pathComponents.get(i);
            // Each listener needs its own copy of the index to rebuild its path.
            final int currentIndex = i;
            TextView tv = new TextView(this);
            tv.setText("/"+name);
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setPadding(0,0,0,0);
            tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            tv.setTextSize(18);
            tv.setTextColor(Color.WHITE);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    File clickedDirectory = getClickedPath(pathComponents,currentIndex);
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

    /**
     * Collects names from the leaf upward and stops before the root: /a/b/c gives [a, b, c], and
     * /a gives [a].
     */
    private ArrayList<String> getPathComponents(File dir) {
        ArrayList<String> comps = new ArrayList<String>();
        File f = dir.getAbsoluteFile();

        try {
            do {
                comps.add(0, f.getName());
                f = f.getParentFile();
            } while (f.getParentFile() != null);
        } catch (Exception ex){
            return comps;
        }
        return comps;
    }

    /**
     * Joins components 0 to selectedIndex into an absolute path: [a, b, c] with index 1 gives
     * /a/b.
     */
    private File getClickedPath(ArrayList<String> pathComponents,int selectedIndex){
        String path  = "";
        for (int i = 0; i <= selectedIndex; i++){
                  path = path + "/"+pathComponents.get(i);
        }
        return new File (path);


    }


    /**
     * Returns true when the folder could not be listed and false when the list and toolbar were
     * rebuilt.
     */
    private boolean listLocalDirectory(File dir){
        boolean result = true;
        // Updated before listing, so a failed listing still changes the folder that onResume and
        // newFolder use.
        currentDirectory = dir.getAbsolutePath();
        File[] fileArray = dir.listFiles(new FilenameFilter(){
            public boolean accept(File dir, String name) {
                    // Hides .properties files, so only folders and other files appear.
                    return !name.endsWith(".properties");
                }
            }
        );

        // listFiles returns null when dir is not a directory or cannot be read.
        if (fileArray == null)
            Toast.makeText(this, "Cannot list files in this folder",Toast.LENGTH_LONG).show();
        else {
            fileList = new ArrayList<File>(Arrays.asList(fileArray));
            adapter = new ScheduleTableAdapter(this,this, fileList, dir);
            listView.setAdapter(adapter);
            setRootDirectory(dir);
            setNavigationIcon(dir);
            setTextViews(dir);
            // The delay gives the newly added breadcrumbs time to be laid out, so scrolling to the
            // right end shows the current folder's name.
            horScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    horScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            }, 100L);
            result = false;
        }
        return result;
    }

    /**
     * Relists localDir with a fresh adapter, navigation icon and breadcrumbs.
     */
    public void refresh(File localDir){
        listLocalDirectory(localDir);
    }

    public void newSchedule(){
        try {
            // names and taskFiles share indexes, so the index the dialog reports picks both a
            // title and its file.
            final Vector<File> taskFiles = ReadData.getTaskFiles();
            final String[] names = new String[taskFiles.size()];
            for (int i = 0; i < taskFiles.size();i++){
                names[i] =  taskFiles.get(i).getName();
            }

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(com.galbelor.gui.core.ScheduleTableActivity.this);
            builder.setTitle("Select task to schedule:");

            builder.setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The title shown is the task file's name.
                    String taskTitle = names[id];
                    Intent intent = new Intent(com.galbelor.gui.core.ScheduleTableActivity.this, ScheduleWindowActivity.class);
                    //read task type from the task file
                    String taskType =  ReadData.getPar(taskFiles.get(id).getAbsolutePath(),"Task.TASK_TYPE");
                    intent.putExtra("tasktitle", taskTitle);
                    intent.putExtra("tasktype", taskType);
                    // An empty path with editing false asks for a new schedule, unlike tapping a
                    // listed file, which passes its path with editing true.
                    intent.putExtra("path","");
                    intent.putExtra("editing", false);
                    startActivity(intent);
                }

            });
            android.app.AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e){
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }



}
