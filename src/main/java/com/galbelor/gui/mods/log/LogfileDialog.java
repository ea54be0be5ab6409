/*
 * Edits the global logging settings held by Log: maximum log size, trimmed size, whether task logs
 * are deleted, and the date format. onCreate fills two spinners from fixed choice arrays, and
 * loadData selects the stored values in them. save parses each selected value back and passes it
 * to Log before closing.
 */
package com.galbelor.gui.mods.log;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.utils.Log;
import com.galbelor.gui.utils.CommonWidgets;

public class LogfileDialog extends AppCompatActivity {

    /**
     * Every choice must stay a numeric string, because save parses the selected item with
     * Integer.parseInt.
     */
    String[] maxSizeItems = {"200000", "400000", "600000", "800000", "1000000"};
    Spinner maxSize;

    String[] trimSizeItems = {"50", "25", "0"};
    Spinner trimSize;

    CheckBox delTaskLog;
    EditText dateFormatText;
    CommonWidgets cw;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_log_logfile_activity);
        cw = new CommonWidgets();

        maxSize = (Spinner) findViewById(R.id.max_log_size_spinner);
        ArrayAdapter maxSizeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, maxSizeItems);
        maxSize.setAdapter(maxSizeAdapter);

        trimSize = (Spinner) findViewById(R.id.trimmed_size_spinner);
        ArrayAdapter trimSizeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, trimSizeItems);
        trimSize.setAdapter(trimSizeAdapter);

        dateFormatText = (EditText) findViewById(R.id.logging_date_format_text);

        delTaskLog = (CheckBox) findViewById(R.id.delete_log_checkbox);
        loadData();
    }


    void loadData() {
        // Stored numbers are turned into strings to match the spinner entries, so a stored 400000
        // selects the second choice.
        maxSize.setSelection(cw.getIndex(maxSize, Integer.toString(Log.getStoredMaxLogSize())));
        trimSize.setSelection(cw.getIndex(trimSize, Integer.toString(Log.getStoredTrimLogSize())));
        delTaskLog.setChecked(Log.isDelTaskLog());
        dateFormatText.setText(Log.getDateFormat());
    }


    /**
     * The values are saved in a fixed order and the activity then closes; nothing checks the date
     * format text before it is passed on.
     */
    public void save(View view) {
        Log.setMaxLogSize(Integer.parseInt(maxSize.getSelectedItem().toString()));
        Log.setTrimLogSize(Integer.parseInt(trimSize.getSelectedItem().toString()));
        Log.setDelTaskLog(delTaskLog.isChecked());
        Log.setDateFormat(dateFormatText.getText().toString());
        Toast.makeText(this, "Saved", Toast.LENGTH_LONG).show();
        this.finish();
    }
}
