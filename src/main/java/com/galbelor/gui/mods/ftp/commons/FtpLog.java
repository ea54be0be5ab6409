/*
 * Shows the entries of one FTP transfer log as a striped list and lets the user choose which log
 * to view and the maximum log size. The log spinner is filled with the file names in the FTP logs
 * folder; picking one sets logFile and calls refresh, which reads that log through FtpLogger,
 * turns the two-dimensional result into row lists and installs a new FtpLogAdapter on logTable.
 * The size spinner starts on the stored maximum and writes each pick back through FtpLogger.
 * refresh needs both logFile and logTable set before it runs.
 */
package com.galbelor.gui.mods.ftp.commons;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galbelor.R;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.mods.ftp.commons.FtpLogger;
import com.galbelor.gui.utils.CommonWidgets;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FtpLog extends AppCompatActivity {

  File logFile;
  ListView logTable;

  /**
   * Choices for the size spinner; each is parsed with Integer.parseInt when picked, so every entry
   * must be a plain decimal integer.
   */
  String[] sizeItems = {"50000","100000","200000","500000"};
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.mods_ftp_ftplog_activity);

    // Widget spinner ftp_log_size
    Spinner ftpLognameSpinner = (Spinner) findViewById(R.id.ftp_log_size_spinner);
    final ArrayList<String> logNames = getLognames();
    // Applying the adapter to our spinner
    ArrayAdapter<String> ftpLognameAdapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, logNames);
    ftpLognameAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ftpLognameSpinner.setAdapter(ftpLognameAdapter);
    ftpLognameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
          long arg3) {
        // arg2 is the adapter position, which equals the index in logNames because the adapter was
        // built from that same list.
        String log = logNames.get(arg2);
        logFile = new File(Paths.FTPLOGS_FOLDER + "/" + log);
        refresh();
    
      }
      public void onNothingSelected(AdapterView<?> arg0) {
      }

    });

    // Widget spinner ftp_log_name
    Spinner ftpLogsizeSpinner = (Spinner) findViewById(R.id.ftp_log_name_spinner);
    // Applying the adapter to our spinner
    ArrayAdapter<String> ftpLogsizeAdapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, sizeItems);
    ftpLogsizeAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ftpLogsizeSpinner.setAdapter(ftpLogsizeAdapter);
    ftpLogsizeSpinner.setSelection(new CommonWidgets().getIndex(ftpLogsizeSpinner,
        Integer.toString(new FtpLogger("").getMaxFtpLogSize())));
    ftpLogsizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
          long arg3) {
        int maxSize = Integer.parseInt(sizeItems[arg2]);
        // Every pick sets the logger's maximum size; the initial selection is the stored size.
        new FtpLogger("").setMaxFtpLogSize(maxSize);
      }
      public void onNothingSelected(AdapterView<?> arg0) {
      }

    });
    
    
    logTable = (ListView) findViewById(R.id.mods_ftp_ftplog_listview);

    //default settings
    if (logNames.size() > 0) {
      String log = logNames.get(0);
      logFile = new File(Paths.FTPLOGS_FOLDER + "/" + log);
      refresh();
    }
      
  }
  
  /**
   * Returns the bare entry names of the logs folder, in whatever order File.list gives them, or an
   * empty list when the folder can't be listed.
   */
  private ArrayList<String> getLognames() {
    File f = new File(Paths.FTPLOGS_FOLDER);

    ArrayList<String> names = new ArrayList<String>();
    // list() returns null when the logs folder does not exist yet
    String[] list = f.list();
    if (list != null) {
      names.addAll(Arrays.asList(list));
    }
    return names;
  }
  
    
  //reload entries of the selected ftp log
  private void refresh() {
    // FtpLogger gets only the file name, not the full path.
    String[][] logData = new FtpLogger(logFile.getName()).readFtpLog();

    ArrayList<ArrayList<String>> rows = twoDArrayToList(logData);

    FtpLogAdapter adapter = new FtpLogAdapter(this, rows);
    logTable.setAdapter(adapter);
  }

  /**
   * Binds each row list to six TextViews in fixed order: put/get marker, source path, target path,
   * modified time, transfer time and transfer size.
   */
  private class FtpLogAdapter extends ArrayAdapter<ArrayList<String>> {

    AppCompatActivity context;
    ArrayList<ArrayList<String>> data;

    public FtpLogAdapter(AppCompatActivity context, ArrayList<ArrayList<String>> data) {
      super(context, R.layout.mods_ftp_ftplog_list_row, data);
      this.context = context;
      this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      LayoutInflater inflater = context.getLayoutInflater();
      // A new row view is inflated on every call; convertView is not reused.
      View rowView = inflater.inflate(R.layout.mods_ftp_ftplog_list_row, null);
      try {
        ViewGroup rowLayout = (ViewGroup) rowView
            .findViewById(R.id.mods_ftp_ftplog_list_rowlayout);
        // Even positions (0, 2, 4, …) get a translucent white tint (alpha 0x33) so rows alternate.
        if (position % 2 == 0) {
          rowLayout.setBackgroundColor(0x33FFFFFF);
        }

        ArrayList<String> rowArray = data.get(position);

        TextView putGetText = (TextView) rowView.findViewById(R.id.put_or_get_textview);
        putGetText.setText(rowArray.get(0));

        TextView sourcePathText = (TextView) rowView.findViewById(R.id.source_path_textview);
        sourcePathText.setText(rowArray.get(1));

        TextView targetPathText = (TextView) rowView.findViewById(R.id.target_path_textview);
        targetPathText.setText(rowArray.get(2));

        TextView modifiedTimestampText = (TextView) rowView.findViewById(R.id.modified_date_textview);
        modifiedTimestampText.setText(rowArray.get(3));

        TextView transferTimestampText = (TextView) rowView.findViewById(R.id.transfer_date_textview);
        transferTimestampText.setText(rowArray.get(4));

        TextView transferSizeText = (TextView) rowView.findViewById(R.id.transfer_size_textview);
        transferSizeText.setText(rowArray.get(5));

      } catch (Exception e) {
        // Any failure while filling the row is only logged with the name of the throwing method,
        // and the row is still returned, possibly partly filled.
        Log.d(this.getClass().getName() + " - "
            + e.getStackTrace()[0].getMethodName(), e.getMessage());
      }
      return rowView;
    }
  }

  /**
   * Copies exactly the first six columns of each row: three log lines give three lists of six
   * strings. Extra columns are dropped, and a row with fewer than six entries throws
   * ArrayIndexOutOfBoundsException.
   */
  public ArrayList<ArrayList<String>> twoDArrayToList(String[][] twoDArray) {
    ArrayList<ArrayList<String>> newList = new ArrayList<ArrayList<String>>();

    for (int i = 0; i < twoDArray.length; i++) {
      newList.add(new ArrayList<String>());
      for (int j = 0; j < 6; j++)
        newList.get(i).add(twoDArray[i][j]);
    }

    return newList;
  }

}
