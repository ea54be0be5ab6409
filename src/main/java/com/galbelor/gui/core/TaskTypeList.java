/*
 * Shows, as a two-level expandable list, the task types that can be added to a task sequence, and
 * opens the editor activity for the one the user picks. onCreate reads the "path" extra and calls
 * prepareListData, which fills listDataHeader and listDataChild according to the running program
 * name and edition. It then hands both structures to the inner ExpandableListAdapter, which reads
 * them by position to build group and row views. The child-click listener reads the same two
 * structures to recover the tapped label, maps that label to an activity class, forwards the path
 * and closes this screen. prepareListData must run before the adapter is built, because the
 * adapter keeps references to the collections it is given.
 */
package com.galbelor.gui.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Programs;
import com.galbelor.gui.mods.admin.ArchiveLogs;
import com.galbelor.gui.mods.admin.AutoBackup;
import com.galbelor.gui.mods.admin.EmailLogs;
import com.galbelor.gui.mods.archive.Copy;
import com.galbelor.gui.mods.archive.Delete;
import com.galbelor.gui.mods.archive.Unzip;
import com.galbelor.gui.mods.archive.Zip;
import com.galbelor.gui.mods.file.DirectoryListing;
import com.galbelor.gui.mods.file.FileDirSetPermissions;
import com.galbelor.gui.mods.file.FileDirectoryProperties;
import com.galbelor.gui.mods.file.MakeDirectory;
import com.galbelor.gui.mods.ftp.commons.Ftp;
import com.galbelor.gui.mods.ftp.commons.FtpCommand;
import com.galbelor.gui.mods.ftp.commons.FtpMonitor;
import com.galbelor.gui.mods.json.JsonArrayChange;
import com.galbelor.gui.mods.json.JsonFieldChange;
import com.galbelor.gui.mods.json.JsonLoop;
import com.galbelor.gui.mods.json.JsonMonitor;
import com.galbelor.gui.mods.json.JsonObjectChange;
import com.galbelor.gui.mods.misc.Delay;
import com.galbelor.gui.mods.misc.Echo;
import com.galbelor.gui.mods.monitor.DirMonitor;
import com.galbelor.gui.mods.monitor.DirectoryLoop;
import com.galbelor.gui.mods.monitor.FileMonitor;
import com.galbelor.gui.mods.monitor.SubDirectoryLoop;
import com.galbelor.gui.mods.monitor.SubdirMonitor;
import com.galbelor.gui.mods.sftp.maverick.SFtp;
import com.galbelor.gui.mods.sftp.maverick.SFtpMonitor;
import com.galbelor.gui.mods.sftp.maverick.SFtpSynchronize;
import com.galbelor.gui.mods.sftp.maverick.SSH2;
import com.galbelor.gui.mods.tasksequence.TaskSequence;
import com.galbelor.gui.mods.var.Variables;
import com.galbelor.gui.mods.var.VariablesDate;
import com.galbelor.gui.mods.var.VariablesExtract;
import com.galbelor.gui.mods.var.VariablesManipulate;
import com.galbelor.gui.mods.var.VariablesMath;
import com.galbelor.gui.mods.var.VariablesOutput;
import com.galbelor.gui.mods.var.VariablesSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** activity to define the type of a task. List of task type is defined (each Engine) here
 * 
 * Listener has been added to each View in the list to load the appropriate class, falling back to Echo for unmatched types
 */
