/*
 * Browses the folders under Paths.TASKS_FOLDER. It lists each folder's entries in a ListView,
 * hiding names that end in ".properties", and shows a clickable breadcrumb trail in the toolbar.
 * onCreate wires the list, up, new-folder and new-task controls and starts at the tasks folder;
 * onResume then lists currentDirectory. Every navigation goes through listLocalDirectory: item
 * taps, the up button, breadcrumb taps, folder creation and the refresh callback. Each successful
 * listing rebuilds the adapter, the navigation icon and the breadcrumbs together.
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
import com.galbelor.gui.utils.Admob;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class TaskTableActivity extends AppCompatActivity implements TaskTableListener{
    /**
     * Set to each directory that lists successfully; it is read only through getRootDirectory.
     */
    private File rootDirectory;
    /**
     * Absolute path used by new-folder, new-task and onResume. listLocalDirectory sets it before
     * trying the listing, so it changes even when the listing fails.
     */
    private String currentDirectory;

    /**
     * Replaced with a new list on every successful listing.
     */
    private ArrayList<File> fileList;
    private TaskTableAdapter adapter;
    private ListView listView;
    private ImageView parentDirectoryButton;
    private ViewGroup linearLayout;
    private HorizontalScrollView horScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_task_table_activity);
        Toolbar toolbar = findViewById(R.id.task_table_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ImageView newTaskButton = toolbar.findViewById(R.id.new_task_button_view);
        ImageView newFolderButton = toolbar.findViewById(R.id.new_folder_button_view);
        parentDirectoryButton = toolbar.findViewById(R.id.navigation_button_view);
        horScrollView = toolbar.findViewById(R.id.horizontal_scroll_view);
        linearLayout = toolbar.findViewById(R.id.linear_layout);

        listView = findViewById(R.id.core_task_table_listview);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                final File file = (File) listView.getItemAtPosition(position);
                // Folders open in place; any other entry's absolute path is handed to EditTask.
                if(file.isDirectory()){
                    listLocalDirectory(file);
                } else{
                    new EditTask().editTask(file.getAbsolutePath(),TaskTableActivity.this);
                }
            }
        });

        parentDirectoryButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Navigate to parent.  Stops at the tasks folder (root)
                // The directory comes from the adapter, which is made only by a successful
                // listing, so until one the button does nothing.
                if(adapter == null) return;
                File file = adapter.getCurrentDirectory();
                // This is an exact string match on absolute paths, so the button does nothing at
                // the tasks folder.
                if(!file.getAbsolutePath().equals(Paths.TASKS_FOLDER)) {
                    if (file.getParentFile() != null) {
                        File parentDirectory = file.getParentFile();
                        listLocalDirectory(parentDirectory);
                    }
                }
            }
        });
        // The add new folder button.
        newFolderButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                newFolder();
            }
        });
        // The add new task button.
        newTaskButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The task type screen receives the folder being shown as its "path" extra.
                Intent tasklist = new Intent(TaskTableActivity.this,TaskTypeList.class);
                tasklist.putExtra("path",currentDirectory);
                startActivity(tasklist);
            }
        });
        // Start in tasks folder
        currentDirectory = Paths.TASKS_FOLDER;
        // Ads go into the main layout.
        LinearLayout mainLayout = findViewById(R.id.task_table_linearlayout);
        new Admob(TaskTableActivity.this).displayAds(true,mainLayout,null);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // onResume runs after onCreate, so the first pass lists the tasks folder. Later passes
        // re-list, which shows files added while another screen was open.
        File dir = new File(currentDirectory);
        listLocalDirectory(dir);
    }
    
    private void newFolder(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Create new subfolder");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                String name = input.getText().toString();
                // An empty name gives currentDirectory plus a trailing slash, which names the
                // existing folder. mkdirs then returns false and the failure toast shows.
                String newdirpath = currentDirectory + "/" + name;
                File newDir = new File(newdirpath);
                // mkdirs also returns false when the folder already exists.
                boolean success = newDir.mkdirs();
                if (!success) {
                    Toast.makeText(TaskTableActivity.this, "Failed to create task folder.  Use alphanumeric characters only", Toast.LENGTH_LONG).show();
                }
                else {
                    // On success the new folder is opened.
                    listLocalDirectory(newDir);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.cancel();
            }
        });
        builder.show();
    }    
    
    public void setNavigationIcon(File currentDirectoryPath){
        // A back arrow is shown only at the file system root (no parent); everywhere else an up
        // arrow is shown.
        if(currentDirectoryPath.getParentFile() == null){
            parentDirectoryButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
        }
        else{
            parentDirectoryButton.setImageResource(R.drawable.ic_arrow_upward_white_48dp);
        }
    }    
    
    public void setTextViews(File currentDirectoryPath){
        // Get the components of the path of the folder being displayed
        final ArrayList<String> pathComponents = getPathComponents(currentDirectoryPath);
        // Remove old views
        linearLayout.removeAllViewsInLayout();
        // Get the root components;  don't want to put root path in menu
        ArrayList<String> tasksFolderPathComponents = getPathComponents(new File(Paths.TASKS_FOLDER));
        // Then show the subpaths
        for(int i=tasksFolderPathComponents.size()-1 ; i<pathComponents.size(); i++){
            String name = pathComponents.get(i);
            // Captured so each label knows how many leading components make up its folder.
            final int currentIndex = i;
            TextView tv = new TextView(this);
            tv.setText("/" + name);
            tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setPadding(0, 0, 0, 0);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(18);
            tv.setTextColor(Color.WHITE);
            tv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // Navigate to the clicked directory and set text views
                    File clickedDirectory = getClickedPath(pathComponents,currentIndex);
                    listLocalDirectory(clickedDirectory);
                }
            });
            // Add this new view to layout
            linearLayout.addView(tv);
        }
    }    
    
    public File getRootDirectory(){
        return rootDirectory;
    }
    public void setRootDirectory(File rootDirectory){
        this.rootDirectory = rootDirectory;
    }
    public String getCurrentDirectory(){
        return currentDirectory;
    }
    
    /**
     * Collects path names from the root down. For /a/b/c it adds "c", "b", then "a"; the loop
     * stops at "/", whose parent is null, so the result is [a, b, c] with no empty root entry.
     */
    private ArrayList<String> getPathComponents(File dir){
        ArrayList<String> comps = new ArrayList<>();
        File f = dir.getAbsoluteFile();
        do{
            try{
                comps.add(0,f.getName());
                f = f.getParentFile();
                // Throws once the file system root has been passed, which ends the loop
                File dummy = f.getParentFile();
            } catch(Exception e){
                break;
            }
        }while (f.getParentFile()!=null);
        return comps;
    }
    
    /**
     * Rejoins components 0 through selectedIndex with leading slashes. For [x, y, tasks, sub] and
     * index 2 this gives /x/y/tasks.
     */
    private File getClickedPath(ArrayList<String> pathComponents, int selectedIndex) {
        String path = "";
        for(int i = 0;i<=selectedIndex;i++) {
            path += "/" + pathComponents.get(i);
        }
        return new File(path);
    }        
    
    /**
     * Returns true when the folder cannot be listed and false when it can; the callers shown
     * ignore the result. On failure only a toast appears, and the adapter and breadcrumbs keep the
     * previous folder.
     */
    private boolean listLocalDirectory(File dir){
        boolean result = true;
        File[] fileArray;
        currentDirectory = dir.getAbsolutePath();
        // listFiles returns null when dir is not a readable directory, which is the failure case
        // below.
        fileArray = (dir.listFiles(new FilenameFilter() {public boolean accept(File file,String filename){return !(filename.endsWith(".properties"));}}));
        if (fileArray == null){
            Toast.makeText(this, "Cannot list files in this folder", Toast.LENGTH_LONG).show();
        }
        else{
            fileList = new ArrayList<>(Arrays.asList(fileArray));
            // A fresh adapter carries dir, which the up button reads back through
            // getCurrentDirectory.
            adapter = new TaskTableAdapter(this,this,fileList,dir);
            listView.setAdapter(adapter);
            setRootDirectory(dir);
            setNavigationIcon(dir);
            setTextViews(dir);
            // Scrolls the breadcrumb bar to its right end so the deepest folder is visible. The
            // short delay gives the newly added labels a chance to be laid out first.
            horScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    horScrollView.fullScroll(LinearLayout.FOCUS_RIGHT);
                }
            }, 100); 
            result = false;
        }
        return result;
    }    
    
    @Override
    public void refresh(File localDir){
        listLocalDirectory(localDir);
    }
    
}
