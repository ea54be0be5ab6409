/*
 * Shows the text of one log file and lets the user switch logs, reload, clear the log and copy it.
 * onCreate fills a spinner with two fixed log names followed by every file in the task-log folder.
 * Choosing an entry points logFile at the main logs folder or the task-log folder, depending on
 * the name's prefix, and reloads the view. The first file comes from the "filepath" extra, and its
 * name is selected in the spinner through a posted runnable. The toolbar buttons, onResume and the
 * long-press menu all lead to refresh, clearLog and copy.
 */
package com.galbelor.gui.mods.log;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galbelor.R;
import com.galbelor.engine.core.Paths;
import com.galbelor.gui.utils.Admob;
import com.galbelor.gui.utils.CommonWidgets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class LogViewer extends AppCompatActivity {

    TextView logArea;
    /**
     * The file currently on screen. The spinner listener replaces it, and refresh and clearLog act
     * on it.
     */
    File logFile;

    /**
     * Item ids for the context menu. onCreateContextMenu adds them and onContextItemSelected
     * switches on them, so each one must be distinct.
     */
    final int MENU_COPY = 7;
    final int MENU_REFRESH = 1;
    final int MENU_CLEAR = 2;
    final int MENU_SIZE_18 = 3;
    final int MENU_SIZE_22 = 4;
    final int MENU_SIZE_26 = 5;
    final int MENU_SIZE_30 = 6;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_log_logviewer_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ImageView refreshButton = (ImageView) toolbar.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });
        ImageView clearButton = (ImageView) toolbar.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearLog();
            }
        });

        final Spinner logSpinner = (Spinner)findViewById(R.id.log_selection_spinner);
        final ArrayList<String> logNames = getLognames();
        ArrayAdapter<String> logNamesAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, logNames);
        logNamesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        logSpinner.setAdapter(logNamesAdapter);
        logSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                String log = logNames.get(position);

                // Names starting with outputLog, activityLog or debugLog live in the main logs
                // folder, and every other entry is a task log. For example, debugLog.jsd resolves
                // to LOGS_FOLDER/debugLog.jsd.
                if (log.startsWith("outputLog") || log.startsWith("activityLog") || log.startsWith("debugLog")) {
                    logFile = new File(Paths.LOGS_FOLDER + "/" + log);
                } else {
                    logFile = new File(Paths.TASKLOGS_FOLDER + "/"+ log);
                }
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        logArea = (TextView) findViewById(R.id.log_area);
        // A long press on the text area opens the menu built in onCreateContextMenu.
        registerForContextMenu(logArea);

        String filepath = getIntent().getStringExtra("filepath");
        logFile = new File(filepath);
        // The selection is made later in a posted runnable. The listener then rebuilds logFile
        // from the chosen name and reloads it.
        logSpinner.post(new Runnable() {
            @Override
            public void run() {
                logSpinner.setSelection(new CommonWidgets().getIndex(logSpinner, logFile.getName()));
            }
        });

        LinearLayout layout = (LinearLayout)findViewById(R.id.log_viewer_linearlayout);
        new Admob(this).displayAds(true, layout, null);
    }

    /**
     * Lists the two fixed log names first, then each task-log file name in the order File.list
     * returns them.
     */
    private ArrayList<String> getLognames() {
        ArrayList<String> names = new ArrayList<String>();

        String debugLog = "activityLog.jsd";
        names.add(debugLog);

        String systemLog = "debugLog.jsd";
        names.add(systemLog);

        File logDir = new File(Paths.TASKLOGS_FOLDER);

        ArrayList<String> fileNames = new ArrayList<String>(Arrays.asList(logDir.list()));
        names.addAll(fileNames);
        return names;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mods_log_logviewer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is handled here but does nothing.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads whenever the activity comes back to the front, so text written to the log while it
     * was hidden shows up.
     */
    @Override
    public void onResume(){
        super.onResume();
        refresh();
    }

    /**
     * Reads logFile line by line and adds Paths.line after each line, so the shown text ends with
     * a separator. If reading fails, the text area is not updated and the previous text stays.
     */
    private void refresh(){
        BufferedReader reader = null;
        try{
            reader = new BufferedReader(new FileReader(logFile.getAbsolutePath()));
            StringBuilder fileText = new StringBuilder();
            String lineSep = Paths.line;
            String line;
            while ((line = reader.readLine()) != null) {
                fileText.append(line);
                fileText.append(lineSep);
            }
            logArea.setText(fileText.toString());
            reader.close();
        }catch(Exception e){
            // missing or unreadable log file is ignored
        }finally{
            if (reader != null) {
                try { reader.close(); } catch (IOException e) {}
            }
        }
    }


    /**
     * Empties the log by deleting the file and creating it again, then reloads. If creating the
     * file fails, refresh cannot open it and the old text stays on screen.
     */
    private void clearLog(){
        try{
            logFile.delete();
            logFile.createNewFile();
        }catch(IOException e){}
        refresh();
    }


    /**
     * Builds the menu in code using the MENU_ ids, in the order shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(Menu.NONE, MENU_COPY, Menu.NONE, "Copy to Clipboard");
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "Refresh");
        menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, "Clear");
        menu.add(Menu.NONE, MENU_SIZE_18, Menu.NONE, "Text Size 18");
        menu.add(Menu.NONE, MENU_SIZE_22, Menu.NONE, "Text Size 22");
        menu.add(Menu.NONE, MENU_SIZE_26, Menu.NONE, "Text Size 26");
        menu.add(Menu.NONE, MENU_SIZE_30, Menu.NONE, "Text Size 30");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case MENU_REFRESH: {
                refresh();
                break;
            }
            case MENU_CLEAR: {
                clearLog();
                break;
            }
            // setTextSize with a single value uses scaled pixels, so these sizes follow the user's
            // font scale.
            case MENU_SIZE_18: {
                logArea.setTextSize(18);
                break;
            }
            case MENU_SIZE_22: {
                logArea.setTextSize(22);
                break;
            }
            case MENU_SIZE_26: {
                logArea.setTextSize(26);
                break;
            }
            case MENU_SIZE_30: {
                logArea.setTextSize(30);
                break;
            }

            case MENU_COPY: {
                copy();
                break;
            }
            default: {break;}
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Copies the selected text when the selection is not empty, or else the whole log. For a
     * selection from 10 to 25, the 15 characters between them are copied; when start equals end,
     * the full text is copied.
     */
    private void copy(){
        int startSelection= logArea.getSelectionStart();
        int endSelection = logArea.getSelectionEnd();
        if(logArea.getText() != null && endSelection > startSelection ){
            String selectedText = logArea.getText().toString().substring(startSelection, endSelection);
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("log", selectedText);
            clipboard.setPrimaryClip(clip);

        }else if(logArea.getText() != null){
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("log", logArea.getText());
            clipboard.setPrimaryClip(clip);
        }
    }







}