public class TaskTypeList extends AppCompatActivity {
    /**
     * Built in onCreate over listDataHeader and listDataChild after both have been filled; it
     * holds those same collections, not copies.
     */
    ExpandableListAdapter listAdapter;
    ExpandableListView expListView;
    /**
     * Group titles in display order; a group position from the list view is an index into this
     * list, both in the adapter and in the click listener.
     */
    List<String> listDataHeader;
    /**
     * Maps each group title to its row labels. It is keyed by title, so two groups with the same
     * title would share one entry; prepareListData keeps all titles distinct.
     */
    HashMap<String, List<String>> listDataChild;
    /**
     * Target path taken from the launching intent and passed on unchanged to whichever task
     * activity is opened.
     */
    String path;

    
    //
    // OVERRIDDEN
    //
   
   
    @Override
   public boolean equals( Object obj ) {
      return super.equals( obj );
   }

   
    /** On opening display the list of all task types that could be added to the task sequence
     *  Build the View with the list of task available
     *  Create the click listener to switch to the appropriate Activity (GUI) for the task type that was selected
     *  
     * @param savedInstanceState object with which to restore a previous save state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_task_type_list_activity);
        
        // The launching intent is expected to carry a "path" extra. It is kept in a field so the
        // click listener, which runs later, can forward it.
        path = getIntent().getExtras().getString("path");
        
        // create the expandable list to list the type of task which can be added to the task sequence
        
        expListView = (ExpandableListView) findViewById(R.id.core_task_type_listview);
  
        // Must come before the adapter is created, since the adapter stores these two collections
        // and reads them whenever the list asks for counts or views.
        prepareListData();
  
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
  
        expListView.setAdapter(listAdapter);
  
         
        // add a select listener and define the logic scope of the linked GUI activity for each task type 
        
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                // Resolves the tapped row the same way the adapter's getChild does: the group
                // position picks a title from listDataHeader, the title keys listDataChild, and
                // the child position picks the label. For example, on AbleFtp, group 0 child 1 is
                // the FTP monitor label.
                String selectedItem = listDataChild.get( listDataHeader.get(groupPosition)).get(childPosition);
                Intent intent;
                
                // Matching is done on the display text returned by Messages, not on the resource
                // key, so each branch fetches the same text that prepareListData put into the
                // lists. Branches are tested top to bottom and the first equal label decides the
                // activity.
                if( selectedItem.equals( Messages.getString( "TaskTypes.TASK_SEQUENCE"))) { intent = new Intent( TaskTypeList.this, TaskSequence.class); } 
                else if( selectedItem.equals( Messages.getString( "TaskTypes.ARCHIVE_LOGS"))) { intent = new Intent( TaskTypeList.this, ArchiveLogs.class); }                
                else if( selectedItem.equals( Messages.getString( "TaskTypes.AUTO_BACKUP"))) { intent = new Intent( TaskTypeList.this, AutoBackup.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.EMAIL_LOGS"))) { intent = new Intent( TaskTypeList.this, EmailLogs.class); }  
                else if( selectedItem.equals( Messages.getString( "TaskTypes.ECHO"))) { intent = new Intent( TaskTypeList.this, Echo.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.DELAY"))) { intent = new Intent( TaskTypeList.this, Delay.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.COPY"))) { intent = new Intent( TaskTypeList.this, Copy.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.ZIP"))) { intent = new Intent( TaskTypeList.this, Zip.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.DELETE_FILE"))) { intent = new Intent( TaskTypeList.this, Delete.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.UNZIP"))) { intent = new Intent( TaskTypeList.this, Unzip.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.FILE_DIRECTORY_PROPERTIES"))) { intent = new Intent( TaskTypeList.this, FileDirectoryProperties.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.DIRECTORY_LISTING"))) { intent = new Intent( TaskTypeList.this, DirectoryListing.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.DIRECTORY_MAKE"))) { intent = new Intent( TaskTypeList.this, MakeDirectory.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.FILE_DIRECTORY_SET_PERMISSIONS"))) { intent = new Intent( TaskTypeList.this, FileDirSetPermissions.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.FILE_MONITOR"))) { intent = new Intent( TaskTypeList.this, FileMonitor.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.DIRECTORY_LOOP"))) { intent = new Intent( TaskTypeList.this, DirectoryLoop.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.SUBDIRECTORY_LOOP"))) { intent = new Intent( TaskTypeList.this, SubDirectoryLoop.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.SUBDIRECTORY_MONITOR"))) { intent = new Intent( TaskTypeList.this, SubdirMonitor.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.DIRECTORY_MONITOR"))) { intent = new Intent( TaskTypeList.this, DirMonitor.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.VARIABLES"))) { intent = new Intent( TaskTypeList.this, Variables.class); }                
                else if( selectedItem.equals( Messages.getString( "TaskTypes.VARIABLES_SET"))) { intent = new Intent( TaskTypeList.this, VariablesSet.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.VARIABLES_EXTRACT"))) { intent = new Intent( TaskTypeList.this, VariablesExtract.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.VARIABLES_MANIPULATE"))) { intent = new Intent( TaskTypeList.this, VariablesManipulate.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.VARIABLES_MATH"))) { intent = new Intent( TaskTypeList.this, VariablesMath.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.VARIABLES_DATE"))) { intent = new Intent( TaskTypeList.this, VariablesDate.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.VARIABLES_OUTPUT"))) { intent = new Intent( TaskTypeList.this, VariablesOutput.class); }                  
                else if( selectedItem.equals( Messages.getString( "TaskTypes.FTP"))) { intent = new Intent( TaskTypeList.this, Ftp.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.FTP_COMMAND"))) { intent = new Intent( TaskTypeList.this, FtpCommand.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.FTP_MONITOR"))) { intent = new Intent( TaskTypeList.this, FtpMonitor.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.SSH2"))) { intent = new Intent( TaskTypeList.this, SSH2.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.SFTP_MONITOR"))) { intent = new Intent( TaskTypeList.this, SFtpMonitor.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.SFTP"))) { intent = new Intent( TaskTypeList.this, SFtp.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.SFTP_SYNCHRONIZE"))) { intent = new Intent( TaskTypeList.this, SFtpSynchronize.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.JSON_FIELD_CHANGE"))) { intent = new Intent( TaskTypeList.this, JsonFieldChange.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.JSON_OBJECT_CHANGE"))) { intent = new Intent( TaskTypeList.this, JsonObjectChange.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.JSON_ARRAY_CHANGE"))) { intent = new Intent( TaskTypeList.this, JsonArrayChange.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.JSON_MONITOR"))) { intent = new Intent( TaskTypeList.this, JsonMonitor.class); }
                else if( selectedItem.equals( Messages.getString( "TaskTypes.JSON_LOOP"))) { intent = new Intent( TaskTypeList.this, JsonLoop.class); }
                else {  // task types without their own activity fall back to Echo
                    intent = new Intent( TaskTypeList.this, Echo.class); 
                    }
       
                // The path extra is attached to whichever intent was chosen, including the Echo
                // fallback, so every task activity receives the same target.
                intent.putExtra( "path", path);             
                startActivity( intent);
                // Closes the picker once the task activity has been started, so going back from
                // the task screen does not return to this list.
                finish();
                // Returns false, reporting the click to the list view as not consumed.
                return false;
            }
        });

    }
   
    
    //
    // PRIVATE
    //

    
    /**  Define the list of task that can be added in the task sequence depending on the Galbelor application and Edition
     *  
     */
    private void prepareListData() {
        // Fresh collections are created on every call, so a repeated call replaces the earlier
        // data rather than appending to it. The adapter sees the new collections only if it is
        // built after this call.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
     
        // header
        String AbleCommons = "FTP (Commons Library)";               
          // child
          List<String> listAbleCommons = new ArrayList<String>();
          // Every group's label list is built regardless of program; the program checks at the end
          // decide which lists are attached to the two collections.
          listAbleCommons.add( Messages.getString( "TaskTypes.FTP"));
          listAbleCommons.add( Messages.getString( "TaskTypes.FTP_MONITOR"));
          listAbleCommons.add( Messages.getString( "TaskTypes.FTP_COMMAND"));

        String AbleMaverick = "SFTP (Maverick Library)";
          List<String> listAbleMaverick = new ArrayList<String>();
          listAbleMaverick.add( Messages.getString( "TaskTypes.SFTP"));
          listAbleMaverick.add( Messages.getString( "TaskTypes.SFTP_MONITOR"));
          listAbleMaverick.add( Messages.getString( "TaskTypes.SFTP_SYNCHRONIZE"));
          listAbleMaverick.add( Messages.getString( "TaskTypes.SSH2"));

        String misc = "Miscellaneous";
          List<String> listMisc = new ArrayList<String>();
          listMisc.add( Messages.getString( "TaskTypes.ECHO"));
          listMisc.add( Messages.getString( "TaskTypes.DELAY"));

        String archive = "Archive";
          List<String> listArchive = new ArrayList<String>();
          listArchive.add( Messages.getString( "TaskTypes.COPY"));
          listArchive.add( Messages.getString( "TaskTypes.ZIP"));
          listArchive.add( Messages.getString( "TaskTypes.UNZIP"));
          listArchive.add( Messages.getString( "TaskTypes.DELETE_FILE"));
                                       
        String fileDir = "File/Directory";
          List<String> listFileDir = new ArrayList<String>();
          listFileDir.add( Messages.getString( "TaskTypes.FILE_DIRECTORY_PROPERTIES"));
          listFileDir.add( Messages.getString( "TaskTypes.DIRECTORY_LISTING"));            
          listFileDir.add( Messages.getString( "TaskTypes.DIRECTORY_MAKE"));
          // The set-timestamp label matches none of the branches in the click listener, so
          // selecting it opens the Echo activity through the fallback.
          listFileDir.add( Messages.getString( "TaskTypes.FILE_DIRECTORY_SET_TIMESTAMP"));            
          listFileDir.add( Messages.getString( "TaskTypes.FILE_DIRECTORY_SET_PERMISSIONS"));

          List<String> listWeb = new ArrayList<String>();
          listWeb.add( Messages.getString( "TaskTypes.WEB"));

        String fileDirMonitors = "File/Directory Monitors";
          List<String> listFileDirMonitors = new ArrayList<String>();
          listFileDirMonitors.add( Messages.getString( "TaskTypes.FILE_MONITOR"));
          listFileDirMonitors.add( Messages.getString( "TaskTypes.DIRECTORY_LOOP"));
          listFileDirMonitors.add( Messages.getString( "TaskTypes.DIRECTORY_MONITOR"));

        String subDirMonitors = "Subdirectory Monitors";
          List<String> listSubDirMonitors = new ArrayList<String>();
          listSubDirMonitors.add( Messages.getString( "TaskTypes.SUBDIRECTORY_MONITOR"));
          listSubDirMonitors.add( Messages.getString( "TaskTypes.SUBDIRECTORY_LOOP"));

        String vars = "Variables";
          List<String> listVars = new ArrayList<String>();
          listVars.add( Messages.getString( "TaskTypes.VARIABLES"));
          listVars.add( Messages.getString( "TaskTypes.VARIABLES_SET"));
          listVars.add( Messages.getString( "TaskTypes.VARIABLES_OUTPUT"));
          listVars.add( Messages.getString( "TaskTypes.VARIABLES_MANIPULATE"));
          listVars.add( Messages.getString( "TaskTypes.VARIABLES_EXTRACT"));
          listVars.add( Messages.getString( "TaskTypes.VARIABLES_MATH"));
          listVars.add( Messages.getString( "TaskTypes.VARIABLES_DATE"));

          List<String> listTaskCtrl = new ArrayList<String>();
          listTaskCtrl.add( Messages.getString( "TaskTypes.SET_TASK_PARAMETER"));

        String taskAdmin = "Administrative";
          List<String> listTaskAdmin = new ArrayList<String>();
          listTaskAdmin.add( Messages.getString( "TaskTypes.ARCHIVE_LOGS"));
          listTaskAdmin.add( Messages.getString( "TaskTypes.AUTO_BACKUP"));
          listTaskAdmin.add( Messages.getString( "TaskTypes.EMAIL_LOGS"));

        String automizeJson = "JSON";
          List<String> listAutomizeJson = new ArrayList<String>();
          listAutomizeJson.add( Messages.getString( "TaskTypes.JSON_FIELD_CHANGE"));          
          listAutomizeJson.add( Messages.getString( "TaskTypes.JSON_OBJECT_CHANGE"));
          listAutomizeJson.add( Messages.getString( "TaskTypes.JSON_ARRAY_CHANGE"));   
          listAutomizeJson.add( Messages.getString( "TaskTypes.JSON_MONITOR"));
          listAutomizeJson.add( Messages.getString( "TaskTypes.JSON_LOOP"));          
          
        // Holds the same JSON labels as the Automize JSON group except the loop, under its own
        // title. Because the titles differ, the two groups would not collide in the map.
        String jsonitorJson = "JSON Tasks";
          List<String> listJsonitorJson = new ArrayList<String>();
          listJsonitorJson.add( Messages.getString( "TaskTypes.JSON_FIELD_CHANGE"));          
          listJsonitorJson.add( Messages.getString( "TaskTypes.JSON_OBJECT_CHANGE"));
          listJsonitorJson.add( Messages.getString( "TaskTypes.JSON_ARRAY_CHANGE"));          
          listJsonitorJson.add( Messages.getString( "TaskTypes.JSON_MONITOR"));
                 
        // determine which tasks are to be made available 
          
        String ProgramName = Programs.getProgram(); 
        // Program name and edition select the groups below by exact, case-sensitive string
        // comparison. A name that matches none of the conditions leaves both collections empty,
        // and the list then shows no groups.
        String ProgramEdition = Programs.getEdition();
                 
        // The FTP group always comes first when it is present. For AbleFtp it is followed by the
        // seven general groups below, giving 8 groups in all.
        if (( ProgramName.equals( "AbleFtp")) || ( ProgramName.equals( "JaSFtp")) || ( ProgramName.equals( "Automize"))) {
            listDataHeader.add( AbleCommons);                 
            listDataChild.put( AbleCommons, listAbleCommons);     
        }

        // The SFTP group is added only for JaSFtp, or for Automize when the edition is exactly
        // "Enterprise". JaSFtp therefore ends with 9 groups: FTP, SFTP, then the seven general
        // groups.
        if (( ProgramName.equals( "JaSFtp")) || (( ProgramName.equals( "Automize")) && ( ProgramEdition.equals( "Enterprise")))) {   
            listDataHeader.add( AbleMaverick);                 
            listDataChild.put( AbleMaverick, listAbleMaverick);             
        }

        // The seven general groups are added together and in this fixed order for all four
        // programs listed. AutoKrypt gets only these seven, and Automize in any edition other than
        // Enterprise gets FTP plus these seven, 8 in all.
        if (( ProgramName.equals( "AbleFtp")) || ( ProgramName.equals( "JaSFtp")) || ( ProgramName.equals( "Automize")) || ( ProgramName.equals( "AutoKrypt"))) {
            listDataHeader.add( misc);                 
            listDataChild.put( misc, listMisc);
                
            listDataHeader.add( archive);                 
            listDataChild.put( archive, listArchive);    
            
            listDataHeader.add( fileDir);                 
            listDataChild.put( fileDir, listFileDir);
            
            listDataHeader.add( fileDirMonitors);                 
            listDataChild.put( fileDirMonitors, listFileDirMonitors);

            listDataHeader.add( subDirMonitors);                 
            listDataChild.put( subDirMonitors, listSubDirMonitors);

            listDataHeader.add( vars);                 
            listDataChild.put( vars, listVars);
                
            listDataHeader.add( taskAdmin);                 
            listDataChild.put( taskAdmin, listTaskAdmin);    
        }
        
        // Added last, so Automize Enterprise shows 10 groups: FTP, SFTP, the seven general groups
        // and then JSON.
        if (( ProgramName.equals( "Automize")) && ( ProgramEdition.equals( "Enterprise"))) {
           listDataHeader.add( automizeJson);                 
           listDataChild.put( automizeJson, listAutomizeJson);          
        }        
          
        // JSONitor fails every earlier test, so its list holds only this single group.
        if ( ProgramName.equals( "JSONitor")) {
           listDataHeader.add( jsonitorJson);                 
           listDataChild.put( jsonitorJson, listJsonitorJson);          
        }        
    }
    
    
    //
    // INNER CLASS
    //

    
    /** Adapter showing the task type groups and their task types
     * 
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Used only to obtain the layout inflater service when a row or header view has to be
         * created.
         */
        private Context _context;
        private List<String> _listDataHeader; // header titles
        private HashMap<String, List<String>> _listDataChild;        
        
        
        /**
         * Stores the caller's collections by reference, so the adapter shows whatever they contain
         * at the moment the list view queries it.
         */
        public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listChildData) {
            this._context = context;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listChildData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // Two-step lookup: group position to title, then title to label list, then child
            // position to label. It depends on prepareListData always adding a title and its map
            // entry together.
            return this._listDataChild.get( this._listDataHeader.get( groupPosition)).get( childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids repeat across groups; row 0 of every group has id 0. This agrees with
            // hasStableIds returning false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,  ViewGroup parent) {

            final String childText = (String) getChild(groupPosition, childPosition);

            // Reuses a recycled row view when the list supplies one and inflates the row layout
            // only when it does not. The text is set on every call either way, because a recycled
            // view still shows its previous label.
            if (convertView == null) {
            	LayoutInflater infalInflater = (LayoutInflater) this._context
            			.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            	convertView = infalInflater.inflate( R.layout.core_task_type_list_row, null);
            }

            TextView txtListChild = (TextView) convertView
            			.findViewById( R.id.lblListItem);

            txtListChild.setText(childText);
            return convertView;
        	}

        @Override
        public int getChildrenCount(int groupPosition) {
            // Size of the label list for that group's title; each group built by prepareListData
            // has between two and seven rows.
            return this._listDataChild.get( this._listDataHeader.get( groupPosition)).size();
        	}

        @Override
        public Object getGroup(int groupPosition) {
            return this._listDataHeader.get( groupPosition);
        	}

        @Override
        public int getGroupCount() {
            // Number of titles attached by prepareListData, from 1 for JSONitor up to 10 for
            // Automize Enterprise, and 0 for an unrecognised program.
            return this._listDataHeader.size();
        	}

        @Override
        public long getGroupId(int groupPosition) {
            // The position doubles as the id, so ids shift if the group list changes order.
            return groupPosition;
        	}

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup( groupPosition);
            // Same reuse pattern as getChildView: inflate the header layout only when no recycled
            // view is offered.
            if (convertView == null) {
            	LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            	convertView = infalInflater.inflate( R.layout.core_task_type_list_header, null);
            }
 
            TextView lblListHeader = (TextView) convertView
            		.findViewById( R.id.lblListHeader);
            // Bold is applied on every call rather than only after inflation, so fresh and
            // recycled header views end up looking the same.
            lblListHeader.setTypeface( null, Typeface.BOLD);
            lblListHeader.setText(headerTitle);
            
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which would change if the lists changed, so they are
            // declared not stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returns true for every row, so each task label can be clicked and reach the
            // child-click listener set in onCreate.
            return true;
        	}
    	}


}
