/*
 * Builds the help list at creation from VariableUtilities.loadVariablesList, wrapping each name so
 * that a name x shows as $%x%$. Tapping an entry copies it to the clipboard and shows a short
 * toast. The list is built once in onCreate and read by position in the click listener.
 */
package com.galbelor.gui.mods.var;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.mods.var.VariableUtilities;

import java.util.ArrayList;

/**
 * Lists the variables the user can type into task fields, in the $%name%$ form that
 * GetVariables.parseVariables replaces. Tapping one copies it to the clipboard.
 */
public class VariablesHelp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mods_var_variables_help_activity);
        setTitle("Variables");

        // Final so the click listener can read it; the adapter shows this same list, so a row's
        // position indexes it directly.
        final ArrayList<String> variables = new ArrayList<String>();
        for (String name : VariableUtilities.loadVariablesList()) {
            variables.add("$%" + name + "%$");
        }
        ListView listView = (ListView) findViewById(R.id.variables_help_listview);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, variables));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // "variable" is only the clip's label; the copied text is the wrapped name, ready
                // to paste into a field.
                clipboard.setPrimaryClip(ClipData.newPlainText("variable", variables.get(position)));
                Toast.makeText(VariablesHelp.this, "Copied " + variables.get(position), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
